package com.lorlaro.atopedia.core;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide mutable state. Initializing this class reads AtopediaApplication.getInstance(), so
 * the application instance must exist first. File keys are MD5 hashes of fixed strings, so the
 * file names stay the same across runs. The JSON fields are shared and not synchronized.
 */
public class AppSettings {
    /**
     * Define whether AppUtils writes debug logs and exceptions.
     */
    public static boolean      logEnabled   = false;

    /**
     * Define whether each debug log also shows the native heap size.
     */
    public static boolean      logHeapSize     = false;

    /**
     * The Atopedia Web service URL.
     */
    public static final String atopediaWsUrl    = AtopediaApplication
                                                        .getInstance()
                                                        .getString(
                                                                R.string.wsurl_atopedia);

    /**
     * The Atopedia Expert Web service URL.
     */
    public static final String expertWsUrl      = AtopediaApplication
                                                        .getInstance()
                                                        .getString(
                                                                R.string.wsurl_expert);

    /**
     * Key for saving contacts data.
     */
    public static final String CONTACTS_DATA         = AppUtils.md5Hash("FILE_CONTACTS_DATA");
    /**
     * Key for saving persons data.
     */
    public static final String PERSONS_DATA          = AppUtils.md5Hash("FILE_PERSONS_DATA");
    /**
     * Key for saving pending atopedia articles IDs already read.
     */
    public static final String READ_ATOPEDIA         = AppUtils.md5Hash("FILE_READ_ATOPEDIA");
    /**
     * Key for saving pending expert articles IDs already read.
     */
    public static final String READ_EXPERT           = AppUtils.md5Hash("FILE_READ_EXPERT");

    /**
     * Array of event types and their form fields (json/events.json).
     */
    public static JSONArray    events  = new JSONArray();
    /**
     * Array of treatment types and their forms (json/treatments.json).
     */
    public static JSONArray    treatments    = new JSONArray();

    // Translations of the JSON keys (json/model_<lang>.json)

    public static JSONObject   translation       = new JSONObject();
}
