/*
 * Tests the Follow charts through Robolectric. Crises and SCORAD scores are added through
 * EventFlow or the edit screen, the chart is opened from Home, and the checks read bar heights and
 * line points from the chart's data. They also find bars and points by pixel colour, touch them
 * and read the marker text through reflection. The previous and next arrows change the shown year,
 * and the tests check the year label, the arrows' visibility and the redrawn data.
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
import android.widget.DatePicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.follow.events.EventEditActivity;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.util.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The crisis and SCORAD charts of Follow, from Home, and the half-month grouping of crises. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

    /**
     * Taken from the clock, so every date in these tests is relative to the current year.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * In the crisis chart red bars come with Sévère and green bars with only Légère; blue is the
     * SCORAD line.
     */
    private static final int GREEN = 0xFF43A047, RED = 0xFFE53935, BLUE = 0xFF0D47A1;

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void crisisChartDrawsTheWorstSeverityOfEachHalfMonthOnTablet() throws Exception {
        Person person = EventFlow.person(YEAR - 2);
        crisis(person, date(YEAR, 2, 3, 8), "Légère", new Duration(DateUnit.HOUR, 2));
        // Month 2 is March: a ten-day crisis from 10 March joins the light one of 3 March in the
        // first half of March.
        crisis(person, date(YEAR, 2, 10, 8), "Sévère", new Duration(DateUnit.DAY, 10));
        crisis(person, date(YEAR, 3, 20, 8), "Légère", new Duration(DateUnit.HOUR, 5));
        Activity follow = EventFlow.follow(R.id.imageButtonFollow);
        View chart = follow.findViewById(R.id.barChart);
        Screens.screenshot(follow, "chart-crisis-tablet.png");

        int[] march = find(chart, RED), april = find(chart, GREEN);
        EventFlow.touch(chart, march[0] + 2, march[1] + 2, 0);
        // With more than one crisis in a half-month the marker lists a count per severity, and
        // with one crisis it names it, as for April.
        assertEquals("Du 1 Mars au 15 Mars\nLégère (1)\nSévère (1)", marker(chart));
        EventFlow.touch(chart, april[0] + 2, april[1] + 2, 0);
        assertEquals("Du 16 Avril au 30 Avril\nCrise Légère", marker(chart));
        Screens.screenshot(follow, "chart-crisis-marker-tablet.png");

        View previous = follow.findViewById(R.id.imageButtonPrevious), next = follow.findViewById(R.id.imageButtonNext);
        // The arrows stop at the current year and, two taps back, at the year given to
        // EventFlow.person.
        assertEquals(View.INVISIBLE, next.getVisibility());
        tap(previous);
        assertEquals(String.valueOf(YEAR - 1), text(follow, R.id.textViewYear));
        // Last year has no crisis, so the first red pixel is the legend's square, lower than any
        // bar.
        assertTrue(find(chart, RED)[1] > april[1]); // only the legend's red square
        tap(previous);
        assertEquals(View.INVISIBLE, previous.getVisibility());
        tap(next);
        tap(next);
        assertEquals(String.valueOf(YEAR), text(follow, R.id.textViewYear));
        // Coming back to the current year redraws the March bar at the same x.
        assertEquals(march[0], find(chart, RED)[0]);
    }

    @Test
    public void crisesCountInEachHalfMonthTheyCoverWithinTheShownYear() throws Exception {
        Person person = EventFlow.person(YEAR - 2);
        crisis(person, date(YEAR - 1, 11, 28, 10), "Sévère", new Duration(DateUnit.WEEK, 1)); // to 4 January
        crisis(person, date(YEAR, 0, 28, 10), "Légère", new Duration(DateUnit.WEEK, 1)); // to 4 February
        crisis(person, date(YEAR, 2, 15, 23), "Sévère", new Duration(DateUnit.HOUR, 2)); // to 16 March, 01:00
        crisis(person, date(YEAR, 4, 1, 10), "Légère", new Duration(DateUnit.MONTH, 1)); // to 1 June
        crisis(person, date(YEAR - 2, 11, 20, 10), "Légère", new Duration(DateUnit.MONTH, 14)); // over last year, to 20 February
        Activity follow = EventFlow.follow(R.id.imageButtonFollow);
        tap(follow.findViewById(R.id.buttonFollow));
        BarChart chart = (BarChart) follow.findViewById(R.id.barChart);
        Screens.screenshot(follow, "chart-crisis.png");
        // Heights match the worst severity of each half-month, 1 for Légère and 2 for Sévère. The
        // first half of January holds the Sévère crisis from December together with the long
        // Légère one, so it is 2. The first half of February holds only Légère crises, so it is 1.
        // The crisis at 23:00 on 15 March reaches both halves of March. The crisis ending on 1
        // June leaves the second half of June at 0.
        assertEquals("2 1 2 0 1 1 0 0 0 0 0 0 / 1 1 2 0 1 0 0 0 0 0 0 0", heights(chart));
        tap(follow.findViewById(R.id.imageButtonPrevious));
        // Last year the fourteen-month crisis covers every half-month, and only the second half of
        // December reaches 2, from the Sévère crisis starting on the 28th.
        assertEquals("1 1 1 1 1 1 1 1 1 1 1 1 / 1 1 1 1 1 1 1 1 1 1 1 2", heights(chart));
    }

    /** The bar heights, first halves then second halves, January to December. */
    private static String heights(BarChart chart) {
        StringBuilder heights = new StringBuilder();
        for (BarDataSet set : chart.getData().getDataSets()) {
            // Writes "/ " before each data set after the first, which separates the first halves
            // from the second halves.
            heights.append(heights.length() > 0 ? "/ " : "");
            for (BarEntry entry : set.getYVals()) {
                // The cast drops any fraction of the bar value.
                heights.append((int) entry.getVal()).append(' ');
            }
        }
        // The trim removes the space left after the last value.
        return heights.toString().trim();
    }

    @Test
    public void scoradChartDrawsTheMonthlyAverage() throws Exception {
        Person person = EventFlow.person(YEAR - 1);
        // This year's March gets 20 here and 31 from the form below, so its average of 25.5 is
        // shown as 25.0.
        scorad(person, date(YEAR, 2, 3, 8), 20);
        scorad(person, date(YEAR - 1, 2, 3, 8), 90);
        EventFlow.add(person, "Autre", "", date(YEAR, 2, 4, 8), new Object[0]);
        scorad(person, date(YEAR, 4, 28, 8), 40);
        // "Autre" events and a SCORAD without a score add no point, which leaves two points: March
        // at x index 2 and May at 4.
        EventFlow.add(person, "SCORAD", "", date(YEAR, 6, 3, 8), new Object[] {"Score", null}); // no score: no point in July
        Activity follow = EventFlow.follow(R.id.imageButtonScorad);
        EventEditActivity edit = Screens.click(follow, R.id.buttonAdd);
        tap(edit.findViewById(R.id.buttonType));
        EventFlow.choose(5); // SCORAD: a number
        tap(edit.findViewById(R.id.buttonDate));
        ((DatePicker) EventFlow.dialog().findViewById(R.id.datePicker)).updateDate(YEAR, 2, 20);
        EventFlow.ok();
        ((TextView) edit.findViewById(R.id.editTextValue)).setText("31");
        tap(edit.findViewById(R.id.buttonAdd));
        tap(follow.findViewById(R.id.buttonScorad));
        View chart = follow.findViewById(R.id.lineChart);
        Screens.screenshot(follow, "chart-scorad.png");

        List<Entry> points = ((LineChart) chart).getData().getDataSets().get(0).getYVals(); // the average in March is cut to an integer
        assertEquals("25.0 in 2, 40.0 in 4", points.get(0).getVal() + " in " + points.get(0).getXIndex() + ", " + points.get(1).getVal() + " in " + points.get(1).getXIndex());
        int[] may = find(chart, BLUE);
        EventFlow.touch(chart, may[0], may[1] + 3, 0);
        // The marker shows the month name with the year, then the average.
        assertEquals("Mai " + YEAR + "\n40", marker(chart));
        Screens.screenshot(follow, "chart-scorad-marker.png");
        tap(follow.findViewById(R.id.imageButtonPrevious));
        assertEquals(View.INVISIBLE, follow.findViewById(R.id.imageButtonPrevious).getVisibility());
        // The one point of last year is the score of 90; previous is hidden because last year is
        // the year given to EventFlow.person.
        assertEquals(90f, ((LineChart) chart).getData().getDataSets().get(0).getYVals().get(0).getVal(), 0);
    }

    /** The charts' month and period labels are capitalised at the letter after each dot or space, whatever the text holds. */
    @Test
    public void labelsCapitaliseTheLetterAfterEachDotOrSpace() {
        // Only the very first character and letters right after a dot are raised. The leading "("
        // therefore keeps "bientôt" in lower case, and each dot in "..." is checked on its own.
        assertEquals("Nov.Oct...Déc.", DateHelper.capitalizeAfterDots("nov.oct...déc."));
        assertEquals("(bientôt).Fin", DateHelper.capitalizeAfterDots("(bientôt).fin"));
        // The same holds after spaces: "+2" is left as is, and the letter after the space is
        // raised.
        assertEquals("Une Nuit Et Quand ?", DateHelper.capitalizeWords("une nuit et quand ?"));
        assertEquals("+2 Jours", DateHelper.capitalizeWords("+2 jours"));
    }

    /** The text of the marker that the chart draws now. */
    private static String marker(View chart) throws Exception {
        EventFlow.middle(chart);
        // The marker view sits in a non-public field of the chart library's Chart class, so this
        // helper depends on that field's name.
        Field field = Chart.class.getDeclaredField("markerView");
        field.setAccessible(true);
        return text((MarkerView) field.get(chart), R.id.textViewText);
    }

    private static void scorad(Person person, Date date, int score) {
        // Adds a SCORAD event carrying the given score.
        EventFlow.add(person, "SCORAD", "", date, new Object[] {"Score", score});
    }
}
