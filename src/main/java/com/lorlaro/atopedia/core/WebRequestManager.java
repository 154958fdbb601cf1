/*
 * Sets up one shared Volley request queue, with a small disk cache and an in-memory bitmap cache
 * for image loading, and sends the Atopedia and expert web service requests. The success listener
 * checks the item's failed-data flag; it stores live data in EQWSCache when caching is enabled and
 * calls onSuccess, and otherwise calls onFailure. On a network error, an item already filled from
 * the cache still reports success. Results reach callers only through the callback.
 */
package com.lorlaro.atopedia.core;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.webservice.EQWSCache;
import com.lorlaro.atopedia.core.webservice.EQWSItem;
import com.lorlaro.atopedia.core.webservice.EQWSRequest;
import com.lorlaro.atopedia.core.webservice.WSAtopedia;
import com.lorlaro.atopedia.core.webservice.WSExpert;

import java.util.HashMap;

public class WebRequestManager {

  // region MEMBERS

  private static WebRequestManager instance;

  private RequestQueue requestQueue;
  private ImageLoader imageLoader;

  private WSAtopedia atopediaService;
  private WSExpert expertService;


  // endregion

  // region C'TOR

  private WebRequestManager() {
    // The disk cache in the app cache directory is limited to 1024 * 1024 bytes.
    Cache webCache = new DiskBasedCache(AtopediaApplication.getAppContext().getCacheDir(), 1024 * 1024);
    Network network = new BasicNetwork(new HurlStack());
    requestQueue = new RequestQueue(webCache, network);
    // A queue built by hand does not dispatch requests until start() is called.
    requestQueue.start();
    ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
      // With the default sizeOf, LruCache counts entries, so at most 10 bitmaps are held.
      private final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(10);

      @Override
      public void putBitmap(String key, Bitmap bitmap) {
        bitmapCache.put(key, bitmap);
      }

      @Override
      public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
      }
    };
    imageLoader = new ImageLoader(requestQueue, imageCache);
  }

  public static synchronized WebRequestManager getInstance() {
    if (instance == null) {
      instance = new WebRequestManager();
    }
    return instance;
  }

  // endregion

  // region OVERRIDES

  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  private void sendRequest(final EQWSItem item, final EQWSRequest.Callback callback){
    Response.Listener<String> listener = new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        // The response string isn't read here; the outcome is decided from the item's own state.
        handleSuccess(response);
      }

      public void handleSuccess(String response) {
        // With a null callback, the item is neither cached nor reported.
        if(callback != null){
          AppUtils.logDebug("SUCCES WEBSERVICE " + item);
          if(!item.isFailedData()){
            if(item.cacheEnabled && item.isLiveData()){
              EQWSCache.getInstance().store(item);
            }
            callback.onSuccess(item);
          }
          else{
            callback.onFailure(item);
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if(callback != null){
          AppUtils.logDebug("ERROR WEBSERVICE " + item);
          // Falls back to the data the item already holds from the cache when the network fails.
          if (item.fromCache && !item.isFailedData()) {
            callback.onSuccess(item);
          }
          else {
            callback.onFailure(item);
          }
        }
      }
    };

    EQWSRequest request = new EQWSRequest(item, listener, errorListener);
    requestQueue.add(request);
  }

  // endregion

  // region REQUESTS

  public ImageLoader getImageLoader() {
    return this.imageLoader;
  }

  public void requestAtopedia(final EQWSRequest.Callback callback){
    HashMap<String, String> parameters = new HashMap<String, String>();

    // Each call replaces the stored service item, and its parameter map is empty.
    atopediaService = new WSAtopedia(parameters);
    sendRequest(atopediaService, callback);

  }

  public void requestExpert(final EQWSRequest.Callback callback) {
    HashMap<String, String> parameters = new HashMap<String, String>();
    
    expertService = new WSExpert(parameters);
    sendRequest(expertService, callback);
  }
  // endregion
}
