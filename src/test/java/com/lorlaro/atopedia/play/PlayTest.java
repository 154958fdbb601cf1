/*
 * Drives the Play menu and its games from Home under Robolectric, with fingers simulated by
 * synthesized MotionEvents, then checks shown text, sampled pixel counts, view positions and which
 * activity is started next. The helpers form two input paths. touch, tap and stroke go through the
 * root window, as the screen delivers input, while send, move and drag dispatch straight to one
 * view. idle advances the paused main looper so animations and delayed posts run before each
 * check. Window gestures share the static down time, so each one must begin with ACTION_DOWN. The
 * memory player threads a faces map and a two-slot score array through turn, and answer feeds a
 * finished screen's result back to the game.
 */
package com.lorlaro.atopedia.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.play.HelpActivity;
import com.lorlaro.atopedia.activity.play.cachecache.CacheCacheActivity;
import com.lorlaro.atopedia.activity.play.coloring.DrawActivity;
import com.lorlaro.atopedia.activity.play.jigsaw.PuzzlePiece;
import com.lorlaro.atopedia.activity.play.jigsaw.PuzzleSolveActivity;
import com.lorlaro.atopedia.activity.play.memory.MemoryActivity;
import com.lorlaro.atopedia.activity.play.speed.SpeedActivity;
import com.lorlaro.atopedia.activity.play.speed.SpotListener;
import com.lorlaro.atopedia.activity.play.speed.SpotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Play jobs, each run from Home (tablet: all five games; phone: hide and seek and speed), and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

    /**
     * Smallest width 600dp with a 1280x800 landscape screen selects the tablet resources; tests
     * without these qualifiers run on Robolectric's default screen, which the phone tests rely on.
     */
    private static final String TABLET = "sw600dp-w1280dp-h800dp-land";

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAgeChoiceChangesTheGames() throws Exception {
        Activity play = play();
        assertEquals("Moins de 3 ans", text(play, R.id.buttonYear));
        assertEquals("Coloriage Memory Cache-cache", gameNames(play));
        // Index 2 picks the third entry of the age dialog, which swaps in the older games.
        chooseAge(play, 2);
        assertEquals("Plus de 7 ans", text(play, R.id.buttonYear));
        assertEquals("Memory Puzzle Vite, les plaques !", gameNames(play));
        Screens.screenshot(play, "play-menu-tablet.png");
        Activity memory = Screens.click(play, R.id.buttonGame1);
        // Gives the memory board time to deal; at this age it holds 16 cards, against 8 at the
        // default age in the memory test.
        idle(5000);
        assertEquals(16, cards(memory).size());
    }

    @Test
    public void phoneAgeButtonsStartHideAndSeekOrSpeed() throws Exception {
        Activity play = play();
        Screens.screenshot(play, "play-menu.png");
        // On a phone each age button starts one game directly instead of showing the three game
        // buttons.
        assertTrue(Screens.click(play, R.id.buttonUnderThree) instanceof CacheCacheActivity);
        Activity speed = Screens.click(play, R.id.buttonThreeSeven);
        assertTrue(speed instanceof SpeedActivity);
        // The default of 0 makes a missing extra fail, so the age bracket must be passed
        // explicitly.
        assertEquals(2, speed.getIntent().getIntExtra("EXTRAS_YEAR", 0));
        speed = Screens.click(play, R.id.buttonOverSeven);
        assertTrue(speed instanceof SpeedActivity);
        assertEquals(3, speed.getIntent().getIntExtra("EXTRAS_YEAR", 0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void coloringDrawsWithTheChosenCrayonAndRestartClears() throws Exception {
        // At the default tablet age the first button is Coloring, as gameNames showed, so this
        // opens the picture selection.
        Activity select = Screens.click(play(), R.id.buttonGame1);
        GridView grid = select.findViewById(R.id.gridView);
        // One grid cell per file in the coloring asset folder.
        assertEquals(select.getAssets().list("coloring").length, grid.getCount());
        // The thumbnails are the 800-pixel wide pictures read sampled down.
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.imageView);
        // Thumbnails load off the main thread, so each round sleeps real time for the loader and
        // then idles the looper so its posted result lands; this gives up after about two seconds.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() < 800);
        // The second cell, position 1, opens the second picture, hence coloriage_2.
        tap(grid.getChildAt(1));
        DrawActivity draw = Screens.next();
        assertEquals("coloring/coloriage_2.png", draw.getIntent().getStringExtra("EXTRAS_GAME"));
        View content = draw.findViewById(R.id.layoutContent);
        // Baseline count of black samples in the untouched picture, compared again after restart.
        int picture = count(content, Color.BLACK);
        assertTrue(picture > 0);

        ListView crayons = draw.findViewById(R.id.listViewCrayons);
        tap(crayons.getChildAt(4));
        // A horizontal drag of 800 px at y = 200 in drawView coordinates, made of ten moves.
        stroke(draw.findViewById(R.id.drawView), 100, 200, 900, 200);
        int red = draw.getResources().getColor(R.color.atopedia_coloring_red);
        int stroke = count(content, red);
        // count samples every other column, so an 800 px line yields about 400 samples per sampled
        // row; more than 500 needs the line to cover at least two sampled rows.
        assertTrue(stroke > 500);
        Screens.screenshot(draw, "play-coloring.png");

        // Crayon 16 may be off screen, so the list scrolls to it and idles to lay out. ListView
        // children are only the visible rows, so the child index is the position minus the first
        // visible one.
        crayons.setSelection(16);
        idle(100);
        tap(crayons.getChildAt(16 - crayons.getFirstVisiblePosition()));
        // Passes crayon 16 over the left half of the red line: red must drop below two thirds of
        // the earlier count but stay above 0, since x 500 to 900 is untouched.
        stroke(draw.findViewById(R.id.drawView), 100, 200, 500, 200);
        int left = count(content, red);
        assertTrue(left > 0 && left < stroke * 2 / 3);

        // Restart must remove every stroke while leaving the picture exactly as drawn at first.
        tap(draw.findViewById(R.id.buttonOther));
        assertEquals(0, count(content, red));
        assertEquals(picture, count(content, Color.BLACK));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void puzzlePiecesSnapIntoTheirCellsUntilSolved() throws Exception {
        Activity play = play();
        // At age index 1 the second button opens the puzzle selection and the third opens speed,
        // as eachGameShowsItsHelp also relies on.
        chooseAge(play, 1);
        Activity select = Screens.click(play, R.id.buttonGame2);
        GridView grid = select.findViewById(R.id.gridView);
        assertEquals(select.getAssets().list("puzzle").length, grid.getCount());
        tap(grid.getChildAt(2));
        PuzzleSolveActivity puzzle = focused(Screens.next());
        List<PuzzlePiece> pieces = pieces(puzzle);
        // The piece count depends on the age: 12 here, 24 at index 2 in the next test.
        assertEquals(12, pieces.size());
        Screens.screenshot(puzzle, "play-puzzle.png");

        // The preview toggles: one tap shows the full picture, the next hides it; each idle covers
        // the transition.
        tap(puzzle.findViewById(R.id.layoutPreview));
        idle(300);
        ImageView preview = puzzle.findViewById(R.id.imageViewPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(960, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        tap(puzzle.findViewById(R.id.layoutPreview));
        idle(300);
        assertEquals(View.INVISIBLE, preview.getVisibility());

        // The sum of three coordinates is a cheap fingerprint of the layout; restart must
        // reshuffle the pieces enough to move it by more than 0.1.
        float before = pieces.get(0).getX() + pieces.get(1).getY() + pieces.get(2).getX();
        tap(puzzle.findViewById(R.id.layoutRestart));
        assertNotEquals(before, pieces.get(0).getX() + pieces.get(1).getY() + pieces.get(2).getX(), 0.1f);

        // No screen may start before the last piece is placed, so success comes only once the
        // picture is complete.
        for (PuzzlePiece piece : pieces) {
            assertNull(started());
            dropOnCell(puzzle, piece, piece.getRow(), piece.getCol());
        }
        Screens.screenshot(puzzle, "play-puzzle-solved.png");
        HelpActivity success = Screens.next();
        assertEquals("Tu as reconstitué toute l'image.", text(success, R.id.textViewText));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void puzzlePieceLocksOnlyOnItsOwnCell() {
        Activity play = play();
        chooseAge(play, 2);
        Activity select = Screens.click(play, R.id.buttonGame2);
        tap(((GridView) select.findViewById(R.id.gridView)).getChildAt(0));
        PuzzleSolveActivity puzzle = focused(Screens.next());
        List<PuzzlePiece> pieces = pieces(puzzle);
        assertEquals(24, pieces.size());
        // pieces are sorted row-major, so index 7 being row 1, col 1 means row 0 holds six pieces;
        // 24 pieces then make four rows of six.
        PuzzlePiece piece = pieces.get(7);
        assertEquals(1, piece.getRow());
        assertEquals(1, piece.getCol());

        // A drop on the wrong cell (col 3) leaves the piece where it fell and still clickable, so
        // it can be moved again.
        float dropped = dropOnCell(puzzle, piece, 1, 3);
        assertTrue(piece.hasOnClickListeners());
        assertEquals(dropped, piece.getX(), 1);

        // The finger moves so that the piece's corner would land at (10, 10); the test expects the
        // piece to end at (50, 50) instead.
        drag(piece, -piece.getX() + 10, -piece.getY() + 10);
        idle(500);
        assertEquals(50, piece.getX(), 1);
        assertEquals(50, piece.getY(), 1);

        // On its own cell the piece locks: its click listener is gone, and a later drag leaves x
        // unchanged to the pixel.
        dropOnCell(puzzle, piece, 1, 1);
        assertFalse(piece.hasOnClickListeners());
        float x = piece.getX();
        drag(piece, 200, 200);
        assertEquals(x, piece.getX(), 0);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void memoryPairsScoreAndLeaveUntilSuccess() throws Exception {
        // At the default tablet age the second button is Memory, a board of 8 cards.
        MemoryActivity memory = Screens.click(play(), R.id.buttonGame2);
        idle(3000);
        List<ImageView> cards = cards(memory);
        assertEquals(8, cards.size());
        Screens.screenshot(memory, "play-memory.png");

        // Faces seen, of the cards still on the board; score[1] counts the misses made at 0.
        Map<Integer, Integer> faces = new HashMap<>();
        // score[0] is the expected score, which the board must show after every turn.
        int[] score = {0, 0};
        // The first pass turns neighbours 0-1, 2-3 and so on, recording every face; any chance
        // pairs are already cleared here.
        for (int i = 0; i < cards.size(); i += 2) {
            turn(memory, cards, i, i + 1, faces, score);
        }
        // Then misses on purpose, while two pairs are left, down to 0 and once at 0; then every pair.
        while (faces.size() >= 4 && score[1] == 0) {
            // Picks the first card left and, as other, the last remaining card whose face differs;
            // with two pairs left such a card always exists, so the turn is a sure miss.
            int first = faces.keySet().iterator().next();
            int other = first;
            for (int card : faces.keySet()) {
                other = faces.get(card).equals(faces.get(first)) ? other : card;
            }
            turn(memory, cards, first, other, faces, score);
        }
        while (!faces.isEmpty()) {
            int first = faces.keySet().iterator().next();
            // Every remaining face is known by now, so twin always finds the matching card and
            // each turn is a pair.
            turn(memory, cards, first, twin(faces, first), faces, score);
        }
        HelpActivity success = Screens.next();
        assertEquals(String.format("Tu as trouvé toutes les paires et gagné %d points.", score[0]),
                text(success, R.id.textViewText));

        // Closing the success screen returns its result, and answer delivers it to the game, which
        // must reset to score 0 with every card face down.
        tap(success.findViewById(R.id.buttonClose));
        answer(memory, success);
        idle(3000);
        assertEquals("0", text(memory, R.id.textViewValue));
        for (ImageView card : cards) {
            assertEquals(R.drawable.memory_empty, face(card));
        }
    }

    @Test
    public void hideAndSeekCountsEachFoundObject() throws Exception {
        Activity play = play();
        CacheCacheActivity game = Screens.click(play, R.id.buttonUnderThree);
        ViewGroup scene = game.findViewById(R.id.layoutContent);
        // Child 0 is skipped by the loop below and the counter runs to 8, so the other eight
        // children are the hidden objects.
        assertEquals(9, scene.getChildCount());
        Screens.screenshot(game, "play-hideseek.png");
        for (int found = 1; found <= 8; found++) {
            idle(500);
            List<View> shown = new ArrayList<>();
            for (int i = 1; i < scene.getChildCount(); i++) {
                if (scene.getChildAt(i).getVisibility() == View.VISIBLE && scene.getChildAt(i).isEnabled()) {
                    shown.add(scene.getChildAt(i));
                }
            }
            // Objects are offered one at a time: exactly one is visible and enabled before each
            // tap.
            assertEquals(1, shown.size());
            assertNull(started());
            tap(shown.get(0));
            assertEquals(found + " / 8", text(game, R.id.textViewValue));
        }
        // Gives the game time to post the success screen after the eighth find.
        idle(500);
        HelpActivity success = Screens.next();
        assertEquals("Tu as retrouvé tous les objets cachés.", text(success, R.id.textViewText));
        tap(success.findViewById(R.id.buttonGame));
        answer(game, success);
        // The success screen's game button ends only the game; the Play menu behind it stays open.
        assertTrue(game.isFinishing());
        assertFalse(play.isFinishing());
    }

    @Test
    public void speedScoresScratchedSpotsUntilTheTimeIsUp() throws Exception {
        SpeedActivity speed = Screens.click(play(), R.id.buttonThreeSeven);
        // The counter shows whole seconds left: 40 at start, 37 after 3.5 s.
        assertEquals("40", text(speed, R.id.textViewTime));
        idle(3500);
        assertEquals("37", text(speed, R.id.textViewTime));
        Screens.screenshot(speed, "play-speed.png");
        SpotView spot = null;
        ViewGroup scene = speed.findViewById(R.id.layoutContent);
        // The loop keeps overwriting spot, so it ends on the last enabled spot in child order.
        for (int i = 1; i < scene.getChildCount(); i++) {
            if (scene.getChildAt(i).isEnabled()) {
                spot = (SpotView) scene.getChildAt(i);
            }
        }
        assertNotNull(spot);
        send(spot, MotionEvent.ACTION_DOWN, 1, 1);
        // Twelve points exceed both the 7 and 11 that
        // spotIsScratchedOffByEnoughDistinctPointsInsideIt requires, so the spot must be solved.
        scratch(spot, 12, false);
        send(spot, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(spot.isSolved());
        assertEquals("01", text(speed, R.id.textViewScore));
        idle(1000);
        // A solved spot is hidden within a second and stops being scratchable.
        assertEquals(View.INVISIBLE, spot.getVisibility());
        // Rubbing the empty place of the hidden spot, through the window, scores nothing.
        touch(spot, MotionEvent.ACTION_DOWN, spot.getWidth() * 0.45f, spot.getHeight() * 0.45f);
        // Integer.MAX_VALUE never runs out, so the whole scratchable grid of the hidden spot is
        // rubbed.
        scratch(spot, Integer.MAX_VALUE, true);
        touch(spot, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("01", text(speed, R.id.textViewScore));
        // Idles past the seconds left on the clock, so time runs out and the result screen is
        // started.
        idle(40000);
        HelpActivity success = Screens.next();
        assertEquals("Tu as effacé 1 plaque d'eczéma.", text(success, R.id.textViewText));
        // Backing out of the result screen leaves the game over: no result screen comes again.
        success.onBackPressed();
        answer(speed, success);
        // Calls onResume by hand to mimic returning to the game; three more seconds with nothing
        // started prove the result is not shown twice.
        speed.onResume();
        idle(3000);
        assertNull(started());
    }

    @Test
    public void spotIsScratchedOffByEnoughDistinctPointsInsideIt() {
        // A square needs 7 points a stroke apart, any other shape 11; a point on an earlier one or outside counts none.
        int[] erased = {0};
        // Each row holds width, height, and the number of points needed.
        for (int[] size : new int[][] {{60, 60, 7}, {100, 50, 11}}) {
            SpotView spot = new SpotView(RuntimeEnvironment.getApplication());
            spot.setOnSpotStateChangedListener(new SpotListener() {
                public void onSpotErased(SpotView s) { erased[0]++; }
                public void onSpotDead(SpotView s) { }
            });
            spot.setLayoutParams(new ViewGroup.LayoutParams(size[0], size[1]));
            spot.measure(View.MeasureSpec.makeMeasureSpec(size[0], View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(size[1], View.MeasureSpec.EXACTLY));
            spot.layout(0, 0, size[0], size[1]);
            // Starts from a fresh state; erased is cleared after reset so that only scratch events
            // count.
            spot.reset();
            erased[0] = 0;
            // A disabled spot (hidden, or animating in or out) takes no point.
            scratch(spot, size[2], false);
            assertFalse(spot.isSolved());
            spot.setEnabled(true);
            // One point short of the threshold leaves the spot unsolved.
            scratch(spot, size[2] - 1, false);
            // Half a stroke from the first point at (1, 1) it lands on an earlier point and adds
            // nothing.
            move(spot, 1 + spot.getResources().getDimension(R.dimen.speed_stroke_size) / 2, 1);
            // At 95 percent of the size the point lies outside the scratchable nine tenths and
            // adds nothing.
            move(spot, size[0] * 0.95f, size[1] * 0.95f);
            assertFalse(spot.isSolved());
            // At 85 percent it is inside and new, the point that completes the spot.
            move(spot, size[0] * 0.85f, size[1] * 0.85f);
            assertTrue(spot.isSolved());
            // Scratching after solving must not report the erase again, so erased stays at 1.
            move(spot, size[0] * 0.5f, size[1] * 0.6f);
            assertEquals(1, erased[0]);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void playTitleAndSubtitleKeepTheirPixelSizesOnADenseScreen() {
        Activity play = play();
        assertEquals(play.getResources().getDimensionPixelSize(R.dimen.play_actionbar_title_textsize),
                ((TextView) play.findViewById(R.id.textViewActionBarTitle)).getTextSize(), 0);
        assertEquals(play.getResources().getDimensionPixelSize(R.dimen.play_actionbar_text_textsize),
                ((TextView) play.findViewById(R.id.textViewActionBarSubtitle)).getTextSize(), 0);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void eachGameShowsItsHelp() {
        Activity play = play();
        // At the default age the second button is Memory and the third Cache-cache; after age
        // index 1 they are the puzzle selection and Speed.
        String[] titles = {"Le memory", "Le cache-cache"};
        for (int i = 0; i < 2; i++) {
            Activity game = Screens.click(play, i == 0 ? R.id.buttonGame2 : R.id.buttonGame3);
            assertHelp(game, titles[i]);
        }
        chooseAge(play, 1);
        assertHelp(Screens.click(play, R.id.buttonGame3), "Vite, les plaques !");
        Activity select = Screens.click(play, R.id.buttonGame2);
        tap(((GridView) select.findViewById(R.id.gridView)).getChildAt(0));
        // Puzzle help lives on the solving screen, so a picture is chosen first.
        assertHelp(Screens.next(), "Le puzzle");
    }

    // --- helpers ---

    private static void assertHelp(Activity game, String title) {
        // Lets the game settle before its help control is looked up by label.
        idle(1000);
        tap(byText(game.findViewById(android.R.id.content), "Aide"));
        HelpActivity help = Screens.next();
        assertEquals(title, text(help, R.id.textViewTitle));
        assertEquals("Fermer", text(help, R.id.buttonClose));
        // The help screen hides the game button that the success screens use.
        assertEquals(View.GONE, help.findViewById(R.id.buttonGame).getVisibility());
    }

    private static Activity play() {
        return Screens.click(Screens.launch(), R.id.buttonHomePlay);
    }

    private static void chooseAge(Activity play, int which) {
        tap(play.findViewById(R.id.buttonYear));
        // which is the index of the item clicked in the latest dialog; the idle lets the menu
        // refresh its labels and buttons.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle(3000);
    }

    private static Object started() {
        // Peeks without consuming, so it returns null when no activity start is pending.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static String gameNames(Activity play) {
        return text(play, R.id.textGame1) + " " + text(play, R.id.textGame2) + " " + text(play, R.id.textGame3);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View byText(View view, String text) {
        // Depth-first in child order, returning the first view whose text matches, or null when
        // there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle(long millis) {
        // Runs every main-looper task due within the span, and moves the uptime clock that touch
        // and send stamp onto their events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Down time of the current window gesture, shared by all tests; each ACTION_DOWN sent through
     * touch resets it.
     */
    private static long down;

    /** A finger event at (x, y) of the view, sent to its window the way the screen delivers it. */
    private static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        // The root dispatches in window coordinates, so the view-local point is offset by the
        // view's position in the window.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Later events reuse the gesture's down time so the framework sees one consistent gesture.
        down = action == MotionEvent.ACTION_DOWN ? now : down;
        MotionEvent event = MotionEvent.obtain(down, now, action, at[0] + x, at[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
        // 150 ms between down and up keeps the tap well under the platform long-press timeout.
        idle(150);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
        idle(100);
    }

    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // Ten evenly spaced moves; from x 100 to 900 each step is 80 px.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        idle(100);
    }

    /** Events straight to the view (pieces and spots overlap others): the finger moves by (dx, dy), the piece under it. */
    private static void drag(View view, float dx, float dy) {
        // After one move the piece follows the finger, so its centre is under the finger again and
        // the up event goes at the same local point.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        send(view, MotionEvent.ACTION_DOWN, x, y);
        send(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        send(view, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    private static void move(View view, float x, float y) {
        send(view, MotionEvent.ACTION_MOVE, x, y);
    }

    private static void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event carries its own time as down time; views handling these read only coordinates
        // and action.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int count(View view, int color) {
        // Renders the whole view tree offscreen in ARGB_8888 and compares colours exactly, so
        // antialiased edge pixels do not count.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        // Samples every second pixel in both axes, roughly a quarter of the pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /** Drags the piece so that its drop point (its corner, lifted by a fifth of its height) is mid-cell; returns its x. */
    private static float dropOnCell(PuzzleSolveActivity puzzle, PuzzlePiece piece, int row, int col) {
        View board = puzzle.findViewById(R.id.board);
        // For example, a 1200 px board with six columns gives cells 200 px wide, and col 3 is
        // centred at x = 700.
        float cellWidth = board.getWidth() / (float) puzzle.level.getNumberOfColomns();
        float cellHeight = board.getHeight() / puzzle.level.getNumberOfRows();
        float x = (col + 0.5f) * cellWidth;
        float y = (row + 0.5f) * cellHeight + piece.getHeight() * 0.2f;
        // drag moves by a delta, so the target minus the current position places the piece
        // absolutely.
        drag(piece, x - piece.getX(), y - piece.getY());
        return x;
    }

    /** The system gives the shown window focus (Robolectric does not): the puzzle measures its board then. */
    private static <T extends Activity> T focused(T activity) {
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        return activity;
    }

    private static List<PuzzlePiece> pieces(Activity puzzle) {
        ViewGroup container = puzzle.findViewById(R.id.mainContainer);
        List<PuzzlePiece> pieces = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof PuzzlePiece) {
                pieces.add((PuzzlePiece) container.getChildAt(i));
            }
        }
        // The key row * 10 + col sorts row-major while there are fewer than ten columns; row 1,
        // col 1 gives 11.
        pieces.sort((a, b) -> (a.getRow() * 10 + a.getCol()) - (b.getRow() * 10 + b.getCol()));
        return pieces;
    }

    // Memory: a player who remembers every face seen.
    private static List<ImageView> cards(Activity memory) {
        ViewGroup board = memory.findViewById(R.id.layoutContent);
        List<ImageView> cards = new ArrayList<>();
        for (int i = 0; i < board.getChildCount(); i++) {
            // Only children with a click listener are cards; other board children are skipped.
            if (board.getChildAt(i).hasOnClickListeners()) {
                cards.add((ImageView) board.getChildAt(i));
            }
        }
        return cards;
    }

    private static int face(ImageView card) {
        Drawable drawable = card.getDrawable();
        // The resource id the drawable came from; 0 when there is no drawable, as on a card
        // cleared after a pair.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static Integer twin(Map<Integer, Integer> faces, int card) {
        for (Map.Entry<Integer, Integer> e : faces.entrySet()) {
            // Another card showing the same face; returns null when none has been seen.
            if (e.getKey() != card && e.getValue().equals(faces.get(card))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** Turns two cards; a pair scores 5 and leaves the board, a miss costs 1 (never below 0). */
    private static void turn(MemoryActivity memory, List<ImageView> cards, int a, int b,
            Map<Integer, Integer> faces, int[] score) {
        tap(cards.get(a));
        tap(cards.get(b));
        // Lets both faces show before they are read.
        idle(400);
        faces.put(a, face(cards.get(a)));
        faces.put(b, face(cards.get(b)));
        // The first card must show its face, not the back.
        assertNotEquals(R.drawable.memory_empty, (int) faces.get(a));
        boolean pair = faces.get(a).equals(faces.get(b));
        // A miss counts in score[1] only when the score was already 0 before it.
        score[1] += !pair && score[0] == 0 ? 1 : 0;
        // For example, a miss at 5 gives 4 and a pair at 4 gives 9, while a miss at 0 stays 0.
        score[0] = pair ? score[0] + 5 : Math.max(0, score[0] - 1);
        // Gives the game time to clear a pair or turn a miss back over before the checks.
        idle(2000);
        assertEquals("" + score[0], text(memory, R.id.textViewValue));
        if (pair) {
            faces.remove(a);
            faces.remove(b);
            assertEquals(0, face(cards.get(a)));
        } else {
            assertEquals(R.drawable.memory_empty, face(cards.get(a)));
        }
    }

    /** Rubs the spot at points a stroke apart, row by row, inside its scratchable nine tenths (straight to it, or through its window). */
    private static void scratch(SpotView spot, int points, boolean window) {
        float step = spot.getResources().getDimension(R.dimen.speed_stroke_size);
        // Points are rubbed from (1, 1), one stroke width apart, left to right then downward; both
        // loops stop when the count runs out, and the inner update spends one point per position.
        for (float y = 1; y < spot.getHeight() * 0.9f && points > 0; y += step) {
            for (float x = 1; x < spot.getWidth() * 0.9f && points > 0; x += step, points--) {
                if (window) {
                    touch(spot, MotionEvent.ACTION_MOVE, x, y);
                } else {
                    move(spot, x, y);
                }
            }
        }
    }

    /** Hands the result of a screen started for a result back to the screen that started it. */
    private static void answer(Activity game, Activity screen) {
        // Delivers the screen's own launch intent, result code and data to the game's result
        // handling, then idles so the game can react.
        shadowOf(game).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle(3000);
    }
}
