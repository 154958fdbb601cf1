/*
 * Shows one year at a time of the current person's crises as a bar chart with two bars per month,
 * one for days 1–15 and one for the 16th to month end. onCreate reads the ordered severity labels
 * from AppSettings.events and sets the browsable year range from the birth year to this year.
 * onCreateView configures the chart and installs two empty data sets. refresh() then rebuilds
 * per-half-month severity lists from the person's events and swaps in new data sets. onClick moves
 * currentYear inside that range and calls refresh(), and the inner marker view reads each bar's
 * attached severity list to describe the period.
 */
package com.lorlaro.atopedia.activity.follow.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.AppUtils;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CrisisChartFragment extends BaseFragment implements View.OnClickListener
{
	private BarChart barChart;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private TextView yearText;
	/**
	 * Year bounds for navigation: currentYear is the year on screen, and onClick keeps it between
	 * birthYear and maxYear.
	 */
	private int birthYear;
	private int maxYear;
	private int currentYear;
	/**
	 * Ordered severity labels: an event's position in this list is its severity index, and its bar
	 * height is that index + 1, so the list order sets both bar heights and axis labels.
	 */
	private ArrayList<String> severityLevels;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Date now = new Date();
		// Date.getYear() counts years from 1900, hence the +1900; currentYear starts equal to
		// maxYear, so the chart opens on the present year.
		currentYear = now.getYear() + 1900;
		maxYear = now.getYear() + 1900;
		birthYear = AtopediaDataStore.getInstance().currentPerson.getBirthDate().getYear() + 1900;
		
		// Liste des degrés de gravité des crises
		severityLevels = new ArrayList<String>();
			
		// On les parcourt, en ne gardant que les entrées relatives aux crises
		for (int i = 0; i < AppSettings.events.length(); i++)
		{
			JSONObject obj = AppSettings.events.optJSONObject(i);
			
			if (obj.has("Crise"))
			{
				JSONArray crisisFields = obj.optJSONArray("Crise");
				
				for (int j = 0; j < crisisFields.length(); j++)
				{
					JSONObject crisisField = crisisFields.optJSONObject(j);
					if (crisisField.has("Degr\u00e9 de gravit\u00e9"))
					{
						// On ne prend que les degrés de gravité
						JSONArray levels = crisisField.optJSONArray("Degr\u00e9 de gravit\u00e9");
						for (int k = 0; k < levels.length(); k++)
						{
							severityLevels.add(levels.optString(k));
						}
					}
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
        View rootView = inflater.inflate(R.layout.fragment_event_follow, container, false);
        
        previousButton = (ImageButton) rootView.findViewById(R.id.imageButtonPrevious);
        previousButton.setOnClickListener(this);
        
        nextButton = (ImageButton) rootView.findViewById(R.id.imageButtonNext);
        nextButton.setOnClickListener(this);
        yearText = (TextView) rootView.findViewById(R.id.textViewYear);
        
        // Setup the colors used for borders and axes
        int colorGray = getResources().getColor(R.color.atopedia_gray);
		int colorBlue = getResources().getColor(R.color.atopedia_blue_dark);

        // Instanciation du graphique
    	barChart = (BarChart) rootView.findViewById(R.id.barChart);
		barChart.setDescription("");
		barChart.setNoDataText("");
		barChart.setNoDataTextDescription("");
		barChart.setLogEnabled(false);
		barChart.setDrawGridBackground(false);
		barChart.setDrawBorders(true);
		barChart.setBorderColor(colorGray);

		barChart.setDrawMarkerViews(true);
		barChart.setMarkerView(new CrisisMarkerView(getActivity()));
    	
		barChart.setHighlightIndicatorEnabled(false);
		barChart.setScaleEnabled(false);
		barChart.setScaleMinima(1f, 1f);
		barChart.setPinchZoom(false);
		barChart.setDoubleTapToZoomEnabled(false);
		barChart.setDragEnabled(false);
		
		BaseActivity activity = (BaseActivity) getActivity();
		
        // Settings de la axis x (axe des mois)
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(FontType.LIGHT.getTypeFace());
        xAxis.setTextColor(colorBlue);
        if(activity.isTablet())
        {
        	xAxis.setTextSize(18f);
        }
        else
        {
        	xAxis.setTextSize(12f);
        }
        xAxis.setDrawGridLines(false); // hide vertical lines
        xAxis.setDrawAxisLine(true);
        xAxis.setGridColor(colorGray);
        xAxis.setAxisLineColor(colorGray);
        xAxis.setAvoidFirstLastClipping(false);
		
        // Settings de la axis y (axe des graduations)
		YAxis leftAxis = barChart.getAxis(YAxis.AxisDependency.LEFT);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setTypeface(FontType.LIGHT.getTypeFace());
		leftAxis.setTextColor(colorGray);
		if(activity.isTablet())
        {
        	leftAxis.setTextSize(18f);
        }
        else
        {
        	leftAxis.setTextSize(12f);
        }
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawAxisLine(true);
		leftAxis.setGridColor(colorGray);
		leftAxis.setAxisLineColor(colorGray);
		leftAxis.setStartAtZero(true);
		// Y values 1..n map to the n severity labels, so the axis runs from 0 to n+1 with n+1
		// label slots; with 3 levels the axis spans 0–4.
		leftAxis.setAxisMaxValue(1+severityLevels.size());
		leftAxis.setLabelCount(1+severityLevels.size());
		leftAxis.setValueFormatter(new ValueFormatter() {

			@Override
			public String getFormattedValue(float value)
			{
				// Converts an axis value back to a label index, e.g. 2.0 gives index 1, the second
				// label; 0 and the top slot fall outside the list and show "".
				int index = (int) (value-1);
				
				if(index >= 0 && index < severityLevels.size())
				{
					return severityLevels.get(index);
				}
				else
				{
					return "";
				}

			}
			
		});
		// Axe droite de valeurs - on le cache
        YAxis rightAxis = barChart.getAxis(YAxis.AxisDependency.RIGHT);
        rightAxis.setEnabled(false);
        
        // Data
    	ArrayList<BarEntry> yValues1 = new ArrayList<BarEntry>();
    	ArrayList<BarEntry> yValues2 = new ArrayList<BarEntry>();
        ArrayList<String> xValues = new ArrayList<String>();
        
        // Only the month is set on a cleared calendar, so each date falls in the calendar's base
        // year and just the formatted month name is used for the 12 x labels.
        for(int i=0; i<12; i++)
        {
        	Calendar calendar = DateHelper.getCalendar();
        	calendar.clear();
        	calendar.set(Calendar.MONTH, i);
        	xValues.add(DateHelper.capitalizeAfterDots(DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_mmm)));
        }
        
        // Both data sets start empty; refresh() removes and replaces whatever sets are on
        // barChart.getData(), so setData must run before the refresh() call below.
        ArrayList<BarDataSet> dataSet = new ArrayList<BarDataSet>();
        BarDataSet leftBars = new BarDataSet(yValues1, "1");
        dataSet.add(leftBars);
        BarDataSet rightBars  = new BarDataSet(yValues2, "2");
        dataSet.add(rightBars);
        
        // create a data object with the datasets
        BarData data = new BarData(xValues, dataSet);
        barChart.setData(data);

        if(!activity.isTablet())
        {
        	barChart.getLegend().setEnabled(false);
        }
        
        // Refresh ui controls
        refresh();
		
		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		// Any other view id leaves the year unchanged; pressing next at maxYear gives maxYear+1,
		// which the first clamp brings back.
		int year = currentYear;
		if(view.getId() == R.id.imageButtonNext)
			year++;
		else if(view.getId() == R.id.imageButtonPrevious)
			year--;
		
		if(year >= maxYear)
			year = maxYear;
		
		if(year <= birthYear)
			year = birthYear;
		
		currentYear = year;
		
		refresh();
	}
	
	@Override
	public void refresh()
	{	
		Person person = AtopediaDataStore.getInstance().currentPerson;
		
		// Keyed by month index relative to currentYear; each value lists one severity index per
		// crisis covering that half-month, kept sorted.
		Map<Integer, List<Integer>> firstHalfMonths = new HashMap<Integer, List<Integer>>();
    	Map<Integer, List<Integer>> secondHalfMonths = new HashMap<Integer, List<Integer>>();
		
		for(Event event : person.getEvents())
		{
			// Only crises that overlap the shown year are counted.
			if(event.getType().equalsIgnoreCase("Crise") && (event.getStartDate().getYear() + 1900 <= currentYear && event.getEndDate().getYear() + 1900 >= currentYear))
			{
				AppUtils.logDebug(event.toString());
				
				Map<Integer, List<Integer>> halfMonths = null;
				
				// Semestre de début
				Calendar startCalendar = (Calendar) DateHelper.getCalendar().clone();
				startCalendar.setTime(event.getStartDate());
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);
				startCalendar.set(Calendar.MINUTE, 0);
				startCalendar.set(Calendar.SECOND, 0);
				
				// Snaps the start to its half-month boundary: the 10th becomes the 1st and the
				// 20th becomes the 16th.
				if(startCalendar.get(Calendar.DAY_OF_MONTH) <= 15)
					startCalendar.set(Calendar.DAY_OF_MONTH, 1);
				else
					startCalendar.set(Calendar.DAY_OF_MONTH, 16);
				
				// Do-while, so every crisis records at least its starting half-month; a crisis
				// from 10 March to 3 April records March 1st, March 16th and April 1st, then stops
				// because 3 April is before 16 April.
				do
				{
					AppUtils.logDebug("Start Semestre : " + DateHelper.formatDateRes(startCalendar.getTime(), R.string.format_date_server));
					// Halves of another year get keys outside 0-11, which no bar reads.
					Integer monthKey = startCalendar.get(Calendar.MONTH) + 12 * (startCalendar.get(Calendar.YEAR) - currentYear);
					
					// On va ajouter le niveau de gravité pour ce semestre
	    			halfMonths = firstHalfMonths;
	    			if(startCalendar.get(Calendar.DAY_OF_MONTH) > 15)
	    				halfMonths = secondHalfMonths;
	    			
	    			if(halfMonths.containsKey(monthKey))
	    			{
	    				// The stored list is copied, the new severity appended and the copy
	    				// sorted, so several overlapping crises stack up in one half-month.
	    				List<Integer> severitiesList = new ArrayList<Integer>();
	    				severitiesList.addAll(halfMonths.get(monthKey));
	    				// indexOf returns −1 when the event's label is not among severityLevels;
	    				// such an entry yields height 0 if it is the only one.
	    				severitiesList.add(severityLevels.indexOf(event.getData().get("Degr\u00e9 de gravit\u00e9")));
	    				Collections.sort(severitiesList);
	    				halfMonths.put(monthKey, severitiesList);
	    			}
	    			else
	    			{
	    				List<Integer> severitiesList = new ArrayList<Integer>();
	    				severitiesList.add(severityLevels.indexOf(event.getData().get("Degr\u00e9 de gravit\u00e9")));
	    				halfMonths.put(monthKey, severitiesList);
	    			}
				
	    			// Passe au 2nd semestre du mois, ou bien au mois suivant si on est arrivé au 2nd semestre du mois
	    			if(startCalendar.get(Calendar.DAY_OF_MONTH) == 1)
	    				startCalendar.set(Calendar.DAY_OF_MONTH, 16);
	    			else
	    			{
	    				startCalendar.set(Calendar.DAY_OF_MONTH, 1);
	    				startCalendar.add(Calendar.MONTH, 1);
	    			}
				}
				while(!event.getEndDate().before(startCalendar.getTime()));
			}
		}

		// The year label is Jan 1 of currentYear formatted with the year-only pattern.
		Calendar calendar = DateHelper.getCalendar();
		calendar.clear();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		calendar.set(Calendar.YEAR, currentYear);
		yearText.setText(DateHelper.formatDateRes(calendar.getTime(), R.string.format_date_yyyy));
        
		// Update next and previous button visibility
		if(currentYear >= maxYear)
			nextButton.setVisibility(View.INVISIBLE);
		else
			nextButton.setVisibility(View.VISIBLE);
		
		if(currentYear <= birthYear)
			previousButton.setVisibility(View.INVISIBLE);
		else
			previousButton.setVisibility(View.VISIBLE);
		
		// Data
    	ArrayList<BarEntry> yValues1 = new ArrayList<BarEntry>();
    	ArrayList<BarEntry> yValues2 = new ArrayList<BarEntry>();
    	
    	// Reads only keys 0–11; j = 0 fills the first-half set and j = 1 the second-half set, so
    	// each month gets exactly one entry in each.
    	for(int i=0; i<12; i++)
        {
    		for(int j=0; j<2; j++)
    		{
    			ArrayList<BarEntry> yValues = null;
    			Map<Integer, List<Integer>> halfMonths = null;
    			
    			if(j == 1)
    			{
    				yValues = yValues2;
    				halfMonths = secondHalfMonths;
    			}
    			else
    			{
    				yValues = yValues1;
    				halfMonths = firstHalfMonths;
    			}
    			
    			if(halfMonths.containsKey(i))
    			{
    				List<Integer> severitiesList = halfMonths.get(i);
    				
    				// Valeur de hauteur pour le graph : gravité maximale
    				int severityHeight = Collections.max(severitiesList) + 1;
    				BarEntry barEntry = new BarEntry(severityHeight, i);
    				barEntry.setData(severitiesList);
    				yValues.add(barEntry);
    			}
    			else
    			{
    				// pas de crise
    				BarEntry barEntry = new BarEntry(0f, i);  
    				yValues.add(barEntry);
    			}
    		}   		
        }
    	
    	int[] colors = new int[3];
    	colors[0] = getResources().getColor(R.color.atopedia_transparent);
    	colors[1] = getResources().getColor(R.color.atopedia_green);
    	colors[2] = getResources().getColor(R.color.atopedia_red);
    	
    	float bar_radius = getResources().getDimensionPixelSize(R.dimen.follow_bar_radius);
    	
    	BarDataSet leftSet = new BarDataSet(yValues1, "1");
    	leftSet.setColors(colors);
		leftSet.setBarCornerRadius(bar_radius);
		leftSet.setDrawValues(false);
		
		BarDataSet rightSet = new BarDataSet(yValues2, "2");
    	rightSet.setColors(colors);
		rightSet.setBarCornerRadius(bar_radius);
		rightSet.setDrawValues(false);

    	// Avec Animation :
		ArrayList<BarDataSet> existingSets = new ArrayList<BarDataSet>();
    	// The data sets are copied before removal so the loop does not iterate over the list it is
    	// changing.
    	existingSets.addAll(barChart.getData().getDataSets());
    	
    	for(BarDataSet set : existingSets)
    	{
    		barChart.getData().removeDataSet(set);
    	}
    	
    	barChart.getData().addDataSet(leftSet);
    	barChart.getData().addDataSet(rightSet);
    	// animateY also redraws the chart with the new sets.
    	barChart.animateY(400);
    	AppUtils.logDebug("Count=" + barChart.getData().getDataSetCount());
	}
	
	/**
	 * Custom marker view
	 *
	 */
	private class CrisisMarkerView extends MarkerView
	{
		private TextView textView;
		private LinearLayout contentLayout;
		/**
		 * Last entry passed to refreshContent, kept for getXOffset.
		 */
		private Entry entry;
		
		public CrisisMarkerView(Context context)
		{
			super(context, R.layout.layout_markerview);
			contentLayout = (LinearLayout) findViewById(R.id.layoutContent);
			textView = (TextView) findViewById(R.id.textViewText);
		}
		
		// Callback rappelé à chaque rafraîchissement du marqueur
		@SuppressLint("SimpleDateFormat")
		@Override
		public void refreshContent(Entry e, int dataSetIndex)
		{
			entry = e;
			AppUtils.logDebug("i=" + dataSetIndex + " entry=" + e.getXIndex() + " val=" + e.getVal());
			
			// Empty half-months (0) and heights with no matching label show no content.
			if(e.getVal() < 1 || e.getVal() > severityLevels.size())
			{
				contentLayout.setVisibility(View.INVISIBLE);
			}
			else
			{
				contentLayout.setVisibility(View.VISIBLE);
				
				Calendar calendarStart = (Calendar) DateHelper.getCalendar().clone();
				// clear() zeroes the time fields, and the end calendar copies the start's instant,
				// so both dates are midnight in currentYear.
				calendarStart.clear();
				
				Calendar calendarEnd = (Calendar) DateHelper.getCalendar().clone();
				
				// dataSetIndex == 0 selects the first-half set (days 1–15). Otherwise the period runs from
				// the 16th to the day before the 1st of the next month, so February in a non-leap
				// year gives 16–28.
				if (dataSetIndex == 0)
				{
					calendarStart.set(Calendar.YEAR, currentYear);
					calendarStart.set(Calendar.MONTH, e.getXIndex());
					calendarStart.set(Calendar.DAY_OF_MONTH, 1);
					
					calendarEnd.setTime(calendarStart.getTime());
					calendarEnd.set(Calendar.DAY_OF_MONTH, 15);
				}
				else
				{
					calendarStart.set(Calendar.YEAR, currentYear);
					calendarStart.set(Calendar.MONTH, e.getXIndex());
					calendarStart.set(Calendar.DAY_OF_MONTH, 16);
					
					calendarEnd.setTime(calendarStart.getTime());
					calendarEnd.set(Calendar.DAY_OF_MONTH, 1);
					calendarEnd.add(Calendar.MONTH, 1);
					
					// retour au jour précédent
					calendarEnd.add(Calendar.DAY_OF_YEAR, -1);
				}
				
				String dateFrom = DateHelper.capitalizeWords(DateHelper.formatDateRes(calendarStart.getTime(), R.string.format_date_ddmmmm));
				String dateTo = DateHelper.capitalizeWords(DateHelper.formatDateRes(calendarEnd.getTime(), R.string.format_date_ddmmmm));
				
				// format_period receives the start and end dates in that order.
				String textData = String.format(getString(R.string.format_period), dateFrom, dateTo);

				@SuppressWarnings("unchecked")
				List<Integer> severitiesList = (List<Integer>) e.getData();
				
				String textSeverities = "";
				
				// Filtre par nombre de severities de meme niveaux
				if(severitiesList.size() < 2)
				{
					textSeverities = DateHelper.getLocalizedString("Crise") + " " + severityLevels.get((int) e.getVal() - 1);
				}
				else
				{
					for(int j=0; j<severityLevels.size(); j++)
					{
						int severityCount = Collections.frequency(severitiesList, j);
						
						if( severityCount > 0)
						{
							if(textSeverities.length() > 0)
								textSeverities += "\n";
						
							textSeverities += severityLevels.get(j) + " (" + severityCount + ")";
						}
					}
				}
				// Return data in 2 lines
				textView.setText(textData + "\n" + textSeverities);
			}
		}
		
		@Override
		public int getXOffset()
		{
			// Centred on the bar by default; for the last x index the marker's right edge is
			// aligned and for index 0 its left edge, each shifted by the button_shadow margin, so
			// it stays inside the chart.
			int offset = -getWidth() / 2;
			
			float margin = getResources().getDimensionPixelOffset(R.dimen.button_shadow);
			
			if(ValidationUtils.isNotEmpty(entry))
			{
				if(entry.getXIndex() >= barChart.getData().getXValCount() -1)
					offset = (int) (-getWidth() + margin);
				else if(entry.getXIndex() <= 0)
					offset = (int) (-margin);
			}
			
			return offset;
		}
		
		@Override
		public int getYOffset()
		{
			float margin = getResources().getDimensionPixelOffset(R.dimen.button_shadow);
			
			// Places the marker wholly above the touched point, raised by its own height plus the
			// same margin.
			return (int) (-getHeight() - margin);
		}
	}
}
