/*
 * UI tests for recording, showing, editing and deleting events and for the photo gallery, run
 * under Robolectric with native graphics so drawn colours can be read back. Every test begins with
 * EventFlow.person, which reloads the store and adds one person; it then either fills the edit
 * form through newEvent, form and photo, or seeds events with EventFlow.add before opening the
 * list with EventFlow.follow. Dialogs are always the latest AlertDialog, answered by choose and
 * ok, and each tap is followed by settle so posted work has run before anything is asserted.
 * Screens left below a finished screen are refreshed only through EventFlow.resume.
 */
package com.lorlaro.atopedia.follow;

import static com.lorlaro.atopedia.follow.EventFlow.choose;
import static com.lorlaro.atopedia.follow.EventFlow.date;
import static com.lorlaro.atopedia.follow.EventFlow.dialog;
import static com.lorlaro.atopedia.follow.EventFlow.image;
import static com.lorlaro.atopedia.follow.EventFlow.middle;
import static com.lorlaro.atopedia.follow.EventFlow.ok;
import static com.lorlaro.atopedia.follow.EventFlow.settle;
import static com.lorlaro.atopedia.follow.EventFlow.tap;
import static com.lorlaro.atopedia.follow.EventFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.events.EventDetailActivity;
import com.lorlaro.atopedia.activity.follow.events.EventEditActivity;
import com.lorlaro.atopedia.activity.follow.events.EventGalleryActivity;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Follow events from Home: recording them with photos, the detail with edit and delete, the photo gallery; the end date rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventTest {

    @Test
    public void recordsEventsWithPhotosNewestFirst() throws Exception {
        Person person = EventFlow.person(2020);
        Activity follow = EventFlow.follow(R.id.imageButtonList);
        // For this type, children 2, 3 and 4 of layoutContent are its three fields in order, so
        // the row indexes used below depend on that layout.
        EventEditActivity edit = newEvent(follow, 0, 2024, 4, 10); // Crise: dropdown, duration, dropdown
        tap(form(edit, 2, R.id.buttonValue));
        choose(1); // Sévère
        tap(form(edit, 3, R.id.buttonValue));
        ((NumberPicker) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setValue(3);
        ok();
        tap(form(edit, 3, R.id.buttonUnit));
        choose(1); // jours
        ((TextView) edit.findViewById(R.id.editTextComment)).setText("Après la piscine");
        tap(edit.findViewById(R.id.buttonAdd)); // "Symptômes" left empty
        // The refused save shows the empty-form message as an alert and stores nothing, so the
        // same form stays open for the fields filled next.
        assertEquals(edit.getString(R.string.error_empty_form), shadowOf(dialog()).getMessage().toString());
        assertTrue(person.getEvents().isEmpty());
        tap(form(edit, 4, R.id.buttonValue));
        choose(0); // Rougeurs
        // Choice 0 takes the camera path and choice 1 the gallery path, so this one event
        // exercises both ways a photo comes in.
        photo(edit, R.id.imageButtonPhoto1, 0, Color.RED);
        photo(edit, R.id.imageButtonPhoto2, 1, Color.GREEN);
        Screens.screenshot(edit, "event-edit.png");
        tap(edit.findViewById(R.id.buttonAdd));
        // A successful save finishes the edit screen; the list below it is not refreshed until it
        // is resumed.
        assertTrue(edit.isFinishing());

        edit = newEvent(follow, 3, 2024, 5, 2); // Facteurs environnementaux: a sub-type, then its own field
        tap(form(edit, 2, R.id.buttonValue));
        choose(0); // Climat
        tap(form(edit, 3, R.id.buttonValue));
        choose(0); // Froid
        tap(edit.findViewById(R.id.buttonAdd));
        // Both saves happened while the list was covered, so it is resumed to reload before its
        // rows are counted.
        EventFlow.resume(follow);
        Screens.screenshot(follow, "event-list.png");

        ListView list = (ListView) follow.findViewById(R.id.listView);
        // Newest first: row 0 is the June event although it was recorded second; month index 5
        // shows as 06 because Calendar months count from 0.
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("02/06/2024 Facteurs environnementaux Climat", text(row, R.id.textViewDate) + " "
                + text(row, R.id.textViewTitle) + " " + text(row, R.id.textViewSubtitle));
        row = list.getChildAt(1);
        // The crisis row also fills textViewTime, with the 14:30 that newEvent set in the date
        // dialog.
        assertEquals("10/05/2024 14:30 Crise Sévère Rougeurs", text(row, R.id.textViewDate) + " " + text(row, R.id.textViewTime)
                + " " + text(row, R.id.textViewTitle) + " " + text(row, R.id.textViewSubtitle));
        // middle reads the colour the window draws, so this checks the thumbnail actually shown,
        // which is the first photo (red from the camera answer).
        assertEquals(Color.RED, middle(row.findViewById(R.id.imageViewPhoto)));
        Event crisis = person.getEvents().get(1);
        assertEquals(new Duration(DateUnit.DAY, 3), crisis.getData().get("Durée de la crise"));
        assertEquals("Après la piscine", crisis.getComment());
        assertTrue(new File(crisis.getUrlPhoto2()).exists());
        // The second line of the detail holds the sub-type's own field, shown as its label and
        // value, not the sub-type chosen first.
        assertEquals("Temps : Froid", person.getEvents().get(0).getDetail().split("\n")[1]);
    }

    /**
     * The tablet landscape qualifiers make EventFlow.follow use the cell's imageButtonList instead
     * of the phone's events button.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void detailShowsEditsAndDeletesTheEventOnTablet() throws Exception {
        Person person = EventFlow.person(2020);
        // Events are seeded straight into the store; the crisis gets a photo only in slot 1, so
        // slots 2 and 3 stay empty paths.
        EventFlow.add(person, "Crise", "Nuit agitée", date(2024, 4, 12, 9), new Object[] {"Degré de gravité", "Légère",
                "Durée de la crise", new Duration(DateUnit.HOUR, 2), "Symptômes", "Démangeaisons"}, image("a.png", Color.RED));
        EventFlow.add(person, "Visite docteur", "", date(2024, 3, 2, 10), new Object[] {"Spécialité", "Dermatologue"});
        Activity follow = EventFlow.follow(R.id.imageButtonList);
        ListView list = (ListView) follow.findViewById(R.id.listView);
        // The crisis is row 0 because its month index 4 is later than the visit's 3; settle
        // afterwards lets the detail load its photo.
        list.performItemClick(list.getChildAt(0), 0, 0);
        EventDetailActivity detail = Screens.next();
        settle();
        Screens.screenshot(detail, "event-detail-tablet.png");
        assertEquals("Crise Légère", text(detail, R.id.textViewName));
        assertEquals("Date : 12/05/2024 09:00\n\nDegré de gravité : Légère\nDurée de la crise : 2 heures\nSymptômes : Démangeaisons"
                + "\n\nCommentaire :\nNuit agitée", text(detail, R.id.textViewDetail));
        assertEquals(Color.RED, middle(detail.findViewById(R.id.imageButtonPhoto1)));
        // An empty photo slot leaves its button disabled, so only slot 1 can open the gallery.
        assertFalse(detail.findViewById(R.id.imageButtonPhoto2).isEnabled());

        // Buttons without ids are found by their shown text, which ties these steps to the French
        // strings.
        tap(EventFlow.withText(detail, "Modifier"));
        EventEditActivity edit = Screens.next();
        // The edit form opens prefilled; the duration field shows only its count, the unit sits on
        // its own button.
        assertEquals("Légère 2", text(form(edit, 2, 0), R.id.buttonValue) + " " + text(form(edit, 3, 0), R.id.buttonValue));
        tap(form(edit, 2, R.id.buttonValue));
        choose(1); // Sévère
        tap(edit.findViewById(R.id.buttonEdit));
        EventFlow.resume(detail);
        assertEquals("Crise Sévère", text(detail, R.id.textViewName));
        // After editing, the person still has two events, so saving an edit replaced the event
        // rather than adding another.
        assertEquals(2, person.getEvents().size());

        tap(EventFlow.withText(detail, "Supprimer"));
        // The confirmation names the event with its severity and spells out its start date; the
        // leading and trailing .* allow any surrounding wording.
        assertTrue(shadowOf(dialog()).getMessage().toString().matches(".*Crise Sévère.* du dimanche 12 mai 2024.*"));
        ok();
        assertTrue(detail.isFinishing());
        EventFlow.resume(follow);
        // Once resumed, the list keeps only the visit, whose title joins a short type label with
        // its specialty.
        assertEquals(1, list.getCount());
        assertEquals("Visite Dermatologue", text(list.getChildAt(0), R.id.textViewTitle));
    }

    @Test
    public void detailShowsThePhotoRowOnceEditAddsAPhotoAndNotADeletedOne() throws Exception {
        Person person = EventFlow.person(2020);
        EventFlow.add(person, "Autre", "", date(2024, 4, 12, 9), new Object[0]);
        ListView list = (ListView) EventFlow.follow(R.id.imageButtonList).findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        EventDetailActivity detail = Screens.next();
        settle();
        // An event with no photos hides the whole photo row, not just its buttons.
        assertEquals(View.GONE, detail.findViewById(R.id.layoutPhoto).getVisibility());
        tap(EventFlow.withText(detail, "Modifier"));
        EventEditActivity edit = Screens.next();
        photo(edit, R.id.imageButtonPhoto1, 1, Color.RED);
        photo(edit, R.id.imageButtonPhoto2, 1, Color.GREEN);
        // Slot 2 is first set green, then replaced by blue; the third item of its dialog is then
        // expected to remove that photo.
        photo(edit, R.id.imageButtonPhoto2, 1, Color.BLUE); // replaced, then deleted
        tap(edit.findViewById(R.id.imageButtonPhoto2));
        choose(2);
        tap(edit.findViewById(R.id.buttonEdit));
        EventFlow.resume(detail);
        // Slot 1 still has a photo, so the resumed detail shows the photo row, while slot 2 stays
        // disabled because its photo was removed.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutPhoto).getVisibility());
        assertFalse(detail.findViewById(R.id.imageButtonPhoto2).isEnabled());
    }

    @Test
    public void galleryOpensOnTheTappedPhotoAndSwipesToTheOthers() throws Exception {
        Person person = EventFlow.person(2020);
        // The null middle photo is stored as an empty path, so the gallery counts only two photos
        // and the blue one is the second.
        EventFlow.add(person, "Autre", "", date(2024, 4, 12, 9), new Object[0], image("a.png", Color.RED), null, image("c.png", Color.BLUE));
        Activity follow = EventFlow.follow(R.id.imageButtonList);
        ListView list = (ListView) follow.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening from slot 3 starts the gallery on that photo, which with the empty slot skipped
        // is photo 2 of 2.
        EventGalleryActivity gallery = Screens.click(Screens.next(), R.id.imageButtonPhoto3);
        settle();
        Screens.screenshot(gallery, "event-gallery.png");
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        assertEquals("Photo 2 sur 2", text(gallery, R.id.textViewStep));
        assertEquals(Color.BLUE, middle(pager));
        // The finger starts at a tenth of the width and moves right by 80% of it in ten steps,
        // which pages back to the previous photo.
        EventFlow.touch(pager, pager.getWidth() * 0.1f, pager.getHeight() / 2f, pager.getWidth() * 0.8f);
        assertEquals("Photo 1 sur 2", text(gallery, R.id.textViewStep));
        assertEquals(Color.RED, middle(pager));
    }

    @Test
    public void photoLoadStoppedBeforeItShowsLeavesThePlaceholder() throws Exception {
        EventFlow.person(2020);
        BaseActivity follow = (BaseActivity) EventFlow.follow(R.id.imageButtonList);
        ImageView photo = new ImageView(follow);
        // The AsyncTask executor runs inline (set by EventFlow.person), so decoding happens at
        // once, while handing the bitmap to the view waits on the main looper that settle runs
        // only after the stop.
        follow.loadMiniPhoto(image("a.png", Color.RED).getPath(), R.drawable.button_photo_blue, R.drawable.button_photo_white, photo);
        new Instrumentation().callActivityOnStop(follow); // the decoded photo has not been handed over yet
        settle();
        // The second drawable passed to loadMiniPhoto is expected to remain in the view.
        assertEquals(R.drawable.button_photo_white, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void endDateFollowsTheCrisisDuration() throws Exception {
        Person person = EventFlow.person(2020);
        StringBuilder ends = new StringBuilder();
        Event event = null;
        for (Duration duration : new Duration[] {new Duration(DateUnit.HOUR, 3), new Duration(DateUnit.DAY, 2),
                new Duration(DateUnit.WEEK, 1), new Duration(DateUnit.MONTH, 1), null}) {
            // Each crisis starts at 22:00 on January 31: three hours end at 01:00 the next day,
            // two days on February 2, one week on the 7th, one month clamps to the 29th because
            // that February has no 31st, and no duration gives one hour.
            event = EventFlow.add(person, "Crise", "", date(2024, 0, 31, 22), duration == null ? new Object[0]
                    : new Object[] {"Durée de la crise", duration});
            ends.append(DateHelper.formatDate(event.getEndDate(), "dd/MM HH:mm")).append(", ");
        }
        assertEquals("01/02 01:00, 02/02 22:00, 07/02 22:00, 29/02 22:00, 31/01 23:00, ", ends.toString());
        // Moving the start moves the end with it, so the end is derived from the start and the
        // duration rather than stored.
        event.setStartDate(date(2024, 5, 1, 8)); // no duration: one hour
        assertEquals("01/06 09:00", DateHelper.formatDate(event.getEndDate(), "dd/MM HH:mm"));
    }

    /** Opens the form from the list, picks the type (index in events.json) and the date at 14:30. */
    private static EventEditActivity newEvent(Activity follow, int type, int year, int month, int day) {
        EventEditActivity edit = Screens.click(follow, R.id.buttonAdd);
        tap(edit.findViewById(R.id.buttonType));
        choose(type);
        // The date dialog holds both a DatePicker and a TimePicker; updateDate takes a zero-based
        // month, so 4 means May.
        tap(edit.findViewById(R.id.buttonDate));
        ((DatePicker) dialog().findViewById(R.id.datePicker)).updateDate(year, month, day);
        ((TimePicker) dialog().findViewById(R.id.timePicker)).setHour(14);
        ((TimePicker) dialog().findViewById(R.id.timePicker)).setMinute(30);
        ok();
        return edit;
    }

    /** A view of the form's row (0: no view, the row itself). */
    private static View form(Activity edit, int row, int id) {
        // Rows are the direct children of layoutContent; passing 0 returns the row itself so a
        // caller can look up buttonValue inside it.
        View rowView = ((ViewGroup) edit.findViewById(R.id.layoutContent)).getChildAt(row);
        return id == 0 ? rowView : rowView.findViewById(id);
    }


    /** Answers the photo button's choice (0 camera, 1 gallery) as a camera or gallery app would, with a plain image. */
    private static void photo(Activity edit, int button, int choice, int color) throws Exception {
        // One fake app is registered for both the camera and the gallery intents so that the
        // form's photo choices resolve to an activity.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "photos";
        app.activityInfo.name = "photos.Pick";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
        // The gallery intent is registered with the action, type and category the form is expected
        // to send, or it would not resolve.
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), app);
        // The MediaProvider stub answers the media store call with a file uri built from the given
        // path.
        Robolectric.setupContentProvider(EventFlow.MediaProvider.class, MediaStore.AUTHORITY);
        tap(edit.findViewById(button));
        choose(choice);
        // The request the form started carries, in the camera case, the EXTRA_OUTPUT uri where the
        // picture must end up.
        ShadowActivity.IntentForResult asked = shadowOf(edit).getNextStartedActivityForResult();
        File file = image("picked.png", color);
        if (choice == 0) {
            // Camera answer: the image is moved to the requested uri and the result carries no
            // data; gallery answer: the file uri is returned as the result's data.
            file.renameTo(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        }
        shadowOf(edit).receiveResult(asked.intent, Activity.RESULT_OK, choice == 0 ? null : new Intent().setData(Uri.fromFile(file)));
        settle();
    }
}
