// Stand-in for the MPAndroidChart-style chart library, written from its callers: the axis value formatter.
package com.github.mikephil.charting.utils;

/** Turns an axis value into the label drawn beside it. */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
