/*
 * Charts the current person's monthly average SCORAD score for one selected year, with arrows to
 * step between years. onCreate sets the year range from the person's birth year to the current
 * year. onCreateView builds the chart with twelve month labels and an empty data set, then calls
 * refresh. onClick moves selectedYear within the range and calls refresh again, which rebuilds the
 * single data set from the person's events. The inner marker view reads selectedYear and the chart
 * to label and place the popup for a touched point.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view fields are bound in onCreateView and used by refresh, so refresh relies on onCreateView
 * having run first.
 */
public class ScoradFragment extends BaseFragment implements View.OnClickListener {

    private LineChart chart;
    private TextView yearText;
    private ImageButton previousButton;
    private ImageButton nextButton;

    /**
     * Inclusive bounds for selectedYear, as full years; Date.getYear counts from 1900, hence the
     * +1900 where they are set.
     */
    private int maxYear, minYear;
    private int selectedYear;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // selectedYear and maxYear both start at the current year, so the chart opens on this year
        // with the next arrow hidden.
        Date now = new Date();
        this.selectedYear = now.getYear() + 1900;
        this.maxYear = now.getYear() + 1900;

        // Needs currentPerson and its birth date to be set when the fragment is created.
        this.minYear = AtopediaDataStore.getInstance().currentPerson.getBirthDate().getYear() + 1900;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_event_scorad, container, false);

        this.previousButton = (ImageButton) rootView.findViewById(R.id.imageButtonPrevious);
        this.previousButton.setOnClickListener(this);
        this.nextButton = (ImageButton) rootView.findViewById(R.id.imageButtonNext);
        this.nextButton.setOnClickListener(this);
        this.yearText = (TextView) rootView.findViewById(R.id.textViewYear);

        final Resources resources = getResources();
        final int lightColor = resources.getColor(R.color.atopedia_gray);
        final int darkColor = resources.getColor(R.color.atopedia_blue_dark);

        this.chart = (LineChart) rootView.findViewById(R.id.lineChart);
        this.chart.setDescription("");
        this.chart.setNoDataText("");
        this.chart.setNoDataTextDescription("");
        this.chart.setLogEnabled(false);
        this.chart.setDrawGridBackground(false);
        this.chart.setDrawBorders(true);
        this.chart.setBorderColor(lightColor);

        this.chart.setDrawMarkerViews(true);
        this.chart.setMarkerView(new ScoradMarkerView(this.getActivity()));
        this.chart.setHighlightIndicatorEnabled(false);

        // Scaling, pinch zoom, double-tap zoom and dragging are all off, so the twelve months stay
        // fixed in the view and touches only pick points for the marker.
        this.chart.setScaleEnabled(false);
        this.chart.setScaleMinima(1f, 1f);
        this.chart.setPinchZoom(false);
        this.chart.setDoubleTapToZoomEnabled(false);
        this.chart.setDragEnabled(false);

        XAxis xAxis = this.chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(FontType.LIGHT.getTypeFace());
        xAxis.setTextColor(darkColor);

        BaseActivity activity = (BaseActivity) this.getActivity();
        if (activity.isTablet()) {
            xAxis.setTextSize(18f);
        } else {
            xAxis.setTextSize(12f);
        }

        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setGridColor(lightColor);
        xAxis.setAxisLineColor(lightColor);
        xAxis.setAvoidFirstLastClipping(false);

        YAxis yAxis = this.chart.getAxis(YAxis.AxisDependency.LEFT);
        yAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxis.setTypeface(FontType.LIGHT.getTypeFace());
        yAxis.setTextColor(lightColor);

        if (activity.isTablet()) {
            yAxis.setTextSize(18f);
        } else {
            yAxis.setTextSize(12f);
        }

        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(true);
        yAxis.setGridColor(lightColor);
        yAxis.setAxisLineColor(lightColor);
        // The Y axis runs from 0 to 100; refresh caps averages above this maximum so points stay
        // inside the plot.
        yAxis.setStartAtZero(true);
        yAxis.setAxisMaxValue(100f);
        yAxis.setLabelCount(6);

        yAxis.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value) {
				return String.format("%.0f", value);
			}
		});

        this.chart.getAxis(YAxis.AxisDependency.RIGHT).setEnabled(false);

        // Data
        final ArrayList<Entry> yValues = new ArrayList<Entry>();
        final ArrayList<String> xValues = new ArrayList<String>();

        // One label per month with January at index 0, matching the month keys refresh uses; the
        // calendar is cleared so that only the month varies.
        for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
            final Calendar calendar = DateHelper.getCalendar();
            calendar.clear();
            calendar.set(Calendar.MONTH, monthIndex);
            final String format = DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_mmm);
            xValues.add(DateHelper.capitalizeAfterDots(format));
        }

        // Left empty: this only gives the chart a LineData object, which refresh later empties and
        // refills, so refresh needs setData to have run first.
        final LineDataSet set = new LineDataSet(yValues, "");

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set);

        LineData data = new LineData(xValues, dataSets);
        this.chart.setData(data);

        this.refresh();

		return rootView;
	}

    //region Action & Event

    @Override
    public void onClick(View view) {
        // Steps one year per arrow tap, then clamps into [minYear, maxYear]; any other view keeps
        // the year but still refreshes. The min check runs last, so if the birth year were after
        // the current year the result would be minYear.
        int currentYear = this.selectedYear;
        if (view.getId() == R.id.imageButtonNext) {
            currentYear += 1;
        } else if (view.getId() == R.id.imageButtonPrevious) {
            currentYear -= 1;
        }

        if (currentYear >= this.maxYear) {
            currentYear = this.maxYear;
        }

        if (currentYear <= this.minYear) {
            currentYear = this.minYear;
        }

        this.selectedYear = currentYear;
        this.refresh();
    }

    @Override
    public void refresh() {
        // Rebuilds the year label, arrow visibility and data set from the person's current events
        // on each call.
        final Person currentPerson =  AtopediaDataStore.getInstance().currentPerson;

		final Map<Integer, List<Event>> monthEvents = new HashMap<Integer, List<Event>>();

        // On organize les evenements par mois
		for (Event event : currentPerson.getEvents()) {
			// Only events whose type is SCORAD in any letter case and whose start falls in
			// selectedYear count; getMonth gives 0 for January, the same index the x labels use.
			if (event.getType().equalsIgnoreCase("SCORAD") && event.getStartDate().getYear() + 1900 == this.selectedYear) {
				Integer key = event.getStartDate().getMonth();

				// A month seen before gets a new list holding the old items plus this event,
				// sorted by the events' natural order; the order does not change the average
				// below.
				if (monthEvents.containsKey(key)) {
					List<Event> items = new ArrayList<Event>();
					items.addAll(monthEvents.get(key));
					items.add(event);
                    Collections.sort(items);

                    monthEvents.put(key, items);
				} else {
					List<Event> items = new ArrayList<Event>();
					items.add(event);

					monthEvents.put(key, items);
				}
			}
		}

        // On applique la date de l'année affichée
        final Calendar calendar = DateHelper.getCalendar();
        calendar.clear();
        calendar.set(Calendar.YEAR, this.selectedYear);

        // On met à jour l'affichage de la date en haut
        this.yearText.setText(DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_yyyy));

        // on affiche/masque les flèches de navigation
        // INVISIBLE keeps the arrow's space, so the year label does not shift when an arrow
        // disappears.
        if (this.selectedYear >= this.maxYear) {
            this.nextButton.setVisibility(View.INVISIBLE);
        } else {
            this.nextButton.setVisibility(View.VISIBLE);
        }

        if (this.selectedYear <= this.minYear) {
            this.previousButton.setVisibility(View.INVISIBLE);
        } else {
            this.previousButton.setVisibility(View.VISIBLE);
        }

        // Données calculées
		final ArrayList<Entry> yValues = new ArrayList<Entry>();

		for (int monthIndex = 0; monthIndex < 12; monthIndex++) {
			if (monthEvents.containsKey(monthIndex)) {
                int count = 0;    // Nombre de valeurs du mois
                int sum = 0;    // Somme des valeurs du mois

                for (Event event : monthEvents.get(monthIndex)) {
					// The score is the value under the event's first key; a value that is not an
					// Integer is skipped and adds nothing to the count or the sum.
					final Object scorad = event.getData().get(event.getKeys().get(0));
					if (scorad instanceof Integer) {
						count ++;
						sum += (Integer) scorad;
					}
				}
                // A month without any Integer score gets no point.
                if (count == 0) {
                    continue;
                }

                // Integer division truncates: scores 7 and 8 give 15 / 2 = 7. The uncapped average
                // stays as the entry's data for the marker text, so an average of 120 is drawn at
                // 100 but still reads 120.
                Entry entry = new Entry(sum / count, monthIndex);
                entry.setData(sum / count);

                // On borne la moyenne au maximum de l'axe
                if (sum / count > this.chart.getAxisLeft().getAxisMaxValue()) {
                    entry.setVal(this.chart.getAxisLeft().getAxisMaxValue());
                }

                // Months without scores get no entry, so the line joins only the months that have
                // one.
                yValues.add(entry);

			}
		}

        // Apparence du graphique
        final LineDataSet set = new LineDataSet(yValues, "");
        set.setColor(this.getResources().getColor(R.color.atopedia_blue_dark));

        set.setCircleColor(this.getResources().getColor(R.color.atopedia_blue_dark));
        // The colour literal has no alpha byte; setFillAlpha supplies the fill opacity, 200 of
        // 255.
        set.setFillColor(0xB5D9F8);
        set.setFillAlpha(200);
        set.setDrawFilled(true);
        set.setDrawValues(false);

        set.setLineWidth(this.getResources().getDimension(R.dimen.scorad_chart_width));
        set.setCircleSize(this.getResources().getDimension(R.dimen.scorad_chart_width));

        // Suppression des anciennes données et ajout des nouvelles
        ArrayList<LineDataSet> oldSets = new ArrayList<LineDataSet>();
        // The sets are copied first, so removal never touches the list the loop walks; afterwards
        // the chart holds only the new set.
        oldSets.addAll(this.chart.getData().getDataSets());

        for (LineDataSet s : oldSets) {
            this.chart.getData().removeDataSet(s);
        }

        this.chart.getData().addDataSet(set);

        this.chart.animateY(400);
    }

    //endregion

    private class ScoradMarkerView extends MarkerView {

        /**
         * selectedEntry is stored by refreshContent and then read by the offset methods to place
         * the popup for that point.
         */
        private TextView markerText;
        private Entry selectedEntry;

        public ScoradMarkerView(Context context) {
            super(context, R.layout.layout_markerview);

            this.markerText = (TextView) this.findViewById(R.id.textViewText);
        }

        @Override
        public void refreshContent(Entry entry, int dataSetIndex) {
            this.selectedEntry = entry;

            final Calendar calendar = DateHelper.getCalendar();
            calendar.clear();
            calendar.set(Calendar.YEAR, ScoradFragment.this.selectedYear);
            calendar.set(Calendar.MONTH, entry.getXIndex());

            final String format = DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_mmmmyyyy);
            final String month = DateHelper.capitalizeAfterDots(format);

            // Shows the Integer average set in refresh, not the possibly capped plotted value; the
            // cast expects every entry to carry that Integer.
            final String score = String.format("%d", (Integer) entry.getData());

            this.markerText.setText(month + '\n' + score);
        }

        @Override
        public int getXOffset() {
            // Before any entry is stored the popup is centred. For the first month it starts at
            // the point and extends right. For the last month (index 11 of 12 labels) it ends at
            // the point; otherwise it is centred.
            if (ValidationUtils.isNotEmpty(this.selectedEntry)) {
                if (this.selectedEntry.getXIndex() <= 0) {
                    return 0;
                } else if (this.selectedEntry.getXIndex() >= ScoradFragment.this.chart.getData().getXValCount() - 1) {
                    return -this.getWidth();
                }
            }

            return (int) (-this.getWidth() / 2f);
        }

        @Override
        public int getYOffset() {
            // A point at 0 or at the axis maximum of 100 puts the popup a full height above it;
            // any other point gets it centred vertically.
            if (ValidationUtils.isNotEmpty(this.selectedEntry)) {
                if (this.selectedEntry.getVal() <= 0f) {
                    return -this.getHeight();
                } else if (this.selectedEntry.getVal() >= ScoradFragment.this.chart.getAxisLeft().getAxisMaxValue()) {
                    return -this.getHeight();
                }
            }

            return (int) (-this.getHeight() / 2f);
        }
    }
}
