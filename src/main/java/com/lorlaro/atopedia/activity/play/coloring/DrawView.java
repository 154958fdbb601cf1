/*
 * Provides a touch drawing surface. Each gesture builds a Path that is drawn live over an
 * off-screen bitmap; when the finger lifts, the path is painted into that bitmap, so finished
 * strokes pile up there. The bitmap and its canvas are created in onSizeChanged, so clearCanvas
 * and finishing a stroke need the view to have been sized first.
 */
package com.lorlaro.atopedia.activity.play.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.ValidationUtils;

public class DrawView extends View {
	/**
	 * Resource id of the current color; the resolved color value lives in strokePaint.
	 */
	private int selectedColor;  
	/**
	 * Off-screen layer holding finished strokes. It is recreated blank whenever the size changes,
	 * so earlier strokes are dropped then.
	 */
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path = new Path();
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);;
	private Paint bitmapPaint;

	//setColor
	public void setSelectedColor(int color) {
		if(ValidationUtils.isNotEmpty(strokePaint)){
			this.selectedColor = color;
			strokePaint.setColor(getResources().getColor(color));
		}
	}

	public DrawView(Context context) {
		this(context, null);
	}

	public DrawView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.coloring_stroke_size));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}
	
	/**
	 * Fills the stroke layer with white, drops any unfinished path, and requests a redraw.
	 */
	public void clearCanvas(){
		path.reset();
		canvas.drawColor(getResources().getColor(R.color.atopedia_white));
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
	}

	 @Override
	 protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);

	  canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
	  canvas.drawPath(path, strokePaint);
	 }

	 @Override
	 public boolean onTouchEvent(MotionEvent event) {

	  float x = event.getX();
	  float y = event.getY();

	  // DOWN starts a subpath and MOVE extends it with straight segments. UP commits the path into
	  // the bitmap and empties it. Other actions are not consumed and cause no redraw.
	  switch (event.getAction()) {
	  case MotionEvent.ACTION_DOWN:
	   path.moveTo(x, y);
	   break;
	  case MotionEvent.ACTION_MOVE:      	  
	   path.lineTo(x, y);
	   break;
	  case MotionEvent.ACTION_UP:
	   canvas.drawPath(path, strokePaint);
	   path.reset();
	   break;
	  default:
	   return false;
	  }

	  invalidate();
	  return true;
	 }
	}
