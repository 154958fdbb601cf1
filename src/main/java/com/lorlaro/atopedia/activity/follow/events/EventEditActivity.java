/*
 * Builds a form for adding a new event or editing an existing one for the current person, then
 * writes the result to the data store on save. onCreate picks add or edit mode from an optional
 * event id extra and fills the type, date, comment and three photo slots. Choosing a type rebuilds
 * the type-specific rows from the AppSettings.events JSON config: dropdowns, integer text fields,
 * number-plus-unit durations, and nested dropdowns that open their own sub form. Photo slots go
 * through the camera or gallery and onActivityResult, which copies the picture into the private
 * cache off the main thread. Save walks the same rows in order, checks that every one is filled,
 * and sends the collected keys, values and photo paths to AtopediaDataStore.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.CacheManager;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Values live mostly in view tags, not in fields: a raw key, Date, DateUnit or Integer sits in a
 * row's tag, and the localized text sits in its label. buttonSaveClicked reads those tags back, so
 * any new field kind must tag its views the same way.
 */
public class EventEditActivity extends DialogActivity {

    /**
     * Static, so it is shared by every instance and reset in each onCreate. It is 1 on phones and
     * 0 on tablets, and counts one more fixed child at the end of contentLayout in every insert,
     * trim and save index.
     */
    private static int footerOffset = 0;

    private Person currentPerson;
    /**
     * Stays null in add mode. Most branches below test it with isNotEmpty to choose between add
     * and edit behaviour.
     */
    private Event editedEvent;
    private LinearLayout contentLayout;
    private Button typeButton, dateButton;
    private EditText commentField;
    private ImageButton photoButton1, photoButton2, photoButton3;

