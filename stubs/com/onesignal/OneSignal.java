// Stand-in for the OneSignal push SDK, written from its callers: it keeps the tags sent, and
// openNotification (called by the host: a run or a test) hands an opened notification's
// additional data to the registered handler.
package com.onesignal;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {

    /** Handler of an opened notification. */
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static final Map<String, String> tags = new HashMap<>();

    private static NotificationOpenedHandler openedHandler;

    public static void setNotificationOpenedHandler(NotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static void sendTag(String key, String value) {
        Log.i("OneSignal", "tag " + key + "=" + value);
        tags.put(key, value);
    }

    public static void openNotification(JSONObject additionalData) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenResult(additionalData));
        }
    }
}
