/*
 * Runs a hide-and-seek game in which object images, their number set by the level extra, are
 * placed at random spots over a background picture and revealed one at a time. Tapping the visible
 * object counts it, fades it out and reveals the next one. createCards adds hidden ImageViews,
 * then waits for layout before layoutCards picks images and positions and scales them to the
 * background. showNextCard, dismissObject and onClick share foundCount, which is both the score
 * and the index of the next child to show. When all objects are found, a result screen opens, and
 * its OK result either replays the round or leaves.
 */
package com.lorlaro.atopedia.activity.play.cachecache;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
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
import java.util.Random;

public class CacheCacheActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout contentLayout;
	private ImageView backgroundImage;
	private TextView scoreText;
	/**
	 * foundCount is the score and also picks the next child to reveal; cardCount is how many
	 * objects a round has.
	 */
	private int foundCount, cardCount;
	/**
	 * A pool of 12 images; each card takes a different one, so a round draws at most 12.
	 */
	private int[] imageResources = new int[] { R.drawable.memory_mouffles,
			R.drawable.memory_casquette, R.drawable.memory_doudou,
			R.drawable.memory_ballon, R.drawable.memory_sac,
			R.drawable.memory_creme, R.drawable.memory_lunettes,
			R.drawable.memory_eau, R.drawable.memory_spray,
			R.drawable.memory_suncream, R.drawable.memory_shirtjaune,
			R.drawable.memory_shirtbleu, };
	/**
	 * Spots on the background, later multiplied by screen density and divided by the fit ratio.
	 * The tablet set has 26 spots and the phone set has 19.
	 */
	private Point[] positions;
	private int level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_cachecache);
		setTitle(R.string.actionbar_play);

		// This default is kept when the extra is missing or its level is not 1, 2 or 3.
		this.cardCount = 8;

		if (ValidationUtils.isNotEmpty(getIntent())
				&& getIntent().hasExtra("EXTRAS_YEAR")) {
			this.level = getIntent().getIntExtra("EXTRAS_YEAR", 1);

			switch (level) {
			case 1:
				this.cardCount = 8;
				break;
			case 2:
				this.cardCount = 10;
				break;
			case 3:
				this.cardCount = 12;
				break;
			default:
				break;
			}
		}

		// Position of objects to hide
		if (isTablet()) {
			positions = new Point[26];
			positions[0] = new Point(289, 259);
			positions[1] = new Point(323, 376);
			positions[2] = new Point(797, 716);
			positions[3] = new Point(717, 642);
			positions[4] = new Point(730, 357);
			positions[5] = new Point(413, 474);
			positions[6] = new Point(604, 474);
			positions[7] = new Point(565, 474);
			positions[8] = new Point(141, 559);
			positions[9] = new Point(497, 596);
			positions[10] = new Point(573, 560);
			positions[11] = new Point(472, 559);
			positions[12] = new Point(335, 690);
			positions[13] = new Point(715, 688);
			positions[14] = new Point(27, 736);
			positions[15] = new Point(798, 571);
			positions[16] = new Point(964, 571);
			positions[17] = new Point(50, 704);
			positions[18] = new Point(163, 177);
			positions[19] = new Point(228, 177);
			positions[20] = new Point(422, 177);
			positions[21] = new Point(534, 216);
			positions[22] = new Point(673, 178);
			positions[23] = new Point(829, 178);
			positions[24] = new Point(897, 178);
			positions[25] = new Point(983, 101);
		} else {
			positions = new Point[19];
			positions[0] = new Point(35, 178);
			positions[1] = new Point(334, 216);
			positions[2] = new Point(232, 177);
			positions[3] = new Point(414, 176);
			positions[4] = new Point(487, 176);
			positions[5] = new Point(644, 175);
			positions[6] = new Point(540, 376);
			positions[7] = new Point(130, 376);
			positions[8] = new Point(186, 475);
			positions[9] = new Point(407, 474);
			positions[10] = new Point(484, 473);
			positions[11] = new Point(343, 558);
			positions[12] = new Point(605, 569);
			positions[13] = new Point(607, 714);
			positions[14] = new Point(474, 685);
			positions[15] = new Point(199, 703);
			positions[16] = new Point(59, 595);
			positions[17] = new Point(119, 636);
			positions[18] = new Point(31, 745);
		}

		contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
		backgroundImage = (ImageView) findViewById(R.id.imageViewBackground);
		scoreText = (TextView) findViewById(R.id.textViewValue);

		AppUtils.applyCrayonBorder(findViewById(R.id.layoutValue));

		createCards();
	}

	/**
	 * Cards start invisible and disabled so they cannot be tapped before they are shown. They are
	 * appended after the layout's existing children, which is why later code skips the background
	 * view.
	 */
	public void createCards() {
		// Create objects
		ImageView image;
		for (int i = 0; i < cardCount; i++) {
			image = new ImageView(this);

			image.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setClickable(true);
			image.setOnClickListener(this);
			image.setVisibility(View.INVISIBLE);
			image.setEnabled(false);

			contentLayout.addView(image);
		}

		// Wait for background layout process
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						contentLayout.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
						layoutCards();
					}
				});

	}

	public void layoutCards() {
		// Apply random object on image
		ArrayList<Integer> images = new ArrayList<Integer>();
		ArrayList<Point> points = new ArrayList<Point>();
		// Copies both arrays into lists so that drawn entries can be removed, keeping images and
		// positions unique within a round.
		for (int i = 0; i < imageResources.length || i < positions.length; i++) {
			if (i < imageResources.length) {
				images.add(imageResources[i]);
			}
			if (i < positions.length) {
				points.add(positions[i]);
			}
		}
		AppUtils.logDebug("resources=" + imageResources.length + " images="
				+ images.size() + " points=" + positions.length
				+ " positions=" + points.size());

		// Ratio
		float ratioWidth = backgroundImage.getDrawable()
				.getIntrinsicWidth() * 1.0f / (contentLayout.getWidth() * 1.0f);
		float ratioHeight = backgroundImage.getDrawable()
				.getIntrinsicHeight() * 1.0f / (contentLayout.getHeight() * 1.0f);
		float ratioResult = (ratioWidth > ratioHeight) ? ratioWidth
				: ratioHeight;
		AppUtils.logDebug("Ratio width=" + ratioWidth + " height="
				+ ratioHeight + " result=" + ratioResult);

		// Calculate white spaces
		float bottomSpace = (contentLayout.getHeight() - backgroundImage
				.getDrawable().getIntrinsicHeight() * 1.0f / ratioResult) / 2.0f;
		float leftSpace = (contentLayout.getWidth() - backgroundImage
				.getDrawable().getIntrinsicWidth() * 1.0f / ratioResult) / 2.0f;

		// Layout cards
		int position;
		int pointPosition;
		Random random = new Random(System.currentTimeMillis());
		for (int i = 0; i < contentLayout.getChildCount(); i++) {
			final ImageView image = (ImageView) contentLayout.getChildAt(i);

			// Every child except the background view is treated as an object card.
			if (image.getId() != R.id.imageViewBackground) {
				position = random.nextInt(images.size());
				image.setImageResource(images.get(position));
				pointPosition = random.nextInt(points.size());
				Point point = points.get(pointPosition);
				images.remove(position);
				points.remove(pointPosition);

				float scale = getResources().getDisplayMetrics().density;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) image
						.getLayoutParams();
				layoutParams.width = (int) (image.getDrawable()
						.getIntrinsicWidth() / ratioResult);
				layoutParams.height = (int) (image.getDrawable()
						.getIntrinsicHeight() / ratioResult);
				// The point marks the object's bottom centre: the top margin subtracts the full
				// height and the left margin subtracts half the width.
				layoutParams.topMargin = (int) (point.y * scale / ratioResult
						+ bottomSpace - layoutParams.height);
				layoutParams.leftMargin = (int) (point.x * scale / ratioResult
						+ leftSpace - layoutParams.width / 2.0f);
				image.setLayoutParams(layoutParams);
				image.requestLayout();
			}
		}

		// Reset score found and show the first card
		foundCount = 0;
		updateScore();
		showNextCard();
	}

	public void showNextCard() {
		// The index is offset by one to skip the first child, and each found card moves it on.
		// Once the last card is found, it runs past the children and nothing more is shown.
		if (foundCount + 1 < contentLayout.getChildCount()) {
			AppUtils.logDebug("show object at index=" + (foundCount + 1));
			final View nextCard = contentLayout.getChildAt(foundCount + 1);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.hideseek_in);
			animation.cancel();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The card becomes visible when the animation starts but is enabled only when
					// it ends, so it cannot be tapped mid-animation.
					nextCard.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					nextCard.setEnabled(true);
				}
			});
			nextCard.clearAnimation();
			nextCard.startAnimation(animation);
		}
	}

	public void dismissObject(final View item) {
		if (ValidationUtils.isNotEmpty(item)) {
			AppUtils.logDebug("dismiss object at index="
					+ contentLayout.indexOfChild(item));
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.hideseek_out);
			animation.cancel();
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Disabled at once so a second tap on the same card during the fade cannot
					// count it twice.
					item.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The end-of-game check waits for the fade-out to finish, so the result screen
					// opens only after the final object has gone.
					item.setVisibility(View.INVISIBLE);
					checkEndOfGame();
				}
			});
			item.clearAnimation();
			item.startAnimation(animation);
		}
	}

	public void checkEndOfGame() {
		AppUtils.logDebug("Check end of game ? " + (foundCount != cardCount));
		// The two counts are equal only once every card has been tapped. The score and level then
		// go to the result screen under request code 94600.
		if (foundCount == cardCount) {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra("EXTRAS_GAME", 3);
			intent.putExtra("EXTRAS_SCORE", foundCount);
			intent.putExtra("EXTRAS_YEAR", this.level);
			startActivityForResult(intent, 94600);
			overridePendingTransition(R.anim.splash_in, 0);
		}
	}

	@Override
	public void buttonBackClicked(View v) {
		// Goes home rather than one step back, then logs the abandon event.
		super.buttonHomeClicked(v);
		analytics.logEvent("JouerAbandon", null);
	}

	public void buttonHelpClicked(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		intent.putExtra("EXTRAS_GAME", 3);
		// This request code differs from the end-of-game one, so onActivityResult ignores whatever
		// the help screen returns.
		startActivityForResult(intent, 94500);
		overridePendingTransition(R.anim.splash_in, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// If finish game with restart option to activity
		if (requestCode == 94600
				&& resultCode == Activity.RESULT_OK) {

			// If no intent => stop activity | restart
			if (ValidationUtils.isNotEmpty(intent)
					&& intent.hasExtra("EXTRAS_GAME")) {
				// A result carrying EXTRAS_GAME means replay: the same card views are given new
				// images and positions in place.
				layoutCards();

			} else {
				// Any other OK result from the end screen leaves the game.
				onBackPressed();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The order matters: the count rises before showNextCard, which uses it to pick the next
		// child.
		foundCount++;
		updateScore();
		dismissObject(view);
		showNextCard();
	}

	public void updateScore() {
		// Shown as found over total, for example "3 / 10", and bounced on each change.
		scoreText.setText(foundCount + " / " + cardCount);

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.play_score_bounce);
		animation.cancel();
		scoreText.clearAnimation();
		scoreText.startAnimation(animation);
	}

}
