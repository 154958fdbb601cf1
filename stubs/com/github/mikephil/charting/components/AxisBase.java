// Stand-in for the MPAndroidChart-style chart library, written from its callers: the lines of an axis.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase extends ComponentBase {

    public boolean drawGridLines = true, drawAxisLine = true;
    public int gridColor = Color.LTGRAY, axisLineColor = Color.GRAY;

    /** Whether the axis line runs along the chart's edge. */
    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    /** Whether grid lines cross the chart at each label. */
    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
    }

    public void setAxisLineColor(int axisLineColor) {
        this.axisLineColor = axisLineColor;
    }
}
