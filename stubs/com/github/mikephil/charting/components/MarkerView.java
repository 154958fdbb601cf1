// Stand-in for the MPAndroidChart-style chart library, written from its callers: the popup a chart draws over the tapped entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Fills the view for the entry of the data set at dataSetIndex, before each drawing. */
    public abstract void refreshContent(Entry entry, int dataSetIndex);

    /** Where the view's left edge goes, from the entry's point. */
    public abstract int getXOffset();

    /** Where the view's top edge goes, from the entry's point. */
    public abstract int getYOffset();

    /** Refreshes, lays out and draws the view for the entry at the point (x, y). */
    public void draw(Canvas canvas, Entry entry, int dataSetIndex, float x, float y) {
        refreshContent(entry, dataSetIndex);
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.save();
        canvas.translate(x + getXOffset(), y + getYOffset());
        draw(canvas);
        canvas.restore();
    }
}
