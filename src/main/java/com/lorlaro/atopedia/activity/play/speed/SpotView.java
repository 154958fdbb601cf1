package com.lorlaro.atopedia.activity.play.speed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Spot view class used as a container to display a clickable spot with a mask color
 */
public class SpotView extends RelativeLayout {
	/** Main path */
	private Path path;

	/** Stroke paint to render the path as well as the deleting mask */
	private Paint strokePaint;

	/** Bitmap paint to create bitmap */
	private Paint bitmapPaint;

	/** Color paint used to create the color bitmap */
	private Paint colorPaint;

	/** Mask bitmap */
	private Bitmap maskBitmap;

	/** Image bitmap with the transparent color pass */
	private Bitmap image;

	/** Small image that displays the living color */
	private Bitmap smallImage;

	/** Painter to draw from the color mask */
	private Paint maskPaint;

	/** Canvas drawing into the mask bitmap */
	private Canvas canvas;

	/** Clickable region bounds */
	private RectF innerBounds;

	/** Clickable region bounds for the external mask */
	private RectF outerBounds;

	/** List of points to track progress */
	private List<PointF> points;

	/** Time counter before the spot dies */
	private int timer;

	/** Level used to determine how long the spot lives */
	private int level;

	/** Activated flag */
	private boolean active;

	/** Listener to the view's events (removing spots) */
	private SpotListener listener;

	/**
	 * Gets the timer counter
	 *
	 * @return life of spot
	 */
    public int getTimer() {
		return timer;
	}

    /**
     * Sets the spot level, which determines the duration of the spot
     *
     * @param level number of ticks the spot lives
     */
    public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Tests the 'active' state when the spot is active and as well animating in
	 *
	 * @return false if the spot is actually not visible or animating in
	 */
    public boolean isActive() {
		return active;
	}

	/**
	 * Sets the listener
	 *
	 * @param listener listener
	 */
	public void setOnSpotStateChangedListener(SpotListener listener) {
		this.listener = listener;
	}

	/**
	 * Default constructor passing null to attribute set
	 *
	 * @param context application context
	 */
	public SpotView(Context context) {
		this(context, null);
	}

