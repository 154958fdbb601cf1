// Stand-in for the MPAndroidChart-style chart library, written from its callers: the look of one line.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    public float lineWidth = 2f, circleRadius = 6f;
    public int circleColor = Color.rgb(140, 234, 255), fillColor = Color.rgb(140, 234, 255), fillAlpha = 85;
    public boolean drawFilled;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    /** Line width in pixels. */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Point circle radius in pixels. */
    public void setCircleSize(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    /** Whether the area under the line is filled. */
    public void setDrawFilled(boolean drawFilled) {
        this.drawFilled = drawFilled;
    }

    /** Point circle colour. */
    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    /** Fill colour (its alpha is replaced by the fill alpha). */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /** Fill alpha, 0 to 255. */
    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }
}
