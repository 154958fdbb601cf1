package com.lorlaro.atopedia.core.webservice;

import android.content.Context;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.core.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Utilitaire pour stocker les requetes en cache.
 *
 */
public class EQWSCache {

    //<editor-fold defaultstate="expanded" desc="Attributs">
    /**
     * Instance<br>
     */
    private static EQWSCache instance = null;
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Constructeurs">

    /**
     * Constructeur<br>
     * Constructeur privé pour forcer l'utilisation de la méthode getInstance.
     */
    private EQWSCache() {
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Getters et Setters">

    /**
     * L'instance<br>
     */
    public static synchronized EQWSCache getInstance() {
        // Synchronized so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new EQWSCache();
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so the single instance stays the only one.
        throw new CloneNotSupportedException();
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Méthodes d'instance">
    /**
     * Retourne une clef de cache à partir d'une requete.
     *
     * @param request Requete
     * @return Clef de cache
     */
    public String getCacheKey(EQWSItem request) {
        // The key depends only on requestUrl, so requests to the same URL with different params
        // share one cache entry.
        return "" + AppUtils.md5Hash(request.requestUrl);
    }

    /**
     * Sauvegarde l'objet dans un sous répertoire du cache
     *
     * @param request Requete
     */
    public void store(EQWSItem request) {
        try {
            Context context = AtopediaApplication.getContext();
            String filename = this.getCacheKey(request);

            // Sous répertoire ?
            File f = context.getFilesDir();
            // With a "/" in the key, the first segment becomes a directory and the second the file
            // name; any later segments are ignored.
            if (filename.contains("/")) {
                String pathname = filename.split("/")[0];
                filename = filename.split("/")[1];
                f = new File(f, pathname);
                f.mkdirs();
                f = new File(f, filename);
                AppUtils.logDebug("Will store in cache ... " + f.getAbsolutePath());
            } else {
                f = new File(f, filename);
                AppUtils.logDebug("Will store in cache ... " + f.getAbsolutePath());
            }

            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Serializes the whole item, but data is transient, so only raw, timestamp and the
            // other plain fields are written.
            oos.writeObject(request);
            oos.close();
            fos.close();
            AppUtils.logDebug("Stored in cache");
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Chargement de l'objet depuis le sous répertoire de mise en cache.
     *
     * @param request Requete
     */
    public void load(EQWSItem request) {
        try {
            Context context = AtopediaApplication.getContext();
            String filename = this.getCacheKey(request);
            // Reads straight from the files directory, without the subdirectory split that store
            // applies.
            File f = context.getFilesDir();
            f = new File(f, filename);
            AppUtils.logDebug("Will load from cache ... " + f.getAbsolutePath());

            FileInputStream fis = new FileInputStream(f);
            ObjectInputStream ois = new ObjectInputStream(fis);
            EQWSItem objectFromCache = (EQWSItem) ois.readObject();

            request.raw = objectFromCache.raw;
            // data is always null after deserialization because the field is transient;
            // processData below rebuilds it from raw.
            request.data = objectFromCache.data;
            // The stored timestamp replaces any server date set for the current request.
            request.timestamp = objectFromCache.timestamp;
            request.fromCache = true;
            request.processData(objectFromCache.raw);

            ois.close();
            fis.close();
            AppUtils.logDebug("Loaded from cache");
        } catch (Exception ex) {
            AppUtils.logException(ex);
            // A missing file or a failed read leaves the item marked as failed and not from cache;
            // statusCode and timestamp are not changed.
            request.raw = null;
            request.data = null;
            request.fromCache = false;
        }
    }
    //</editor-fold>
}
