// Stand-in for OneSignal's opened-notification result: notification.payload.additionalData is the
// notification's additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    public final OSNotification notification;

    public OSNotificationOpenResult(JSONObject additionalData) {
        notification = new OSNotification(new OSNotificationPayload(additionalData));
    }

    public static class OSNotification {
        public final OSNotificationPayload payload;

        OSNotification(OSNotificationPayload payload) {
            this.payload = payload;
        }
    }

    public static class OSNotificationPayload {
        /**
         * Only the additional data is kept here; OneSignal's payload also has title and body.
         */
        public final JSONObject additionalData;

        OSNotificationPayload(JSONObject additionalData) {
            this.additionalData = additionalData;
        }
    }
}
