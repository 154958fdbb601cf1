// Stand-in for the MPAndroidChart-style chart library, written from its callers: the look of one set of bars.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public float cornerRadius;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** Radius of the bars' rounded corners, in pixels. */
    public void setBarCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
