package com.lorlaro.atopedia.activity.play.speed;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.play.HelpActivity;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Activity for the Scratch games
 */
public class SpeedActivity extends BaseActivity implements SpotListener {
	/** Used for timing events */
	private Handler handler;

	/** Entire content view of the layout */
	private RelativeLayout contentLayout;

	/** Main image view */
	private ImageView backgroundView;

	/** Score view to display the current score */
	private TextView scoreView;

	/** Time */
	private TextView timeView;

	/** Current score */
	private int score;

	/** Current time left */
	private int timeLeft;

	/** Timer used for the countdown*/
	private Runnable timerRunnable;

	/** Game year, sets how long the spots live and how many are shown at once */
	private int level;

	/*
	 * (non-Javadoc)
	 * @see com.lorlaro.atopedia.ui.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_speed);
		setTitle(R.string.actionbar_play);

		// Without this extra, level keeps its default of 0 and takes the else branches: spots live
		// 8 ticks and three are scheduled at start.
		if (ValidationUtils.isNotEmpty(getIntent()) && getIntent().hasExtra("EXTRAS_YEAR")) {
			level = getIntent().getIntExtra("EXTRAS_YEAR", 1);
		}

		contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
		backgroundView = (ImageView) findViewById(R.id.imageViewBackground);
		scoreView = (TextView) findViewById(R.id.textViewScore);
		timeView = (TextView) findViewById(R.id.textViewTime);

		AppUtils.applyCrayonBorder(findViewById(R.id.layoutScore));
		AppUtils.applyCrayonBorder(findViewById(R.id.layoutTime));

		createSpots();
		startGame();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Pauses the countdown and spot ticks while the screen is hidden. onResume restarts them
		// with the time left kept.
		stopTimer();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Also runs right after onCreate, which already started the timer. startTimer cancels the
		// earlier pending tick, so the countdown is not doubled. Once the time is over (-1) the
		// timer stays stopped, so backing out of the result screen does not end the game again.
		if (timeLeft >= 0) {
			startTimer();
		}
	}

	/**
	 * Picks a random background image and creates the spots on top of it
	 */
	public void createSpots() {
		Rect[] rects;
		// An odd draw from 0..9 (five of ten values) picks the girl image, so each image comes up
		// about half the time.
		boolean isGirl = false;
		// Add random test to set the background and the rectangles to be used
		if (new Random(System.currentTimeMillis()).nextInt(10) % 2 != 0) {
			isGirl = true;
		}

		if (isGirl) {
			this.backgroundView.setImageResource(R.drawable.speed_girl);
			// Rectangles are in the image's own pixel space. The girl image has 7 spot areas, the
			// boy image 8.
			rects = new Rect[] {
					new Rect(276, 108, 320, 152), // big square top right
					new Rect(367, 156, 405, 216), // vertical rectangle right
					new Rect(154, 277, 189, 335), // vertical rectangle left
					new Rect(260, 258, 298, 296), // small square
					new Rect(142, 163, 209, 195), // horizontal long rectangle
					new Rect(231, 505, 266, 563), // vertical rectangle
					new Rect(295, 512, 337, 554), // small square
			};
		}
		else {
			this.backgroundView.setImageResource(R.drawable.speed_boy);
			rects = new Rect[] {
					new Rect(35, 165, 73, 225), // vertical rectangle left
					new Rect(236, 170, 280, 214), // big square top right
					new Rect(135, 115, 202, 147), // horizontal long rectangle up left
					new Rect(148, 258, 183, 293), // small square left
					new Rect(206, 375, 234, 430), // thin vertical rectangle right
					new Rect(110, 380, 177, 412), // horizontal long rectangle left
					new Rect(108, 526, 158, 556), // horizontal long rectangle left
					new Rect(182, 524, 220, 562), // square bottom
			};
		}

		// Create views from the rectangles and add the views to the main view in order to create 'clickable' and
		// invisible spots on the bitmap images
		for (int i = 0; i < rects.length; i++) {
			final Rect rect = rects[i];

			SpotView sv = new SpotView(this);
			sv.setOnSpotStateChangedListener(this);
			// Layout params must be set before setImageResource, which reads them. WRAP_CONTENT
			// leaves the bitmaps unscaled until the layout callback sets real sizes.
			sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			sv.setBackgroundResource(R.color.atopedia_transparent);
			sv.setVisibility(View.INVISIBLE);
			sv.setEnabled(false);
			sv.setTag(rect);

			// Ticks a spot survives: 15 at level 1, 12 at level 2, 8 otherwise. It turns red at
			// half (7, 6, 4 with integer division) and is reported dead on tick 16, 13 or 9.
			if (level == 1) {
				sv.setLevel(15);
			} else if (level == 2) {
				sv.setLevel(12);
			} else {
				sv.setLevel(8);
			}

			if (rect.width() == rect.height()) {
				sv.setImageResource(R.drawable.speed_spot_carre);
			}
			else if (rect.width() > rect.height()) {
				sv.setImageResource(R.drawable.speed_spot_horizontal);
			}
			else {
				sv.setImageResource(R.drawable.speed_spot_vertical);
			}

			// Every child except imageViewBackground is cast to SpotView in the loops of this
			// class, so no other kind of view may be added to contentLayout.
			contentLayout.addView(sv);
		}

		// Ensure the main view has been laid out before trying to get the real width and height for ratio calculation
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first, because the size changes below trigger another layout pass that
				// would otherwise run this again.
				contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				float ratioW = backgroundView.getDrawable().getIntrinsicWidth() * 1.0F / (contentLayout.getWidth() * 1.0F);
				float ratioH = backgroundView.getDrawable().getIntrinsicHeight() * 1.0F / (contentLayout.getHeight() * 1.0F);
				float ratio = 0.0F;
				// The larger ratio fits the whole image inside the layout, leaving bars on one
				// axis. Example: a 480x800 image in a 720x1000 layout gives ratioW 0.667 and
				// ratioH 0.8, so ratio 0.8, a 600x1000 image area, offsetWidth 60 and offsetHeight
				// 0.
				if (ratioW > ratioH) {
					ratio = ratioW;
				}
				else {
					ratio = ratioH;
				}

				AppUtils.logDebug("Ratio width=" + ratioW + " height=" + ratioH + " result=" + ratio);
				AppUtils.logDebug("image width=" + backgroundView.getDrawable().getIntrinsicWidth() + " height=" + backgroundView.getDrawable().getIntrinsicHeight()
						+ " view width=" + contentLayout.getWidth() + " height=" + contentLayout.getHeight());

				float layoutViewHeight = backgroundView.getDrawable().getIntrinsicHeight() * 1.0F / ratio;
				float layoutViewWidth = backgroundView.getDrawable().getIntrinsicWidth() * 1.0F / ratio;
				float offsetHeight = (contentLayout.getHeight() - layoutViewHeight) / 2.0F;
				float offsetWidth = (contentLayout.getWidth() - layoutViewWidth) / 2.0F;

				Random r = new Random(System.currentTimeMillis());

				for (int i = 0; i < contentLayout.getChildCount(); i++) {
					if (contentLayout.getChildAt(i).getId() != R.id.imageViewBackground) {
						SpotView sv = (SpotView) contentLayout.getChildAt(i);
						// reset also creates the point list that isSolved and onTouchEvent use, so
						// it must run before any spot is shown.
						sv.reset();

						Rect rect = (Rect) sv.getTag();
						float density = getResources().getDisplayMetrics().density;

						// Scale the spot and position it on top of its area of the background image
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv.getLayoutParams();
						// Spots are twice their rectangle's size and shifted back by a quarter of
						// their own size, which centers them on the rectangle. Example: rect
						// 276..320 (44 wide), density 2, ratio 0.8 gives width 220 and leftMargin
						// 690 - 55 + offsetWidth = 635 + offsetWidth, so the spot's center lands
						// at 745, the rectangle's center.
						lp.width = (int) ((rect.width() * density) * 2 / ratio);
						lp.height = (int) ((rect.height() * density) * 2 / ratio);
						lp.leftMargin = (int) (((rect.left * density) / ratio) + offsetWidth - (lp.width * 0.25F));
						lp.topMargin = (int) (((rect.top * density) / ratio) + offsetHeight - (lp.height * 0.25F));
						sv.setLayoutParams(lp);
						sv.requestLayout();
					}
				}
			}
		});
	}

	/**
	 * Starts a new game: resets the score and the time, starts the timer and schedules the first spots
	 */
	public void startGame() {
		score = 0;
		updateScore();

		timeLeft = 40;
		updateTimeText();

		// Must run before the posts below, since startTimer creates the handler they are posted
		// to.
		startTimer();

		final Runnable addRunnable = new Runnable() {
			public void run() {
				AppUtils.logDebug("Add spot from timer");
				addRandomSpot();
			}
		};

		// Levels 1 and 2 start with two spots, others with three. Each removed spot is replaced at
		// once, so this count holds unless too few spots are hidden.
		if (this.level == 2 || this.level == 1) {
			handler.postDelayed(addRunnable, 100);
			handler.postDelayed(addRunnable, 3000);
		} else {
			handler.postDelayed(addRunnable, 100);
			handler.postDelayed(addRunnable, 3000);
			handler.postDelayed(addRunnable, 6000);
		}
	}

	/**
	 * Show one hidden spot on the UI with the sliding animation
	 */
	public void addRandomSpot() {
		// Hidden views
		List<SpotView> hiddenSpotViews = new ArrayList<SpotView>();
		// A spot in its out animation stays VISIBLE until reset runs at the animation's end, so
		// the spot removeSpot just hid is not counted here. At least two spots always stay hidden,
		// so at most 5 (girl) or 6 (boy) show at once.
		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			View childView = contentLayout.getChildAt(i);
			if (childView.getId() != R.id.imageViewBackground) {
				SpotView childSpotView = (SpotView) childView;

				if (childSpotView.getVisibility() == View.INVISIBLE) {
					hiddenSpotViews.add(childSpotView);
				}
			}
		}

		// Only pick a spot when there are at least three hidden ones
		if (hiddenSpotViews.size() >= 3) {
			// Pick a random spot view to show
			int nextIndex = (new Random(System.currentTimeMillis())).nextInt(hiddenSpotViews.size());
			if (nextIndex >= 0 && nextIndex < hiddenSpotViews.size()) {
				hiddenSpotViews.get(nextIndex).show();
			}
		}
	}

	/**
	 * Scores the spot if it was scratched off, hides it and shows another one
	 */
	public void removeSpot(final SpotView childSpotView) {
		AppUtils.logDebug("Will remove spot ...");

		// Only a scratched off spot counts for the score
		if (childSpotView.isSolved()) {
			score++;
			updateScore();
		}

		// Hide view
		childSpotView.hide();

		// Add back a new random spot
		addRandomSpot();
	}

	/**
	 * Ends the game once the time is over and shows the result screen
	 */
	public void finishGame() {
		// Time is over
		if (timeLeft <= 0) {
			stopTimer();

			for (int i = 0; i < contentLayout.getChildCount(); i++) {
				View childView = contentLayout.getChildAt(i);
				if (childView.getId() != R.id.imageViewBackground) {
					SpotView childSpotView = (SpotView) childView;
					childSpotView.hide();
				}
			}

			Intent intent = new Intent(this, HelpActivity.class);
			// Request 94600 marks the end-of-game screen. onActivityResult restarts or leaves
			// depending on its reply.
			intent.putExtra("EXTRAS_GAME", 5);
			intent.putExtra("EXTRAS_SCORE", score);
			intent.putExtra("EXTRAS_YEAR", level);
			startActivityForResult(intent, 94600);
			overridePendingTransition(R.anim.splash_in, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lorlaro.atopedia.activity.play.speed.SpotListener#onSpotErased(com.lorlaro.atopedia.activity.play.speed.SpotView)
	 */
	@Override
	public void onSpotErased(SpotView spot) {
		AppUtils.logDebug("Will remove spot erased ...");
		removeSpot(spot);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lorlaro.atopedia.activity.play.speed.SpotListener#onSpotDead(com.lorlaro.atopedia.activity.play.speed.SpotView)
	 */
	@Override
	public void onSpotDead(SpotView spot) {
		AppUtils.logDebug("Will remove spot dead ...");
		removeSpot(spot);
	}

	/**
	 * Pauses the timer and shows the help screen
	 */
	public void buttonHelpClicked(View view) {
		stopTimer();

		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("EXTRAS_GAME", 5);
		// Request 94500 is the help screen. Only the countdown is stopped; add-spot callbacks
		// already posted still run.
		startActivityForResult(intent, 94500);
		overridePendingTransition(R.anim.splash_in, 0);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 94600 && resultCode == RESULT_OK) {
			// A reply carrying EXTRAS_GAME starts a new round. Any other OK reply leaves the game.
			if (ValidationUtils.isNotEmpty(data) && data.hasExtra("EXTRAS_GAME")) {
				startGame();
			}
			else {
				onBackPressed();
			}
		}
		else if (requestCode == 94500 && resultCode == RESULT_OK) {
			// onResume also runs after this and calls startTimer again. The pending tick is
			// cancelled first, so only one countdown runs.
			startTimer();
		}
	}

	/**
	 * Updates the score text value and starts the bouncing animation
	 */
	public void updateScore() {
		// %02d pads to two digits: 5 shows as 05.
		scoreView.setText(String.format("%02d", score));

		// Animation for action
        Animation zoom = AnimationUtils.loadAnimation(this, R.anim.play_score_bounce);
        zoom.cancel();
        scoreView.clearAnimation();
        scoreView.startAnimation(zoom);
	}

	/**
	 * Updates the time text
	 */
	public void updateTimeText() {
		timeView.setText(String.format("%02d", timeLeft));
	}

	/**
	 * Starts a timer that checks in every second the time left and updates all the active spots to tick
	 */
	public void startTimer() {
		stopTimer();

		timerRunnable = new Runnable() {
			public void run() {
				// Retrieve the current time left
				timeLeft = timeLeft - 1;
				// timeLeft is decremented before the check. From 40 the display shows 39 after one
				// second and 00 after 40. The next tick makes it -1 and ends the game, about 41
				// seconds in.
				if (timeLeft >= 0) {
					updateTimeText();

					// Update the spots every second
					handler.postDelayed(timerRunnable, 1000);

					// Only active spots tick, so hidden spots don't age.
					for (int i = 0; i < contentLayout.getChildCount(); i++) {
						View childView = contentLayout.getChildAt(i);
						if (childView.getId() != R.id.imageViewBackground) {
							SpotView childSpotView = (SpotView) childView;

							if (childSpotView.isActive()) {
								childSpotView.tick();
							}
						}
					}
				}
				else {
					finishGame();
				}
			}
		};

		// A new handler for each start. stopTimer above used the previous one to remove the
		// pending tick.
		handler = new Handler();
		handler.postDelayed(timerRunnable, 1000);
	}

	/**
	 * Stops the timer from scheduling more tasks
	 */
	public void stopTimer() {
		if (ValidationUtils.isNotEmpty(handler) && ValidationUtils.isNotEmpty(timerRunnable)) {
			handler.removeCallbacks(timerRunnable);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lorlaro.atopedia.ui.BaseActivity#buttonBackClicked(android.view.View)
	 */
	@Override
	public void buttonBackClicked(View view) {
		super.buttonHomeClicked(view);

		analytics.logEvent("JouerAbandon", null);
	}
}
