/*
 * Keeps the one application object in a static field so that static helpers can hand out a Context
 * and format millisecond timestamps. Each timestamp is formatted with a date pattern taken from
 * string resources, one pattern for display and one for analytics. At start the object gives the
 * push service a DeeplinkHandler to call when a notification is opened.
 */
package com.lorlaro.atopedia;

import android.app.Application;
import android.content.Context;

import com.lorlaro.atopedia.core.push.DeeplinkHandler;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.onesignal.OneSignal;

import java.util.Date;

/**
 * The application. Its instance is set first in onCreate, before anything reads it; it registers
 * the deeplink handler with the push service.
 */
public class AtopediaApplication extends Application {

    private static AtopediaApplication instance;

    public static AtopediaApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Unlike getContext, this dereferences the field, so calling it before onCreate throws a
     * NullPointerException instead of returning null.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String formatDate(long millis) {
        return DateHelper.formatDateRes(new Date(millis), R.string.format_date_ddmmyyyy);
    }

    public static String formatDateForAnalytics(long millis) {
        return DateHelper.formatDateRes(new Date(millis), R.string.format_date_server);
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        OneSignal.setNotificationOpenedHandler(new DeeplinkHandler(this));
    }
}
