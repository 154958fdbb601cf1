/*
 * Drives the treatment screens of the follow section under Robolectric with native graphics, and
 * checks the Treatment day rules and the French labels of Frequency and Duration. UI tests start
 * from restart; openTreatments then adds a person, walks Home to Follow to that person's
 * treatments and hands back the FollowActivity controller so a test can pause and resume it. add
 * and fill work TreatmentEditActivity through its dialogs, while store writes straight to
 * AtopediaDataStore with the same fixed type and form. The dialog helpers choose, pick and press
 * idle the main looper after acting, and idle gives FollowActivity's animations two seconds of
 * looper time. The static helpers are shared with ReminderTest.
 */
package com.lorlaro.atopedia.follow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alamkanak.weekview.WeekViewEvent;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.FollowActivity;
import com.lorlaro.atopedia.activity.follow.calendar.CalendarFragment;
import com.lorlaro.atopedia.activity.follow.treatments.TreatmentDetailActivity;
import com.lorlaro.atopedia.activity.follow.treatments.TreatmentEditActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.DayUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Frequency;
import com.lorlaro.atopedia.core.data.treatment.Treatment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/** The treatment jobs, run from Home -> Follow -> a person -> Treatments, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TreatmentTest {

    @Before
    public void restart() throws Exception {
        // Also called by ReminderTest's setup, and mid-test to show that saved data survives a
        // restart.
        Screens.restart();
        // The platform's clock (DateUtils' "today") starts at 1970 under Robolectric: set it to the app's.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void addTreatmentGroupsItsDaysUnderRelativeDates() throws Exception {
        ActivityController<FollowActivity> follow = openTreatments();
        Activity edit = Screens.click(follow.get(), R.id.buttonAdd);
        // Pausing FollowActivity while the edit screen is open means the later resume refreshes
        // its list, as coming back to it would.
        follow.pause();
        // Saving an empty form must first ask for the name. Once a name is set, it must ask for
        // all fields and store nothing.
        edit.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Veuillez saisir un nom.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) edit.findViewById(R.id.editTextName)).setText("Dexeryl");
        edit.findViewById(R.id.buttonAdd).performClick();
        assertEquals("Veuillez remplir tous les champs.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(person().getTreatments().isEmpty());
        // With type 1 chosen, the form list offers thirteen forms.
        choose(edit, R.id.buttonType, 1);
        edit.findViewById(R.id.buttonForm).performClick();
        assertEquals(13, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        edit.findViewById(R.id.buttonStart).performClick();
        // The start picker cannot go before the person's birth date.
        assertEquals(person().getBirthDate().getTime(), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate());
        choose(edit, R.id.buttonFrequency, 1);
        // Frequency choice 1 has no time-of-day row; fill later picks choice 0, which brings the
        // row back, and fill asserts it.
        assertNull(edit.findViewById(R.id.layoutMultiple));
        // Starts ten days ago with the default time choice for 31 days, so one day each from day
        // -10 to day 20.
        fill(edit, -10, -1, 31, false);
        assertTrue(edit.isFinishing());
        assertEquals(31, person().getTreatments().get(0).getDays().size());

        follow.resume();
        ExpandableListView list = follow.get().findViewById(R.id.expandableListView);
        // There is one group per day, and the reopened list scrolls to group 10, which is today
        // counted from day -10.
        assertEquals(31, list.getExpandableListAdapter().getGroupCount());
        list = reopenList(follow);
        assertEquals(10, firstGroup(list));
        // Date headers and treatment rows alternate among the visible views, so child 1 is today's
        // row and child 2 is tomorrow's header.
        assertEquals("Aujourd'hui", text(list.getChildAt(0), R.id.textViewDate));
        assertEquals("Demain", text(list.getChildAt(2), R.id.textViewDate));
        View row = list.getChildAt(1);
        // The title joins the form and the name, and the subtitle is the comment fill typed.
        assertEquals("Crème Dexeryl", text(row, R.id.textViewTitle));
        assertEquals("Sur les joues", text(row, R.id.textViewSubtitle));
        assertEquals(R.drawable.ic_treatment_creme, shadowOf(((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
        Screens.screenshot(follow.get(), "treatment-list.png");
        // After a full restart the stored treatment still has its 31 days.
        restart();
        assertEquals(31, AtopediaDataStore.getInstance().getPersons().get(0).getTreatments().get(0).getDays().size());
    }

    @Test
    public void listOpensOnTheClosestComingDayOfAllTreatments() {
        ActivityController<FollowActivity> follow = openTreatments();
        // Groups are days in order. Fini's three past days are groups 0 to 2 and Court's days 20
        // and 21 are groups 3 and 4, so opening on group 3 means day 20 wins over day -8.
        store("Court", 20, new Duration(DateUnit.DAY, 2), new Frequency(DateUnit.DAY, 1), false);
        store("Fini", -10, new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), false);
        // A coming day wins over a nearer past one.
        assertEquals(3, firstGroup(reopenList(follow)));
        // Long from tomorrow puts day 1 at group 3, right after Fini's days, so the list now opens
        // on tomorrow.
        store("Long", 1, new Duration(DateUnit.MONTH, 1), new Frequency(DateUnit.DAY, 1), false);
        ExpandableListView list = reopenList(follow);
        assertEquals(3, firstGroup(list));
        assertEquals("Demain", text(list.getChildAt(0), R.id.textViewDate));
    }

    @Test
    public void detailEditAndDeletePhone() throws Exception {
        detailEditAndDelete();
    }

    /**
     * Runs the same steps with tablet landscape resource qualifiers.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void detailEditAndDeleteTablet() throws Exception {
        detailEditAndDelete();
    }

    private void detailEditAndDelete() throws Exception {
        ActivityController<FollowActivity> follow = openTreatments();
        // Starting tomorrow with time choice 6 for one day gives three alarms, one per time of
        // "matin, midi et soir".
        add(follow, "Dexeryl", 1, 6, 1, true);
        follow.resume();
        ExpandableListView list = follow.get().findViewById(R.id.expandableListView);
        // Child 1 is the treatment row under the first date header.
        list.performItemClick(list.getChildAt(1), 1, 0);
        TreatmentDetailActivity detail = Screens.next();
        assertEquals("Crème Dexeryl", text(detail.getWindow().getDecorView(), R.id.textViewName));
        assertEquals("Fin du traitement dans 2 jours\n\nPosologie :\n   •   Tous les jours\n   •   matin, midi et soir\n"
                + "   •   Durée : 1 jour\n\nCommentaire :\nSur les joues", text(detail.getWindow().getDecorView(), R.id.textViewDetail));
        assertEquals(3, alarms().size());

        Activity edit = press(detail, "Modifier");
        assertEquals("Dexeryl", text(edit.getWindow().getDecorView(), R.id.editTextName));
        assertEquals("Crème", text(edit.getWindow().getDecorView(), R.id.buttonForm));
        assertEquals("matin, midi et soir", text(edit.getWindow().getDecorView(), R.id.buttonMultiple));
        // Frequency choice 4 with value 2 gives "Tous les 2 jours" and removes the time-of-day
        // row; duration choice 1 with value 2 gives two weeks.
        choose(edit, R.id.buttonFrequency, 4);
        pick(2);
        assertNull(edit.findViewById(R.id.layoutMultiple));
        choose(edit, R.id.buttonDuration, 1);
        pick(2);
        press(edit, "Enregistrer");
        assertTrue(edit.isFinishing());
        // Every two days over fourteen days gives seven days, each with one alarm now that no
        // times of day are set.
        assertEquals(7, person().getTreatments().get(0).getDays().size());
        assertEquals(7, alarms().size());
        // Called by hand so the detail text is rebuilt after the edit screen finishes.
        detail.onResume(); // back on the detail
        assertEquals("Fin du traitement dans 2 semaines\n\nPosologie :\n   •   Tous les 2 jours\n"
                + "   •   Durée : 2 semaines\n\nCommentaire :\nSur les joues", text(detail.getWindow().getDecorView(), R.id.textViewDetail));

        press(detail, "Supprimer");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voulez-vous vraiment supprimer le traitement Crème Dexeryl ?", shadowOf(confirm).getMessage().toString());
        // Confirming must close the detail and remove both the treatment and its alarms; pausing
        // and resuming FollowActivity then shows the empty text.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(detail.isFinishing());
        assertTrue(person().getTreatments().isEmpty());
        assertEquals(0, alarms().size());
        follow.pause().resume();
        assertEquals(View.VISIBLE, follow.get().findViewById(R.id.textViewEmpty).getVisibility());
    }

    @Test
    public void detailTellsTheTimeElapsedAndNoEndForUnlimitedTreatments() {
        openTreatments();
        // Dexeryl ran from day -13 to day -11, shown as ended one week ago. The unlimited Cachet
        // shows no end line at all.
        store("Dexeryl", -13, new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), false);
        store("Cachet", -13, new Duration(DateUnit.INFINITE, 1), new Frequency(DateUnit.WEEK, 1), false);
        assertEquals("Traitement terminé depuis 1 semaine\n\nPosologie :\n   •   Tous les jours\n   •   Durée : 3 jours\n\nCommentaire :\nAucun commentaire", detailText(1));
        assertEquals("Posologie :\n   •   Toutes les semaines\n   •   Durée : illimitée\n\nCommentaire :\nAucun commentaire", detailText(2));
    }

    private static String detailText(long treatmentId) {
        // Opens the detail straight from an intent; the treatment ids here are 1 and 2, following
        // the order the treatments were stored in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TreatmentDetailActivity.class).putExtra("EXTRAS_TREATMENT_ID", treatmentId);
        return text(Screens.start(intent).getWindow().getDecorView(), R.id.textViewDetail);
    }

    @Test
    public void calendarShowsDosesPhone() throws Exception {
        calendarShowsDoses("phone");
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void calendarShowsDosesTablet() throws Exception {
        calendarShowsDoses("tablet");
    }

    private void calendarShowsDoses(String device) throws Exception {
        ActivityController<FollowActivity> follow = openTreatments();
        // Starts today with time choice 6, three doses a day, for two days and no reminder.
        add(follow, "Dexeryl", 0, 6, 2, false);
        follow.get().findViewById(R.id.buttonCalendar).performClick();
        idle();
        // After idle, the shown calendar fragment is found under the "current" tag.
        CalendarFragment calendar = (CalendarFragment) follow.get().getFragmentManager().findFragmentByTag("current");
        Calendar today = day(0);
        StringBuilder blocks = new StringBuilder();
        // Asks the month listener for this month's events and keeps today's, each written as its
        // start and end time.
        for (WeekViewEvent block : calendar.monthChangeListener.onMonthChange(today.get(Calendar.YEAR), today.get(Calendar.MONTH))) {
            if (block.getStartTime().get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
                blocks.append(String.format("%tR-%tR ", block.getStartTime(), block.getEndTime()));
            }
        }
        assertEquals("08:00-09:00 12:00-13:00 18:00-19:00 ", blocks.toString());

        View icon = monthIcon(follow.get(), today);
        // Today's month cell must show the blue treatment icon.
        assertEquals(R.drawable.ic_treatment_blue, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
        Screens.screenshot(follow.get(), "treatment-calendar-month-" + device + ".png");
        icon.performClick();
        ViewGroup month = follow.get().findViewById(R.id.monthView);
        // The popup is the last child added to the month view, and its first child is the
        // treatment row.
        ViewGroup popup = (ViewGroup) ((ViewGroup) month.getChildAt(month.getChildCount() - 1)).getChildAt(0);
        assertEquals("Dexeryl", text(popup.getChildAt(0), R.id.textViewTitle));
        popup.getChildAt(0).performClick();
        idle();
        // Picking the treatment switches the calendar to day mode.
        assertTrue(follow.get().findViewById(R.id.buttonDay).isSelected());
        Screens.screenshot(follow.get(), "treatment-calendar-day-" + device + ".png");
        // Tapping the first pixel drawn in the light blue event colour must open the treatment's
        // detail.
        tapColour(follow.get().findViewById(R.id.weekView), follow.get().getResources().getColor(R.color.atopedia_blue_light));
        TreatmentDetailActivity detail = Screens.next();
        assertEquals("Crème Dexeryl", text(detail.getWindow().getDecorView(), R.id.textViewName));
        follow.get().findViewById(R.id.buttonWeek).performClick();
        idle();
        Screens.screenshot(follow.get(), "treatment-calendar-week-" + device + ".png");
    }

    @Test
    public void monthViewShowsTheDoseOfTheMonthsLastDay() {
        ActivityController<FollowActivity> follow = openTreatments();
        Calendar today = day(0);
        // Counts the days left to the month's last day, for example 30 - 12 = 18 on 12 June; the
        // one-day treatment that starts then must give that cell an icon with a tag.
        int toMonthEnd = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH);
        store("Fin", toMonthEnd, new Duration(DateUnit.DAY, 1), new Frequency(DateUnit.DAY, 1), false);
        follow.get().findViewById(R.id.buttonCalendar).performClick();
        idle();
        assertNotNull(monthIcon(follow.get(), day(toMonthEnd)).getTag());
    }

    @Test
    public void monthHoldsOnlyItsOwnDaysOfATreatmentFromThePreviousMonth() {
        ActivityController<FollowActivity> follow = openTreatments();
        Calendar start = Calendar.getInstance();
        start.clear();
        // Starts on 25 February 2024 for ten days, 25 to 29 February (a leap year) then 1 to 5
        // March, so March holds only five of them.
        start.set(2024, Calendar.FEBRUARY, 25);
        AtopediaDataStore.getInstance().addTreatment(person().getId(), "Long", null, 0, 1, start.getTime(), new Duration(DateUnit.DAY, 10), new Frequency(DateUnit.DAY, 1), false);
        follow.get().findViewById(R.id.buttonCalendar).performClick();
        idle();
        CalendarFragment calendar = (CalendarFragment) follow.get().getFragmentManager().findFragmentByTag("current");
        assertEquals(5, calendar.loadTreatments(2024, Calendar.MARCH).size()); // 1 to 5 March
    }

    @Test
    public void editAsksForTheFormThatANewTypeCleared() {
        openTreatments();
        store("Dexeryl", 1, new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), false);
        Activity edit = Screens.start(new Intent(RuntimeEnvironment.getApplication(), TreatmentEditActivity.class).putExtra("EXTRAS_TREATMENT_ID", 1L));
        // Choosing a type clears the form. Saving must then ask for the form and keep the screen
        // open.
        choose(edit, R.id.buttonType, 1);
        assertEquals("", text(edit.getWindow().getDecorView(), R.id.buttonForm));
        press(edit, "Enregistrer");
        assertEquals(edit.getString(R.string.error_empty_form), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void daysRepeatAtTheFrequencyUntilTheDurationEnds() {
        assertEquals("[01/01, 02/01, 03/01] to 03/01/2025 23:59", days(new Frequency(DateUnit.DAY, 1), new Duration(DateUnit.DAY, 3)));
        // Every two days over one week from 1 January gives the 1st, 3rd, 5th and 7th. The end is
        // the last covered day at 23:59.
        assertEquals("[01/01, 03/01, 05/01, 07/01] to 07/01/2025 23:59", days(new Frequency(DateUnit.DAY, 2), new Duration(DateUnit.WEEK, 1)));
        // The end follows the duration, 31 January, not the last dose day, the 29th.
        assertEquals("[01/01, 08/01, 15/01, 22/01, 29/01] to 31/01/2025 23:59", days(new Frequency(DateUnit.WEEK, 1), new Duration(DateUnit.MONTH, 1)));
        assertEquals("[01/01, 01/02, 01/03] to 31/03/2025 23:59", days(new Frequency(DateUnit.MONTH, 1), new Duration(DateUnit.MONTH, 3)));
        // Every N hours is taken once a day (the alarms and the calendar have one dose a day).
        assertEquals("[01/01, 02/01] to 02/01/2025 23:59", days(new Frequency(DateUnit.HOUR, 6), new Duration(DateUnit.DAY, 2)));
        assertEquals("[01/01, 02/01] to 02/01/2025 23:59", days(new Frequency(EnumSet.of(DayUnit.MORNING, DayUnit.EVENING)), new Duration(DateUnit.DAY, 2)));
        // Unlimited treatments run five years.
        assertEquals(60, treatment(new Frequency(DateUnit.MONTH, 1), new Duration(DateUnit.INFINITE, 1)).getDays().size());
        // Five years of months from January 2025 gives sixty days, the last on 1 December 2029.
        assertTrue(days(new Frequency(DateUnit.MONTH, 1), new Duration(DateUnit.INFINITE, 1)).endsWith("01/12] to 31/12/2029 23:59"));
        // Daily over 2025 to 2029 includes 29 February 2028, hence one day more than five times
        // 365.
        assertEquals(5 * 365 + 1, treatment(new Frequency(DateUnit.DAY, 1), new Duration(DateUnit.INFINITE, 1)).getDays().size());
        // A frequency that does not move the date on keeps the start day alone.
        assertEquals("[01/01] to 03/01/2025 23:59", days(new Frequency(DateUnit.DAY, 0), new Duration(DateUnit.DAY, 3)));
    }

    @Test
    public void frequencyAndDurationLabels() {
        // Value 0 shows "..." instead of a number. An unlimited duration's title is lower-case
        // with value 0 and capitalised with value 1.
        assertEquals("Tous les 3 mois", new Frequency(DateUnit.MONTH, 3).getTitle());
        assertEquals("Toutes les 6 heures", new Frequency(DateUnit.HOUR, 6).getTitle());
        assertEquals("Tous les ... jours", new Frequency(DateUnit.DAY, 0).getTitle());
        assertEquals("Tous les jours", new Frequency(EnumSet.of(DayUnit.NOON)).getTitle());
        // Interval frequencies have no subtitle; time-of-day frequencies are daily and list their
        // times as the subtitle.
        assertNull(new Frequency(DateUnit.DAY, 1).getSubtitle());
        assertEquals("midi", new Frequency(EnumSet.of(DayUnit.NOON)).getSubtitle());
        assertEquals("matin et soir", new Frequency(EnumSet.of(DayUnit.EVENING, DayUnit.MORNING)).getSubtitle());
        assertEquals("3 mois", new Duration(DateUnit.MONTH, 3).getTitle());
        assertEquals(" ... semaines", new Duration(DateUnit.WEEK, 0).getTitle());
        assertEquals("sans limite de durée", new Duration(DateUnit.INFINITE, 0).getTitle());
        assertEquals("Sans limite de durée", new Duration(DateUnit.INFINITE, 1).getTitle());
    }

    private static Treatment treatment(Frequency frequency, Duration duration) {
        Calendar start = Calendar.getInstance();
        // Cleared first so no time of day or milliseconds remain; the fixed arguments match those
        // store passes.
        start.clear();
        start.set(2025, Calendar.JANUARY, 1);
        return new Treatment("Dexeryl", null, 0, 1, start.getTime(), duration, frequency, false);
    }

    /** The treatment's days and end, from 1 January 2025. */
    private static String days(Frequency frequency, Duration duration) {
        Treatment treatment = treatment(frequency, duration);
        List<String> days = new ArrayList<>();
        for (Date day : treatment.getDays()) {
            days.add(new SimpleDateFormat("dd/MM").format(day));
        }
        return days + " to " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(treatment.getEndDate());
    }

    // ---- helpers, also used by ReminderTest

    /** Home -> Follow, with a person added as PersonActivity adds one, then the person's Treatments. */
    static ActivityController<FollowActivity> openTreatments() {
        Activity home = Screens.launch();
        Calendar birth = Calendar.getInstance();
        // A three-year-old person is added straight to the store before Follow lists persons.
        birth.add(Calendar.YEAR, -3);
        AtopediaDataStore.getInstance().addPerson("Léa", birth.getTime(), null);
        Activity persons = Screens.click(home, R.id.buttonHomeFollow);
        View row = ((GridView) persons.findViewById(R.id.gridView)).getChildAt(0);
        // The layout shows one of two treatments buttons in the row, so whichever exists is
        // clicked.
        View treatments = row.findViewById(R.id.buttonTreatmentsHome);
        (treatments != null ? treatments : row.findViewById(R.id.imageButtonTreatment)).performClick();
        // Builds FollowActivity from the intent the click started, so the test holds its
        // controller.
        ActivityController<FollowActivity> follow = Robolectric.buildActivity(FollowActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        return follow;
    }

    /** Adds a local treatment through the edit screen (see fill). */
    static void add(ActivityController<FollowActivity> follow, String name, int start, int times, int days, boolean reminder) {
        Activity edit = Screens.click(follow.get(), R.id.buttonAdd);
        ((EditText) edit.findViewById(R.id.editTextName)).setText(name);
        fill(edit, start, times, days, reminder);
    }

    /**
     * Fills the rest of the edit form and saves: type local, form Crème, start in `start` days, once
     * a day (at the `times` choice of the time-of-day list unless -1), for `days` days.
     */
    static void fill(Activity edit, int start, int times, int days, boolean reminder) {
        // Type 0 and form 1 give the local Crème treatment that store also writes.
        choose(edit, R.id.buttonType, 0);
        choose(edit, R.id.buttonForm, 1);
        edit.findViewById(R.id.buttonStart).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = day(start);
        // Sets the picker to the start day's date and confirms it.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Frequency choice 0 must show the time-of-day row before a time choice can be picked.
        choose(edit, R.id.buttonFrequency, 0);
        assertNotNull(edit.findViewById(R.id.layoutMultiple));
        if (times >= 0) {
            choose(edit, R.id.buttonMultiple, times);
        }
        choose(edit, R.id.buttonDuration, 0);
        // Duration choice 0 with the picker set to the days value gives that many days.
        pick(days);
        ((EditText) edit.findViewById(R.id.editTextComment)).setText("Sur les joues");
        // Reminders are switched on or off before saving.
        edit.findViewById(reminder ? R.id.buttonOn : R.id.buttonOff).performClick();
        edit.findViewById(R.id.buttonAdd).performClick();
    }

    /** Adds a treatment for the current person the way TreatmentEditActivity saves one (type local, form Crème). */
    static void store(String name, int start, Duration duration, Frequency frequency, boolean reminder) {
        // day(start) is midnight, so stored treatments start at 00:00 of that day.
        AtopediaDataStore.getInstance().addTreatment(person().getId(), name, null, 0, 1, day(start).getTime(), duration, frequency, reminder);
    }

    /** Midnight, in the given number of days. */
    static Calendar day(int fromToday) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        // Clearing, then setting only year, month and day, zeroes the time fields; adding to
        // DAY_OF_YEAR rolls over months and years, so day(1) on 31 December gives 1 January.
        day.clear();
        day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        return day;
    }

    static Person person() {
        // Reads the store's currentPerson field directly.
        return AtopediaDataStore.getInstance().currentPerson;
    }

    static List<ScheduledAlarm> alarms() {
        // Cancelled alarms are no longer in this list.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Clicks the view showing the given text (buttons the layout gives no id), and starts what it asked for. */
    static <T extends Activity> T press(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Clicks the first view whose text matches the label.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Screens.idle();
        // Returns null when the click started no activity, otherwise that activity through
        // Screens.next.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null ? null : Screens.<T>next();
    }

    /** Clicks a form button and picks an item of the list it opens. */
    static void choose(Activity activity, int button, int item) {
        activity.findViewById(button).performClick();
        // Picks the item of the list dialog the button opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screens.idle();
    }

    /** Sets the number picker of the open dialog and presses OK. */
    static void pick(int value) {
        // The dialog's own view must be the NumberPicker for the cast that follows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Shows the list mode again (a new list, placed as it opens). */
    static ExpandableListView reopenList(ActivityController<FollowActivity> follow) {
        follow.get().findViewById(R.id.buttonList).performClick();
        idle();
        return follow.get().findViewById(R.id.expandableListView);
    }

    static int firstGroup(ExpandableListView list) {
        // Turns the first visible flat position into its group index.
        return ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(list.getFirstVisiblePosition()));
    }

    /** The month view's icon in the cell of the given day. */
    static View monthIcon(Activity activity, Calendar day) {
        // Searches each month grid for a cell whose tag equals the given Calendar. Calendar.equals
        // compares time and settings, so values from day() are passed.
        ViewGroup months = ((View) activity.findViewById(R.id.monthView)).findViewById(R.id.listView);
        for (int m = 0; m < months.getChildCount(); m++) {
            ViewGroup grid = (ViewGroup) months.getChildAt(m);
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (day.equals(grid.getChildAt(i).getTag())) {
                    return grid.getChildAt(i).findViewById(R.id.imageButtonIcon);
                }
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    /** Taps the view where it first shows the colour (its drawn image, read top to bottom). */
    static void tapColour(View view, int colour) {
        // Draws the view into a bitmap and scans it row by row. It taps 3 px right of and below
        // the first matching pixel, lifting the touch 50 ms after it starts.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) {
                    long now = SystemClock.uptimeMillis();
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + 3, y + 3, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 3, y + 3, 0));
                    Screens.idle();
                    return;
                }
            }
        }
        throw new AssertionError("colour not shown");
    }

    /** Lets FollowActivity's module and mode animations end and its fragment show. */
    static void idle() {
        // Runs the main looper for two seconds of fake time, including tasks posted with delays
        // that fall due by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }
}
