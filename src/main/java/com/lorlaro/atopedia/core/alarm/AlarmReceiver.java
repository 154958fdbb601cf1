/*
 * Receives each treatment alarm, drops it if its hour has passed, and replaces the treatment's
 * notification with a fresh one. The person, treatment and hour arrive as intent extras set by
 * NotificationScheduler.createPendingIntent. onReceive stores the context in a field before it
 * calls cancelNotification and showNotification, which both read it, so those methods depend on
 * onReceive running first. For an infinite treatment it runs the scheduler again after showing the
 * notification.
 */
package com.lorlaro.atopedia.core.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.SplashActivity;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.NotificationScheduler;
import com.lorlaro.atopedia.core.data.Person;
import com.lorlaro.atopedia.core.data.treatment.DateUnit;
import com.lorlaro.atopedia.core.data.treatment.Treatment;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.Date;

/**
 * Alarm receiver which is called when an alarm is fired.
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * Set in onReceive and null until then; the notification methods read it.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		AppUtils.logDebug("Receive a notification with extras : "+intent.getExtras().keySet());
		AppUtils.logDebug("Extras : "+intent.getExtras().get("EXTRAS_CALENDAR_DATE"));
		AppUtils.logDebug("DataManager : persons="+(AtopediaDataStore.getInstance().getPersons() == null ? "null" : AtopediaDataStore.getInstance().getPersons().size()));
		AppUtils.logDebug("DataManager : treatments="+(AppSettings.treatments == null ? "null" : AppSettings.treatments.length()));
		AppUtils.logDebug("DataManager : translation="+(AppSettings.translation == null ? "null" : AppSettings.translation.length()));

		// An alarm missing any of the three extras is ignored.
		if(intent.getExtras() != null && intent.getExtras().containsKey("EXTRAS_PERSON")
				&& intent.getExtras().containsKey("EXTRAS_TREATMENT")
				&& intent.getExtras().containsKey("EXTRAS_CALENDAR_DATE")
				){

			// Both times are read to the hour, the precision of the stored alarm time.
			String now = DateHelper.formatDate(new Date(), "ddMMyyHH");
			String notif = (String) intent.getExtras().get("EXTRAS_CALENDAR_DATE");

			Date dNow = DateHelper.parseDate(now, "ddMMyyHH");
			Date dNotif = DateHelper.parseDate(notif, "ddMMyyHH");

			AppUtils.logDebug("now="+now+" "+dNow.toString()+" notif="+notif+" "+dNotif.toString());

			// Example: an 08:00 alarm handled at 08:59 is shown. If it is handled at 09:00, it is
			// dropped as stale.
			if(!dNotif.before(dNow)){

				// Stored before the calls below, which read this field.
				this.context = context;
				Person person = (Person) intent.getExtras().getSerializable("EXTRAS_PERSON");
				Treatment treatment = (Treatment) intent.getExtras().getSerializable("EXTRAS_TREATMENT");

				// Each treatment has its own notification id, so cancelling first removes the
				// notification still shown for this treatment before a new one is posted.
				cancelNotification(person, treatment);
				showNotification(person, treatment);

				// If the treatment is recurrent, reschedule notifications
				if(treatment.getDuration().getUnit() == DateUnit.INFINITE){
					// Runs scheduleTreatment again, which sets alarms for up to 30 days from the
					// treatment's closest date and skips any time already past.
					NotificationScheduler.getInstance().scheduleTreatment(context, person, treatment);
				}
			}
		}
	}

	/**
	 * Show local system notification.
	 */
	public void showNotification(final Person person, final Treatment treatment) {

		// The short text fills notification_text with the person's name, then the treatment's
		// name.
		String text = String.format(context.getString(R.string.notification_text), person.getName(), treatment.getName());

		// The expanded text lists, one per line, a header, the frequency title, the slot subtitle
		// when slots exist, the duration, and the comment when present.
		StringBuilder bigText = new StringBuilder();
		bigText.append(context.getString(R.string.treatement_detail_text));
		bigText.append("\n");
		bigText.append("   \u2022   ").append(treatment.getFrequency().getTitle());

		bigText.append("\n");
		if(ValidationUtils.isNotEmpty(treatment.getFrequency().getMultiple())){
			bigText.append("   \u2022   ").append(treatment.getFrequency().getSubtitle());
			bigText.append("\n");
		}
		//Duration
		bigText.append("   \u2022   ");
		bigText.append(context.getString(R.string.treatement_detail_duration)+" "+treatment.getDuration().getTitle());
		if(ValidationUtils.isNotEmpty(treatment.getComment())){
			bigText.append("\n");
			bigText.append(context.getString(R.string.treatement_add_comment)+" :");
			bigText.append("\n");
			bigText.append(treatment.getComment());
		}

		Intent notificationIntent = new Intent(context, SplashActivity.class);
		// On KitKat and later a tap starts SplashActivity in a new, cleared task; on older
		// versions no flags are set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			notificationIntent.setFlags(0);
		}
		// Request code 0 is the same for every treatment, so UPDATE_CURRENT keeps the content
		// intent of notifications already shown working.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_notification_mini)
		.setContentTitle(context.getString(R.string.notification_title))
		.setContentText(text)
		.setAutoCancel(true)
		.setContentIntent(contentIntent);

		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(treatment.getTitle()).setSummaryText(text);
		bigStyle.bigText(bigText.toString());
		builder.setStyle(bigStyle);

		// Make icon
		Drawable d = context.getResources().getDrawable(treatment.getIcon());
		// Example: a size of 100 px gives a 20 px margin, so the icon fills the square from 20 to
		// 80, white on the dark blue background.
		float size = context.getResources().getDimensionPixelSize(R.dimen.notification_size);
		float crop = size * 0.2f;
		float elementSize = size * 0.6f;

		Bitmap bitmap = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(context.getResources().getColor(R.color.atopedia_blue_dark));
		d.setBounds((int) crop, (int) crop, (int) (size - crop),(int) (size - crop));
		// SRC_IN keeps the drawable's shape and paints it all in white.
		d.setColorFilter(context.getResources().getColor(R.color.atopedia_white), PorterDuff.Mode.SRC_IN);
		d.draw(canvas);

		builder.setLargeIcon(bitmap);
		// send the notification using the treatment notification id
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id matches the one cancelNotification uses, so a later alarm for this treatment
		// replaces this notification.
		nManager.notify(treatment.getNotificationId(), builder.build());
	}

	/**
	 * Needs the context field that onReceive sets.
	 */
	public void cancelNotification(final Person person, final Treatment treatment) {
		NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.cancel(treatment.getNotificationId());
	}
}
