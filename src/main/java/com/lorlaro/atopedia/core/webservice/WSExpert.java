/*
 * Same call shape as WSAtopedia but aimed at the expert URL: a cached POST whose response is kept
 * only when it parses as a JSON object containing version and articles.
 */
package com.lorlaro.atopedia.core.webservice;

import com.android.volley.Request;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WSExpert extends EQWSItem {

    /**
     * Constructeur
     *
     */
    public WSExpert(Map<String,String> params) {
        super(Request.Method.POST,
                AppSettings.expertWsUrl,
                true,params);


    }

    /**
     * Empty input, invalid JSON and a missing key all clear raw and data and return false; only a
     * complete object is kept, with raw holding the original text so a cache load can replay it.
     */
    @Override
    public boolean processData(String output) {

        if (!ValidationUtils.isNotEmpty(output)) {
            this.raw = null;
            this.data = null;
            return false;
        }
        else
        {
            try {
                // Vérification de la structure
                JSONObject jsonObject = new JSONObject(output);

                // JSONObject keys are unique, so each required name is removed at most once; an
                // object with articles but no version leaves one entry and fails.
                ArrayList<String> requiredKeys = new ArrayList<String>(
                        Arrays.asList("version", "articles"));
                Iterator<?> keys = jsonObject.keys();
                while( keys.hasNext() ){
                    String key = (String)keys.next();
                    if(requiredKeys.contains(key)){
                        requiredKeys.remove(key);
                    }
                }
                if(!ValidationUtils.isEmpty(requiredKeys))
                {
                    this.raw = null;
                    this.data = null;
                    return false;
                }
                else
                {
                    this.raw = output;
                    this.data = jsonObject;
                    return true;
                }
            }
            catch (JSONException e)
            {
                // Erreur lors du parsing
                this.raw = null;
                this.data = null;
                return false;
            }
        }

    }
}
