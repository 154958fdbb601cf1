// Stand-in for the MPAndroidChart-style chart library, written from its callers: a view drawing each data set as a line through its points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** The first x label sits on the left edge, the last on the right edge. */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float[] xRange(int count) {
        return new float[] { 0f, Math.max(count - 1, 1) };
    }

    @Override
    protected PointF point(int setIndex, Entry entry) {
        return new PointF(px(entry.getXIndex()), py(entry.getVal() * phaseY));
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSets().get(s);
            List<Entry> entries = set.getYVals();
            if (entries.isEmpty()) {
                continue;
            }
            Path line = new Path();
            for (int k = 0; k < entries.size(); k++) {
                PointF p = point(s, entries.get(k));
                if (k == 0) {
                    line.moveTo(p.x, p.y);
                } else {
                    line.lineTo(p.x, p.y);
                }
            }
            if (set.drawFilled) {
                // Closed down to 0 (or the bottom of the axis if it is above 0).
                float base = py(Math.max(0f, axisLeft.min));
                Path fill = new Path(line);
                fill.lineTo(px(entries.get(entries.size() - 1).getXIndex()), base);
                fill.lineTo(px(entries.get(0).getXIndex()), base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor);
                paint.setAlpha(set.fillAlpha);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.lineWidth);
            paint.setColor(set.getColors()[0]);
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.circleColor);
            // Each point is drawn as a solid dot in circleColor; the library's line chart by
            // default also draws a hole in the middle of each circle.
            for (Entry entry : entries) {
                PointF p = point(s, entry);
                canvas.drawCircle(p.x, p.y, set.circleRadius, paint);
            }
        }
    }
}
