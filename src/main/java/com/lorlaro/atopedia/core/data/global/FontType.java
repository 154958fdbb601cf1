/*
 * Maps each style name to a font file in the app assets and loads its Typeface once, when the enum
 * is first used; a load failure is logged and replaced by Typeface.DEFAULT.
 */
package com.lorlaro.atopedia.core.data.global;

import android.graphics.Typeface;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.core.util.AppUtils;

public enum FontType {

	LIGHT("fonts/Dosis-Light.ttf"),
	NORMAL("fonts/Dosis-Medium.ttf"),
	BOLD("fonts/Dosis-Bold.ttf"),
	ITALIC("fonts/AmaticSC-Regular.ttf");
	
	private String fontPath;
	private Typeface typeFace;
	
	public String getFontPath() {
		return fontPath;
	}
	
	public Typeface getTypeFace() {
		return typeFace;
	}

	/**
	 * Needs the application context to exist before the enum is first touched, because loading
	 * reads its assets.
	 */
	private FontType(String fontPath) {
		this.fontPath = fontPath;
		try {
			this.typeFace = Typeface.createFromAsset(AtopediaApplication.getContext().getAssets(), fontPath);
		} catch (RuntimeException r) {
			AppUtils.logException(r);
			this.typeFace = Typeface.DEFAULT;
		}
	}
}
