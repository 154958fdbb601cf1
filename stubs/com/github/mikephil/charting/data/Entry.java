// Stand-in for the MPAndroidChart-style chart library, written from its callers: one value at an x index.
package com.github.mikephil.charting.data;

public class Entry {

    private float val;
    private final int xIndex;
    private Object data;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    /** The value. */
    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }

    /** The x index (position of the x label). */
    public int getXIndex() {
        return xIndex;
    }

    /** The object attached to the entry. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
