// Stand-in for the MPAndroidChart-style chart library, written from its callers: the legend under the chart (colours and set labels).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
