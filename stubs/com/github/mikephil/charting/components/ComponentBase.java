// Stand-in for the MPAndroidChart-style chart library, written from its callers: what axes and legend share (text, switch).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** The fields are read by the charts when they draw. */
public abstract class ComponentBase {

    public boolean enabled = true;
    public float textSize = 10f;
    public int textColor = Color.BLACK;
    public Typeface typeface;

    /** Shows or hides the component. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Text size in dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }
}
