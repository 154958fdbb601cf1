/*
 * Describes one web-service call and carries its outcome: the method, URL and parameters set at
 * construction, then the status code, server date, raw text and parsed data that EQWSRequest
 * writes when the response or error arrives. Each subclass turns raw text into data through
 * processData, which both the network path and the cache path call. EQWSCache serializes the whole
 * item, and because data is transient, load copies raw and runs processData again to rebuild it.
 */
package com.lorlaro.atopedia.core.webservice;

import android.content.Context;

import com.android.volley.Request;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.data.global.ImageQualityType;
import com.lorlaro.atopedia.core.data.global.OrientationType;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Description d'une requête
 */
public abstract class EQWSItem implements Serializable {

 //<editor-fold defaultstate="expanded" desc="Attributs">

    public int method;
    /**
     * Also hashed alone by EQWSCache as the cache file name, so params do not change the cache
     * key.
     */
    public String requestUrl;
    public Map<String, String> params;

    /**
     * When true, EQWSRequest falls back to EQWSCache.load after a rejected parse or a network
     * error.
     */
    public boolean cacheEnabled;
    /**
     * Stays -1 until EQWSRequest sets it: 0 first, then the HTTP code, or -1 again when there is
     * no network and no response.
     */
    public int statusCode;
    public boolean fromCache;
    public Date timestamp;
    public String raw;
    /**
     * Not written to the cache file, so it must be rebuilt from raw by processData.
     */
    public transient Object data;
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Constructeurs">
    public EQWSItem(String urlPath) {
        this(Request.Method.GET,urlPath, false,null);
    }

    public EQWSItem(int method,String urlPath) {
        this(method,urlPath, false,null);
    }

    public EQWSItem(int method, String urlPath, boolean cacheEnabled) {
        this(method, urlPath, cacheEnabled,null);
    }

    /**
     * Caller parameters are copied into a fresh map, then lang, platform, image_quality and
     * orientation are put on top, replacing any caller values under those keys.
     */
    public EQWSItem(int method, String urlPath, boolean cacheEnabled, Map<String,String> params) {
        super();
        this.method = method;
        this.requestUrl = urlPath;
        this.cacheEnabled = cacheEnabled;

        this.params = new HashMap<String,String>();
        if (ValidationUtils.isNotEmpty(params))
            this.params.putAll(params);

        // Only the part before the first underscore is sent, e.g. a locale string of fr_FR gives
        // lang=fr.
        String lang = AtopediaApplication.getContext().getString(R.string.app_locale);
        if(lang.contains("_"))
            lang = lang.substring(0, lang.indexOf("_"));
        this.params.put("lang",lang);
        AppUtils.logDebug("LA LANGUE == "+lang);

        this.params.put("platform","and");

        float density = AtopediaApplication.getContext().getResources().getDisplayMetrics().density;
        //Calcul pour le type de density
        String image_quality = "";
        // Thresholds are checked from the highest down, so a density of 2.5 takes the XHDPI branch
        // and 1.5 falls to MDPI; the value sent is the enum ordinal plus one, so it shifts if the
        // ImageQualityType order changes.
        if (density >= 3)
            image_quality = String.valueOf(ImageQualityType.XXHDPI.ordinal()+1);
        else if (density >= 2)
            image_quality = String.valueOf(ImageQualityType.XHDPI.ordinal()+1);
            else
            image_quality = String.valueOf(ImageQualityType.MDPI.ordinal()+1);
        this.params.put("image_quality",image_quality);

        String orientation = "";
        // Orientation follows the isTablet resource, not the current screen rotation.
        if (AtopediaApplication.getContext().getResources().getBoolean(R.bool.isTablet))
            orientation = OrientationType.LANDSCAPE.toString().toLowerCase();
        else
            orientation = OrientationType.PORTRAIT.toString().toLowerCase();
        this.params.put("orientation",orientation);

        this.statusCode = -1;
        this.fromCache = false;
        this.timestamp = null;
        this.raw = null;
        this.data = null;
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Outils">
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("EQWebservices :").append(this.getClass().toString()).append("\n");
        result.append("[request] ")
                .append((cacheEnabled) ? "cached " : "no-cache ")
                .append((method == Request.Method.GET) ? "GET " : ((method == Request.Method.POST) ? "POST " : "method=" + method + " "))
                .append(requestUrl + " " + params.toString()).append("\n");
        result.append("[response] ")
                .append(statusCode + " ")
                .append((timestamp == null) ? "any-date" : timestamp.toGMTString())
                .append((fromCache) ? " fromCache" : " live")
                .append("\n");
        result.append("[data] " + this.raw);
        return result.toString();
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Methodes d'instances">

    /**
     * Indique si les donnees de la requete sont utilisables.
     *
     * @return True ou false.
     */
    abstract public boolean processData(String output);

    /**
     * Maps the status code to a localized message; codes with no branch, such as 404 or 0, fall
     * back to the bad-request text.
     */
    public String getServerErrorMessage() {
        Context context = AtopediaApplication.getContext();
        String errorMessage;
        if (this.statusCode == 400)
            errorMessage = context.getString(R.string.wserror_bad_request);
        else if (this.statusCode == 401 )
            errorMessage = context.getString(R.string.wserror_unauthorized);
        else if (this.statusCode == 403)
            errorMessage = context.getString(R.string.wserror_forbidden);
        else if (this.statusCode >= 500 && this.statusCode <= 599)
            errorMessage = context.getString(R.string.wserror_internal_error);
        else if (this.statusCode == -1)
            errorMessage = context.getString(R.string.wserror_no_internet);
        else
            errorMessage = context.getString(R.string.wserror_bad_request);
    return errorMessage;
}


    /**
     * Needs parsed data, no cache flag and a 2xx code; a 3xx code passes isStatusSuccess but not
     * this check.
     */
    public boolean isLiveData() {
        return !this.fromCache && ValidationUtils.isNotEmpty(this.data) && this.statusCode >= 200 && this.statusCode <= 299;
    }

    public boolean isCachedData() {
        return this.fromCache && ValidationUtils.isNotEmpty(this.data);
    }

    public boolean isFailedData() {
        return !ValidationUtils.isNotEmpty(this.data);
    }

    public boolean isStatusSuccess() {
        return (this.statusCode >= 200 && this.statusCode <= 399);
    }

    /**
     * The -1 no-response state is neither success nor error, while 0 counts as an error.
     */
    public boolean isStatusError() {
        return (this.statusCode != -1 && !(this.statusCode >= 200 && this.statusCode <= 399));
    }
    //</editor-fold>
}
