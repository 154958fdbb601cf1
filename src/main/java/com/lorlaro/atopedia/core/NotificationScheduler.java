/*
 * Programs and cancels the local reminder alarms for a person's treatments through AlarmManager.
 * scheduleTreatment and cancelTreatment walk the treatment's days, set each day to 08:00, 12:00 or
 * 18:00 according to its frequency, skip times already past, and hand each time to
 * createPendingIntent. Cancelling only works because createPendingIntent rebuilds, from the same
 * treatment and hour, an intent with the same request code and action as the one scheduled. The
 * overloads without a Context use the application context, and cancelPersonNotifications cancels
 * each of a person's treatments in turn.
 */
package com.lorlaro.atopedia.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.core.alarm.AlarmReceiver;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.DayUnit;
import com.lorlaro.atopedia.core.data.treatment.Treatment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This scheduler will allow to program all local alarm needed by the person.
 *
 */
public class NotificationScheduler {

	/**
	 * Single shared instance, created on the first getInstance call; the class keeps no other
	 * state.
	 */
	private static NotificationScheduler instance = null;

	/**
	 * Singleton constructor
	 */
	private NotificationScheduler() {
	}

	/**
	 * Singleton instance getter.
	 */
	public static synchronized NotificationScheduler getInstance() {
		if (instance == null) {
			instance = new NotificationScheduler();
		}
		return instance;
	}

