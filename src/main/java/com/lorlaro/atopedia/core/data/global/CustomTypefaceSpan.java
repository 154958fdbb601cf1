package com.lorlaro.atopedia.core.data.global;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.lorlaro.atopedia.AtopediaApplication;

/**
 * Span that draws with a font file loaded from the app assets, using the family name as the asset
 * path.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
	
    private final Typeface typeface;
    
    /**
     * Build span
     * 
     * @param family
     */
    public CustomTypefaceSpan(String family) {
        super(family);
        // Loads the typeface once, when the span is built, and needs the application context to be
        // ready by then.
        typeface = Typeface.createFromAsset(AtopediaApplication.getContext().getAssets(), family);
    }
    
    /**
     * Update draw state
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypefaceStyle(ds, typeface);
    }
    
    /**
     * Forced update measure state
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypefaceStyle(paint, typeface);
    }
    
    /**
     * Apply typeface on paint element
     * 
     * @param paint
     * @param tf
     */
    private static void applyTypefaceStyle(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
        
        // Styles of the previous typeface that the new one lacks are faked
        int missing = oldStyle & ~tf.getStyle();
        if ((missing & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((missing & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        
        paint.setTypeface(tf);
    }
}
