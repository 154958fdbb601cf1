package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

public class EQButton extends Button {

    //<editor-fold defaultstate="expanded" desc="Constructeurs">
    /**
     * Contructeur
     *
     * @param context Le context de l'application
     */
    public EQButton(Context context) {
        // No attributes here, so the default typeface is kept until setFontFamily is called.
        super(context);
    }

    /**
     * Contructeur
     *
     * @param context Le context de l'application
     * @param attrs   Les attributs du bouton
     */
    public EQButton(Context context, AttributeSet attrs) {
        super(context, attrs);

       // Runs after super so the typeface set from attributes replaces the one the Button
       // constructor applied.
       applyFontAttributes(context, attrs);
    }
    //</editor-fold>

    //<editor-fold defaultstate="expanded" desc="Méthodes d'instance">
    /**
     * Applique les attributs de fonts au bouton.
     *
     * @param context   Context de l'application
     * @param attrs     Attribut
     */
    private void applyFontAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads only android:fontFamily; index 0 of the TypedArray matches that single
            // requested attribute.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.fontFamily});
            String fontFamily = typedArray.getString(0);
            if (ValidationUtils.isNotEmpty(fontFamily)) {
                setFontFamily(context, fontFamily);
            }
            // The TypedArray must be recycled after use.
            typedArray.recycle();
        }
    }

    /**
     * Défini la font du bouton.
     *
     * @param context       Le context de l'application.
     * @param fontFamily    Le type de font.
     * @return              True si c'est ok, sinon false en cas d'erreur.
     */
    public boolean setFontFamily(Context context, String fontFamily) {
        // Returns false only when context or fontFamily is empty.
        if (ValidationUtils.isNotEmpty(context) && ValidationUtils.isNotEmpty(fontFamily)) {
            FontType fontType = FontType.LIGHT;
            try {
                // The name is upper-cased to match the FontType constants, e.g. "light" matches
                // LIGHT.
                fontType = FontType.valueOf(fontFamily.toUpperCase());
            } catch (IllegalArgumentException e) {
                // An unknown name keeps LIGHT, and the method still returns true.
                AppUtils.logException(e);
            }

            setTypeface(fontType.getTypeFace());
            return true;
        } else {
            return false;
        }
    }


    //</editor-fold>
}
