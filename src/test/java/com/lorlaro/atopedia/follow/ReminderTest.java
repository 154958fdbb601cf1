/*
 * Checks treatment reminders end to end under Robolectric, reusing TreatmentTest's static helpers
 * and its reset before each test. Each test adds treatments in one of two ways: through the edit
 * screen with add, or straight into AtopediaDataStore with store. It then reads the shadow
 * AlarmManager's scheduled alarms, formats their trigger times as "dd/MM HH:mm" strings and
 * compares them with slot(days, hour) values. An alarm ringing is played by sending its
 * PendingIntent and idling the main looper, after which the posted notifications are read back
 * from the shadow NotificationManager.
 */
package com.lorlaro.atopedia.follow;

import static com.lorlaro.atopedia.follow.TreatmentTest.add;
import static com.lorlaro.atopedia.follow.TreatmentTest.alarms;
import static com.lorlaro.atopedia.follow.TreatmentTest.day;
import static com.lorlaro.atopedia.follow.TreatmentTest.openTreatments;
import static com.lorlaro.atopedia.follow.TreatmentTest.person;
import static com.lorlaro.atopedia.follow.TreatmentTest.press;
import static com.lorlaro.atopedia.follow.TreatmentTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.GridView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.SplashActivity;
import com.lorlaro.atopedia.activity.follow.FollowActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.NotificationScheduler;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.DayUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Frequency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/** Treatment reminders: the alarms the scheduler sets, the notification AlarmReceiver posts, and what cancels them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Before
    public void restart() throws Exception {
        // A fresh TreatmentTest instance is enough because its restart touches no instance state;
        // both classes thus start from the same reset app and the same platform clock.
        new TreatmentTest().restart();
    }

    @Test
    public void reminderAlarmsPostTheNotificationUntilThePersonIsDeleted() throws Exception {
        ActivityController<FollowActivity> follow = openTreatments();
        // This treatment starts tomorrow with reminders on, time-of-day choice 4 and two days, so
        // four alarms are expected: 08:00 and 18:00 of each day, compared in trigger-time order.
        add(follow, "Dexeryl", 1, 4, 2, true);
        assertEquals(Arrays.asList(slot(1, 8), slot(1, 18), slot(2, 8), slot(2, 18)), times());
        // RTC uses wall-clock time and does not wake a sleeping device, which is why the late-ring
        // case is checked in the next test.
        assertEquals(AlarmManager.RTC, alarms().get(0).type);

        // Sending the earliest alarm's PendingIntent stands for it ringing, and idling lets the
        // broadcast reach its receiver before the notifications are read.
        alarms().get(0).operation.send();
        Screens.idle();
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Rappel de traitement", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Léa : c'est l'heure du traitement Dexeryl", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must start SplashActivity, read as the next activity the shadow
        // application recorded.
        posted.get(0).contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // With reminders off and times -1 (the default time choice is kept), the second treatment
        // must add no alarm, so the count stays at four.
        add(follow, "Cold cream", 1, -1, 2, false);
        assertEquals(2, person().getTreatments().size());
        assertEquals(4, alarms().size());

        Activity persons = Screens.click(Screens.launch(), R.id.buttonHomeFollow);
        // Reaches the person edit screen through the first person's name button in the Follow
        // grid.
        Activity edit = Screens.click(persons, ((GridView) persons.findViewById(R.id.gridView)).getChildAt(0).findViewById(R.id.buttonName).getId());
        press(edit, "Supprimer");
        // Confirms the deletion and idles before checking. Removing the person must cancel every
        // alarm of its treatments.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(AtopediaDataStore.getInstance().getPersons().isEmpty());
        assertEquals(0, alarms().size());
    }

    @Test
    public void alarmsRingAtTheDoseHoursOfComingDaysOnly() throws Exception {
        openTreatments();
        // Dexeryl at noon for two days gives the 12:00 alarms, and Cachet every six hours for one
        // day gives a single 08:00 alarm, as every-N-hours doses are taken once a day. Passé ran
        // from day -5 to day -3 and gets none.
        store("Dexeryl", 1, new Duration(DateUnit.DAY, 2), new Frequency(EnumSet.of(DayUnit.NOON)), true);
        store("Cachet", 1, new Duration(DateUnit.DAY, 1), new Frequency(DateUnit.HOUR, 6), true);
        store("Passé", -5, new Duration(DateUnit.DAY, 3), new Frequency(DateUnit.DAY, 1), true);
        assertEquals(Arrays.asList(slot(1, 8), slot(1, 12), slot(2, 12)), times());
        // Treatment 5 at 08:00 gets the request code of treatment 1 at 12:00, and keeps its own alarm.
        store("Crème", 1, new Duration(DateUnit.DAY, 1), new Frequency(DateUnit.DAY, 1), false);
        // Crème, treatment 4, has reminders off and adds nothing, so Bain's 08:00 is the only new
        // time.
        store("Bain", 1, new Duration(DateUnit.DAY, 1), new Frequency(DateUnit.DAY, 1), true);
        assertEquals(Arrays.asList(slot(1, 8), slot(1, 8), slot(1, 12), slot(2, 12)), times());
        // times(alarms()) keeps the shadow's order, so the index found there picks the matching
        // unsorted alarm.
        ScheduledAlarm noon = alarms().get(times(alarms()).indexOf(slot(1, 12)));
        // The saved intent's date extra is the day as ddMMyy followed by the dose hour.
        assertEquals(new SimpleDateFormat("ddMMyy").format(day(1).getTime()) + "12",
                shadowOf(noon.operation).getSavedIntent().getStringExtra("EXTRAS_CALENDAR_DATE"));

        // An alarm that rings after its hour (the device was asleep) posts nothing.
        Calendar yesterday = day(-1);
        yesterday.set(Calendar.HOUR_OF_DAY, 8);
        // Builds, for the first treatment (Dexeryl), the intent an alarm for yesterday at 08:00
        // would send.
        NotificationScheduler.getInstance().createPendingIntent(RuntimeEnvironment.getApplication(), person(), person().getTreatments().get(0), yesterday).send();
        Screens.idle();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // One that rings minutes late, within its hour, posts.
        NotificationScheduler.getInstance().createPendingIntent(RuntimeEnvironment.getApplication(), person(), person().getTreatments().get(0), Calendar.getInstance()).send();
        Screens.idle();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void unlimitedTreatmentsRemindThirtyDosesAheadAndRescheduleWhenOneRings() throws Exception {
        openTreatments();
        // An unlimited daily treatment gets only thirty alarms, one per day from day 1 to day 30,
        // the last at 08:00.
        store("Dexeryl", 1, new Duration(DateUnit.INFINITE, 1), new Frequency(DateUnit.DAY, 1), true);
        assertEquals(30, alarms().size());
        assertEquals(slot(30, 8), times().get(29));
        ScheduledAlarm first = alarms().get(0);
        // AlarmManager drops an alarm when it rings.
        ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(first.operation);
        // The alarm was cancelled first, so a count of thirty afterwards shows the receiver
        // scheduled a further dose rather than the old alarm staying.
        first.operation.send();
        Screens.idle();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(30, alarms().size());
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The day in `days` days at the hour, as times() shows it. */
    private static String slot(int days, int hour) {
        // day() is midnight, so setting the hour alone leaves minutes at zero, as an alarm set on
        // the hour has.
        Calendar time = day(days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        // Uses the same pattern as times(), so the strings can be compared as they are.
        return new SimpleDateFormat("dd/MM HH:mm").format(time.getTime());
    }

    /** The times of the scheduled alarms, in order. */
    private static List<String> times() {
        List<ScheduledAlarm> alarms = new ArrayList<>(alarms());
        // Sorts a copy by trigger time so the expected lists can be written in time order,
        // whatever order the alarms were set in.
        alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
        return times(alarms);
    }

    private static List<String> times(List<ScheduledAlarm> alarms) {
        List<String> times = new ArrayList<>();
        alarms.forEach(alarm -> times.add(new SimpleDateFormat("dd/MM HH:mm").format(new Date(alarm.triggerAtTime))));
        return times;
    }
}
