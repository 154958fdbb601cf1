/*
 * Runs a pairs memory game on a grid of 4x2, 4x3 or 4x4 cards, chosen from the year passed in the
 * intent. onCreate builds the card views and deals; startGame shuffles values into cardValues and
 * flips the cards in one by one. A click marks a card turned and flips it; when the second card's
 * flip ends, checkPair scores the pair and either flips both back or sends them off the board
 * through two hidden views. The list cardStates, cardValues and the layout's enabled flag, used as
 * an input lock, are shared by all these steps; when every card is matched, a result screen opens
 * whose reply restarts or leaves the game.
 */
package com.lorlaro.atopedia.activity.play.memory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.play.HelpActivity;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Card views register this activity as their click listener in createCards.
 */
public class MemoryActivity extends BaseActivity implements View.OnClickListener {

    // Score value
    private int score;

    // Game size
    private int columns, rows, year;

    // Activity components
    private RelativeLayout contentLayout;
    private TextView scoreView;

    /**
     * Indexed by card value; values run from 0 to rows*columns/2 - 1, so the 4x4 grid uses 8 of
     * these 12 images.
     */
    private int[] cardImages = new int[]{
            R.drawable.memory_mouffles,
            R.drawable.memory_casquette,
            R.drawable.memory_doudou,
            R.drawable.memory_ballon,
            R.drawable.memory_sac,
            R.drawable.memory_creme,
            R.drawable.memory_lunettes,
            R.drawable.memory_eau,
            R.drawable.memory_spray,
            R.drawable.memory_suncream,
            R.drawable.memory_shirtjaune,
            R.drawable.memory_shirtbleu};

