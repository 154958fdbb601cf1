/*
 * TextView that takes its typeface from the app's FontType enum, chosen by the android:fontFamily
 * attribute when inflated from XML or by applyFont at runtime.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

public class EQTextView extends TextView {

	/**
	 * This constructor has no attributes, so the default typeface stays until applyFont is called.
	 */
	public EQTextView(Context context) {
		super(context);
	}

	public EQTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontFamily(context, attrs);
	}

	private void applyFontFamily(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// The attribute is read through a styled TypedArray, which is recycled once the value
			// has been read.
			TypedArray typedAttr = context.obtainStyledAttributes(attrs,
					new int[] { android.R.attr.fontFamily });
			String fontFamily = typedAttr.getString(0);
			if (ValidationUtils.isNotEmpty(fontFamily)) {
				applyFont(context, fontFamily);
			}
			typedAttr.recycle();
		}	
	}
	
	/**
	 * Upper-cases the name to match an enum constant, so "italic" becomes ITALIC; unknown names
	 * are logged and fall back to LIGHT. Returns true whenever context and name are non-empty,
	 * even on that fallback.
	 */
	public boolean applyFont(Context context, String fontFamily) {
		boolean isConfigured = false;
		if (ValidationUtils.isNotEmpty(context) && ValidationUtils.isNotEmpty(fontFamily)) {
			isConfigured = true;

			FontType fontType = FontType.LIGHT;
			try {
				fontType = FontType.valueOf(fontFamily.toUpperCase());
			} catch (IllegalArgumentException e) {
				AppUtils.logException(e);
			}
			setTypeface(fontType.getTypeFace());
		}
		return isConfigured;
	}
}
