// Stand-in for the MPAndroidChart-style chart library, written from its callers: a view drawing the data sets as groups of bars, one group per x label.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

/**
 * Each x label has a slot; its group of bars (one per data set, side by side in set order) takes
 * the middle 80% of the slot. A bar of height h takes colour h of its set's colours (the last one
 * for greater heights).
 */
public class BarChart extends Chart<BarData> {

    private static final float GROUP_WIDTH = 0.8f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] xRange(int count) {
        return new float[] { -0.5f, count - 0.5f };
    }

    private RectF bar(int setIndex, Entry entry) {
        float width = GROUP_WIDTH / Math.max(data.getDataSetCount(), 1);
        float left = entry.getXIndex() - GROUP_WIDTH / 2 + setIndex * width;
        RectF rect = new RectF(px(left), py(entry.getVal() * phaseY), px(left + width), py(Math.max(0f, axisLeft.min)));
        rect.sort();
        return rect;
    }

    /** The middle of the bar's top. */
    @Override
    protected PointF point(int setIndex, Entry entry) {
        RectF rect = bar(setIndex, entry);
        return new PointF(rect.centerX(), rect.top);
    }

    @Override
    protected void drawData(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            int[] colors = set.getColors();
            for (BarEntry entry : set.getYVals()) {
                paint.setColor(colors[Math.max(0, Math.min((int) entry.getVal(), colors.length - 1))]);
                canvas.drawRoundRect(bar(s, entry), set.cornerRadius, set.cornerRadius, paint);
            }
        }
    }
}
