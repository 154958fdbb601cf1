// Stand-in for OneSignal's opened-notification result: a.d.d is the notification's additional data.
package com.onesignal;

import org.json.JSONObject;

public class v {

    public final Notification a;

    public v(JSONObject additionalData) {
        a = new Notification(new Payload(additionalData));
    }

    public static class Notification {
        public final Payload d;

        Notification(Payload payload) {
            d = payload;
        }
    }

    public static class Payload {
        public final JSONObject d;

        Payload(JSONObject additionalData) {
            d = additionalData;
        }
    }
}
