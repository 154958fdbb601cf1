// Stand-in for the MPAndroidChart-style chart library, written from its callers: a value axis, its range and labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    public enum AxisDependency { LEFT, RIGHT }

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    public YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    public boolean startAtZero = true;
    public int labelCount = 6;
    public float min, max = 1f;
    private float customMax = Float.NaN;
    private ValueFormatter formatter;

    public void setPosition(YAxisLabelPosition position) {
        this.position = position;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Whether the range always holds 0. */
    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    /** The top of the range, instead of the largest value. */
    public void setAxisMaxValue(float axisMaxValue) {
        this.customMax = axisMaxValue;
    }

    /** The top of the range. */
    public float getAxisMaxValue() {
        return Float.isNaN(customMax) ? max : customMax;
    }

    /** Labels are drawn at labelCount + 1 evenly spaced values, bottom to top. */
    public void setLabelCount(int labelCount) {
        this.labelCount = labelCount;
    }

    /** Sets the range from the data's smallest and largest values. */
    public void computeRange(float dataMin, float dataMax) {
        min = startAtZero ? Math.min(0f, dataMin) : dataMin;
        max = Float.isNaN(customMax) ? dataMax : customMax;
        if (max <= min) {
            max = min + 1f;
        }
    }

    public float labelValue(int index) {
        return min + index * (max - min) / Math.max(labelCount, 1);
    }

    public String label(float value) {
        if (formatter != null) {
            return formatter.getFormattedValue(value);
        }
        return value == Math.rint(value) ? String.valueOf((int) value) : String.format("%.1f", value);
    }
}
