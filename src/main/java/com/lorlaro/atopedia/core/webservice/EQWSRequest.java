package com.lorlaro.atopedia.core.webservice;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.DateHelper;

import java.util.Date;
import java.util.Map;

/**
 * La requete de base qui retournera une chaine de caractère
 */
public class EQWSRequest extends StringRequest {

    //<editor-fold defaultstate="expanded" desc="Attributs">
    private EQWSItem request;
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Implémentations">

    /**
     * Listener pour les réponses
     */
    public interface Callback {
        public void onSuccess(EQWSItem result);
        public void onFailure(EQWSItem result);
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Constructeurs">
    /**
     * Constructeur d'une requête
     *
     * @param request         Requete
     * @param listener        Ecouteur de réussite
     * @param errorListener   Ecouteur d'erreur
     */
    public EQWSRequest(EQWSItem request, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Construction de la requete Volley
        super(request.method, request.requestUrl, listener, errorListener);
        // Volley's own response cache is turned off; fallback goes through EQWSCache instead.
        this.setShouldCache(false);
        // 2000 ms timeout, no retries, backoff multiplier 1.
        this.setRetryPolicy(new DefaultRetryPolicy(2000, 0, 1.0F));

        // On garde, notre requete
        this.request = request;

    }

    //envoie des paramètres
    @Override
    protected Map<String, String> getParams() {
           // Includes the lang, platform, image_quality and orientation entries added by EQWSItem.
           return this.request.params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Resets to 0 before reading the response, so a null response leaves 0 rather than -1.
        this.request.statusCode = 0;
        this.request.timestamp = new Date();

        if (response != null) {
            this.request.statusCode = response.statusCode;
            if (response.headers != null && response.headers.containsKey("Date")) {
                this.request.timestamp = DateHelper.parseServerDate(response.headers.get("Date"));
            }
        }

        Response<String> baseResponse = super.parseNetworkResponse(response);
        if (baseResponse != null) {
            // A body that processData rejects triggers the cache fallback, which sets fromCache
            // and replaces raw and data.
            if (!this.request.processData(baseResponse.result)) {
                // Chargement depuis le cache
                if (this.request.cacheEnabled) {
                    EQWSCache.getInstance().load(this.request);
                }
            }
        }
        return baseResponse;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Starts at 0; it is set to -1 only when the device has no network, and a real HTTP status
        // always wins.
        this.request.statusCode = 0;
        this.request.timestamp = new Date();

        // Pas de connexion
        if (!AppUtils.isNetworkConnected()) {
            this.request.statusCode = -1;
        }

        // Erreur de réseau
        if (error != null && error.networkResponse != null) {
            // Runs after the connectivity check, so an error response carrying a status overwrites
            // -1.
            this.request.statusCode = error.networkResponse.statusCode;
            if (error.networkResponse.headers != null && error.networkResponse.headers.containsKey("Date")) {
                this.request.timestamp = DateHelper.parseServerDate(error.networkResponse.headers.get("Date"));
            }
        }

        // Chargement depuis le cache
        if (this.request.cacheEnabled) {
            // Every network error tries the cache, whatever the status.
            EQWSCache.getInstance().load(this.request);
        }
        return error;
    }

}
