/*
 * Runs a jigsaw round: onCreate loads a bitmap from assets, picks the level and a random mask
 * name, and adds one PuzzlePiece per cell to mainContainer. After the first layout, layoutListener
 * computes the cell grid and crops the board-sized image into overlapping tiles, then chains
 * shuffleListener so shufflePieces scatters the pieces once they have real sizes. The touch
 * listener drags one piece at a time, and a drop inside that piece's own cell animates it into its
 * slot and counts it as solved. When every piece is placed, HelpActivity opens, and its OK result
 * either reshuffles or leaves. measureBoard, run on each window focus change, stores the board
 * origin and container size that the drag limits, shuffle and slot positions read.
 */
package com.lorlaro.atopedia.activity.play.jigsaw;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.play.HelpActivity;
import com.lorlaro.atopedia.activity.play.jigsaw.enums.Level;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PuzzleSolveActivity extends BaseActivity {


    /**
     * When false, pieces get translucent random colours instead of cropped images, and crop
     * origins move by fixed offsets.
     */
    public boolean showImage = true;
    /**
     * When false, shufflePieces returns without moving anything, including restart and replay.
     */
    public boolean canShuffle = true;
    /**
     * One of these names is drawn at random for the BABY level and passed to every piece as its
     * mask; kidMasks serves every other level.
     */
    String[] babyMasks = new String[]{"MASK_12_A", "MASK_12_B", "MASK_12_C"};
    String[] kidMasks = new String[]{"MASK_24_A", "MASK_24_B"};
    private String maskName;

    /**
     * Filled by layoutListener in row-major order; its size is the number of slot placements that
     * completes the puzzle.
     */
    private ArrayList<PuzzlePiece> pieces = new ArrayList<PuzzlePiece>();
    private Bitmap image;
    /**
     * Board origin from measureBoard, added to shuffled positions and slot targets; zero until the
     * window first gains focus.
     */
    private int boardX = 0, boardY = 0;

    /**
     * Sized rows × cols in onCreate and filled by layoutListener; isInsideCell indexes it as row ×
     * cols + col.
     */
    private CellBounds[] cells;
    /**
     * Incremented after each finished slot animation and reset to zero by shufflePieces.
     */
    private int solvedCount = 0;
    public Level level;
    /**
     * Used for the 50 px stray margins while dragging; stays zero until measureBoard runs.
     */
    private int containerWidth = 0, containerHeight = 0;
    /**
     * Read from the year extra (0 when missing) and passed back to HelpActivity on completion.
     */
    private int year;
    private RelativeLayout board;
    private RelativeLayout mainContainer;
    private View puzzleContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logDebug("Hello " + getIntent().getStringExtra("EXTRAS_GAME"));

        setContentView(R.layout.activity_play_puzzle);

        setTitle(R.string.actionbar_play);

        puzzleContainer = findViewById(R.id.puzzlecontainer);
        puzzleContainer.setBackgroundColor(Color.TRANSPARENT);
        puzzleContainer.invalidate();

        //*****************************LEVEL
        String assetImagePath = "puzzle/puzzle_1.png";
        // The default asset path is kept unless the launching intent carries a game extra.
        if (ValidationUtils.isNotEmpty(getIntent()) && getIntent().hasExtra("EXTRAS_GAME")) {
            assetImagePath = getIntent().getStringExtra("EXTRAS_GAME");
        }

        AppUtils.logDebug("Image is situated @ " + assetImagePath);
        image = AppUtils.loadAssetBitmap(assetImagePath);



        // BABY is chosen only when the year extra equals 2; any other value, or a missing extra,
        // keeps KID.
        level = Level.KID;//default
        if (ValidationUtils.isNotEmpty(getIntent()) && getIntent().hasExtra("EXTRAS_YEAR")) {
            year = getIntent().getIntExtra("EXTRAS_YEAR", 0);
            if (year == 2) {
                level = Level.BABY;
            }
        }

        // Allocated before createPieces so layoutListener can fill every slot.
        cells = new CellBounds[level.getNumberOfRows() * level.getNumberOfColomns()];

        board = (RelativeLayout) findViewById(R.id.board);
        mainContainer = (RelativeLayout) findViewById(R.id.mainContainer);
        AppUtils.logDebug("Main container width is " + mainContainer.getWidth());

        //=========================CONFIGURE FIRST PREVIEW
        ImageView preview = (ImageView) findViewById(R.id.imageViewPreview);
        preview.setImageBitmap(image);

        //*****************************SET THEME
        AppUtils.applyCrayonBorder(findViewById(R.id.layoutRestart));
        AppUtils.applyCrayonBorder(findViewById(R.id.layoutPreview));

        Random random = new Random();

        // nextInt(length) yields 0 to length − 1, so every entry of the chosen array can be drawn.
        int maskIndex;
        if (level == Level.BABY) {
            maskIndex = random.nextInt(babyMasks.length);
            maskName = babyMasks[maskIndex];
        } else {
            maskIndex = random.nextInt(kidMasks.length);
            maskName = kidMasks[maskIndex];
        }

        applyThemeColors();

        // Must follow the level and mask choice, because the pieces and the layout pass both read
        // them.
        createPieces();
    }

    /**
     * Runs once after the first layout, when board has a size, and turns the empty pieces into
     * positioned image tiles.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            AppUtils.logDebug("LAYOUT OBSERVER");

            int rows = level.getNumberOfRows();
            int cols = level.getNumberOfColomns();

            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()),
                    new RectF(0, 0, board.getWidth(), board.getHeight()), Matrix.ScaleToFit.CENTER);
            // Stretched to exactly the board's size, ignoring the image's aspect ratio, so crops
            // use board pixels.
            Bitmap scaledImage = Bitmap.createScaledBitmap(image, board.getWidth(), board.getHeight(), false);

            // Unregistered first so the resizing of pieces below cannot re-enter this pass.
            board.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            RelativeLayout backBoard = (RelativeLayout) findViewById(R.id.backBoard);
            ViewGroup.MarginLayoutParams backBoardLayoutParams = (ViewGroup.MarginLayoutParams) backBoard.getLayoutParams();

            //Do the tile bounds
            AppUtils.logDebug("Container width is " + board.getWidth());
            // Integer division happens before ceil: a height of 1000 with 3 rows gives 333.
            float cellHeight = (float) Math.ceil(board.getHeight() / rows);
            // Adds 1.5 × left padding plus the right padding of backBoard before dividing: width
            // 800, padding 10/10 and 4 columns give (800 + 15 + 10) / 4 = 206.25.
            float cellWidth = (float) ((board.getWidth() + (backBoard.getPaddingLeft() * 1.5) + backBoard.getPaddingRight()) / cols);
            // Overlap margin of 13% of a cell, rounded up: 206.25 × 0.13 = 26.8, which gives 27.
            int deltaX = (int) Math.ceil(cellWidth * 0.13);
            int deltaY = (int) Math.ceil(cellHeight * 0.13);


            int curRow = 0, curCol = 0;
            int i = 0;
            // Row-major walk: index i becomes row i / cols and column i % cols, with left = col ×
            // cellWidth truncated.
            for (i = 0; i < (rows * cols); i++) {
                cells[i] = new CellBounds();
                cells[i].setBounds((int) (curCol * cellWidth), (int) (curRow * cellHeight),
                        (int) (cellWidth), (int) (cellHeight), curRow, curCol);
                curCol++;
                if (curCol == cols) {
                    curCol = 0;
                    curRow++;
                }
            }

            //Set offset on puzzelpiece
            int pieceOffsetX = 0, pieceOffsetY = 0;
            // Only PuzzlePiece children count, and their order among them fixes row and column, so
            // createPieces must add them in index order.
            for (i = 0; i < mainContainer.getChildCount(); i++) {
                if (mainContainer.getChildAt(i) instanceof PuzzlePiece) {
                    PuzzlePiece piece = (PuzzlePiece) mainContainer.getChildAt(i);
                    int row = pieceOffsetY;
                    int col = pieceOffsetX;

                    boolean firstOrLast = (row == 0 && col == 0) || (row == 0 && col == cols - 1) ||
                            (row == rows - 1 && col == 0) || (row == rows - 1 && col == cols - 1);

                    boolean isFirstOrLastRow = (row == 0 || row == rows - 1);
                    boolean isFirstOrLastCol = (col == 0 || col == cols - 1);

                    int pieceCurY = (int) ((double) cellHeight * row);
                    int pieceCurX = (int) ((double) cellWidth * col);

                    RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) piece.getLayoutParams();
                    // The crop starts at the cell's own top-left corner in the scaled image.
                    int srcX = (int) Math.ceil((col * cellWidth) + (showImage ? 0 : 188));
                    int srcY = (int) Math.ceil((row * cellHeight) + (showImage ? 0 : 288));
                    int recW = (int) (cellWidth);
                    int recH = (int) (cellHeight);
                    // All four branches give the same result: srcX moves left by deltaX × col,
                    // srcY up by deltaY × row, and the tile grows by 2 × delta each way. For
                    // example, col 2, cellWidth 200 and deltaX 26 give srcX 348 and recW 252.
                    if (firstOrLast) {
                        if (col != 0) {
                            srcX = srcX - (deltaX * col);
                        }
                        recW += deltaX * 2;

                        if (row != 0) {
                            srcY = srcY - (deltaY * row);
                        }
                        recH += deltaY * 2;
                    } else if (isFirstOrLastRow) {
                        srcX = srcX - (deltaX * col);

                        if (row != 0) {
                            srcY = srcY - (deltaY * row);
                        }

                        recW += deltaX * 2;
                        recH += deltaY * 2;
                    } else if (isFirstOrLastCol) {
                        recW += deltaX * 2;
                        srcY = srcY - (deltaY * row);

                        if (col != 0) {
                            srcX = srcX - (deltaX * col);
                        }
                        recH += deltaY * 2;
                    } else {
                        srcX = srcX - (deltaX * col);
                        srcY = srcY - (deltaY * row);
                        recW += deltaX * 2;
                        recH += deltaY * 2;
                    }

                    // The margins equal the crop origin, so before shuffling each piece sits where
                    // its tile lies in the picture.
                    rparams.width = recW;
                    rparams.height = recH;
                    rparams.topMargin = srcY;
                    rparams.leftMargin = srcX;
                    piece.setLayoutParams(rparams);
                    piece.requestLayout();

                    // createBitmap throws when the rectangle leaves the scaled image; the catch
                    // still keeps the piece in the list, without calling generatePiece.
                    try {
                        if (showImage) {
                            Bitmap cropBitmap = Bitmap.createBitmap(scaledImage, srcX, srcY, recW, recH);
                            // Passes the padded crop plus the unpadded cell size.
                            piece.generatePiece(row, col, maskName, cropBitmap, (int) (cellWidth), (int) (cellHeight));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pieces.add(piece);

                    // Advances the row-major counters in step with the cell grid.
                    pieceOffsetX++;//increase column
                    if (pieceOffsetX == cols) {
                        pieceOffsetX = 0;
                        pieceOffsetY++;
                    }

                }
            }

            // Chained here so shuffling waits for the layout that applies the new sizes, since
            // shufflePieces reads piece widths.
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(shuffleListener);
        }

    };

    /**
     * One-shot listener: it removes itself before shuffling.
     */
    public ViewTreeObserver.OnGlobalLayoutListener shuffleListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            AppUtils.logDebug("Everyday I'm shuffeling");
            shufflePieces();
        }
    };

    public void applyThemeColors() {
    }

    public void createPieces() {
        int rows = level.getNumberOfRows();
        int cols = level.getNumberOfColomns();

        //=====================CREATE PIECES
        int index = 0;
        // Creates rows × cols pieces, each tagged with its index and wrap-content params until
        // layoutListener sizes them.
        for (index = 0; index < (rows * cols); index++) {
            PuzzlePiece piece = new PuzzlePiece(this);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            piece.setLayoutParams(rp);
            if (index < rows * cols) {
                piece.setTag(index);
                if (!showImage) {
                    // r lies between 2 and 50: 21–34 gives red or green, 35–50 blue or black, and
                    // 2–20 yellow or magenta, with even or odd index choosing between each pair.
                    int r = new Random().nextInt(49) + 2;
                    if (r > 20 && r < 35) {
                        piece.setBackgroundColor(index % 2 == 0 ? Color.RED : Color.GREEN);
                    } else if (r > 20) {
                        piece.setBackgroundColor(index % 2 == 0 ? Color.BLUE : Color.BLACK);
                    } else {
                        piece.setBackgroundColor(index % 2 == 0 ? Color.YELLOW : Color.MAGENTA);
                    }
                    piece.setAlpha(0.6F);
                }

            } else {
                piece.setVisibility(View.INVISIBLE);
            }


            mainContainer.addView(piece);
        }

        // Cropping needs measured sizes, so it waits for the next global layout.
        mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }


    public boolean hasPendingDrag = false;
    public PuzzlePiece selectedPiece = null;
    /**
     * Drags one piece at a time and, on release, slots it, snaps it back from the edges, or leaves
     * it where it was dropped.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        // onDown keeps the finger position inside the view at press time; onMove keeps the view's
        // latest x/y.
        TouchPoint onDown = new TouchPoint();
        TouchPoint onMove = new TouchPoint();

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Set while the preview is shown, so touches are consumed without moving anything.
            if (touchBlocked) return true;
            final PuzzlePiece piece = (PuzzlePiece) v;

            int row = piece.getRow();
            int col = piece.getCol();
            // While one piece is selected, events for any other piece are swallowed.
            if (!(selectedPiece == piece || selectedPiece == null)) return true;
            selectedPiece = piece;
            v.bringToFront();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onDown.x = event.getX();
                    onDown.y = event.getY();
                    onMove = new TouchPoint(v.getX(), v.getY());

                    break;
                case MotionEvent.ACTION_UP:
                    // Event coordinates are relative to the piece, which follows the finger, so
                    // the offset from the press point is the step since the last move. For
                    // example, pressing at 30 inside a piece at 100, then seeing x 40, moves the
                    // piece to 110.
                    TouchPoint offset = new TouchPoint(event.getX() - onDown.x, event.getY() - onDown.y);
                    int curX = (int) (onMove.x + offset.x), curY = (int) (onMove.y + offset.y);

                    boolean isStray = false;
                    // Stray means within 50 px of any container edge, with the piece's own size
                    // taken into account on the right and bottom.
                    if (curX < 50 || curY < 50 ||
                            curX > containerWidth - piece.getWidth() - 50 || curY > containerHeight - piece.getHeight() - 50) {
                        isStray = true;
                    }
                    // The slot check wins over the stray check, and a drop that is neither leaves
                    // the piece in place.
                    boolean inside = isInsideCell(curX, curY, piece);
                    if (inside) {
                        selectedPiece = null;
                        animateToSlot(piece);
                    } else if (isStray) {
                        snapToEdge(piece);
                    }
                    selectedPiece = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    offset = new TouchPoint(event.getX() - onDown.x, event.getY() - onDown.y);
                    curX = (int) (onMove.x + offset.x);
                    curY = (int) (onMove.y + offset.y);
                    v.setX(curX);
                    v.setY(curY);
                    onMove = new TouchPoint(v.getX(), v.getY());

                    break;
                case MotionEvent.ACTION_CANCEL:
                    selectedPiece = null;
                    break;

            }

            return true;
        }
    };

    /**
     * Pushes a piece back inside the 50 px margin, testing corners before single edges. With
     * containerWidth 1000 and piece width 200, x 780 animates to 750. A piece inside all margins
     * is not moved.
     */
    public void snapToEdge(PuzzlePiece piece) {
        ObjectAnimator animX;
        ObjectAnimator animY;
        AnimatorSet movementAnimation;

        if (piece.getX() < 50 && piece.getY() < 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", 50);
            animY = ObjectAnimator.ofFloat(piece, "y", 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.playTogether(animX, animY);
            movementAnimation.start();
        } else if (piece.getX() > containerWidth - piece.getWidth() - 50 && piece.getY() < 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", containerWidth - piece.getWidth() - 50);
            animY = ObjectAnimator.ofFloat(piece, "y", 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.playTogether(animX, animY);
            movementAnimation.start();
        } else if (piece.getY() > containerHeight - piece.getHeight() - 50 && piece.getX() < 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", 50);
            animY = ObjectAnimator.ofFloat(piece, "y", containerHeight - piece.getHeight() - 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.playTogether(animX, animY);
            movementAnimation.start();
        } else if (piece.getX() > containerWidth - piece.getWidth() - 50 && piece.getY() > containerHeight - piece.getHeight() - 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", containerWidth - piece.getWidth() - 50);
            animY = ObjectAnimator.ofFloat(piece, "y", containerHeight - piece.getHeight() - 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.playTogether(animX, animY);
            movementAnimation.start();
        } else if (piece.getX() < 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.play(animX);
            movementAnimation.start();
        } else if (piece.getY() < 50) {
            animY = ObjectAnimator.ofFloat(piece, "y", 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.play(animY);
            movementAnimation.start();
        } else if (piece.getX() > containerWidth - piece.getWidth() - 50) {
            animX = ObjectAnimator.ofFloat(piece, "x", containerWidth - piece.getWidth() - 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.play(animX);
            movementAnimation.start();
        } else if (piece.getY() > containerHeight - piece.getHeight() - 50) {
            animY = ObjectAnimator.ofFloat(piece, "y", containerHeight - piece.getHeight() - 50);
            movementAnimation = new AnimatorSet();
            movementAnimation.play(animY);
            movementAnimation.start();
        }
    }


    /**
     * Blocks a second slot animation; a drop during one returns early and leaves that piece where
     * it was dropped.
     */
    public boolean isAnimating = false;

    public void animateToSlot(final PuzzlePiece piece) {
        if (isAnimating) return;

        isAnimating = true;
        // A placed piece stops reacting to touch until shufflePieces attaches the listener again.
        piece.setOnTouchListener(null);

        // Integer division before the float conversion.
        float h = (board.getHeight() / level.getNumberOfRows());
        float w = (board.getWidth() / level.getNumberOfColomns());
        int offsetW = (int) Math.ceil(w * 0.13);
        int offsetH = (int) Math.ceil(h * 0.13);
        int col = piece.getCol();
        int row = piece.getRow();
        // Spreads the overlap trimmed from all cells across them: board 800 with 4 columns gives w
        // 200, offsetW 26 and insetW (800 − 4 × 174) / 4 = 26. insetH is the same idea halved:
        // board 900 with 3 rows gives 19.5.
        float insetW = ((board.getWidth() - (level.getNumberOfColomns() * (w - offsetW))) / level.getNumberOfColomns());
        float insetH = (((board.getHeight() - (level.getNumberOfRows() * (h - offsetH))) / level.getNumberOfRows()) / 2F);//By setting insetH to 0 the piece will go to the edges

        // BABY replaces the computed insets with fixed values.
        if (level == Level.BABY) {
            insetW = col == 0 ? 10 : 15;//SOME EXTRA INDENTATION
            insetH = 0;
        }


        // For example, insetW 26, boardX 30 and col 2 with w 200 and offsetW 26 give 26 + 30 + 400
        // − 52 = 404.
        final int newX = (int) insetW + (boardX + ((int) w * piece.getCol()) - (offsetW * col));
        final int newY = (int) insetH + (boardY + ((int) h * piece.getRow()) - (offsetH * row));


        ObjectAnimator animX;
        ObjectAnimator animY;

        animX = ObjectAnimator.ofFloat(piece, "x", newX);
        animY = ObjectAnimator.ofFloat(piece, "y", newY);

        AnimatorSet movementAnimation = new AnimatorSet();
        movementAnimation.playTogether(animX, animY);
        movementAnimation.start();
        movementAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //We're moving the piece

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                solvedCount++;
                for (int i = 0; i < pieces.size(); i++) {
                    PuzzlePiece other = pieces.get(i);
                    if (other == piece) continue;
                    if (other.hasOnClickListeners()) {
                        other.bringToFront();
                        other.requestLayout();
                    }
                }

                piece.setOnClickListener(null);
                isAnimating = false;
                checkCompleted();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //Do nothing

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //Do nothing

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        measureBoard();
    }

    /**
     * Adds the margins and paddings of whiteBoard and backBoard to get the board origin used for
     * piece x/y. For example, margin 20, padding 10, backBoard padding 5 and margin 5 give 40.
     */
    private void measureBoard() {
        LinearLayout whiteBoard = (LinearLayout) findViewById(R.id.whiteBoard);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) whiteBoard.getLayoutParams();
        int x = 0, y = 0;


        //First the outer most total padding needs to be counted in
        x += layoutParams.leftMargin;
        y += layoutParams.topMargin;

        //Second the inside padding of container
        x += whiteBoard.getPaddingLeft();
        y += whiteBoard.getPaddingTop();

        //Third listen to the innercontainer
        RelativeLayout backBoard = (RelativeLayout) findViewById(R.id.backBoard);
        ViewGroup.MarginLayoutParams backLayoutParams = (ViewGroup.MarginLayoutParams) backBoard.getLayoutParams();
        x += backBoard.getPaddingLeft() + backLayoutParams.leftMargin;
        y += backBoard.getPaddingTop() + backLayoutParams.topMargin;

        boardX = x;
        boardY = y;

        RelativeLayout container = (RelativeLayout) findViewById(R.id.mainContainer);

        containerWidth = container.getWidth();
        containerHeight = container.getHeight();

    }

    @Override
    public void onStart() {
        super.onStart();


    }

    /**
     * Completion means every listed piece finished a slot animation since the last shuffle; the
     * request code here is the one onActivityResult checks.
     */
    public void checkCompleted() {
        if (solvedCount == pieces.size()) {
            Intent intent = new Intent(this, HelpActivity.class);
            intent.putExtra("EXTRAS_GAME", 4);
            intent.putExtra("EXTRAS_SCORE", 1);//add one score
            intent.putExtra("EXTRAS_YEAR", year);
            startActivityForResult(intent, 94600);
            overridePendingTransition(R.anim.splash_in, 0);
        }
    }

    /**
     * Opens the help screen without a score; its result is not handled.
     */
    public void buttonHelpClicked(View v) {
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("EXTRAS_GAME", 4);
        startActivityForResult(intent, 94500);
        overridePendingTransition(R.anim.splash_in, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 94600) {
            if (RESULT_OK == resultCode) {
                if (ValidationUtils.isNotEmpty(data) && data.hasExtra("EXTRAS_GAME")) {
                    shufflePieces();
                } else {
                    onBackPressed();
                }
            }
        }
    }

    boolean previewRunning = false;

    /**
     * Reshuffles in place, which also resets solvedCount.
     */
    public void restartClicked(View v) {
        shufflePieces();
    }

    /**
     * Toggles the full preview image and grey backdrop with a 200 ms fade; previewRunning stops
     * re-entry until the preview fade ends.
     */
    public void preview(View v) {


        if (previewRunning) return;
        previewRunning = true;

        final ImageView preview = (ImageView) findViewById(R.id.imageViewPreview);
        final View background = findViewById(R.id.backgroundGray);

        LinearLayout layout = (LinearLayout) findViewById(R.id.linearOne);
        layout.bringToFront();

        preview.bringToFront();
        preview.postInvalidate();

        int currentVisibility = preview.getVisibility();
        // The target visibility is applied only when the fade ends; the view stays VISIBLE
        // meanwhile so a fade-out can be seen.
        final int visibility = currentVisibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
        float toAlpha = currentVisibility == View.INVISIBLE ? 1 : 0;
        // Touch is blocked exactly while the preview is being shown, and unblocked as soon as
        // hiding starts.
        touchBlocked = currentVisibility == View.INVISIBLE;
        preview.setAlpha(currentVisibility == View.INVISIBLE ? 0F : 1F);
        preview.setVisibility(View.VISIBLE);
        preview.animate().setDuration(200).alpha(toAlpha).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                preview.setVisibility(visibility);
                previewRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The backdrop starts from the same alpha as the preview and fades to the same target.
        background.setAlpha(currentVisibility != View.INVISIBLE ? 1F : 0F);
        background.setVisibility(View.VISIBLE);
        background.animate().setDuration(200).alpha(toAlpha).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                background.setVisibility(visibility);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


    }

    boolean touchBlocked = false;

    //Checks the drop point, lifted by a fifth of the piece height, against the piece's own cell
    public boolean isInsideCell(int curX, int curY, PuzzlePiece piece) {
        // Row-major index: with 4 columns, row 1 and col 2 give 6.
        int index = (level.getNumberOfColomns() * piece.getRow()) + piece.getCol();
        CellBounds bounds = cells[index];
        // A piece 250 high is tested 50 px above its top edge; Rect.contains excludes the right
        // and bottom edges.
        return bounds.toRect().contains(curX, (curY - (int) (piece.getHeight() * 0.2F)));
    }

    /**
     * Resets progress, then places pieces in random order so their stacking order is random too.
     */
    public void shufflePieces() {
        if (!canShuffle) return;
        solvedCount = 0;
        List<Integer> randomNumbers = new ArrayList<Integer>();
        int i = 0;
        for (i = 0; i < pieces.size(); i++) {
            randomNumbers.add(i);
        }

        Collections.shuffle(randomNumbers);

        //list now contains all indexes in non recurring numbers
        i = 0;
        Random random = new Random();
        for (i = 0; i < randomNumbers.size(); i++) {
            int index = randomNumbers.get(i);
            final PuzzlePiece piece = pieces.get(index);
            // nextInt needs maxX − minX + 1 > 0, so a piece must not be wider or taller than the
            // board.
            int maxX = (board.getWidth() - piece.getWidth());
            int maxY = (board.getHeight() - piece.getHeight());

            int minX = 0;
            int minY = 0;
            // Uniform in [0, maxX], then shifted by the board origin.
            int x = random.nextInt(maxX - minX + 1) + minX;
            int y = random.nextInt(maxY - minY + 1) + minY;
            piece.setX(x + boardX);
            piece.setY(y + boardY);
            piece.bringToFront();
            // An empty click listener marks the piece as loose; onAnimationEnd checks for it and
            // clears it on placement.
            piece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            piece.setOnTouchListener(touchListener);
            piece.requestLayout();
        }

    }

    /**
     * Mutable x/y pair used for press points and piece positions.
     */
    public class TouchPoint {
        public float x = 0F;
        public float y = 0F;

        public TouchPoint() {
            super();
        }

        public TouchPoint(float x, float y) {
            super();
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One grid cell in board pixels, with its row and column.
     */
    public class CellBounds {
        public int left = 0;
        public int top = 0;
        public int width = 0;
        public int height = 0;
        public int row = 0, col = 0;

        public CellBounds() {
            super();
        }

        public void setBounds(int left, int top, int width, int height, int row, int col) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.row = row;
            this.col = col;
        }

        /**
         * A cell with left 200, top 0, width 200 and height 300 becomes Rect(200, 0, 400, 300).
         */
        public Rect toRect() {
            Rect result = new Rect();
            result.set(left, top, left + width, top + height);
            return result;
        }
    }
}