	/**
	 * Default constructor passing 0 to default style attribute
	 *
	 * @param context application context
	 * @param attrs attribute set
	 */
	public SpotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Default constructor that initializes the paints to draw the path
	 *
	 * @param context application context
	 * @param attrs attribute set
	 * @param defStyle definition style
	 */
	public SpotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		path = new Path();

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.coloring_stroke_size));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setColor(getResources().getColor(R.color.atopedia_white_dim));

		this.bitmapPaint = new Paint(Paint.DITHER_FLAG);

		this.maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps what is already drawn only where the source bitmap is opaque.
		this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		this.colorPaint = new Paint(Paint.DITHER_FLAG);

		// Drawing into a software layer means the CLEAR and DST_IN drawing in onDraw act on this
		// view's own pixels, not on what lies behind it.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Sets the bitmap to make the spot unique
	 *
	 * @param resId drawable resource id
	 */
    public void setImageResource(int resId) {
    	// Layout params must already be set, since getLayoutParams() is read below. The resource
    	// is decoded twice so the two bitmaps are scaled independently.
    	this.smallImage = BitmapFactory.decodeResource(getResources(), resId);
		this.image = BitmapFactory.decodeResource(getResources(), resId);

		if (getLayoutParams().width != RelativeLayout.LayoutParams.WRAP_CONTENT) {
			// smallImage is half the view size and centered by onDraw. Example: a 220x220 view
			// gets a 110x110 small image.
			this.smallImage = Bitmap.createScaledBitmap(smallImage, getLayoutParams().width / 2, getLayoutParams().height / 2, true);
			this.image = Bitmap.createScaledBitmap(image, getLayoutParams().width, getLayoutParams().height, true);
			this.innerBounds = new RectF(0, 0, getLayoutParams().width * 0.6F, getLayoutParams().height * 0.6F);
			this.outerBounds = new RectF(0, 0, getLayoutParams().width * 0.9F, getLayoutParams().height * 0.9F);
		}
	}

    /*
     * (non-Javadoc)
     * @see android.view.View#setLayoutParams(android.view.ViewGroup.LayoutParams)
     */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);

		if (params.width != RelativeLayout.LayoutParams.WRAP_CONTENT) {
			if (ValidationUtils.isNotEmpty(this.image)) {
				// Rescales the current bitmap, so each call with a new size scales from the
				// previous result, not from the resource.
				this.image = Bitmap.createScaledBitmap(image, params.width, params.height, true);
			}

			if (ValidationUtils.isNotEmpty(this.smallImage)) {
				this.smallImage = Bitmap.createScaledBitmap(smallImage, params.width / 2, params.height / 2, true);
			}

			this.innerBounds = new RectF(0, 0, getLayoutParams().width * 0.6F, getLayoutParams().height * 0.6F);
			this.outerBounds = new RectF(0, 0, getLayoutParams().width * 0.9F, getLayoutParams().height * 0.9F);
		}
	}

	/**
	 * Resets the spot state to default values and hides the view afterwards
	 */
    public void reset() {
    	// The point list is replaced here. isSolved and onTouchEvent rely on reset having run
    	// once.
    	this.points = new ArrayList<PointF>();

		this.timer = 0;
		setEnabled(false);
		this.active = false;
		setVisibility(View.INVISIBLE);
		this.path.reset();

		if (ValidationUtils.isNotEmpty(maskBitmap)) {
			maskBitmap.eraseColor(Color.TRANSPARENT);
		}

		if (ValidationUtils.isNotEmpty(canvas)) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		// Drops the red tint set by tick.
		this.colorPaint.setColorFilter(null);
		invalidate();
	}

    /**
     * Tick the counter and turns the view to a dark red color when the
     * counter goes over half the level
     */
	public void tick() {
		this.timer++;

		// Integer division: level 15 turns red from tick 7, 12 from 6, 8 from 4. The filter
		// multiplies each channel by the red color, tinting the small image.
		if (this.timer >= level / 2) {
			// Multiple PorterDuff modes could be used to create a 'dead red ink' color effect
			this.colorPaint.setColorFilter(new LightingColorFilter(getResources().getColor(R.color.atopedia_red), 0));
			invalidate();
		}

		if (ValidationUtils.isNotEmpty(listener)) {
			// Dead once timer exceeds level, e.g. on tick 16 for level 15. The listener hides the
			// spot, but active stays true until its out animation ends.
			if (!hasTimeLeft()) {
				listener.onSpotDead(this);
			}
		}
	}

    /**
     * Test if the spot has timer left
     *
     * @return true if the spot can be scratched
     */
    public boolean hasTimeLeft() {
		return this.timer <= level;
	}

    /**
     * Test if enough points of the spot have been scratched
     *
     * @return true if the spot is erased
     */
    public boolean isSolved() {
    	boolean solved = false;

    	// Compares the laid-out view size, which comes from the rectangle. Square spots need 7
    	// distinct points, others 11.
    	if (getHeight() == getWidth()) {
			solved = points.size() > 6;
		}
    	else {
    		solved = points.size() > 10;
    	}

		return solved;
	}

    /**
     * Animates-in and shows the view
     */
	public void show() {
		// Skipped when already visible or active, so a second show on the same spot does nothing.
		if (getVisibility() != View.VISIBLE && !isActive()) {
			Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.speed_in);
			showAnimation.cancel();
			showAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// active is set as the animation starts, so the timer ticks the spot from
					// then. The spot is enabled only when the animation ends.
					active = true;

					setVisibility(View.VISIBLE);
					path.reset();

					if (ValidationUtils.isNotEmpty(maskBitmap)) {
						maskBitmap.eraseColor(Color.TRANSPARENT);
					}

					if (ValidationUtils.isNotEmpty(canvas)) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					}

					invalidate();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					setEnabled(true);
				}
			});

			clearAnimation();
			startAnimation(showAnimation);
		}
	}

	/**
	 * Animates-out and hides the view
	 */
	public void hide() {
		// Only a shown spot can be hidden. reset at the animation's end makes it INVISIBLE and
		// inactive, so addRandomSpot may pick it again.
		if (getVisibility() != View.INVISIBLE && isActive()) {
			Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.speed_out);
			hideAnimation.cancel();
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					reset();
				}
			});

			clearAnimation();
			startAnimation(hideAnimation);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Always recreate bitmap scaled to the new view size
		this.maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(maskBitmap);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Precondition: setImageResource and a first size change must have run, since this draws
		// smallImage, maskBitmap and image. The final DST_IN draw must stay last, because it trims
		// the small image, mask and path to the spot's shape.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Draw the bitmap of the color and twice smaller than the main image
		canvas.drawBitmap(smallImage, (canvas.getWidth() - smallImage.getWidth()) / 2, (canvas.getHeight() - smallImage.getHeight()) / 2, colorPaint);

		// Draw our mask
		canvas.drawBitmap(this.maskBitmap, 0, 0, this.bitmapPaint);

		// Draw the path
		canvas.drawPath(path, this.strokePaint);

		// Draw the bitmap using the mask above
		canvas.drawBitmap(this.image, 0, 0, this.maskPaint);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float eventX = event.getX();
		float eventY = event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Don't scratch a disabled spot (animating in or out, or hidden), nor one already erased
			if (isEnabled() && !isSolved()) {
				// Only a point center scratched
				PointF point = new PointF(eventX, eventY);

				// Check if the point is within the bounds of the clickable image
				if (this.outerBounds.contains(eventX, eventY)) {
					// Calculate the rectangle that's going to be added
					float strokeSize = getResources().getDimension(R.dimen.speed_stroke_size);
					RectF currentRect = new RectF(eventX - (strokeSize / 2.0F), eventY - (strokeSize / 2.0F), eventX + (strokeSize / 2.0F), eventY + (strokeSize / 2.0F));

					// Check if the point doesn't already exist in the points list
					boolean existingPoint = false;
					// Each point claims a stroke-sized square. A move counts only if its square
					// overlaps no earlier one, so points must be at least a stroke size apart in x
					// or in y.
					for (PointF p : points) {
						RectF tmpRect = new RectF(p.x - (strokeSize / 2.0F), p.y - (strokeSize / 2.0F), p.x + (strokeSize / 2.0F), p.y + (strokeSize / 2.0F));
						if (currentRect.intersect(tmpRect)) {
							existingPoint = true;
							break;
						}
					}

					if (!existingPoint) {
						points.add(point);

						if (ValidationUtils.isNotEmpty(listener)) {
							// isSolved turns true on exactly one added point, and the !isSolved
							// guard above stops further points, so onSpotErased fires once per
							// showing.
							if (isSolved()) {
								listener.onSpotErased(this);
							}
						}

						RectF pointRect = new RectF(event.getX() - (strokeSize / 2.0F), event.getY() - (strokeSize / 2.0F), event.getX() + (strokeSize / 2.0F), event.getY() + (strokeSize / 2.0F));
						path.addRect(pointRect, Path.Direction.CCW);
						invalidate();
					}
				}
			}

			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
            // On lift the stroke is committed into maskBitmap and cut to the spot shape, then the
            // live path is cleared. Scratches persist until reset or a resize.
            this.canvas.drawPath(path, this.strokePaint);
            this.canvas.drawBitmap(image, 0, 0, this.maskPaint);

            this.path.reset();
		}

		invalidate();

		return true;
	}
}