    /**
     * Image index per card, where position i matches the card view tagged i; each value appears
     * exactly twice.
     */
    private ArrayList<Integer> cardValues;
    /**
     * Per-card state: 0 face down, -1 turned and awaiting comparison, 1 matched and removed.
     */
    private ArrayList<Integer> cardStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_memory);
        setTitle(R.string.actionbar_play);

        // Get extras
        columns = 4;
        rows = 2;
        // Year 1, 2 or 3 selects a 4x2, 4x3 or 4x4 grid; any other year keeps the 4x2 default, and
        // year stays 0 when the extra is absent.
        if (ValidationUtils.isNotEmpty(getIntent())
                && getIntent().hasExtra("EXTRAS_YEAR")) {
            year = getIntent().getIntExtra("EXTRAS_YEAR", 1);
            switch (year) {
                case 1:
                    columns = 4;
                    rows = 2;
                    break;
                case 2:
                    columns = 4;
                    rows = 3;
                    break;
                case 3:
                    columns = 4;
                    rows = 4;
                    break;
                default:
                    break;
            }
        }

        // Initialize variables
        contentLayout = (RelativeLayout) findViewById(R.id.layoutContent);
        scoreView = (TextView) findViewById(R.id.textViewValue);

        // Set crayon background
        AppUtils.applyCrayonBorder(findViewById(R.id.layoutValue));

        // Create the card views
        createCards();

        // Start the game
        startGame();
    }

    /**
     * Adds rows*columns face-down card views tagged with their position, so a card's child index
     * equals its tag, then two invisible views that animateMatchedPair uses to carry a matched
     * pair away.
     */
    public void createCards() {
        // Create the card views and two extra hidden views for the matched pair
        for (int i = 0; i < rows * columns + 2; i++) {
            // Create image view and add it to the relative layout
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            if (i < rows * columns) {
                imageView.setAlpha(0.2f);
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(R.drawable.memory_background);
                imageView.setTag(i);
                imageView.setClickable(true);
                imageView.setOnClickListener(MemoryActivity.this);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
            contentLayout.addView(imageView);
        }

        // On measure list, update cards position and size
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once after the first layout, when the sizes are known; the listener removes
            // itself so later layout passes do not reposition the cards.
            public void onGlobalLayout() {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float rowSpacing;
                float cardSize;
                float columnSpacing;
                // Card size always splits the shorter side into four cards and five gaps, whatever
                // the grid, so every grid fits. Example: width 1000, height 1600, spacing 20 gives
                // (1000 - 100) / 4 = 225.
                if (contentLayout.getWidth() < contentLayout.getHeight()) {
                    rowSpacing = getResources().getDimension(R.dimen.play_margin);
                    columnSpacing = getResources().getDimension(R.dimen.main_margin);
                    cardSize = (contentLayout.getWidth() - 5.0f * columnSpacing) / 4.0f;
                } else {
                    rowSpacing = getResources().getDimension(R.dimen.main_margin);
                    columnSpacing = getResources().getDimension(R.dimen.play_margin);
                    cardSize = (contentLayout.getHeight() - 5.0f * rowSpacing) / 4.0f;
                }

                // Position and size each card
                for (int i = 0; i < contentLayout.getChildCount(); i++) {
                    ImageView imageView = (ImageView) contentLayout.getChildAt(i);
                    // Centres the grid by halving the space left after the cards and gaps.
                    // Example: height 1600, card 225, spacing 30, rows 2: (1600 - 510 - 30) / 2 =
                    // 530.
                    float headerHeight = (contentLayout.getHeight() - (cardSize + rowSpacing) * rows - rowSpacing) / 2.0f;
                    float headerWidth = (contentLayout.getWidth() - (cardSize + columnSpacing) * columns - columnSpacing) / 2.0f;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = (int) cardSize;
                    layoutParams.height = (int) cardSize;
                    // Row is i / columns and column i % columns; the two hidden views land in
                    // columns 0 and 1 of the row below the grid.
                    layoutParams.topMargin = (int) (headerHeight + rowSpacing + (cardSize + rowSpacing) * (i / columns));
                    layoutParams.leftMargin = (int) (headerWidth + columnSpacing + (cardSize + columnSpacing) * (i % columns));
                    imageView.setLayoutParams(layoutParams);
                    imageView.requestLayout();
                }
            }
        });
    }

    /**
     * Deals a new board and resets the score; called from onCreate and again when the result
     * screen asks to replay.
     */
    public void startGame() {
        // Create choice values array
        ArrayList<Integer> tempArray = new ArrayList<Integer>();
        // Builds the pool [0,0,1,1,...]; a 4x3 grid gives values 0 to 5, each twice.
        for (int i = 0; i < (columns * rows) / 2; i++) {
            tempArray.add(i);
            tempArray.add(i);
        }
        cardValues = new ArrayList<Integer>();
        cardStates = new ArrayList<Integer>();

        // Randomly choose pairs
        Random randomizer = new Random(System.currentTimeMillis());
        // Each drawn value leaves the pool, so every pair is dealt exactly once and the pool is
        // empty after the last card.
        for (int i = 0; i < rows * columns; i++) {
            // Add state
            cardStates.add(0);

            // Add value
            int random = randomizer.nextInt(tempArray.size());
            cardValues.add(tempArray.get(random));
            // remove(int) removes by position, not by the Integer value.
            tempArray.remove(random);
        }

        // Reset score
        score = 0;
        updateScore();

        // Animate card flip
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            // Only real cards are flipped, each 200 ms after the last; on a 4x2 board the eighth
            // flip starts at 1600 ms.
            if (i < rows * columns) {
                final int index = i;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The board is disabled for each deal flip and the end of that flip
                        // enables it again.
                        contentLayout.setEnabled(false);
                        flipCard(contentLayout.getChildAt(index));
                    }
                }, (i + 1) * 200);
            }
        }
    }

    /**
     * Check if current pair is same value or not
     */
    public void checkPair() {
        // Both indices point at cards with state -1; with none turned both are -1.
        int first = cardStates.indexOf(-1);
        int second = cardStates.lastIndexOf(-1);

        // Stops when no turned card is found.
        if (first < 0 || first >= cardValues.size() || second < 0 || second >= cardValues.size()) {
            return;
        }

        // If same values
        if (cardValues.get(first) == cardValues.get(second)) {
            // Winning points
            score += 5;
            updateScore();
            // Turn card
            cardStates.set(first, 1);
            // State 1 makes onClick ignore these cards and refreshCard draw them as faded blanks.
            cardStates.set(second, 1);

            // Animate pair
            animateMatchedPair(first, second);
        } else {
            // Losing a point
            score -= 1;
            // Score never drops below zero: a miss at 0 stays 0, at 5 it becomes 4.
            if (score < 0) {
                score = 0;
            }
            updateScore();
            // States return to 0 before the flips, so refreshCard draws the face-down image and
            // the flip end enables the board, as no card is -1 any more.
            cardStates.set(first, 0);
            cardStates.set(second, 0);
            flipCard(contentLayout.getChildAt(first));
            flipCard(contentLayout.getChildAt(second));
        }
    }

    /**
     * Opens the result screen only when every card state is 1, passing score and year; called
     * after each matched pair's first animation stage ends.
     */
    public void onAllMatched() {
        if (Collections.frequency(cardStates, 1) == cardStates.size()) {
            Intent intentResult = new Intent(this, HelpActivity.class);
            intentResult.putExtra("EXTRAS_GAME", 2);
            intentResult.putExtra("EXTRAS_SCORE", score);
            intentResult.putExtra("EXTRAS_YEAR", year);
            // Request code 94600 is the one onActivityResult answers with a replay or an exit.
            startActivityForResult(intentResult, 94600);
            overridePendingTransition(R.anim.splash_in, 0);
        }
    }

    public void buttonHelpClicked(View view) {
        Intent intentHelp = new Intent(this, HelpActivity.class);
        intentHelp.putExtra("EXTRAS_GAME", 2);
        // onActivityResult does not handle 94500, so returning from help resumes the current
        // board.
        startActivityForResult(intentHelp, 94500);
        overridePendingTransition(R.anim.splash_in, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only an OK reply to the result screen is acted on: an EXTRAS_GAME extra in the returned
        // data replays with a fresh deal, anything else leaves the game.
        if (requestCode == 94600 && resultCode == RESULT_OK) {
            if (ValidationUtils.isNotEmpty(data) && data.hasExtra("EXTRAS_GAME")) {
                startGame();
            } else {
                // Otherwise leave the game
                onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tag is the card position set in createCards.
        int tag = (Integer) view.getTag();
        AppUtils.logDebug("Click Card position=" + tag + " view=" + view);
        // Clicks are ignored while the board is disabled (deal, comparison, matched pair) or two
        // cards await comparison, and only face-down cards (state 0) can be turned.
        if (contentLayout.isEnabled() && Collections.frequency(cardStates, -1) != 2) {
            if (tag >= 0 && tag < cardStates.size()) {
                if (tag >= cardStates.size() || cardStates.get(tag) == 0) {
                    // State -1 marks the card turned; when the second such card's flip ends, the
                    // board is disabled and checkPair is scheduled.
                    cardStates.set(tag, -1);
                    flipCard(view);
                }
            }
        }
    }

    public void updateScore() {
        scoreView.setText("" + score);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.play_score_bounce);
        animation.cancel();
        // Clearing first restarts the bounce even while the previous one still runs.
        scoreView.clearAnimation();
        scoreView.startAnimation(animation);
    }

    /**
     * Draws a card from its state: 0 shows the face-down image, -1 the value's picture, 1 a faded
     * blank. Views without a tag are left untouched, and an out-of-range tag or value blanks the
     * image.
     */
    public void refreshCard(View view) {
        if (ValidationUtils.isNotEmpty(view)
                && ValidationUtils.isNotEmpty(view.getTag())) {
            int tag = (Integer) view.getTag();
            ImageView imageView = (ImageView) view;
            AppUtils.logDebug("Refresh Card position=" + tag + " view=" + imageView);
            if (tag < 0 || tag >= cardStates.size()
                    || cardValues.get(tag) < 0 || cardValues.get(tag) >= cardImages.length) {
                imageView.setImageDrawable(null);
                return;
            }
            if (cardStates.get(tag) == 0) {
                imageView.setImageResource(R.drawable.memory_empty);
                imageView.setAlpha(1.0f);
            } else if (cardStates.get(tag) == -1) {
                imageView.setImageResource(cardImages[cardValues.get(tag)]);
                imageView.setAlpha(1.0f);
            } else if (cardStates.get(tag) == 1) {
                imageView.setImageDrawable(null);
                imageView.setAlpha(0.2f);
            }
        }
    }

    /**
     * Plays a two-stage flip; the card is redrawn from its state when flip-out ends, so callers
     * set the state before calling. When flip-in ends, the board is enabled unless exactly two
     * cards are turned, in which case checkPair runs one second later so both pictures stay
     * visible.
     */
    public void flipCard(final View view) {
        if (ValidationUtils.isNotEmpty(view)
                && ValidationUtils.isNotEmpty(view.getTag())) {
            AppUtils.logDebug("Flip Card position=" + ((Integer) view.getTag()).intValue() + " view=" + view);

            final Animation flipOutAnimation = AnimationUtils.loadAnimation(this, R.anim.memory_flip_out);
            flipOutAnimation.cancel();
            final Animation flipInAnimation = AnimationUtils.loadAnimation(this, R.anim.memory_flip_in);
            flipInAnimation.cancel();
            // One listener serves both animations and tells them apart by identity.
            Animation.AnimationListener listener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AppUtils.logDebug("End animation flipout=" + (animation == flipOutAnimation) + " flipin=" + (animation == flipInAnimation));
                    if (animation == flipOutAnimation) {
                        refreshCard(view);
                        view.startAnimation(flipInAnimation);
                    } else {
                        // Keeps the board disabled while a pair waits; checkPair's flip-back or
                        // the matched-pair animation enables it again.
                        contentLayout.setEnabled(Collections.frequency(cardStates, -1) == 2 ? false : true);
                        if (Collections.frequency(cardStates, -1) == 2) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    checkPair();
                                }
                            }, 1000);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            };

            flipInAnimation.setAnimationListener(listener);
            flipOutAnimation.setAnimationListener(listener);

            // Clearing first lets this flip replace one still running on the same view.
            view.clearAnimation();
            view.startAnimation(flipOutAnimation);
        }
    }


    /**
     * Copies the two matched cards into the hidden views, moves them side by side to the board's
     * centre, then slides them down off the bottom; the real cards are redrawn as faded blanks at
     * the start.
     */
    public void animateMatchedPair(int first, int second) {
        for (int f = 0; f < 2; f++) {
            final int index = (f == 0) ? first : second;
            RelativeLayout.LayoutParams firstParams = (RelativeLayout.LayoutParams) contentLayout.getChildAt(first).getLayoutParams();
            RelativeLayout.LayoutParams secondParams = (RelativeLayout.LayoutParams) contentLayout.getChildAt(second).getLayoutParams();
            // shift is the target slot, 0 left and 1 right, keeping the pair's left-right order
            // from the board; equal margins put the second card on the left.
            final int shift = (firstParams.leftMargin < secondParams.leftMargin) ? ((f == 0) ? 0 : 1) : ((f == 0) ? 1 : 0);

            // Child rows*columns + f is hidden view f, following the order of createCards.
            final ImageView imageView = (ImageView) contentLayout.getChildAt(rows * columns + f);
            imageView.setBackgroundResource(R.drawable.memory_background);
            imageView.requestLayout();
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(cardImages[cardValues.get(index)]);
            // The copy takes the card's layout params, so it starts over the card.
            imageView.setLayoutParams(contentLayout.getChildAt(index).getLayoutParams());
            refreshCard(contentLayout.getChildAt(index));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            float margin = getResources().getDimension(R.dimen.main_margin);
            // Centres two cards and one margin across the width. Example: width 1000, card 225,
            // margin 20: (1000 - 470) / 2 = 265, so the left card goes to 265 and the right to
            // 510.
            float deltaMargin = (contentLayout.getWidth() - (2 * imageView.getWidth() + margin)) / 2.0f;
            final float targetX = deltaMargin + shift * (margin + imageView.getWidth());
            final float targetY = (contentLayout.getHeight() - imageView.getHeight()) / 2.0f;
            // TranslateAnimation takes deltas from the view's own position, hence the target minus
            // the current margins.
            Animation animationPair = new TranslateAnimation(0, targetX - params.leftMargin, 0, targetY - params.topMargin);
            animationPair.setFillAfter(true);
            animationPair.setFillEnabled(true);
            animationPair.setFillBefore(true);
            animationPair.setDuration(400);
            animationPair.cancel();
            animationPair.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                    // Second stage keeps the x offset and moves from the centre down by the board
                    // height, below the visible area; fill-after holds it there.
                    Animation animationRemovePair = new TranslateAnimation(targetX - params.leftMargin, targetX - params.leftMargin, targetY - params.topMargin, contentLayout.getHeight());
                    animationRemovePair.setFillAfter(true);
                    animationRemovePair.setFillEnabled(true);
                    animationRemovePair.setFillBefore(true);
                    animationRemovePair.setDuration(400);
                    animationRemovePair.cancel();
                    imageView.startAnimation(animationRemovePair);

                    // Only the second hidden view enables the board and checks for the end of the
                    // game, so this runs once per pair.
                    if (contentLayout.indexOfChild(imageView) == rows * columns + 1) {
                        contentLayout.setEnabled(true);
                        onAllMatched();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // The tag holds the animation until both are started together below.
            imageView.setTag(animationPair);
        }

        ImageView imageView0 = (ImageView) contentLayout.getChildAt(rows * columns + 0);
        imageView0.clearAnimation();
        ImageView imageView1 = (ImageView) contentLayout.getChildAt(rows * columns + 1);
        imageView1.clearAnimation();
        // Starting both after the loop makes the two moves begin together.
        imageView0.startAnimation((Animation) imageView0.getTag());
        imageView1.startAnimation((Animation) imageView1.getTag());
    }

    @Override
    public void buttonBackClicked(View view) {
        super.buttonHomeClicked(view);
        analytics.logEvent("JouerAbandon", null);
    }
}
