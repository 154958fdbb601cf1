// Stand-in for the MPAndroidChart-style chart library, written from its callers: the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<D extends DataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<D> dataSets;

    public ChartData(List<String> xVals, List<D> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? new ArrayList<D>(dataSets) : new ArrayList<D>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    /** The data sets. */
    public List<D> getDataSets() {
        return dataSets;
    }

    /** Adds a data set. */
    public void addDataSet(D set) {
        dataSets.add(set);
    }

    /** Removes a data set. */
    public boolean removeDataSet(D set) {
        return dataSets.remove(set);
    }

    /** The number of data sets. */
    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The number of x labels. */
    public int getXValCount() {
        return xVals.size();
    }
}
