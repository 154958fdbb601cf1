// Stand-in for the MPAndroidChart-style chart library, written from its callers: a labelled list of entries and its colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {

    private final List<T> yVals;
    private final String label;
    private int[] colors = { Color.rgb(140, 234, 255) };
    private boolean drawValues = true;

    public DataSet(List<T> yVals, String label) {
        this.yVals = yVals != null ? yVals : new ArrayList<T>();
        this.label = label;
    }

    public List<T> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    public int[] getColors() {
        return colors;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /** One colour for the whole set. */
    public void setColor(int color) {
        this.colors = new int[] { color };
    }

    /** Several colours (their use depends on the chart). */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    /** Whether each entry's value is written beside it. */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
