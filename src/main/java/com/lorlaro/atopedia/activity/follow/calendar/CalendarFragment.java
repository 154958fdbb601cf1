/*
 * Shows the current person's events, or alternatively their treatments, in a calendar that
 * switches between a month grid and a week view showing either seven days or one. Both views share
 * one month loader, which rebuilds the list of coloured blocks for a requested month from the data
 * store, and share the empty-slot and event click handlers. The selectedDate field carries the
 * focus between modes: clicks drill down from month to week to day, and then open a detail screen.
 * The three mode buttons record the current mode through their selected state, which the click
 * handlers read back.
 */
package com.lorlaro.atopedia.activity.follow.calendar;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.follow.events.EventDetailActivity;
import com.lorlaro.atopedia.activity.follow.treatments.TreatmentDetailActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.data.event.Event;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.DayUnit;
import com.lorlaro.atopedia.core.data.treatment.Duration;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.BaseFragment;
import com.lorlaro.atopedia.ui.EQCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class CalendarFragment extends BaseFragment {

	/**
	 * Date the views scroll to when a mode is entered. It starts from the arguments or the current
	 * time, and click handlers replace it before switching mode.
	 */
	private Date selectedDate;

	private Button monthButton;
	private Button weekButton;
	private Button dayButton;

	private EQCalendarView monthView;
	private WeekView weekView;

	/**
	 * True for the events calendar and false for the treatments calendar. It picks both the loader
	 * and the detail screen opened on a click.
	 */
	private boolean showEvents;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		selectedDate = new Date();
		// Without arguments, or without the date key, the calendar opens on the current moment.
		if (ValidationUtils.isNotEmpty(getArguments())) {
			if (getArguments().containsKey("EXTRAS_CALENDAR_DATE")) {
				long dateTime = getArguments().getLong("EXTRAS_CALENDAR_DATE");
				selectedDate = new Date(dateTime);
			}
		}

		showEvents = true; // Show events by default
		if (ValidationUtils.isNotEmpty(getArguments()) && getArguments().containsKey("EXTRAS_TREATMENT")) {
			// A true treatment flag turns event mode off. A missing key leaves the default in
			// place.
			showEvents = !getArguments().getBoolean("EXTRAS_TREATMENT");
		}

		View view = inflater.inflate(R.layout.fragment_calendar, container, false);

		monthView = (EQCalendarView) view.findViewById(R.id.monthView);
		// Both views start hidden rather than visible so that the initial month click below passes
		// its "not already visible" check and actually shows and scrolls the month grid.
		monthView.setVisibility(View.INVISIBLE);
		monthView.setMonthChangeListener(monthChangeListener);
		monthView.setOnEventClickListener(eventClickListener);
		monthView.setEmptyViewClickListener(emptyViewClickListener);
		monthView.setIsEventModule(showEvents);

		weekView = (WeekView) view.findViewById(R.id.weekView);
		weekView.setVisibility(View.INVISIBLE);
		// The week view uses the same loader and click handlers as the month grid, so both modes
		// draw identical blocks and behave the same on taps.
		weekView.setMonthChangeListener(monthChangeListener);
		weekView.setOnEventClickListener(eventClickListener);
		weekView.setEmptyViewClickListener(emptyViewClickListener);
		weekView.setDateTimeInterpreter(dateTimeInterpreter);
		weekView.setHeaderTypeface(FontType.LIGHT.getTypeFace());
		weekView.setEventTypeface(FontType.NORMAL.getTypeFace());
		weekView.setFirstDayOfWeek(Calendar.MONDAY);

		monthButton = (Button) view.findViewById(R.id.buttonMonth);
		weekButton = (Button) view.findViewById(R.id.buttonWeek);
		dayButton = (Button) view.findViewById(R.id.buttonDay);

		monthButton.setOnClickListener(viewModeClickListener);
		weekButton.setOnClickListener(viewModeClickListener);
		dayButton.setOnClickListener(viewModeClickListener);

		// Simulates a click to enter month mode, which also marks the month button as selected for
		// the click handlers.
		viewModeClickListener.onClick(monthButton);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the visible view is refreshed. The refresh makes it call the month loader again, so
		// blocks match the data store's current content when the fragment comes back to the front.
		if (ValidationUtils.isNotEmpty(weekView) && weekView.getVisibility() == View.VISIBLE) {
			weekView.notifyDatasetChanged();
		}
		if (ValidationUtils.isNotEmpty(monthView) && monthView.getVisibility() == View.VISIBLE) {
			monthView.refresh();
		}
	}


	/**
	 * Switches modes and marks the matching button selected. Each branch acts only when the target
	 * mode is not already showing, so a repeated click leaves the scroll position alone.
	 */
	private View.OnClickListener viewModeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (ValidationUtils.isNotEmpty(v)) {
				monthButton.setSelected(v == monthButton);
				weekButton.setSelected(v == weekButton);
				dayButton.setSelected(v == dayButton);

				if (v == monthButton && monthView.getVisibility() != View.VISIBLE) {
					monthView.setVisibility(View.VISIBLE);
					weekView.setVisibility(View.GONE);

					Calendar calendar = DateHelper.getCalendar();
					calendar.setTime(selectedDate);

					monthView.scrollToMonth(calendar);
				}
				// Week and day modes share the one WeekView, so the visible-day count is checked
				// too. Without that check, switching from day to week would be ignored.
				if (v == weekButton && (weekView.getVisibility() != View.VISIBLE || weekView.getNumberOfVisibleDays() != 7)) {
					monthView.setVisibility(View.GONE);
					weekView.setVisibility(View.VISIBLE);

					Calendar calendar = DateHelper.getCalendar();
					calendar.setTime(selectedDate);

					// Move back to the Monday of the selected week
					int daysToMonday = Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK);
					// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. On a Wednesday (4),
					// daysToMonday is 2 - 4 = -2. On a Sunday the formula would give +1 and jump
					// to the next week, so -6 is used to reach the previous Monday.
					calendar.add(Calendar.DAY_OF_YEAR, (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -6 : daysToMonday));

					weekView.setNumberOfVisibleDays(7);
					// Only the day changes when moving back to Monday, so the view still scrolls
					// to the hour of selectedDate.
					weekView.goToHour(calendar.get(Calendar.HOUR_OF_DAY));
					weekView.goToDate(calendar);
				}
				if (v == dayButton && (weekView.getVisibility() != View.VISIBLE || weekView.getNumberOfVisibleDays() != 1)) {
					monthView.setVisibility(View.GONE);
					weekView.setVisibility(View.VISIBLE);

					Calendar calendar = DateHelper.getCalendar();
					calendar.setTime(selectedDate);

					weekView.setNumberOfVisibleDays(1);
					weekView.goToHour(calendar.get(Calendar.HOUR_OF_DAY));
					weekView.goToDate(calendar);
				}
			}
		}
	};

	/**
	 * Called by both views for each month they need to display. It returns the blocks for that
	 * month from whichever loader matches the current mode.
	 */
	public WeekView.MonthChangeListener monthChangeListener = new WeekView.MonthChangeListener() {

		@Override
		public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
			return showEvents ? loadEvents(newYear, newMonth) : loadTreatments(newYear, newMonth);
		}

	};

	/**
	 * Tapping empty space drills down from month to week, or from week to day, around the tapped
	 * time. In day mode the tap does nothing.
	 */
	public WeekView.EmptyViewClickListener emptyViewClickListener = new WeekView.EmptyViewClickListener() {

		@Override
		public void onEmptyViewClicked(Calendar time) {
			if (monthButton.isSelected()) {

				// Switch to week view
				selectedDate = time.getTime();
				viewModeClickListener.onClick(weekButton);

			} else if (weekButton.isSelected()) {

				// Switch to day view
				selectedDate = time.getTime();
				viewModeClickListener.onClick(dayButton);

			}

		}
	};

	/**
	 * Outside day mode, a tap on a block zooms to the day of its start. In day mode it opens the
	 * detail screen, passing the block id. The loaders build each block with the id of its Event
	 * or Treatment.
	 */
	public WeekView.EventClickListener eventClickListener = new WeekView.EventClickListener() {

		@Override
		public void onEventClick(WeekViewEvent event, RectF eventRect) {
			if (!dayButton.isSelected()) {

				// Switch to day view
				selectedDate = event.getStartTime().getTime();
				viewModeClickListener.onClick(dayButton);
			} else {
				if (showEvents) {
					Intent intent = new Intent(getActivity(), EventDetailActivity.class);
					intent.putExtra("EXTRAS_EVENT_ID", event.getId());
					getActivity().startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), TreatmentDetailActivity.class);
					intent.putExtra("EXTRAS_TREATMENT_ID", event.getId());
					getActivity().startActivity(intent);
				}
			}
		}
	};

	/**
	 * Builds the blocks for one month. Crisis events are drawn as timed or all-day blocks
	 * depending on their stored duration, and other types are drawn as one timed block coloured by
	 * type.
	 */
	public List<WeekViewEvent> loadEvents(int year, int month) {
		Calendar start = (Calendar) DateHelper.getCalendar().clone();
		// clear() zeroes every field, so start is day 1 of the month at 00:00.0. The month
		// argument goes straight into Calendar.MONTH.
		start.clear();
		start.set(Calendar.YEAR, year);
		start.set(Calendar.MONTH, month);
		start.set(Calendar.DAY_OF_MONTH, 1);

		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MONTH, 1);
		// end is one minute before the next month begins. For a 30-day month that is day 30 at
		// 23:59.
		end.add(Calendar.MINUTE, -1);

		List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

		for (Event event : AtopediaDataStore.getInstance().currentPerson.getEvents()) {
			// The empty branch skips events that end before the month starts or begin after it
			// ends. Only events that overlap the month are converted.
			if (event.getEndDate().before(start.getTime())||event.getStartDate().after(end.getTime())) {
			} else {

				Calendar eventStart = (Calendar) DateHelper.getCalendar().clone();
				eventStart.clear();
				eventStart.setTime(event.getStartDate());

				Calendar eventEnd = (Calendar) eventStart.clone();
				eventEnd.clear();
				eventEnd.setTime(event.getEndDate());

				if (event.getType().equalsIgnoreCase("Crise")) {

					// A crisis adds blocks only when its data map holds a Duration under this key.
					// If the entry is missing or of another type, the crisis is not drawn.
					Object duration = event.getData().get("Durée de la crise");
					if (ValidationUtils.isNotEmpty(duration) && duration instanceof Duration) {
						Duration d = (Duration) event.getData().get("Durée de la crise");
						if (d.getUnit() == DateUnit.HOUR) {

							WeekViewEvent weekEvent = new WeekViewEvent(event.getId(), event.getTitle(), eventStart, eventEnd);
							weekEvent.setData(event);
							weekEvent.setColor(getResources().getColor(R.color.atopedia_red));
							events.add(weekEvent);

						} else { // Days

							// Makes one block per calendar day, from 00:00 to 23:59, starting at
							// the crisis start day and stopping when the day matches the end
							// date's day. For example, a Monday start and a Wednesday end give
							// Monday and Tuesday blocks.
							Calendar eventTmpCal = (Calendar) eventStart.clone();
							while (!(eventTmpCal.get(Calendar.YEAR) == eventEnd.get(Calendar.YEAR) && eventTmpCal
									.get(Calendar.DAY_OF_YEAR) == eventEnd.get(Calendar.DAY_OF_YEAR))) {

								Calendar blockStart = (Calendar) eventTmpCal.clone();
								blockStart.set(Calendar.HOUR_OF_DAY, 0);
								blockStart.set(Calendar.MINUTE, 0);
								blockStart.set(Calendar.MILLISECOND, 0);
								Calendar blockEnd = (Calendar) blockStart.clone();
								blockEnd.add(Calendar.DAY_OF_YEAR, 1);
								blockEnd.add(Calendar.MINUTE, -1);

								WeekViewEvent weekEvent = new WeekViewEvent(event.getId(), event.getTitle(), blockStart, blockEnd);
								weekEvent.setData(event);
								weekEvent.setColor(getResources().getColor(R.color.atopedia_red));
								events.add(weekEvent);

								eventTmpCal.add(Calendar.DAY_OF_YEAR, +1);
							}
						}
					}

				} else {
					// Doctor visits are green, SCORAD entries dark blue, and any other type light
					// blue. Types are compared without regard to case.
					WeekViewEvent weekEvent = new WeekViewEvent(event.getId(), event.getTitle(), eventStart, eventEnd);
					weekEvent.setData(event);
					if (event.getType().equalsIgnoreCase("Visite docteur")) {
						weekEvent.setColor(getResources().getColor(R.color.atopedia_green));
					} else if (event.getType().equalsIgnoreCase("SCORAD")) {
						weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_dark));
					} else {
						weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_light));
					}
					events.add(weekEvent);
				}

			}
		}

		return events;
	}

	/**
	 * Builds one-hour blocks for every scheduled day of each treatment that overlaps the month.
	 * When a time-of-day set is given, it makes one block per period, at 8:00, 12:00 and 18:00;
	 * otherwise it makes a single 8:00 block.
	 */
	public List<WeekViewEvent> loadTreatments(int year, int month) {

		Calendar start = (Calendar) DateHelper.getCalendar().clone();
		start.clear();
		start.set(Calendar.YEAR, year);
		start.set(Calendar.MONTH, month);
		start.set(Calendar.DAY_OF_MONTH, 1);

		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MONTH, 1);
		// As in loadEvents, end is the last day at 23:59, one minute before the next month begins.
		end.add(Calendar.MINUTE, -1);

		List<WeekViewEvent> treatments = new ArrayList<WeekViewEvent>();

		for (Treatment treatment : AtopediaDataStore.getInstance().currentPerson.getTreatments()) {
			AppUtils.logDebug("Treatment person : " + treatment.getName());

			// Same overlap test as in loadEvents, written as a positive condition.
			if (!treatment.getEndDate().before(start.getTime()) && !treatment.getStartDate().after(end.getTime())) {
				AppUtils.logDebug("Treatment to filter : " + treatment);
				for (Date date : treatment.getDays()) {
					AppUtils.logDebug("Treatment to filter : name=" + treatment.getName() + " date=" + date.toString());
					// Days before the month belong to an earlier month's list.
					if (date.before(start.getTime())) {
						continue;
					}
					// A null or empty time-of-day set falls through to the single 8:00 block in
					// the else branch.
					if (ValidationUtils.isNotEmpty(treatment.getFrequency().getMultiple()) && !treatment.getFrequency().getMultiple().isEmpty()) {

						Calendar tmpCal = (Calendar) DateHelper.getCalendar().clone();
						tmpCal.setTime(date);
						tmpCal.set(Calendar.HOUR_OF_DAY, 8);
						tmpCal.set(Calendar.MINUTE, 0);
						tmpCal.set(Calendar.MILLISECOND, 0);

						// Once a day's 8:00 slot lies after the month's end, the remaining days of
						// this treatment are not scanned and the loop moves to the next treatment.
						if (tmpCal.after(end)) {
							break;
						}

						EnumSet<DayUnit> dayUnits = treatment.getFrequency().getMultiple();

						// Each period in the set adds its own block. A set with MORNING and
						// EVENING gives 8:00–9:00 and 18:00–19:00 on the same day.
						if (dayUnits.contains(DayUnit.MORNING)) {
							Calendar blockStart = (Calendar) DateHelper.getCalendar().clone();
							blockStart.setTime(date);
							blockStart.set(Calendar.HOUR_OF_DAY, 8);
							blockStart.set(Calendar.MINUTE, 0);
							blockStart.set(Calendar.MILLISECOND, 0);

							Calendar blockEnd = (Calendar) blockStart.clone();
							blockEnd.add(Calendar.HOUR_OF_DAY, 1);

							WeekViewEvent weekEvent = new WeekViewEvent(treatment.getId(), treatment.getTitle(), blockStart, blockEnd);
							weekEvent.setData(treatment);
							weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_light));
							treatments.add(weekEvent);

						}

						if (dayUnits.contains(DayUnit.NOON)) {
							Calendar blockStart = (Calendar) DateHelper.getCalendar().clone();
							blockStart.setTime(date);
							blockStart.set(Calendar.HOUR_OF_DAY, 12);
							blockStart.set(Calendar.MINUTE, 0);
							blockStart.set(Calendar.MILLISECOND, 0);

							Calendar blockEnd = (Calendar) blockStart.clone();
							blockEnd.add(Calendar.HOUR_OF_DAY, 1);

							WeekViewEvent weekEvent = new WeekViewEvent(treatment.getId(), treatment.getTitle(), blockStart, blockEnd);
							weekEvent.setData(treatment);
							weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_light));
							treatments.add(weekEvent);

						}

						if (dayUnits.contains(DayUnit.EVENING)) {
							Calendar blockStart = (Calendar) DateHelper.getCalendar().clone();
							blockStart.setTime(date);
							blockStart.set(Calendar.HOUR_OF_DAY, 18);
							blockStart.set(Calendar.MINUTE, 0);
							blockStart.set(Calendar.MILLISECOND, 0);

							Calendar blockEnd = (Calendar) blockStart.clone();
							blockEnd.add(Calendar.HOUR_OF_DAY, 1);

							WeekViewEvent weekEvent = new WeekViewEvent(treatment.getId(), treatment.getTitle(), blockStart, blockEnd);
							weekEvent.setData(treatment);
							weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_light));
							treatments.add(weekEvent);
						}

					} else {

						Calendar tmpCal = (Calendar) DateHelper.getCalendar().clone();
						tmpCal.setTime(date);
						tmpCal.set(Calendar.HOUR_OF_DAY, 8);
						tmpCal.set(Calendar.MINUTE, 0);
						tmpCal.set(Calendar.MILLISECOND, 0);

						Calendar endCal = (Calendar) tmpCal.clone();
						endCal.add(Calendar.HOUR_OF_DAY, 1);

						// endCal is built before this check but only used when the block is inside
						// the month.
						if (tmpCal.after(end)) {
							break;
						}

						WeekViewEvent weekEvent = new WeekViewEvent(treatment.getId(), treatment.getTitle(), tmpCal, endCal);
						weekEvent.setData(treatment);
						weekEvent.setColor(getResources().getColor(R.color.atopedia_blue_light));
						treatments.add(weekEvent);
					}

				}
			}

		}

		AppUtils.logDebug("Number of treatments for " + month + "/" + year + " : " + treatments.size());

		return treatments;
	}

	/**
	 * Supplies the week view's header and hour labels. The date format depends on whether the host
	 * activity reports a tablet.
	 */
	public DateTimeInterpreter dateTimeInterpreter = new DateTimeInterpreter() {

		@Override
		public String interpretDate(Calendar date) {
			// Assumes the fragment is hosted by a BaseActivity; any other host fails this cast.
			if (((BaseActivity) getActivity()).isTablet()) {
				return DateHelper.formatDateRes(date.getTime(), R.string.format_date_eeeddmmm);
			} else {
				return DateHelper.formatDateRes(date.getTime(), R.string.format_date_ddmm);
			}
		}

		@Override
		public String interpretTime(int hour) {
			Calendar cal = DateHelper.getCalendar();
			// Clearing first leaves only the hour set, so the formatted label depends on the hour
			// alone. For example, hour 14 is formatted from 14:00 on the base date.
			cal.clear();
			cal.set(Calendar.HOUR_OF_DAY, hour);
			return DateHelper.formatDateRes(cal.getTime(), R.string.format_date_hhmm);
		}

	};

}