	/**
	 * Clone is not allow
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning would give a second instance outside getInstance.
		throw new CloneNotSupportedException();
	}

	/**
	 * Create a pending intent for the given calendar date.
	 */
	public PendingIntent createPendingIntent(Context context, Person person, Treatment treatment, Calendar cal) {
		// The time is kept to the hour, so minutes and seconds do not change the request code or
		// the action.
		String sCalendarString = DateHelper.formatDate(cal.getTime(), "ddMMyyHH");
		// Example: 5 March 2024 at 08:00 gives "05032408", so reqCode is 5032408 plus the
		// notification id. The same treatment and hour always give the same code. Two treatments
		// can share a code (ids 4 apart at 08:00 and 12:00), so the action names the treatment
		// and the hour: extras are not compared, and cancelTreatment rebuilds a matching intent.
		int reqCode = Integer.valueOf(sCalendarString).intValue() + treatment.getNotificationId();
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		alarmIntent.setAction(treatment.getId() + "_" + sCalendarString);
		alarmIntent.putExtra("EXTRAS_PERSON", person);
		alarmIntent.putExtra("EXTRAS_TREATMENT", treatment);
		// AlarmReceiver parses this hour string to decide whether the alarm is stale.
		alarmIntent.putExtra("EXTRAS_CALENDAR_DATE", sCalendarString);
		// With FLAG_ONE_SHOT the system sends this PendingIntent only once.
		return PendingIntent.getBroadcast(context, reqCode, alarmIntent,
				PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * This methods will set all notifications needed by this person treatment
	 * list. Past notification will be supressed.
	 *
	 * @param person
	 */
	public void scheduleTreatment(final Person person, final Treatment treatment) {
		scheduleTreatment(AtopediaApplication.getContext(), person, treatment);
	}

	/**
	 * Does nothing unless the treatment is a reminder. RTC alarms fire by wall-clock time and do
	 * not wake the device.
	 */
	public void scheduleTreatment(final Context context, final Person person, final Treatment treatment) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// One Calendar is reused for every slot, so each slot sets its hour before the time is
		// read.
		Calendar cal = DateHelper.getCalendar();
		if(treatment.isReminder()){
			final Date now = new Date();

			// The copy keeps the subList below from being a view of the treatment's own list.
			List<Date> cloneDates = new ArrayList<Date>();
			cloneDates.addAll(treatment.getDays());

			// -- Limit schedule in case of infinite treatment
			if(treatment.getDuration().getUnit() == DateUnit.INFINITE){
				// An infinite treatment keeps at most 30 days from the closest date on. Example:
				// the closest date at index 10 of 35 days gives 10 + 30 > 35, so count is 25 and
				// indices 10 to 34 are kept. If the closest date is not in the list, indexOf gives
				// -1 and every day is kept.
				int openIndex = cloneDates.indexOf(treatment.getClosestDate());
				int count = 30;
				if(openIndex >= 0 && openIndex + count > cloneDates.size()){
					count = cloneDates.size() - openIndex;
				}
				if(openIndex >= 0){
					cloneDates = cloneDates.subList(openIndex, openIndex + count);
				}
			}
			// -- End limit schedule

			for (Date date : cloneDates) {
				// Minutes and seconds are zeroed so the alarm time matches the hour string built
				// in createPendingIntent.
				cal.setTime(date);
				cal.set(Calendar.HOUR_OF_DAY, 8);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				// When the frequency lists slots, only the listed ones are set, in the order
				// 08:00, 12:00, 18:00. Otherwise the day gets a single 08:00 alarm.
				if(ValidationUtils.isNotEmpty(treatment.getFrequency().getMultiple()) && !treatment.getFrequency().getMultiple().isEmpty()){

					if(treatment.getFrequency().getMultiple().contains(DayUnit.MORNING)){
						cal.set(Calendar.HOUR_OF_DAY, 8);
						// A time equal to now is still scheduled; only times strictly before now
						// are skipped.
						if(!now.after(cal.getTime())){
							alarmManager.set(AlarmManager.RTC,
									cal.getTimeInMillis(),
									createPendingIntent(context, person, treatment, cal));
							AppUtils.logDebug("Schedule morning notification on "+cal.getTime().toString());
						}
					}

					if(treatment.getFrequency().getMultiple().contains(DayUnit.NOON)){
						cal.set(Calendar.HOUR_OF_DAY, 12);
						if(!now.after(cal.getTime())){
							alarmManager.set(AlarmManager.RTC,
									cal.getTimeInMillis(),
									createPendingIntent(context, person, treatment, cal));
							AppUtils.logDebug("Schedule noon notification on "+cal.getTime().toString());
						}
					}

					if(treatment.getFrequency().getMultiple().contains(DayUnit.EVENING)){
						cal.set(Calendar.HOUR_OF_DAY, 18);
						if(!now.after(cal.getTime())){
							alarmManager.set(AlarmManager.RTC,
									cal.getTimeInMillis(),
									createPendingIntent(context, person, treatment, cal));
							AppUtils.logDebug("Schedule evening notification on "+cal.getTime().toString());
						}
					}
				}else{
					// Default case
					cal.set(Calendar.HOUR_OF_DAY, 8);
					if(!now.after(cal.getTime())){
						alarmManager.set(AlarmManager.RTC,
								cal.getTimeInMillis(),
								createPendingIntent(context, person, treatment, cal));
						AppUtils.logDebug("Schedule notification on "+cal.getTime().toString());
					}
				}
			}
			AppUtils.logDebug("Schedule notification for treatment : "+treatment.getTitle());
		}
	}

	/**
	 * This methods will cancel all notifications created for the given person
	 * and treatment.
	 *
	 * @param person
	 * @param treatment
	 */
	public void cancelTreatment(final Person person, final Treatment treatment) {
		cancelTreatment(AtopediaApplication.getContext(), person, treatment);
	}

	/**
	 * Visits the same slots as scheduleTreatment and cancels each through a matching
	 * PendingIntent. Unlike scheduling, it does not check isReminder.
	 */
	public void cancelTreatment(final Context context, final Person person, final Treatment treatment) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar cal = DateHelper.getCalendar();
		final Date now = new Date();
		List<Date> cloneDates = new ArrayList<Date>();
		cloneDates.addAll(treatment.getDays());

		// -- Limit schedule in case of infinite treatment
		if(treatment.getDuration().getUnit() == DateUnit.INFINITE){
			int openIndex = cloneDates.indexOf(treatment.getClosestDate());
			int count = 30;
			if(openIndex >= 0 && openIndex + count > cloneDates.size()){
				count = cloneDates.size() - openIndex;
			}
			if(openIndex >= 0){
				// Here the kept range starts at index 0, so days before the closest date are also
				// visited, and their past times are skipped below. Example: closest date at index
				// 10 of 35 days keeps indices 0 to 34.
				cloneDates = cloneDates.subList(0, openIndex + count);
			}
		}
		// -- End limit schedule

		for (Date date : cloneDates) {
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 8);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			if(ValidationUtils.isNotEmpty(treatment.getFrequency().getMultiple()) && !treatment.getFrequency().getMultiple().isEmpty()){

				if(treatment.getFrequency().getMultiple().contains(DayUnit.MORNING)){
					cal.set(Calendar.HOUR_OF_DAY, 8);
					// The rebuilt intent has the same request code and action as the scheduled
					// one, so it targets the alarm set for this hour.
					if(!now.after(cal.getTime())){
						alarmManager.cancel(
								createPendingIntent(context, person, treatment, cal));
						AppUtils.logDebug("Cancel morning notification on "+cal.getTime().toString());
					}
				}

				if(treatment.getFrequency().getMultiple().contains(DayUnit.NOON)){
					cal.set(Calendar.HOUR_OF_DAY, 12);
					if(!now.after(cal.getTime())){
						alarmManager.cancel(
								createPendingIntent(context, person, treatment, cal));
						AppUtils.logDebug("Cancel noon notification on "+cal.getTime().toString());
					}
				}

				if(treatment.getFrequency().getMultiple().contains(DayUnit.EVENING)){
					cal.set(Calendar.HOUR_OF_DAY, 18);
					if(!now.after(cal.getTime())){
						alarmManager.cancel(
								createPendingIntent(context, person, treatment, cal));
						AppUtils.logDebug("Cancel evening notification on "+cal.getTime().toString());
					}
				}
			}else{
				// Default cancel case
				cal.set(Calendar.HOUR_OF_DAY, 8);
				if(!now.after(cal.getTime())){
					alarmManager.cancel(
							createPendingIntent(context, person, treatment, cal));
					AppUtils.logDebug("Cancel notification on "+cal.getTime().toString());
				}
			}
		}
		AppUtils.logDebug("Cancel all notifications scheduled for treatment : "+treatment.getTitle());
	}

	/**
	 * This method will cancel all notifications already scheduled for this
	 * person
	 *
	 * @param person
	 */
	public void cancelPersonNotifications(final Person person) {
		cancelPersonNotifications(AtopediaApplication.getContext(), person);
	}

	/**
	 * Each cancel only matches if the treatment's days and frequency are still those used when it
	 * was scheduled.
	 */
	public void cancelPersonNotifications(final Context context, final Person person) {

		AppUtils.logDebug("Cancel all notifications scheduled for person ("+person.getTreatments().size()+") : "+person.getName());

		for(Treatment treatment : person.getTreatments()){
			cancelTreatment(context, person, treatment);
		}
	}
}
