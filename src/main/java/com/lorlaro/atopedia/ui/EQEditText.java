/*
 * Edit text that takes its typeface from the android:fontFamily attribute, mapped by name to a
 * FontType, and that keeps the keyboard's action button for multi-line input.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

public class EQEditText extends EditText {

    /**
     * This constructor applies no font; only inflation with attributes goes through
     * applyFontFamily.
     */
    public EQEditText(Context context) {
        super(context);
    }

    public EQEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontFamily(context, attrs);
    }


    private void applyFontFamily(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                    android.R.attr.fontFamily
            });

            String fontFamilyName = a.getString(0);
            if (ValidationUtils.isNotEmpty(fontFamilyName)) {
                setFontByName(context, fontFamilyName);
            }
            a.recycle();
        }
    }

    /**
     * The name is upper-cased and looked up as a FontType constant, and an unknown name is logged
     * and replaced by LIGHT. The method returns true whenever both arguments are present,
     * including after that fallback. Otherwise it returns false and the typeface is left
     * unchanged.
     */
    public boolean setFontByName(Context context, String fontName) {
        boolean success = false;
        if (ValidationUtils.isNotEmpty(context) && ValidationUtils.isNotEmpty(fontName)) {

            FontType type = FontType.LIGHT;

            try {
                type = FontType.valueOf(fontName.toUpperCase());
            } catch (IllegalArgumentException ex) {
                AppUtils.logException(ex);
            }
            setTypeface(type.getTypeFace());
            success = true;
        }
        return success;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Keeps only the flag bits of inputType, so the class and variation bits cannot affect the
        // multi-line test.
        final int inputFlags = outAttrs.inputType & EditorInfo.TYPE_MASK_FLAGS;

        // Multi-line fields still show the IME action instead of a plain enter key
        if((inputFlags & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) != 0){
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return connection;
    }
}
