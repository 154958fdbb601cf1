/*
 * Handles taps on OneSignal push notifications by opening the home screen and, when the payload
 * carries a deeplink, the screen for that link on top of it. Two link hosts also get an article
 * type from AppSettings and a flag marking the launch as coming from a notification.
 */
package com.lorlaro.atopedia.core.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.OSNotificationOpenResult;
import com.lorlaro.atopedia.activity.HomeActivity;
import com.lorlaro.atopedia.core.AppSettings;

import org.json.JSONObject;

public class DeeplinkHandler implements OneSignal.NotificationOpenedHandler {

    private final Context context;

    public DeeplinkHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        if (data != null) {
            // The null fallback makes a payload without a deeplink key do nothing.
            String value = data.optString("deeplink", null);
            if (value != null) {
                Log.i("OneSignal", "deeplink set with value: " + value);
                Uri uri = Uri.parse(value);
                // The intent has only the URI and no target class, so the system picks the screen
                // from the link.
                Intent intent = new Intent().setData(uri);
                if ("understandatopy".equals(uri.getHost())) {
                    intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.atopediaWsUrl);
                    intent.putExtra("extrasFromNotification", true);
                } else if ("understandexpert".equals(uri.getHost())) {
                    intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.expertWsUrl);
                    intent.putExtra("extrasFromNotification", true);
                }
                // The context may not be an activity, so NEW_TASK is needed; REORDER_TO_FRONT
                // brings an existing home screen forward rather than starting another.
                Intent homeIntent = new Intent(context, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // A deeplink that no screen handles opens home alone.
                try {
                    // Home is listed first so the link's screen opens above it.
                    context.startActivities(new Intent[]{homeIntent, intent});
                } catch (ActivityNotFoundException e) {
                    context.startActivity(homeIntent);
                }
            }
        }
    }
}
