/*
 * Adds a new treatment for the current person, or edits an existing one, through a form shown as a
 * dialog activity. onCreate decides the mode from the treatment id extra, fills the form from the
 * stored treatment when editing, and then sets the visibility of the time-of-day row. Each chooser
 * writes its value into the tag of its button and its display text into the label. Type, form,
 * frequency, duration and the time-of-day row depend on one another, so changing one can clear or
 * hide another. The save handler reads only the tags, checks that the required ones are set, and
 * calls addTreatment or updateTreatment on the data store.
 */
package com.lorlaro.atopedia.activity.follow.treatments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.DayUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Frequency;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.DialogActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;

public class TreatmentEditActivity extends DialogActivity
{
    /**
     * Taken from the data store singleton when the screen opens. Its birth date is the earliest
     * date the start picker allows, and its id is passed when saving.
     */
    private Person person;
	/**
	 * Stays null when adding. When it is non-null, the screen is in edit mode: it sets the title
	 * and buttons, prefills the fields, gives a fallback start date and makes save call update
	 * instead of add.
	 */
	private Treatment treatment;
	/**
	 * Parent of multipleLayout. The row is inserted into it or removed from it as the frequency
	 * changes.
	 */
	private LinearLayout contentLayout;
    private EditText nameField;
	private Button typeButton;
    private Button formButton;
    private Button startButton;
    private Button frequencyButton;
    private Button durationButton;
    private EditText commentField;
    /**
     * The reminder on and off buttons work as a pair of toggles. Save reads only whether the on
     * button is selected.
     */
    private Button reminderOnButton;
    private Button reminderOffButton;
    /**
     * Whether this row has a parent marks whether the time-of-day choice is shown.
     */
    private LinearLayout multipleLayout;
    private Button multipleButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_edit);
        
        // The current person must already be set in the data store. When the id extra is present,
        // the code below uses it right away.
        person = AtopediaDataStore.getInstance().currentPerson;
        
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("EXTRAS_TREATMENT_ID")){
        	long treatmentId = getIntent().getExtras().getLong("EXTRAS_TREATMENT_ID", -1L);
        	// indexOf uses equals, so it finds the stored treatment only if Treatment equality
        	// matches this empty instance built from the id alone.
        	int index = person.getTreatments().indexOf(Treatment.getEmpty(treatmentId));
        	// No match: show an alert that goes back on OK, and return before any view is bound or
        	// filled.
        	if (index < 0){
            	showAlert(R.string.alertview_title_infos, R.string.alertview_error_treatment, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					onBackPressed();
    				}
    			});
            	return;
        	}else{
        		treatment = person.getTreatments().get(index);
        	}
        }
        
        // In edit mode the add button is hidden. In add mode the delete and edit buttons are
        // hidden.
        if (ValidationUtils.isNotEmpty(treatment)){
        	setTitle(R.string.actionbar_treatment_edit);
            findViewById(R.id.buttonAdd).setVisibility(View.GONE);
        }else{
        	setTitle(R.string.actionbar_treatment_add);
            findViewById(R.id.buttonDelete).setVisibility(View.GONE);
            findViewById(R.id.buttonEdit).setVisibility(View.GONE);
        }
        
        contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
        reminderOnButton = (Button) findViewById(R.id.buttonOn);
        reminderOffButton = (Button) findViewById(R.id.buttonOff);
        // Reminder defaults to off. In edit mode the stored flag replaces this further down.
        reminderOffButton.setSelected(true);
        
        nameField = (EditText) findViewById(R.id.editTextName);
        // Pressing Next on the keyboard in the name field clears its focus and opens the type
        // chooser directly, which returns true so the default focus move does not happen.
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					v.clearFocus();
					buttonTypeClicked(typeButton);
					return true;
				}
				return false;
			}
		});
        typeButton = (Button) findViewById(R.id.buttonType);
        formButton = (Button) findViewById(R.id.buttonForm);
        startButton = (Button) findViewById(R.id.buttonStart);
        frequencyButton = (Button) findViewById(R.id.buttonFrequency);
        durationButton = (Button) findViewById(R.id.buttonDuration);
        commentField = (EditText) findViewById(R.id.editTextComment);
        multipleLayout = (LinearLayout) findViewById(R.id.layoutMultiple);
        multipleButton = (Button) findViewById(R.id.buttonMultiple);
        
        if (ValidationUtils.isNotEmpty(treatment)){
        	nameField.setText(treatment.getName());
        	commentField.setText(treatment.getComment());
            
            // Type indices are 0 for local and 1 for general, the same order used by
            // buttonTypeClicked. A stored type outside this range leaves both the label and the
            // tag empty, and save then rejects the form.
            final int[] typeNames = new int[]{R.string.type_local,R.string.type_general};
            if (treatment.getTreatmentType() >= 0 && treatment.getTreatmentType() < typeNames.length){
            	typeButton.setText(typeNames[treatment.getTreatmentType()]);
            	typeButton.setTag(treatment.getTreatmentType());
            }
            
            int selectedType = treatment.getTreatmentType();
            int selectedForm = treatment.getTreatmentForm();
            
            // Forms for each type come from AppSettings.treatments. The type index selects
            // a JSON array, and the form index selects a label in it. If either index is out of
            // range, the form button is left empty.
            if (ValidationUtils.isNotEmpty(AppSettings.treatments) && selectedType >= 0  && selectedType < AppSettings.treatments.length()){
            	JSONArray array = AppSettings.treatments.optJSONArray(selectedType);
            	if (selectedForm >= 0 && selectedForm < array.length()){
            		// The stored JSON entry goes through DateHelper.getLocalizedString before it
            		// is shown. The type and form choosers use the same conversion, so later text
            		// comparisons see identical strings.
            		String selectedFormString = DateHelper.getLocalizedString(array.optString(selectedForm));
    				formButton.setText(selectedFormString);
                	formButton.setTag(selectedForm);
            	}
            }
            
            startButton.setText(DateHelper.formatDateRes(treatment.getStartDate(), R.string.format_date_ddmmyyyy));
            // The start tag holds a Date. Save reads it with a cast, and the date picker starts
            // from it.
            startButton.setTag(treatment.getStartDate());
            
            frequencyButton.setText(treatment.getFrequency().getTitle());
            frequencyButton.setTag(treatment.getFrequency());
            
            durationButton.setText(treatment.getDuration().getTitle());
            durationButton.setTag(treatment.getDuration());
            
            // The time-of-day label is restored only when the frequency has a non-empty subtitle.
            // Its tag holds the frequency's multiple value.
            if (ValidationUtils.isNotEmpty(treatment.getFrequency().getSubtitle())){
            	multipleButton.setText(treatment.getFrequency().getSubtitle());
            	multipleButton.setTag(treatment.getFrequency().getMultiple());
            }
            
            reminderOnButton.setSelected(treatment.isReminder());
            reminderOffButton.setSelected(!treatment.isReminder());
        }

        // Runs after the tags are restored, so an existing treatment with a frequency of once a
        // day shows the row. In add mode the frequency tag is null, so the row is removed.
        updateMultipleLayout();
    }
    
    /**
     * Shows the time-of-day row only when the frequency is DAY with
     * value 1. It inserts the row at child index 5 of the content layout. Any other frequency, or
     * none, removes the row and clears its tag.
     */
    public void updateMultipleLayout(){
    	Frequency frequency = (Frequency) frequencyButton.getTag();
    	if (ValidationUtils.isNotEmpty(frequency) && frequency.getUnit() == DateUnit.DAY && frequency.getValue() == 1){
    		// The parent check keeps the view from being added a second time, which Android
    		// rejects because a view can have only one parent. Index 5 requires the content layout
    		// to already have at least five children.
    		if (!ValidationUtils.isNotEmpty(multipleLayout.getParent())) contentLayout.addView(multipleLayout,5);
    	}else{
    		contentLayout.removeView(multipleLayout);
    		multipleButton.setTag(null);
    	}
    }
    
    /**
     * Called at the start of each chooser so the soft keyboard closes and both text fields lose
     * focus before a dialog opens.
     */
    private void hideKeyboard() {
    	nameField.clearFocus();
    	commentField.clearFocus();
    	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    	inputManager.hideSoftInputFromWindow(commentField.getWindowToken(), 0);
	}
    
    // TYPE //
    
    public void buttonTypeClicked(View sender){
    	hideKeyboard();
    	// This index order must match the typeNames array in onCreate, because the chosen index is
    	// stored as the type tag.
    	final int[] typeNames = new int[]{R.string.type_local,R.string.type_general};
    	showChoice(R.string.treatement_add_type, typeNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				typeButton.setText(getString(typeNames[which]));
				typeButton.setTag(which);
				
				if (ValidationUtils.isNotEmpty(formButton.getTag())){
					// keep the selected form only if it still belongs to the new type
					boolean formMatches = false;
					if (ValidationUtils.isNotEmpty(AppSettings.treatments) && which >= 0  && which < AppSettings.treatments.length()){
		            	JSONArray array = AppSettings.treatments.optJSONArray(which);
		            	// The old form index is looked up in the new type's array and compared by
		            	// display text. For example, form 2 labelled "A" under type 0 becomes type
		            	// 1, whose entry 2 reads "B", so the form is cleared. An index past the
		            	// end gives an empty string, so the form is also cleared unless the label
		            	// was empty.
		            	String displayForm = DateHelper.getLocalizedString(array.optString((Integer) formButton.getTag()));
		            	formMatches = displayForm.equalsIgnoreCase(formButton.getText().toString());
		            }
					if (!formMatches){
						formButton.setText("");
						formButton.setTag(null);
					}
				}
			}
		});
    }
    
    // FORM //
    
    public void buttonFormClicked(View sender){
    	hideKeyboard();
    	// Nothing opens until a type has been chosen, because the list of forms depends on the
    	// type index.
    	if (ValidationUtils.isNotEmpty(typeButton.getTag())){
    		int type = (Integer) typeButton.getTag();
    		if (ValidationUtils.isNotEmpty(AppSettings.treatments) && type >= 0  && type < AppSettings.treatments.length()){
            	final List<String> stringList = new ArrayList<String>();
            	JSONArray array = AppSettings.treatments.optJSONArray(type);
            	for (int i = 0 ; i < array.length() ; i++){
            		String displayForm = DateHelper.getLocalizedString(array.optString(i));
            		stringList.add(displayForm);
            	}
            	// The position in the list equals the index in the type's JSON array, so the form
            	// tag is directly usable as the stored form index.
            	showChoice(R.string.treatement_add_form, stringList.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		            	formButton.setText(stringList.get(which));
		            	formButton.setTag(which);
					}
				});
            	
            }
    	}
    }
    
    // START //
    
    public void buttonStartClicked(View sender){
    	hideKeyboard();
    	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
				Calendar calendar = DateHelper.getCalendar();
				// Clearing first sets the time fields to zero, so the start date falls at midnight
				// in DateHelper's calendar. The debug log prints hours and minutes, which shows
				// this.
				calendar.clear();
        		calendar.set(Calendar.YEAR, year);
        		calendar.set(Calendar.MONTH, monthOfYear);
        		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        		AppUtils.logDebug("Start Date : "+DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_ddmmyyyyhhmm));
        		startButton.setText(DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_ddmmyyyy));
        		startButton.setTag(calendar.getTime());
			}
		};
		// The picker opens on the first date available of the chosen tag, the stored start date,
		// and today.
		Calendar calendar = DateHelper.getCalendar();
		calendar.setTime(new Date());
		if (ValidationUtils.isNotEmpty(startButton.getTag())){
			calendar.setTime((Date)startButton.getTag());
		}else if (ValidationUtils.isNotEmpty(treatment)){
			calendar.setTime(treatment.getStartDate());
		}
        DatePickerDialog dialog = new DatePickerDialog(TreatmentEditActivity.this,dateListener,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        // Dates before the person's birth date cannot be picked.
        dialog.getDatePicker().setMinDate(person.getBirthDate().getTime());
        
    	// The calendar view is shown only on tablets. The spinners are shown on every device.
    	if (isTablet()){
    		dialog.getDatePicker().setCalendarViewShown(true);
    	}else{
    		dialog.getDatePicker().setCalendarViewShown(false);
    	}
    	dialog.getDatePicker().setSpinnersShown(true);
        
        dialog.show();
    }
    
    // DURATION //
    
    public void buttonDurationClicked(View sender){
    	hideKeyboard();
    	// The duration units offered are never finer than the frequency unit. With no frequency,
    	// or an hourly or daily one, the list is DAY, WEEK, MONTH, INFINITE. A weekly frequency
    	// drops DAY, and a monthly one leaves only MONTH and INFINITE.
    	final List<DateUnit> units = new ArrayList<DateUnit>();
        if (!ValidationUtils.isNotEmpty(frequencyButton.getTag())){
        	units.add(DateUnit.DAY);
    		units.add(DateUnit.WEEK);
    		units.add(DateUnit.MONTH);
    		units.add(DateUnit.INFINITE);
        }else{
        	Frequency frequency = (Frequency) frequencyButton.getTag();
        	if (frequency.getUnit() != DateUnit.WEEK && frequency.getUnit() != DateUnit.MONTH){
        		units.add(DateUnit.DAY);
        	}
        	if (frequency.getUnit() != DateUnit.MONTH){
        		units.add(DateUnit.WEEK);
        	}
        	units.add(DateUnit.MONTH);
        	units.add(DateUnit.INFINITE);
        }
        
        final List<String> stringList = new ArrayList<String>();
        for (DateUnit unit : units){
        	// A Duration with value 0 is built only to get the unit's label.
        	String display = new Duration(unit, 0).getTitle();
        	stringList.add(display);
        }
    	
    	showChoice(R.string.treatement_add_duration, stringList.toArray(new CharSequence[1]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DateUnit unit = units.get(which);
				// INFINITE is stored at once with value 1. Every other unit opens a number picker
				// to choose its count.
				if (unit == DateUnit.INFINITE){
					Duration duration = new Duration(unit, 1);
					durationButton.setText(duration.getTitle());
					durationButton.setTag(duration);
				}else{
					showDurationPicker(unit);
				}
			}
		});
    }
    
    public void showDurationPicker(final DateUnit unit) {
		// Upper limits per unit: 24 hours, 31 days, 26 weeks, 12 months. Any other unit keeps 12
		// and an empty title.
		int max = 12;
		String title = "";
		if (unit == DateUnit.HOUR){
			max = 24;
			title = new Duration(DateUnit.HOUR, 0).getTitle();
		}else if (unit == DateUnit.DAY){
			max = 31;
			title = new Duration(DateUnit.DAY, 0).getTitle();
		}else if (unit == DateUnit.WEEK){
			max = 26;
			title = new Duration(DateUnit.WEEK, 0).getTitle();
		}else if (unit == DateUnit.MONTH){
			max = 12;
			title = new Duration(DateUnit.MONTH, 0).getTitle();
		}

		final NumberPicker picker = new NumberPicker(this);
		// Counts start at 1. With wrapping turned off the wheel does not jump from the maximum
		// back to 1, and blocking descendant focus keeps the keyboard from editing the value.
		picker.setMinValue(1);
		picker.setMaxValue(max);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(picker);
		builder.setTitle(title);
		builder.setCancelable(true);
		// Cancelling leaves the earlier duration in place.
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = picker.getValue();
				Duration duration = new Duration(unit, value);
				durationButton.setText(duration.getTitle());
				durationButton.setTag(duration);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    /**
     * Applies the same rule as buttonDurationClicked to a duration chosen before the frequency
     * changed. For example, a duration of 10 days becomes empty once the frequency is switched to
     * weekly, and weeks become empty under a monthly frequency.
     */
    public void clearIncompatibleDuration(){
    	if (ValidationUtils.isNotEmpty(frequencyButton.getTag()) && ValidationUtils.isNotEmpty(durationButton.getTag())){
    		Frequency frequency = (Frequency) frequencyButton.getTag();
			Duration duration = (Duration) durationButton.getTag();
			
			boolean shouldRemove = false;
			
			if ((frequency.getUnit() == DateUnit.WEEK || frequency.getUnit() == DateUnit.MONTH) && duration.getUnit() == DateUnit.DAY){
				shouldRemove = true;
			}
			if (frequency.getUnit() == DateUnit.MONTH && duration.getUnit() == DateUnit.WEEK){
				shouldRemove = true;
			}
			
			if (shouldRemove){
				durationButton.setTag(null);
				durationButton.setText("");
			}
    	}
    }
    
    // FREQUENCY //
    
    public void buttonFrequencyClicked(View sender){
    	hideKeyboard();
    	// Seven entries. The first three set once a day, once a week or once a month directly with
    	// value 1. The last four open a count picker for hours, days, weeks or months. The which
    	// mapping below depends on this order.
    	List<String> stringList = new ArrayList<String>();
        stringList.add(getString(R.string.frequency_day));
        stringList.add(getString(R.string.frequency_week));
        stringList.add(getString(R.string.frequency_month));
        
        stringList.add(new Frequency(DateUnit.HOUR,0).getTitle());
        stringList.add(new Frequency(DateUnit.DAY,0).getTitle());
        stringList.add(new Frequency(DateUnit.WEEK,0).getTitle());
        stringList.add(new Frequency(DateUnit.MONTH,0).getTitle());
        
        final CharSequence[] choices = stringList.toArray(new CharSequence[1]);
        showChoice(R.string.treatement_add_frequency, choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which < 3){ // 3 first choices
					DateUnit unit = DateUnit.DAY;
					if (which == 0) unit = DateUnit.DAY;
					else if (which == 1) unit = DateUnit.WEEK;
					else if (which == 2) unit = DateUnit.MONTH;
					
					Frequency frequency = new Frequency(unit, 1);
					frequencyButton.setText(frequency.getTitle());
					frequencyButton.setTag(frequency);
					
					// Both calls follow every frequency change, so a duration that no longer fits
					// is cleared and the time-of-day row matches the new frequency.
					clearIncompatibleDuration();
					updateMultipleLayout();
				}else{
					DateUnit unit = DateUnit.DAY;
					if (which == 3) unit = DateUnit.HOUR;
					else if (which == 4) unit = DateUnit.DAY;
					else if (which == 5) unit = DateUnit.WEEK;
					else if (which == 6) unit = DateUnit.MONTH;
					
					showFrequencyPicker(unit);
				}
			}
		});
    }
    
    public void showFrequencyPicker(final DateUnit unit) {
		final NumberPicker picker = new NumberPicker(this);
		picker.setMinValue(1);
		// The frequency count can be 1 to 12 for every unit, and the dialog has no title.
		picker.setMaxValue(12);
		picker.setWrapSelectorWheel(false);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(picker);
		builder.setTitle("");
		builder.setCancelable(true);
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = picker.getValue();
				Frequency frequency = new Frequency(unit, value);
				frequencyButton.setText(frequency.getTitle());
				frequencyButton.setTag(frequency);
				
				clearIncompatibleDuration();
				updateMultipleLayout();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
    
    // MULTIPLE //
    
    public void buttonMultipleClicked(View sender){
    	hideKeyboard();
    	List<String> stringList = new ArrayList<String>();
        // Seven time-of-day combinations. Their order must match the which mapping in the click
        // handler below.
        stringList.add(new Frequency(EnumSet.of(DayUnit.MORNING)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.NOON)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.EVENING)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.MORNING,DayUnit.NOON)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.MORNING,DayUnit.EVENING)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.NOON,DayUnit.EVENING)).getSubtitle());
        stringList.add(new Frequency(EnumSet.of(DayUnit.MORNING,DayUnit.NOON,DayUnit.EVENING)).getSubtitle());
		
        final CharSequence[] choices = stringList.toArray(new CharSequence[1]);
        showChoice(R.string.treatement_add_multiple, choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EnumSet<DayUnit> multiple = EnumSet.of(DayUnit.MORNING);
				if (which == 0) multiple = EnumSet.of(DayUnit.MORNING);
				else if (which == 1) multiple = EnumSet.of(DayUnit.NOON);
				else if (which == 2) multiple = EnumSet.of(DayUnit.EVENING);
				else if (which == 3) multiple = EnumSet.of(DayUnit.MORNING,DayUnit.NOON);
				else if (which == 4) multiple = EnumSet.of(DayUnit.MORNING,DayUnit.EVENING);
				else if (which == 5) multiple = EnumSet.of(DayUnit.NOON,DayUnit.EVENING);
				else if (which == 6) multiple = EnumSet.of(DayUnit.MORNING,DayUnit.NOON,DayUnit.EVENING);
				
				// updateMultipleLayout is not called here, so the time-of-day row stays as it is. The
				// frequency button is overwritten with a frequency built from the chosen parts.
				Frequency frequency = new Frequency(multiple);
				
				multipleButton.setText(frequency.getSubtitle());
				// The tag holds the EnumSet itself, matching what onCreate stores from
				// getMultiple.
				multipleButton.setTag(multiple);
				
				frequencyButton.setText(frequency.getTitle());
				frequencyButton.setTag(frequency);
				
				// The new frequency replaces the earlier one, so a duration chosen earlier is
				// checked again.
				clearIncompatibleDuration();
			}
		});
    }
    
    // REMINDER //
    
    public void buttonReminderClicked(View sender){
    	hideKeyboard();
    	// The tapped button becomes selected and the other is deselected, so after a tap exactly
    	// one of the two is on.
    	reminderOnButton.setSelected(sender == reminderOnButton);
    	reminderOffButton.setSelected(sender == reminderOffButton);
    }
    
    // CANCEL //
    
    public void buttonCancelClicked(View sender){
    	// Closes without saving. Edits live only in the view tags, so nothing stored changes.
    	finish();
    }
    
    // SAVE //
    
    public void buttonSaveClicked(View sender){
    	String name = nameField.getText().toString();
    	// An empty name stops the save with a warning before any other check.
    	if (!ValidationUtils.isNotEmpty(name)){
    		showAlert(R.string.alertview_title_warning, R.string.error_name_format);
    		return;
    	}
    	
    	// The completeness check runs when adding and when editing, because a new type clears the
    	// form tag.
    	boolean testType = ValidationUtils.isNotEmpty(typeButton.getTag());
    	boolean testForm = ValidationUtils.isNotEmpty(formButton.getTag());
    	boolean testStart = ValidationUtils.isNotEmpty(startButton.getTag());
    	boolean testFrequency = ValidationUtils.isNotEmpty(frequencyButton.getTag());
    	if (ValidationUtils.isNotEmpty(multipleLayout.getParent())){
    		boolean testMultiple = ValidationUtils.isNotEmpty(multipleButton.getTag());
    	}
    	boolean testDuration = ValidationUtils.isNotEmpty(durationButton.getTag());
    	// If any required tag is missing, one generic warning is shown and nothing is saved.
    	if (!testType || !testForm || !testStart || !testFrequency || !testDuration){
    		showAlert(R.string.alertview_title_warning, R.string.error_empty_form);
    		return;
    	}
    	
    	String comment = commentField.getText().toString();
    	
    	// These casts need every tag to be set, which the check above guarantees.
    	int type = (Integer) typeButton.getTag();
    	int form = (Integer) formButton.getTag();
    	Date start = (Date) startButton.getTag();
    	Frequency frequency = (Frequency) frequencyButton.getTag();
    	Duration duration = (Duration) durationButton.getTag();
    	// The reminder flag comes only from the on button's selection state.
    	boolean reminder = reminderOnButton.isSelected();
    	
    	// Both branches pass the same values. Edit mode also passes the existing treatment id so
    	// the stored entry is updated instead of a new one being added.
    	if (ValidationUtils.isNotEmpty(treatment)){
    		AtopediaDataStore.getInstance().updateTreatment(person.getId(),treatment.getId(), name, comment, type, form, start, duration, frequency, reminder);
    	}else{
    		AtopediaDataStore.getInstance().addTreatment(person.getId(),name, comment, type, form, start, duration, frequency, reminder);
    	}
    	// The analytics event is logged after both adds and edits, right before the screen closes.
    	analytics.logEvent("TraitementAjoutFinalisation",null);
    	
    	finish();
    }
}
