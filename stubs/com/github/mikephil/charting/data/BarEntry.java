// Stand-in for the MPAndroidChart-style chart library, written from its callers: the height of one bar.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
