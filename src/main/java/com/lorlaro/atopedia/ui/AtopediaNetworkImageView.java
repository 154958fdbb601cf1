/*
 * Image view that draws a rounded shadow shifted right and down, then clips to a rounded white
 * card and lets NetworkImageView draw the image inside it.
 */
package com.lorlaro.atopedia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlaro.atopedia.R;

public class AtopediaNetworkImageView extends NetworkImageView {

    private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AtopediaNetworkImageView(Context context) {
		this(context, null, 0);
	}

	public AtopediaNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AtopediaNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(getResources().getColor(R.color.atopedia_shadow));
	}

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getResources().getDimension(R.dimen.modal_radius);
        float shadowOffset = getResources().getDimension(R.dimen.shadow_offset);

        // Shadow and card are the same size, both inset by radius, with the shadow moved by
        // shadowOffset; e.g. width 100, radius 8, offset 4 gives shadow x 12 to 92 and card x 8 to
        // 88.
        RectF shadowRect = new RectF(
                radius + shadowOffset,
                radius + shadowOffset,
                canvas.getWidth() - radius,
                canvas.getHeight() - radius);

        canvas.drawRoundRect(shadowRect, radius , radius, shadowPaint);

        Path myPath = new Path();

        RectF myRect = new RectF(
                radius,
                radius,
                canvas.getWidth() - shadowOffset - radius,
                canvas.getHeight() - shadowOffset - radius);

        myPath.addRoundRect(myRect, radius, radius, Path.Direction.CCW);

        // Clipping before drawColor and super.onDraw keeps the white fill and the image inside the
        // card, so the shadow shows only past its edge.
        canvas.clipPath(myPath);
        canvas.drawColor(getResources().getColor(R.color.atopedia_white));

        super.onDraw(canvas);
    }


}
