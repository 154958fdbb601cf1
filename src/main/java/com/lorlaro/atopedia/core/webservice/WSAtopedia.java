/*
 * Web-service call that POSTs to the configured Atopedia URL with caching enabled and accepts a
 * response only when it parses as a JSON object holding both version and articles keys.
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

public class WSAtopedia extends EQWSItem {

    /**
     * Constructeur
     *
     */
    public WSAtopedia(Map<String,String> params) {
        super(Request.Method.POST, AppSettings.atopediaWsUrl, true, params);
    }

    /**
     * On success raw and data are set together; every rejection clears both and returns false,
     * which lets EQWSRequest fall back to the cache.
     */
    @Override
    public boolean processData(String output) {

        if (!ValidationUtils.isNotEmpty(output)) {
            this.raw = null;
            this.data = null;
            return false;
        }
        else {
             try {
                // Vérification de la structure
                JSONObject jsonObject = new JSONObject(output);

                // Each key found is struck from this list, so any name left over means a required
                // key is absent; e.g. {"version":1} leaves articles and the response is rejected.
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
