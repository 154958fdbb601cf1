/*
 * Drives the Follow calendar through Robolectric. Each test builds a person and events through
 * EventFlow and opens the calendar from Home. It then reads the month grid's day icons and popup,
 * finds week-view and day-view events by their pixel colours, or asks the calendar fragment for
 * one month's blocks. Pixel positions are only compared with each other, so the height of one hour
 * is first measured from two events with known times. Screenshots are saved along the way.
 */
package com.lorlaro.atopedia.follow;

import static com.lorlaro.atopedia.follow.EventFlow.crisis;
import static com.lorlaro.atopedia.follow.EventFlow.date;
import static com.lorlaro.atopedia.follow.EventFlow.find;
import static com.lorlaro.atopedia.follow.EventFlow.tap;
import static com.lorlaro.atopedia.follow.EventFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;

import com.alamkanak.weekview.WeekViewEvent;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.calendar.CalendarFragment;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.ui.EQCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** The Follow calendar of events from Home, and the events it takes for a month. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

    /**
     * Read once when the class loads. The first test puts its events in the current month and then
     * reads that month from the first row of the list.
     */
    private static final Calendar NOW = Calendar.getInstance();
    /**
     * These colours are the ones the pixel searches look for: red marks crises, green the doctor's
     * visit, dark blue SCORAD and light blue food.
     */
    private static final int RED = 0xFFE53935, GREEN = 0xFF43A047, BLUE_DARK = 0xFF0D47A1, BLUE_LIGHT = 0xFF3A8FCC;
    private static final int YEAR = NOW.get(Calendar.YEAR), MONTH = NOW.get(Calendar.MONTH);

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void calendarShowsEventsByMonthWeekAndDayOnTablet() throws Exception {
        Person person = EventFlow.person(YEAR - 2);
        crisis(person, date(YEAR, MONTH, 10, 1), "Sévère", new Duration(DateUnit.HOUR, 3));
        EventFlow.add(person, "Visite docteur", "", date(YEAR, MONTH, 10, 5), new Object[] {"Spécialité", "Pédiatre"});
        EventFlow.add(person, "SCORAD", "", date(YEAR, MONTH, 11, 2), new Object[] {"Score", 30});
        EventFlow.add(person, "Alimentation", "", date(YEAR, MONTH, 11, 4), new Object[] {"Aliment", "Œuf", "Réaction", "Aucune"});
        // A two-day crisis from the 12th also covers the 13th, which is why 13 is marked and 14 is
        // not.
        crisis(person, date(YEAR, MONTH, 12, 3), "Légère", new Duration(DateUnit.DAY, 2));
        Activity follow = EventFlow.follow(R.id.imageButtonCalendar);
        GridLayout month = (GridLayout) ((ListView) follow.findViewById(R.id.listView)).getChildAt(0);
        StringBuilder marked = new StringBuilder();
        for (int day = 9; day <= 14; day++) {
            // Days 9 and 14 sit just outside the events, so they check that unmarked days stay
            // unmarked.
            marked.append(day).append(icon(day(month, day)) == null ? "- " : "+ ");
        }
        assertEquals("9- 10+ 11+ 12+ 13+ 14- ", marked.toString());
        tap(icon(day(month, 10)));
        // The popup is the month view's second child, and its first child holds one row per event
        // of the tapped day: the crisis at 01:00 first, then the visit.
        ViewGroup popup = (ViewGroup) ((ViewGroup) ((ViewGroup) follow.findViewById(R.id.monthView)).getChildAt(1)).getChildAt(0);
        assertEquals("Crise, Visite médicale", text(popup.getChildAt(0), R.id.textViewTitle) + ", " + text(popup.getChildAt(1), R.id.textViewTitle));
        Screens.screenshot(follow, "calendar-month-tablet.png");
        tap(day(month, 10)); // closes the popup
        // The second tap on the same day opens the week view that the next lines read.
        tap(day(month, 10));
        View week = follow.findViewById(R.id.weekView);
        Screens.screenshot(follow, "calendar-week-tablet.png");
        // The red search is limited to the visit's pixel column, so it finds the crisis of the
        // 10th and not the one on the 12th.
        int[] visit = find(week, GREEN), crisis = find(week, RED, visit[0], visit[0] + 1);
        // Example: if the visit's top is 400 px below the crisis's top, one hour is 100 px.
        int hour = (visit[1] - crisis[1]) / 4; // crisis at 01:00, visit at 05:00 on the 10th
        int[] scorad = find(week, BLUE_DARK), food = find(week, BLUE_LIGHT), longCrisis = find(week, RED);
        assertTrue(scorad[0] > visit[0] && scorad[0] < longCrisis[0] && food[0] == scorad[0]);
        // The one-pixel tolerance absorbs the rounding of the integer division above.
        assertEquals(crisis[1] + hour, scorad[1], 1); // 02:00 on the 11th
        assertEquals(crisis[1] + 3 * hour, food[1], 1); // 04:00 on the 11th
        assertEquals(crisis[1] - hour, longCrisis[1], 1); // from 00:00 on the 12th

        // Touching an empty slot in the 10th's column switches to the day view.
        EventFlow.touch(week, visit[0] + 2, crisis[1] - hour / 2, 0); // empty, at 00:30 on the 10th
        assertTrue(follow.findViewById(R.id.buttonDay).isSelected());
        Screens.screenshot(follow, "calendar-day-tablet.png");
        visit = find(week, GREEN);
        // In the day view the visit spans the full width, so the green found near the right edge
        // has the same top as the green found first.
        assertEquals(visit[1], find(week, GREEN, week.getWidth() - 5, week.getWidth())[1]); // one day across the view
        // Five o'clock is four hours after the crisis's 01:00, so the hour height measured in the
        // week view still holds here.
        assertEquals(crisis[1] + 4 * hour, visit[1], 1);
        EventFlow.touch(week, visit[0] + 2, visit[1] + 2, 0);
        // Touching the visit opens its screen, named from the visit's title and its specialty.
        assertEquals("Visite Pédiatre", text(Screens.next(), R.id.textViewName));
    }

    @Test
    public void monthHoldsTheEventsOverlappingItEachWithItsOwnTimes() throws Exception {
        // Months are zero-based, so 2 is March 2024. Visit and SCORAD get one-hour blocks and the
        // short crisis gets its two hours. The three-day crisis from 28 February is split into
        // whole days from 00:00 to 23:59, including the leap day. All three of those day blocks
        // are returned, though only 1 March falls in March.
        Person person = EventFlow.person(2020);
        EventFlow.add(person, "Visite docteur", "", date(2024, 2, 5, 10), new Object[] {"Spécialité", "Pédiatre"});
        EventFlow.add(person, "SCORAD", "", date(2024, 2, 20, 9), new Object[] {"Score", 30});
        crisis(person, date(2024, 1, 28, 8), "Légère", new Duration(DateUnit.DAY, 3));
        crisis(person, date(2024, 2, 6, 8), "Légère", new Duration(DateUnit.HOUR, 2));
        EventFlow.add(person, "Autre", "", date(2024, 1, 27, 8), new Object[0]);
        // Month 3 is April, so this event falls just after March and is left out, like the one on
        // 27 February.
        EventFlow.add(person, "Autre", "", date(2024, 3, 1, 0), new Object[0]);
        Activity follow = EventFlow.follow(R.id.imageButtonCalendar);
        tap(follow.findViewById(R.id.buttonCalendar));
        CalendarFragment calendar = (CalendarFragment) follow.getFragmentManager().findFragmentByTag("current");
        StringBuilder blocks = new StringBuilder();
        for (WeekViewEvent block : calendar.loadEvents(2024, 2)) {
            // %< reuses the previous argument, so each date is printed once as day/month and again
            // as hour:minute.
            blocks.append(String.format("%s %td/%<tm %<tR-%td/%<tm %<tR, ", ((Event) block.getData()).getShortTitle(), block.getStartTime(), block.getEndTime()));
        }
        assertEquals("SCORAD 20/03 09:00-20/03 10:00, Crise 06/03 08:00-06/03 10:00, Visite 05/03 10:00-05/03 11:00, "
                + "Crise 28/02 00:00-28/02 23:59, Crise 29/02 00:00-29/02 23:59, Crise 01/03 00:00-01/03 23:59, ", blocks.toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void crisisOverTheYearsEndShowsOnBothDaysAndItsPopupInView() throws Exception {
        // Starting at 23:00 and lasting three hours, this crisis ends at 02:00 on 1 January 2025.
        crisis(EventFlow.person(2020), date(2024, Calendar.DECEMBER, 31, 23), "Légère", new Duration(DateUnit.HOUR, 3));
        Activity follow = EventFlow.follow(R.id.imageButtonCalendar);
        EQCalendarView view = follow.findViewById(R.id.monthView);
        ListView list = follow.findViewById(R.id.listView);
        Calendar month = Calendar.getInstance();
        month.set(2025, Calendar.JANUARY, 1);
        view.scrollToMonth(month);
        // The list is only read after settling, so that its first row shows the month just
        // scrolled to.
        EventFlow.settle();
        assertTrue(icon(day((GridLayout) list.getChildAt(0), 1)) != null);
        month.add(Calendar.MONTH, -1);
        view.scrollToMonth(month);
        EventFlow.settle();
        tap(icon(day((GridLayout) list.getChildAt(0), 31)));
        View popup = view.getChildAt(1);
        // The popup for the year's last day must open with its top inside the view's height.
        assertTrue(popup.getTop() >= 0 && popup.getTop() < view.getHeight());
    }

    /**
     * Cells without a Calendar tag are skipped, the first cell whose day of month matches is
     * returned, and null is returned when none does.
     */
    private static View day(GridLayout month, int day) {
        for (int i = 0; i < month.getChildCount(); i++) {
            Object tag = month.getChildAt(i).getTag();
            if (tag instanceof Calendar && ((Calendar) tag).get(Calendar.DAY_OF_MONTH) == day) {
                return month.getChildAt(i);
            }
        }
        return null;
    }

    /** The day's icon, if it shows one. */
    private static View icon(View day) {
        // Every day cell has this view; only a non-null tag counts the day as marked.
        View icon = day.findViewById(R.id.imageButtonIcon);
        return icon.getTag() == null ? null : icon;
    }
}
