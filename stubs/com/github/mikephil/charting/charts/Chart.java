// Stand-in for the MPAndroidChart-style chart library, written from its callers: what LineChart and BarChart share (axes, legend, taps, marker, zoom).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * Draws the data sets between a value axis (left, and right if enabled) and the x labels, with a
 * legend under them. A tap marks the nearest entry and draws the marker view at its point.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private static final String LOG_TAG = "MPAndroidChart";

    protected T data;
    protected final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private MarkerView markerView;
    /**
     * The description starts empty here, so nothing is drawn at the bottom right until
     * setDescription is called; the library's chart starts with a placeholder description text
     * that callers usually clear.
     */
    private String description = "", noDataText = "No chart data available.", noDataTextDescription;
    private boolean logEnabled, drawGridBackground = true, drawBorders, drawMarkerViews = true, highlightIndicator = true;
    private boolean scaleEnabled = true, pinchZoom, doubleTapToZoom = true, dragEnabled = true;
    private int borderColor = Color.BLACK;
    private float minZoomX = 1f, minZoomY = 1f, zoomX = 1f, zoomY = 1f, panX, panY;
    protected float phaseY = 1f;
    private Entry highlighted;
    private int highlightedSet;

    /** The plotting area, and the x values at its left and right edges (before zoom). */
    protected final RectF content = new RectF();
    private float xMin, xMax = 1f;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                highlight(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scaleEnabled && doubleTapToZoom) {
                    // A double tap zooms both axes by 1.4 about the content's left and bottom
                    // edges, and layoutContent then clamps the pan; the library's chart zooms in
                    // about the tapped point.
                    zoom(1.4f, 1.4f);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragEnabled) {
                    panX -= distanceX;
                    panY -= distanceY;
                    invalidate();
                }
                return dragEnabled;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                // The pinch's focus point is ignored, so the zoom grows from the content's left
                // and bottom edges; the library's chart zooms about the centre of the pinch.
                if (pinchZoom) {
                    zoom(detector.getScaleFactor(), detector.getScaleFactor());
                } else {
                    zoom(detector.getCurrentSpanX() / Math.max(detector.getPreviousSpanX(), 1f), detector.getCurrentSpanY() / Math.max(detector.getPreviousSpanY(), 1f));
                }
                return true;
            }
        });
    }

    /** The x values at the content's left and right edges for count x labels. */
    protected abstract float[] xRange(int count);

    /** The point, in pixels, where the entry of the set at setIndex is marked. */
    protected abstract PointF point(int setIndex, Entry entry);

    /** Draws the data sets inside the content rectangle. */
    protected abstract void drawData(Canvas canvas);

    //region Settings

    public void setData(T data) {
        this.data = data;
        this.highlighted = null;
        if (logEnabled) {
            Log.i(LOG_TAG, "Data set: " + (data == null ? "none" : data.getDataSetCount() + " sets, " + data.getXValCount() + " x values"));
        }
        invalidate();
    }

    public T getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The value axis on the given side. */
    public YAxis getAxis(YAxis.AxisDependency side) {
        return side == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
        this.noDataTextDescription = noDataTextDescription;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setDrawMarkerViews(boolean drawMarkerViews) {
        this.drawMarkerViews = drawMarkerViews;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    /** Whether a vertical line runs through the tapped entry. */
    public void setHighlightIndicatorEnabled(boolean highlightIndicator) {
        this.highlightIndicator = highlightIndicator;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    public void setDoubleTapToZoomEnabled(boolean doubleTapToZoom) {
        this.doubleTapToZoom = doubleTapToZoom;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /** The smallest zoom on each axis (1 = the whole chart fits the view). */
    public void setScaleMinima(float minScaleX, float minScaleY) {
        this.minZoomX = minScaleX;
        this.minZoomY = minScaleY;
        zoom(1f, 1f);
    }

    /** Grows the values from 0 to their height over the duration. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    //endregion

    //region Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void zoom(float factorX, float factorY) {
        zoomX = Math.max(minZoomX, zoomX * factorX);
        zoomY = Math.max(minZoomY, zoomY * factorY);
        invalidate();
    }

    /** Marks the entry nearest to the tap (by x, then by y), or unmarks it if it is marked already. */
    private void highlight(float x, float y) {
        Entry nearest = null;
        int nearestSet = -1;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        if (hasEntries() && content.contains(x, y)) {
            for (int s = 0; s < data.getDataSetCount(); s++) {
                for (Entry entry : data.getDataSets().get(s).getYVals()) {
                    PointF p = point(s, entry);
                    float dx = Math.abs(p.x - x), dy = Math.abs(p.y - y);
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        nearest = entry;
                        nearestSet = s;
                        bestDx = dx;
                        bestDy = dy;
                    }
                }
            }
        }
        highlighted = nearest == highlighted ? null : nearest;
        highlightedSet = nearestSet;
        if (logEnabled) {
            Log.i(LOG_TAG, "Highlighted: " + (highlighted == null ? "none" : "set " + highlightedSet + ", x index " + highlighted.getXIndex()));
        }
        invalidate();
    }

    //endregion

    //region Drawing

    private boolean hasEntries() {
        if (data != null) {
            for (DataSet<? extends Entry> set : data.getDataSets()) {
                if (!set.getYVals().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected float px(float x) {
        return content.left + panX + (x - xMin) / (xMax - xMin) * content.width() * zoomX;
    }

    /** The pixel row of the value on the left axis. */
    protected float py(float y) {
        return yPixel(axisLeft, y);
    }

    private float yPixel(YAxis axis, float y) {
        return content.bottom + panY - (y - axis.min) / (axis.max - axis.min) * content.height() * zoomY;
    }

    private Paint textPaint(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(component.typeface);
        paint.setTextSize(component.textSize * density);
        paint.setColor(component.textColor);
        return paint;
    }

    private Paint linePaint(int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(color);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasEntries()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(null);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + paint.getFontSpacing(), paint);
            }
            return;
        }
        if (highlighted != null && (highlightedSet >= data.getDataSetCount() || !data.getDataSets().get(highlightedSet).getYVals().contains(highlighted))) {
            highlighted = null;
        }
        layoutContent();

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        canvas.save();
        canvas.clipRect(content);
        drawGrid(canvas);
        drawData(canvas);
        drawValues(canvas);
        if (highlighted != null && highlightIndicator) {
            PointF p = point(highlightedSet, highlighted);
            canvas.drawLine(p.x, content.top, p.x, content.bottom, linePaint(Color.rgb(255, 187, 115)));
        }
        canvas.restore();

        if (drawBorders) {
            canvas.drawRect(content, linePaint(borderColor));
        }
        drawAxisLines(canvas);
        yLabels(canvas, axisLeft, true);
        yLabels(canvas, axisRight, false);
        drawXLabels(canvas);
        drawLegend(canvas);
        if (description != null && !description.isEmpty()) {
            textPaint(legend).setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.BLACK);
            canvas.drawText(description, getWidth() - 5 * density, getHeight() - 5 * density, paint);
        }
        if (highlighted != null && drawMarkerViews && markerView != null) {
            PointF p = point(highlightedSet, highlighted);
            markerView.draw(canvas, highlighted, highlightedSet, p.x, p.y);
        }
    }

    /** Sets the axis ranges from the data, then the content rectangle from the room the labels and legend take. */
    private void layoutContent() {
        float dataMin = Float.MAX_VALUE, dataMax = -Float.MAX_VALUE;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry entry : set.getYVals()) {
                dataMin = Math.min(dataMin, entry.getVal());
                dataMax = Math.max(dataMax, entry.getVal());
            }
        }
        axisLeft.computeRange(dataMin, dataMax);
        axisRight.computeRange(dataMin, dataMax);
        float[] range = xRange(data.getXValCount());
        xMin = range[0];
        xMax = range[1];

        float pad = 5 * density;
        content.set(pad, pad, getWidth() - pad, getHeight() - pad);
        if (legend.enabled) {
            content.bottom -= textPaint(legend).getFontSpacing() + pad;
        }
        if (xAxis.enabled) {
            float height = textPaint(xAxis).getFontSpacing() + pad;
            if (xAxis.position == XAxis.XAxisPosition.BOTTOM) {
                content.bottom -= height;
            } else {
                content.top += height;
            }
        }
        if (axisLeft.enabled || axisRight.enabled) {
            content.top += textPaint(axisLeft.enabled ? axisLeft : axisRight).getFontSpacing() / 2;
        }
        content.left += yLabels(null, axisLeft, true);
        content.right -= yLabels(null, axisRight, false);
        if (xAxis.enabled && data.getXValCount() > 0) {
            // Room for the first and last x labels, centred on the edges in a line chart.
            textPaint(xAxis);
            content.left = Math.max(content.left, paint.measureText(data.getXVals().get(0)) / 2);
            content.right = Math.min(content.right, getWidth() - paint.measureText(data.getXVals().get(data.getXValCount() - 1)) / 2);
        }

        panX = Math.max(content.width() * (1 - zoomX), Math.min(0, panX));
        panY = Math.max(0, Math.min(content.height() * (zoomY - 1), panY));
    }

    /** Draws the axis's labels (when canvas is not null) and returns the width they take outside the content. */
    private float yLabels(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.enabled) {
            return 0;
        }
        textPaint(axis);
        boolean outside = axis.position == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        paint.setTextAlign(left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float gap = 4 * density, width = 0;
        float x = left ? content.left + (outside ? -gap : gap) : content.right + (outside ? gap : -gap);
        for (int k = 0; k <= axis.labelCount; k++) {
            float value = axis.labelValue(k);
            String text = axis.label(value);
            width = Math.max(width, paint.measureText(text));
            float y = yPixel(axis, value);
            if (canvas != null && y >= content.top - 1 && y <= content.bottom + 1) {
                canvas.drawText(text, x, y + paint.getTextSize() / 3, paint);
            }
        }
        return outside ? width + gap : 0;
    }

    /** Every how many x labels one is drawn, so that they do not overlap. */
    private int xLabelStep() {
        textPaint(xAxis);
        float widest = 0;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, paint.measureText(label));
        }
        return Math.max(1, (int) Math.ceil((widest + 4 * density) / Math.max(px(1) - px(0), 1f)));
    }

    private void drawXLabels(Canvas canvas) {
        if (!xAxis.enabled) {
            return;
        }
        int step = xLabelStep();
        textPaint(xAxis).setTextAlign(Paint.Align.CENTER);
        boolean bottom = xAxis.position == XAxis.XAxisPosition.BOTTOM;
        float y = bottom ? content.bottom + 2.5f * density - paint.ascent() : content.top - 2.5f * density - paint.descent();
        List<String> labels = data.getXVals();
        for (int i = 0; i < labels.size(); i += step) {
            float x = px(i), half = paint.measureText(labels.get(i)) / 2;
            if (xAxis.avoidFirstLastClipping && (i == 0 || i == labels.size() - 1)) {
                x = Math.max(content.left + half, Math.min(content.right - half, x));
            }
            if (x >= content.left - 1 && x <= content.right + 1) {
                canvas.drawText(labels.get(i), x, y, paint);
            }
        }
    }

    private void drawGrid(Canvas canvas) {
        if (xAxis.enabled && xAxis.drawGridLines) {
            int step = xLabelStep();
            linePaint(xAxis.gridColor);
            for (int i = 0; i < data.getXValCount(); i += step) {
                canvas.drawLine(px(i), content.top, px(i), content.bottom, paint);
            }
        }
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (axis.enabled && axis.drawGridLines) {
                linePaint(axis.gridColor);
                for (int k = 0; k <= axis.labelCount; k++) {
                    float y = yPixel(axis, axis.labelValue(k));
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
            }
        }
    }

    private void drawAxisLines(Canvas canvas) {
        if (xAxis.enabled && xAxis.drawAxisLine) {
            float y = xAxis.position == XAxis.XAxisPosition.BOTTOM ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint(xAxis.axisLineColor));
        }
        if (axisLeft.enabled && axisLeft.drawAxisLine) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint(axisLeft.axisLineColor));
        }
        if (axisRight.enabled && axisRight.drawAxisLine) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint(axisRight.axisLineColor));
        }
    }

    private void drawValues(Canvas canvas) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<? extends Entry> set = data.getDataSets().get(s);
            if (set.isDrawValuesEnabled()) {
                textPaint(legend).setTextAlign(Paint.Align.CENTER);
                for (Entry entry : set.getYVals()) {
                    PointF p = point(s, entry);
                    // Whole values are drawn with no decimals and others with one, in the default
                    // locale; the library's chart formats them through a value formatter whose
                    // default number of digits comes from the data's range.
                    canvas.drawText(String.format(entry.getVal() == Math.rint(entry.getVal()) ? "%.0f" : "%.1f", entry.getVal()), p.x, p.y - 4 * density, paint);
                }
            }
        }
    }

    /** For each data set: a square of each of its colours, then its label. */
    private void drawLegend(Canvas canvas) {
        if (!legend.enabled) {
            return;
        }
        textPaint(legend).setTextAlign(Paint.Align.LEFT);
        float form = 8 * density, x = content.left, y = getHeight() - 5 * density - paint.descent();
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (int color : set.getColors()) {
                paint.setColor(color);
                canvas.drawRect(x, y - form, x + form, y, paint);
                x += form + 2 * density;
            }
            String label = set.getLabel() == null ? "" : set.getLabel();
            paint.setColor(legend.textColor);
            canvas.drawText(label, x, y, paint);
            x += paint.measureText(label) + 8 * density;
        }
    }

    //endregion
}