    /**
     * Holds tagPhotoId values of slots whose stored photo must be blanked on save. Entries are
     * Integer objects, so remove(id) removes by value, not by index.
     */
    private List<Integer> deletedPhotoIds;
    /**
     * Holds tagPhotoId values of slots that hold a newly imported picture. On save, the
     * private-cache path of such a slot overrides both the stored URL and any deletion.
     */
    private List<Integer> newPhotoIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_edit);
        // Must be reset here because the field is static and may still hold the value set by an
        // earlier instance.
        footerOffset = 0;
        if (!isTablet()) {
            footerOffset = 1;
        }

        // Load current person (user)
        currentPerson = AtopediaDataStore.getInstance().currentPerson;

        // Initialize variables
        deletedPhotoIds = new ArrayList<>();
        newPhotoIds = new ArrayList<>();

        // Load potential event
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_EVENT_ID")) {
            // Falls back to -1 only if the value under the key is missing or of another type,
            // because the key was already found.
            long eventId = getIntent().getExtras().getLong("EXTRAS_EVENT_ID", -1);
            // Finds the stored event by comparing against a probe built from the id, so a match
            // depends on how Event defines equality.
            int eventIndex = currentPerson.getEvents().indexOf(Event.getEmpty(eventId));
            // An unknown id shows an alert whose OK button leaves the screen. Returning here skips
            // all view setup, so the view fields stay null.
            if (eventIndex < 0) {
                showAlert(R.string.alertview_title_infos, R.string.alertview_error_event, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressed();
                    }
                });
                return;
            } else {
                editedEvent = currentPerson.getEvents().get(eventIndex);
            }
        }

        // Set actionbar title
        if (ValidationUtils.isNotEmpty(editedEvent)) {
            setTitle(R.string.actionbar_event_edit);
            findViewById(R.id.buttonAdd).setVisibility(View.GONE);
        } else {
            setTitle(R.string.actionbar_event_add);
            findViewById(R.id.buttonDelete).setVisibility(View.GONE);
            findViewById(R.id.buttonEdit).setVisibility(View.GONE);
        }

        // Find views
        contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
        typeButton = (Button) findViewById(R.id.buttonType);
        dateButton = (Button) findViewById(R.id.buttonDate);
        commentField = (EditText) findViewById(R.id.editTextComment);
        photoButton1 = (ImageButton) findViewById(R.id.imageButtonPhoto1);
        // tagPhotoId holds the button's own view id as an Integer, used as the key in both photo
        // lists. tagPhotoTemp holds the same id as a String and names the slot's cache files.
        photoButton1.setTag(R.id.tagPhotoId, Integer.valueOf(R.id.imageButtonPhoto1));
        photoButton1.setTag(R.id.tagPhotoTemp, String.valueOf(R.id.imageButtonPhoto1));
        photoButton2 = (ImageButton) findViewById(R.id.imageButtonPhoto2);
        photoButton2.setTag(R.id.tagPhotoId, Integer.valueOf(R.id.imageButtonPhoto2));
        photoButton2.setTag(R.id.tagPhotoTemp, String.valueOf(R.id.imageButtonPhoto2));
        photoButton3 = (ImageButton) findViewById(R.id.imageButtonPhoto3);
        photoButton3.setTag(R.id.tagPhotoId, Integer.valueOf(R.id.imageButtonPhoto3));
        photoButton3.setTag(R.id.tagPhotoTemp, String.valueOf(R.id.imageButtonPhoto3));
        // Tablets resize the three photo buttons to match the placeholder drawable.
        if (isTablet()) {
            // Resize button
            AppUtils.fitImageToDrawable(photoButton1, R.drawable.button_photo_blue);
            AppUtils.fitImageToDrawable(photoButton2, R.drawable.button_photo_blue);
            AppUtils.fitImageToDrawable(photoButton3, R.drawable.button_photo_blue);
        }

        // Feed with edited event details
        if (ValidationUtils.isNotEmpty(editedEvent)) {
            // Date
            Date date = editedEvent.getStartDate();
            dateButton.setText(DateHelper.formatDateRes(date, R.string.format_date_ddmmyyyyhhmm));
            // The tag holds the real Date that save reads. The button text is only the formatted
            // label.
            dateButton.setTag(date);
            // Type
            String type = editedEvent.getType();
            typeButton.setText(DateHelper.getLocalizedString(type));
            // The tag keeps the raw type key that save reads and that addFieldsFromJson looks up.
            // The text is the localized label.
            typeButton.setTag(type);
            // Comment
            String comment = editedEvent.getComment();
            commentField.setText(comment);
            // Photo
            photoButton1.setTag(R.id.tagPhotoUrl, editedEvent.getUrlPhoto1());
            photoButton2.setTag(R.id.tagPhotoUrl, editedEvent.getUrlPhoto2());
            photoButton3.setTag(R.id.tagPhotoUrl, editedEvent.getUrlPhoto3());
            loadMiniPhoto(editedEvent.getUrlPhoto1(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton1);
            loadMiniPhoto(editedEvent.getUrlPhoto2(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton2);
            loadMiniPhoto(editedEvent.getUrlPhoto3(), R.drawable.button_photo_white, R.drawable.button_photo_blue, photoButton3);
            // Create form
            trimContentViews(2, 4);
            addFieldsFromJson(type, AppSettings.events);
        }

    }

    /**
     * Offers the first key of each config entry as a type. typeKeys and typeValues are filled in
     * the same order, so the index of a choice maps straight back to its raw key.
     */
    public void buttonTypeClicked(View pView) {
        // Create choice
        JSONArray types = AppSettings.events;
        final List<String> typeKeys = new ArrayList<>();
        for (int i = 0; i < types.length(); i++) {
            JSONObject currentValue = types.optJSONObject(i);
            // An entry with no keys is skipped, so the choice list can be shorter than the config
            // array.
            if (currentValue.keys().hasNext()) {
                typeKeys.add(currentValue.keys().next());
            }
        }
        final List<String> typeValues = new ArrayList<>();
        for (String s : typeKeys) {
            typeValues.add(DateHelper.getLocalizedString(s));
        }
        // The dialog shows localized labels, while the listener below stores the raw key as the
        // tag.
        showChoice(R.string.event_add_type, typeValues.toArray(new String[1]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Save type
                typeButton.setText(typeValues.get(i));
                typeButton.setTag(typeKeys.get(i));
                // Create form
                trimContentViews(2, 4);
                addFieldsFromJson(typeKeys.get(i), AppSettings.events);
            }
        });
    }

    /**
     * Shows date and time pickers in one dialog and writes the result to dateButton only when OK
     * is pressed.
     */
    public void buttonDateClicked(View pView) {
        // Get current date (or selected date)
        Date currentDate = new Date();
        // Opens on the date already picked, or on the current time when none is set yet.
        Date date = ValidationUtils.isNotEmpty(dateButton.getTag()) ? (Date) dateButton.getTag() : currentDate;
        Calendar calendar = DateHelper.getCalendar();
        calendar.setTime(date);
        // Create inflater
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_dialog, null);
        // Create date picker
        final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datePicker);
        // Passes no change listener, because the picker values are read only in the OK handler.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
        // Create time picker
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timePicker);
        // Uses the 24-hour view, so getCurrentHour matches HOUR_OF_DAY directly with no AM/PM
        // step.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        // Create picker
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(R.string.event_add_date);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set date / time
                Calendar tempCalendar = DateHelper.getCalendar();
                // clear() zeroes the seconds and milliseconds, so the saved date has minute
                // precision. Without it those fields would keep the time the calendar was created.
                tempCalendar.clear();
                tempCalendar.set(Calendar.YEAR, datePicker.getYear());
                tempCalendar.set(Calendar.MONTH, datePicker.getMonth());
                tempCalendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                tempCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                tempCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                dateButton.setText(DateHelper.formatDateRes(tempCalendar.getTime(), R.string.format_date_ddmmyyyyhhmm));
                dateButton.setTag(tempCalendar.getTime());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Removes the rows added for a type while keeping pStart leading children and the fixed
     * trailing ones. For example, on a phone with 2 leading rows, 3 type rows and 3 trailing
     * children, there are 8 children: 8 > 4 - 1, so 8 - 4 - 1 = 3 views go, starting at index 2.
     */
    public void trimContentViews(int pStart, int pEnd) {
        // Remove all views between Start and End Index
        int childCount = contentLayout.getChildCount();
        // On a tablet with no type rows (2 + 2 = 4 children), the test 4 > 4 fails, so nothing is
        // removed. On a phone it passes but removes 0 views.
        if (childCount > pEnd - footerOffset) {
            contentLayout.removeViews(pStart, childCount - pEnd - footerOffset);
        }
    }

    /**
     * Finds the first config entry that has pType as a key and adds one row per field it
     * describes. The row kind is chosen from the JSON value type: array gives a dropdown, Integer
     * a text field, Double a duration, and an object a nested dropdown.
     */
    public void addFieldsFromJson(String pType, JSONArray pJson) {
        for (int i = 0; i < pJson.length(); i++) {
            JSONObject currentJson = pJson.optJSONObject(i);
            // Entries without the key are passed over. After the first match, the break ends the
            // search, so later entries with the same key are ignored.
            if (currentJson.has(pType)) {
                Object currentObject = currentJson.opt(pType);
                // Object, aka {}
                if (currentObject instanceof JSONObject) {
                    JSONObject currentTypeObject = (JSONObject) currentObject;
                    // In the object form only the first key is read, so the object gives at most
                    // one row. A value that is neither array nor Integer adds nothing.
                    String key = currentTypeObject.keys().next();
                    Object value = currentTypeObject.opt(key);
                    // A JSON array becomes the option list of a dropdown, keyed by the object's
                    // key.
                    if (value instanceof JSONArray) {
                        addDropdownField(key, (JSONArray) value);
                    } else if (value instanceof Integer) {
                        addEditTextField(key);
                    } else if (ValidationUtils.isNotEmpty(key) && !ValidationUtils.isNotEmpty(value)) {
                    }
                }
                // JSONArray
                else if (currentObject instanceof JSONArray) {
                    // In the array form, each element is an object whose first key names a row.
                    // The rows are added in array order, and non-object elements are skipped.
                    JSONArray currentTypeArray = (JSONArray) currentObject;
                    for (int j = 0; j < currentTypeArray.length(); j++) {
                        JSONObject currentTypeObject = currentTypeArray.optJSONObject(j);
                        if (ValidationUtils.isNotEmpty(currentTypeObject)) {
                            String key = currentTypeObject.keys().next();
                            Object value = currentTypeObject.opt(key);
                            if (value instanceof JSONArray) {
                                addDropdownField(key, (JSONArray) value);
                            } else if (value instanceof Double) {
                                addDurationField(key);
                            } else if (value instanceof Integer) {
                                addEditTextField(key);
                            }
                            // JSONObject -> Sub Form
                            else if (value instanceof JSONObject) {
                                addNestedDropdownField(pType, currentTypeArray);
                                return;
                            }
                        }
                    }
                }
                // Only the first matching entry is used.
                break;
            }
        }
    }

    /**
     * Adds a row whose button picks one string from pValues. The tag keeps the raw option and the
     * text shows its localized form, and pTitle becomes the data key through the title's tag.
     */
    public void addDropdownField(final String pTitle, final JSONArray pValues) {
        // Create button
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dropdown, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.form_margin));
        layout.setLayoutParams(params);
        // Add view
        TextView title = (TextView) layout.findViewById(R.id.textViewTitle);
        title.setText(DateHelper.getLocalizedString(pTitle));
        title.setTag(pTitle);
        // Inserting at count - 2 - footerOffset keeps the fixed trailing children last, and places
        // each new row after the rows added before it.
        contentLayout.addView(layout, contentLayout.getChildCount() - 2 - footerOffset);
        // Add listener
        final Button button = (Button) layout.findViewById(R.id.buttonValue);
        // On phones the field name also shows as a hint inside the empty button.
        if (!isTablet()) {
            button.setHint(DateHelper.getLocalizedString(pTitle));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Create choice
                List<String> values = new ArrayList<>();
                for (int i = 0; i < pValues.length(); i++) {
                    values.add(DateHelper.getLocalizedString(pValues.optString(i)));
                }
                showChoice(DateHelper.getLocalizedString(pTitle), values.toArray(new String[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Save chosen value
                        Button button = (Button) view;
                        // Text and tag come from the same option index, so the label and the saved
                        // value always match.
                        button.setText(DateHelper.getLocalizedString(pValues.optString(i)));
                        button.setTag(pValues.optString(i));
                    }
                });
            }
        });
        // Set edited value if not already set
        if (ValidationUtils.isNotEmpty(editedEvent) && !ValidationUtils.isNotEmpty(button.getTag()) && editedEvent.getData().containsKey(pTitle)) {
            // Set text & tag
            button.setText(DateHelper.getLocalizedString((String) editedEvent.getData().get(pTitle)));
            // Restores the stored raw option as the tag, the same form the chooser writes, so an
            // untouched row saves its old value back.
            button.setTag(editedEvent.getData().get(pTitle));
        }
    }

    /**
     * Adds a row with a free text field whose content save parses as an Integer. In edit mode it
     * is filled from the stored Integer under the same key.
     */
    public void addEditTextField(final String pTitle) {
        // Create button
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_edittext, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.form_margin));
        layout.setLayoutParams(params);
        // Add view
        TextView title = (TextView) layout.findViewById(R.id.textViewTitle);
        title.setText(DateHelper.getLocalizedString(pTitle));
        title.setTag(pTitle);
        // Uses the same insertion index as the other row builders, so rows stay in config order
        // before the trailing children.
        contentLayout.addView(layout, contentLayout.getChildCount() - 2 - footerOffset);
        // Set edited value if not already set
        if (ValidationUtils.isNotEmpty(editedEvent) && editedEvent.getData().containsKey(pTitle)) {
            // Set text
            Integer value = (Integer) editedEvent.getData().get(pTitle);
            ((EditText) layout.findViewById(R.id.editTextValue)).setText(String.valueOf(value));
        }
    }

    /**
     * Adds a row with two buttons, a number and a unit, which save combines into a Duration. Save
     * reads it as a duration row because it is the only row kind with both buttonValue and
     * buttonUnit.
     */
    public void addDurationField(final String pTitle) {
        // Create button
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_duration, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.form_margin));
        layout.setLayoutParams(params);
        // Add view
        TextView title = (TextView) layout.findViewById(R.id.textViewTitle);
        title.setText(DateHelper.getLocalizedString(pTitle));
        title.setTag(pTitle);
        contentLayout.addView(layout, contentLayout.getChildCount() - 2 - footerOffset);
        // Add unit listener
        final Button buttonUnit = (Button) layout.findViewById(R.id.buttonUnit);
        buttonUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Create choice
                List<CharSequence> values = new ArrayList<>();
                // Count 2 selects the plural form of each unit name for the label.
                values.add(getResources().getQuantityString(R.plurals.unit_hour, 2));
                values.add(getResources().getQuantityString(R.plurals.unit_day, 2));
                values.add(getResources().getQuantityString(R.plurals.unit_month, 2));
                showChoice(pTitle, values.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Save chosen value
                        Button button = (Button) view;
                        // The index order here must match the order of the values list above:
                        // hour, day, month.
                        if (i == 0) {
                            button.setText(getResources().getQuantityString(R.plurals.unit_hour, 2));
                            button.setTag(DateUnit.HOUR);
                        } else if (i == 1) {
                            button.setText(getResources().getQuantityString(R.plurals.unit_day, 2));
                            button.setTag(DateUnit.DAY);
                        } else if (i == 2) {
                            button.setText(getResources().getQuantityString(R.plurals.unit_month, 2));
                            button.setTag(DateUnit.MONTH);
                        }
                    }
                });
            }
        });
        // Add value listener
        final Button buttonValue = (Button) layout.findViewById(R.id.buttonValue);
        buttonValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View pView) {
                // Create picker
                final NumberPicker numberPicker = new NumberPicker(EventEditActivity.this);
                // Values range from 1 to 22, and the wheel stops at both ends instead of wrapping
                // from 22 back to 1.
                numberPicker.setMinValue(1);
                numberPicker.setMaxValue(22);
                numberPicker.setWrapSelectorWheel(false);
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so the value is changed only by scrolling.
                numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                numberPicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(EventEditActivity.this);
                builder.setView(numberPicker);
                builder.setTitle(pTitle);
                builder.setCancelable(true);
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set value
                        int value = numberPicker.getValue();
                        Button button = (Button) pView;
                        button.setText(String.valueOf(value));
                        // Save casts this tag to Integer when it builds the Duration.
                        button.setTag(Integer.valueOf(value));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Set edited value if not already set
        if (ValidationUtils.isNotEmpty(editedEvent) && !ValidationUtils.isNotEmpty(buttonValue.getTag()) && editedEvent.getData().containsKey(pTitle)) {
            // Set text & tag
            Duration duration = (Duration) editedEvent.getData().get(pTitle);
            // The stored entry for a duration key is read as a Duration, holding a value and a
            // unit.
            buttonValue.setText(String.valueOf(duration.getValue()));
            buttonValue.setTag(Integer.valueOf(duration.getValue()));
            // A stored week unit gets a label here even though the unit chooser offers only hour,
            // day and month.
            if (duration.getUnit() == DateUnit.HOUR) {
                buttonUnit.setText(getResources().getQuantityString(R.plurals.unit_hour, 2));
            } else if (duration.getUnit() == DateUnit.DAY) {
                buttonUnit.setText(getResources().getQuantityString(R.plurals.unit_day, 2));
            } else if (duration.getUnit() == DateUnit.MONTH) {
                buttonUnit.setText(getResources().getQuantityString(R.plurals.unit_month, 2));
            } else if (duration.getUnit() == DateUnit.WEEK) {
                buttonUnit.setText(getResources().getQuantityString(R.plurals.unit_week, 2));
            }
            // The unit tag is set for every stored unit, so a restored row passes save's check
            // without any new choice.
            buttonUnit.setTag(duration.getUnit());
        }
    }

    /**
     * Adds a dropdown, titled pType, whose options are the first keys of the objects in pValues.
     * Picking one rebuilds a sub form from that key's entry in pValues, by running
     * addFieldsFromJson on the same array.
     */
    public void addNestedDropdownField(final String pType, final JSONArray pValues) {
        // Create button
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_dropdown, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.form_margin));
        layout.setLayoutParams(params);
        // Add view
        TextView title = (TextView) layout.findViewById(R.id.textViewTitle);
        title.setText(DateHelper.getLocalizedString(pType));
        title.setTag(pType);
        // When this is the first type row, it lands at index 2, right after the two leading rows.
        contentLayout.addView(layout, contentLayout.getChildCount() - 2 - footerOffset);
        // Add listener
        final Button button = (Button) layout.findViewById(R.id.buttonValue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Create choice
                final List<String> typeKeys = new ArrayList<>();
                for (int i = 0; i < pValues.length(); i++) {
                    JSONObject currentValue = pValues.optJSONObject(i);
                    if (currentValue.keys().hasNext()) {
                        typeKeys.add(currentValue.keys().next());
                    }
                }
                final List<String> typeValues = new ArrayList<>();
                for (String s : typeKeys) {
                    typeValues.add(DateHelper.getLocalizedString(s));
                }
                showChoice(DateHelper.getLocalizedString(pType), typeValues.toArray(new String[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Save type
                        Button button = (Button) view;
                        button.setText(typeValues.get(i));
                        button.setTag(typeKeys.get(i));
                        // Create form
                        trimContentViews(3, 5);
                        addFieldsFromJson(typeKeys.get(i), pValues);
                        AppUtils.logDebug("Value : " + typeKeys.get(i) + " Json : " + pValues.toString());
                    }
                });
            }
        });
        // Set edited value if not already set
        if (ValidationUtils.isNotEmpty(editedEvent) && !ValidationUtils.isNotEmpty(button.getTag()) && editedEvent.getData().containsKey(pType)) {
            // Set text & tag
            String value = (String) editedEvent.getData().get(pType);
            // The stored value under pType is the chosen sub key. It is set as text and tag, and
            // then the matching sub form is rebuilt so its rows can restore their own values.
            button.setText(DateHelper.getLocalizedString(value));
            button.setTag(value);
            // Restore sub form
            trimContentViews(3, 5);
            addFieldsFromJson(value, pValues);
        }
    }

    /**
     * Offers take, choose and, when there is something to remove, delete for one photo slot. Take
     * and choose return through onActivityResult. Delete only updates the two id lists and the
     * shown image.
     */
    public void buttonPhotoClicked(final View pView) {
        // Create choice
        int[] choices = null;
        // Delete is offered when the slot holds a new picture, or when an edited event has a
        // stored URL for it.
        if (newPhotoIds.contains(pView.getTag(R.id.tagPhotoId)) || (ValidationUtils.isNotEmpty(editedEvent) && ValidationUtils.isNotEmpty(pView.getTag(R.id.tagPhotoUrl)))) {
            choices = new int[]{R.string.photo_to_take, R.string.photo_to_choose, R.string.photo_to_delete};
        } else {
            choices = new int[]{R.string.photo_to_take, R.string.photo_to_choose};
        }
        showChoice(R.string.person_photo, choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Take a photo
                if (i == 0) {
                    // Create intent
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // File
                    File photoFile = CacheManager.getInstance().getPhotoFile((String) pView.getTag(R.id.tagPhotoTemp));
                    // The camera is told to write into the slot's temp cache file, which is the
                    // file onActivityResult later imports.
                    if (ValidationUtils.isNotEmpty(photoFile)) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                    // Start intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Calculate request code
                        int requestCode = 40001;
                        // The base request code is offset by the slot, so slot 1 sends 40001, slot
                        // 2 sends 40002 and slot 3 sends 40003. onActivityResult maps these back
                        // to the button.
                        if (pView.getId() == R.id.imageButtonPhoto2) {
                            requestCode = requestCode + 1;
                        } else if (pView.getId() == R.id.imageButtonPhoto3) {
                            requestCode = requestCode + 2;
                        }
                        // Starting...
                        startActivityForResult(takePictureIntent, requestCode);
                    }
                }
                // Choose a photo
                else if (i == 1) {
                    // Create intent
                    Intent pickPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickPictureIntent.setType("image/*");
                    pickPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Start intent
                    if (pickPictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Calculate request code
                        int requestCode = 70001;
                        // The gallery uses the same per-slot offset on its own base, 70001 to
                        // 70003.
                        if (pView.getId() == R.id.imageButtonPhoto2) {
                            requestCode = requestCode + 1;
                        } else if (pView.getId() == R.id.imageButtonPhoto3) {
                            requestCode = requestCode + 2;
                        }
                        // Starting...
                        startActivityForResult(pickPictureIntent, requestCode);
                    }
                }
                // Cancel a photo
                else if (i == 2) {
                    // Set placeholder image
                    ImageButton button = (ImageButton) pView;
                    // The id is an Integer object, so the remove calls below remove by value.
                    Integer id = (Integer) button.getTag(R.id.tagPhotoId);
                    // A new event has no stored photo, so deleting only clears the slot from both
                    // lists.
                    if (!ValidationUtils.isNotEmpty(editedEvent)) {
                        button.setImageResource(R.drawable.button_photo_blue);
                        newPhotoIds.remove(id);
                        deletedPhotoIds.remove(id);
                    } else if (newPhotoIds.contains(id)) {
                        // The stored photo comes back, unless it was deleted before.
                        Bitmap photo = deletedPhotoIds.contains(id) ? null : CacheManager.getInstance().loadBitmap((String) button.getTag(R.id.tagPhotoUrl));
                        if (ValidationUtils.isNotEmpty(photo)) {
                            button.setImageBitmap(photo);
                        } else {
                            button.setImageResource(R.drawable.button_photo_blue);
                        }
                        // Undoing a new picture keeps any earlier deletion, so a stored photo that
                        // was deleted stays blank on save.
                        newPhotoIds.remove(id);
                    } else {
                        // Marks the stored photo for removal. Save then writes an empty string for
                        // this slot.
                        button.setImageResource(R.drawable.button_photo_blue);
                        newPhotoIds.remove(id);
                        deletedPhotoIds.add(id);
                    }
                }
            }
        });
    }

    /**
     * Handles results from the camera and gallery requests started in buttonPhotoClicked. It
     * imports the picture in the background and marks the slot as new once a bitmap has loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppUtils.logDebug("requestCode=" + requestCode + " resultCode=" + resultCode + " Data=" + (data == null ? "null" : data.getExtras()));

        // Detect type of request
        boolean gallery = requestCode == 70001 || requestCode == 70002 || requestCode == 70003;
        // Request codes from 40001 to 40003 come from the camera, and codes from 70001 to 70003
        // come from the gallery.
        boolean photo = requestCode == 40001 || requestCode == 40002 || requestCode == 40003;

        // Get image view
        ImageButton imageButton = null;
        // An unknown request code leaves imageButton null. Neither flag is set then, so uri stays
        // null and nothing below runs.
        switch (requestCode) {
            case 70001:
            case 40001:
                imageButton = photoButton1;
                break;
            case 70002:
            case 40002:
                imageButton = photoButton2;
                break;
            case 70003:
            case 40003:
                imageButton = photoButton3;
                break;
        }

        // Get picture URL
        Uri uri = null;
        // A result other than RESULT_OK leaves uri null, so the slot keeps its current image and
        // lists.
        if (gallery && resultCode == RESULT_OK) {
            AppUtils.logDebug("Retrieve photo with succes");
            if (data != null && data.getData() != null) {
                uri = data.getData();
            }
        } else if (photo && resultCode == RESULT_OK) {
            AppUtils.logDebug("Take photo with succes");
            // The camera returns no URI here. The picture is read from the temp file that was
            // passed as EXTRA_OUTPUT.
            uri = Uri.fromFile(CacheManager.getInstance().getPhotoFile((String) imageButton.getTag(R.id.tagPhotoTemp)));
        }

        // Set image
        if (ValidationUtils.isNotEmpty(uri)) {
            // The progress shown here is hidden in showPhoto, whether or not the load succeeded.
            showProgress(R.string.hud_loading);
            final ImageButton finalImageButton = imageButton;
            // doInBackground does the file copy and decode off the main thread. onPostExecute runs
            // on the main thread, so it may touch the views and lists.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    // Load photo
                    if (objects.length > 0) {
                        Uri uri = (Uri) objects[0];
                        // Copy photo to private cache
                        CacheManager.getInstance().importPhoto(uri, (String) finalImageButton.getTag(R.id.tagPhotoTemp));
                        // Load private photo
                        File persistentPhoto = CacheManager.getInstance().getPrivatePhotoFile((String) finalImageButton.getTag(R.id.tagPhotoTemp));
                        // The private copy lives under the slot's temp name. Save builds this same
                        // path with getPrivatePhotoFile.
                        return CacheManager.getInstance().loadBitmap(persistentPhoto.getPath());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    showPhoto((Bitmap) result);
                }

                protected void showPhoto(Bitmap pBitmap) {
                    // A null bitmap means the load failed, so the image and lists are left
                    // unchanged.
                    if (ValidationUtils.isNotEmpty(pBitmap)) {
                        // Log analytics
                        analytics.logEvent("EvenementAjoutPhotos", null);
                        // Show photo
                        finalImageButton.setImageBitmap(pBitmap);
                        Integer imageButtonTag = (Integer) finalImageButton.getTag(R.id.tagPhotoId);
                        // The slot is marked new only once a bitmap has loaded. A failed load
                        // leaves the list unchanged and still hides the progress. A deletion of
                        // the stored photo stays marked, and the new photo wins over it on save.
                        if (!newPhotoIds.contains(imageButtonTag)) {
                            newPhotoIds.add(imageButtonTag);
                        }
                    }
                    // Runs on both paths, so the progress never stays up after a load.
                    hideProgress();
                }
            }.execute(uri);
        }
    }

    /**
     * Closes the screen without writing anything to the data store.
     */
    public void buttonCancelClicked(View pView) {
        finish();
    }

    /**
     * Checks every row and, only if all are filled, adds or updates the event with the type, date,
     * comment, data keys with their values, and three photo paths.
     */
    public void buttonSaveClicked(View pView) {
        // Retrieve filled data
        List<String> data = new ArrayList<>();
        Map<String, Object> dataValues = new HashMap<>();
        String comment = commentField.getText().toString();
        String type = (String) typeButton.getTag();
        Date date = (Date) dateButton.getTag();
        boolean validation = true;
        // The loop stops at the first unfilled row because the condition includes validation. It
        // skips the fixed trailing children.
        for (int i = 0; i < contentLayout.getChildCount() - 2 - footerOffset && validation; i++) {
            LinearLayout layout = (LinearLayout) contentLayout.getChildAt(i);
            if (ValidationUtils.isNotEmpty(layout)) {
                // Duration rows are tested first because they also hold a buttonValue. Otherwise
                // they would be read as dropdowns.
                if (ValidationUtils.isNotEmpty(layout.findViewById(R.id.buttonValue)) && ValidationUtils.isNotEmpty(layout.findViewById(R.id.buttonUnit))) {
                    Button buttonValue = (Button) layout.findViewById(R.id.buttonValue);
                    Button buttonUnit = (Button) layout.findViewById(R.id.buttonUnit);
                    validation = validation && ValidationUtils.isNotEmpty(buttonValue.getTag()) && ValidationUtils.isNotEmpty(buttonUnit.getTag());
                    if (validation) {
                        String key = (String) layout.findViewById(R.id.textViewTitle).getTag();
                        // Combines the unit tag with the Integer value tag, both set by the
                        // duration row's dialogs or by its restore step.
                        Duration value = new Duration((DateUnit) buttonUnit.getTag(), (Integer) buttonValue.getTag());
                        data.add(key);
                        dataValues.put(key, value);
                    }
                } else if (ValidationUtils.isNotEmpty(layout.findViewById(R.id.buttonValue))) {
                    Button button = (Button) layout.findViewById(R.id.buttonValue);
                    validation = validation && ValidationUtils.isNotEmpty(button.getTag());
                    if (validation) {
                        String key = (String) layout.findViewById(R.id.textViewTitle).getTag();
                        // Both plain and nested dropdowns store a String tag: an option, or a sub
                        // key.
                        String value = (String) button.getTag();
                        data.add(key);
                        dataValues.put(key, value);
                    }
                } else if (ValidationUtils.isNotEmpty(layout.findViewById(R.id.editTextValue))) {
                    EditText editText = (EditText) layout.findViewById(R.id.editTextValue);
                    validation = validation && ValidationUtils.isNotEmpty(editText.getText().toString());
                    if (validation) {
                        String key = (String) layout.findViewById(R.id.textViewTitle).getTag();
                        // An empty text fails validation above. A filled text is parsed as an
                        // Integer.
                        Integer value = Integer.parseInt(editText.getText().toString());
                        data.add(key);
                        dataValues.put(key, value);
                    }
                } else if (ValidationUtils.isNotEmpty(layout.findViewById(R.id.buttonDate))) {
                    // The date and type rows are only checked for a tag here. Their values were
                    // already read into date and type above.
                    Button button = (Button) layout.findViewById(R.id.buttonDate);
                    validation = validation && ValidationUtils.isNotEmpty(button.getTag());
                } else if (ValidationUtils.isNotEmpty(layout.findViewById(R.id.buttonType))) {
                    Button button = (Button) layout.findViewById(R.id.buttonType);
                    validation = validation && ValidationUtils.isNotEmpty(button.getTag());
                }
            }
        }

        if (validation) {
            // Retrieve filled photos
            List<String> photos = new ArrayList<>();
            // Every slot starts as an empty string, so a new event with no pictures saves three
            // empty paths.
            photos.add(0, "");
            photos.add(1, "");
            photos.add(2, "");
            List<ImageButton> imageButtons = new ArrayList<>();
            imageButtons.add(photoButton1);
            imageButtons.add(photoButton2);
            imageButtons.add(photoButton3);
            for (ImageButton imageButton : imageButtons) {
                Integer imageButtonTag = (Integer) imageButton.getTag(R.id.tagPhotoId);
                String imageButtonUrl = (String) imageButton.getTag(R.id.tagPhotoUrl);
                if (ValidationUtils.isNotEmpty(editedEvent)) {
                    // Edit mode first keeps the stored URL, which may itself be null.
                    photos.set(imageButtons.indexOf(imageButton), imageButtonUrl);
                }
                // A deletion blanks the slot, overriding the stored URL.
                if (deletedPhotoIds.contains(imageButtonTag)) {
                    photos.set(imageButtons.indexOf(imageButton), "");
                }
                // Checked last, so a newly imported picture wins over both the stored URL and a
                // deletion.
                if (newPhotoIds.contains(imageButtonTag)) {
                    File photoFile = CacheManager.getInstance().getPrivatePhotoFile((String) imageButton.getTag(R.id.tagPhotoTemp));
                    photos.set(imageButtons.indexOf(imageButton), photoFile.getPath());
                }
            }

            // Add or update event
            if (ValidationUtils.isNotEmpty(editedEvent)) {
                // Edit mode updates the existing event by its id. Add mode creates a new one with
                // the same values.
                AtopediaDataStore.getInstance().updateEvent(currentPerson.getId(), editedEvent.getId(), type, comment, date, data, dataValues, photos);
            } else {
                AtopediaDataStore.getInstance().addEvent(currentPerson.getId(), type, comment, date, data, dataValues, photos);
            }

            // Log analytics
            analytics.logEvent("EvenementAjoutFinalisation", null);

            // Closes the screen only after a successful add or update.
            finish();
        } else {
            // A failed check shows a warning and keeps the form open with all its entries.
            showAlert(R.string.alertview_title_warning, R.string.error_empty_form);
        }
    }

}
