/*
 * Shows one jigsaw piece cut from a source bitmap. generatePiece stores the row, column and mask
 * folder, loads the mask asset pmasks/<folder>/mask_<col>_<row>.png, and scales it to the source
 * size. It then keeps only the source pixels where the mask is opaque. The result is framed: a
 * black silhouette of the same mask goes underneath, and the piece, shrunk by the insets, goes on
 * top, so a dark outline of the mask shape shows around it. getMaskPath reads the fields set at
 * the start of generatePiece, so it only gives the right path after that assignment.
 */
package com.lorlaro.atopedia.activity.play.jigsaw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorlaro.atopedia.core.util.AppUtils;

public class PuzzlePiece extends ImageView {
	private final Paint	clearPaint	= new Paint();
	private final Paint dstOverPaint;
	
	/**
	 * Mask folder name and grid position; generatePiece sets them and getMaskPath uses them.
	 */
	private String folder;
	private int row;
	private int col;

	public PuzzlePiece(Context context) {
		super(context);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		dstOverPaint = new Paint();
		dstOverPaint.setAntiAlias(true);
		dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
	}

	public PuzzlePiece(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		dstOverPaint = new Paint();
		dstOverPaint.setAntiAlias(true);
		dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
	}

	public PuzzlePiece(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearPaint.setAntiAlias(true);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		dstOverPaint = new Paint();
		dstOverPaint.setAntiAlias(true);
		dstOverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
	}
	
	public void generatePiece(int row, int col, String folder, Bitmap source, int width, int height) {
		AppUtils.logDebug("GENERATING PUZZLE PIECE at row" + row + ", col " + col + " from folder " + folder);
		this.row = row;
        this.col = col;
        this.folder = folder;
        
        Bitmap mask = AppUtils.loadAssetBitmap(getMaskPath());
        //Scale the mask 
        mask = scaleBitmap(mask, source.getWidth(), source.getHeight());
        AppUtils.logDebug("mMask is " + mask);
        
        Bitmap maskedBitmap = applyMask(source, mask);
        // The frame is the same size as the masked piece, with an inset of 6 px per axis.
        Bitmap framedBitmap = buildFramedBitmap(maskedBitmap, maskedBitmap.getHeight(), maskedBitmap.getWidth(), Color.BLACK, 10, 6.0f, 6.0f);
        
        setImageBitmap(framedBitmap);
	}
	
	public String getMaskPath() {		
		String fileMaskLocation = "pmasks/" + this.folder + "/mask_" + this.col + "_" + this.row + ".png";
		AppUtils.logDebug("Mask path is " + fileMaskLocation);
		return fileMaskLocation;
	}
	
	/**
	 * Draws the source, then draws the mask with DST_IN, which keeps each source pixel weighted by
	 * the mask's alpha, so transparent mask areas become transparent. Both are drawn at the
	 * origin, so the mask must already match the source size. On an exception, the trace is
	 * printed and the result is returned as it stands, or null if creating it failed.
	 */
	private Bitmap applyMask(Bitmap bitmap, Bitmap mask) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas mCanvas = new Canvas();
			mCanvas.setBitmap(result);
			
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setFilterBitmap(true);

			mCanvas.drawBitmap(bitmap, 0, 0, mPaint);
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			mCanvas.drawBitmap(mask, 0, 0, mPaint);
			mPaint.setXfermode(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
		
	@Override
	protected void onAnimationEnd() {
	    super.onAnimationEnd();
	    AppUtils.logDebug("ANIMATION END");
	}
	
	/**
	 * Scales by separate x and y factors, so the aspect ratio is not kept: a 200x100 mask scaled
	 * to 300x300 gets factors 1.5 and 3. The filter flag is false, so no smoothing is applied.
	 */
	public Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();

	    Matrix matrix = new Matrix();
	    
	    // resize the bit map
	    matrix.postScale((float) newWidth / width, (float) newHeight
	            / height);

	    // create the scaled bitmap
	    return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
	            false);
	}
	
	/**
	 * Makes a black silhouette of the piece mask at expWidth x expHeight, then draws the image
	 * shrunk inside it. With insets of 6 and a 100x80 piece, the image is scaled to 94x74 and
	 * drawn at (3,3). That leaves 3 px of silhouette on every side.
	 */
	public Bitmap buildFramedBitmap (Bitmap image,int expHeight, int expWidth, int color, int colorWidth, float mInsetX, float mInsetY)
	{
		// Create a bitmap 
		Bitmap outline = Bitmap.createBitmap(expWidth, expHeight, Bitmap.Config.ARGB_8888);
		// Create a canvas from this bitmap
		Canvas tempCanvas = new Canvas(outline);		
		// Fill this bitmap with BLACK
		tempCanvas.drawColor(Color.BLACK);
		
		//Superpose the mask and border
		Bitmap mask = AppUtils.loadAssetBitmap(getMaskPath());
        //Scale the mask 
        mask = scaleBitmap(mask, outline.getWidth(), outline.getHeight());
        AppUtils.logDebug("mMask is " + mask);
		outline = applyMask(outline, mask);
		// The mask is needed only for the silhouette, so its pixels are released right away.
		mask.recycle();
		
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		
		RectF srcRect = new RectF(0, 0, image.getWidth(), image.getHeight());
		RectF dstRect = new RectF(mInsetX/2, mInsetY/2, expWidth - mInsetX, expHeight - mInsetY);
		
		Matrix scaler = new Matrix();
		scaler.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
		
		Bitmap finalB = Bitmap.createBitmap(expWidth, expHeight , Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(finalB);
		canvas.drawBitmap(outline, 0, 0, mPaint);
		// Draw the image scaled and inset on the masked frame
		Bitmap scaledBitmap = scaleBitmap(image, (int) (expWidth - mInsetX), (int) (expHeight - mInsetY));
		// The offset is half the inset, which centers the scaled image in the silhouette; the null
		// paint means no filtering.
		canvas.drawBitmap(scaledBitmap, mInsetX/2, mInsetY/2, null);
		
		return finalB;
	}
	
	/**
	 * @return the row of this piece
	 */
	public int getRow() {
		return row;
	}

	/**
	 * @return the column of this piece
	 */
	public int getCol() {
		return col;
	}
}
