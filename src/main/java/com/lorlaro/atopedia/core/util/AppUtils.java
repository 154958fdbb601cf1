package com.lorlaro.atopedia.core.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.data.global.CustomTypefaceSpan;
import com.lorlaro.atopedia.core.data.global.FontType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Manage common utils features
 *
 */
public class AppUtils
{
    /**
     * Display information log if {@link AppSettings#logEnabled} is true
     *
     * @param message {@link String} message - message to logcat
     */
    public static final void logDebug(String message)
    {
        // All debug logging is off unless logEnabled is set. logHeapSize adds the native heap
        // figure to each line.
        if(AppSettings.logEnabled)
        {
            // Frame 0 is this method and frame 1 is its caller, whose class and method name are
            // logged.
            StackTraceElement stackTrace[] = (new Throwable()).fillInStackTrace().getStackTrace();
            String className = stackTrace[1].getClassName();
            String methodName = stackTrace[1].getMethodName();
            if(!AppSettings.logHeapSize)
            {
                Log.v("AtopediaApplication", "[" + className + "] - (" + methodName + ") " + message);
            }
            else
            {
                // The heap size is divided by 1024 twice. For example, 3145728 is shown as 3.0.
                Log.v("AtopediaApplication", "[" + (float) ((Debug.getNativeHeapAllocatedSize() / 1024d) / 1024d) + " Bytes] [" + className + "] - (" + methodName + ") " + message);
            }
        }
    }

    /**
     * handle exception, if {@link AppSettings#logEnabled} is true only
     *
     * @param e {@link java.lang.Exception} occurred
     */
    public static void logException(Exception e)
    {
        // When the flag is off, exceptions passed here leave no trace.
        if(AppSettings.logEnabled)
        {
            e.printStackTrace();
        }
    }

    /**
     * Verify if network is connected to internet
     *
     * @return {@link java.lang.Boolean#TRUE} if connection available, else {@link java.lang.Boolean#FALSE}
     */
    public static boolean isNetworkConnected()
    {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) AtopediaApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated as offline.
        if(cm == null)
        {
            return isConnected;
        }
        @SuppressWarnings("deprecation")
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only the active network is checked, and it must report an established connection.
        if(activeNetwork != null && activeNetwork.isConnected())
        {
            isConnected = true;
            isConnected = isConnected || activeNetwork.isRoaming();
        }
        return isConnected;
    }

    /**
     * Read assets file, and return it as string
     * assets must be located in assets folder
     *
     * @param filePath file location in assets folder
     * @return content of the asset file as String
     */
    public static String readAssetText(String filePath)
    {
        BufferedReader reader = null;
        try
        {
            // Assets are decoded as UTF-8 whatever the platform default.
            reader = new BufferedReader(new InputStreamReader(AtopediaApplication.getInstance().getAssets().open(filePath), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String mLine;
            do
            {
                mLine = reader.readLine();
                if(mLine != null)
                {
                    // readLine strips "\r\n" and "\n", and each line gets "\n" back. The result
                    // uses "\n" endings and ends with one when the asset has content.
                    sb.append(mLine).append("\n");
                }
            }
            while(mLine != null);
            reader.close();
            return sb.toString();
        }
        catch(Exception e)
        {
            logException(e);
        }
        // Any failure, including a missing asset, returns null. An empty asset returns "".
        return null;
    }

    /**
     * Load resource picture and set in bitmap return
     *
     * @param filePath localization of picture in assets folder
     * @return bitmap for picture in assets
     */
    public static Bitmap loadAssetBitmap(String filePath)
    {
        Bitmap bitmap = null;
        try
        {
            InputStream is = AtopediaApplication.getInstance().getAssets().open(filePath);
            // decodeStream yields null for data it cannot decode, and that null is returned.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch(IOException e)
        {
            logException(e);
        }
        return bitmap;
    }

    /**
     * Utils method to pick a bitmap from limited size and process scaling to fit in imageview
     *
     * @param filePath  path for bitmap
     * @param reqWidth  max width constraint
     * @param reqHeight max height constraint
     * @return decoded bitmap
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight)
    {
        Bitmap decodedBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel memory
        // is allocated. The path is an asset path, read like the decode below.
        try
        {
            InputStream bounds = AtopediaApplication.getInstance().getAssets().open(filePath);
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();
        }
        catch(IOException e)
        {
            logException(e);
        }
        // Calculate inSampleSize
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if(height > width)
        {
            // Sample size follows the longer side only. The decoder rounds it down to a power of
            // two. For example, 3500x2000 with reqWidth 1000 gives 3500/1000 = 3, decoded with 2,
            // so 1750x1000.
            inSampleSize = height / reqHeight;
        }
        else if(width > height)
        {
            inSampleSize = width / reqWidth;
        }
        else
        {
            // For a square image the smaller ratio is used, so neither side falls below its bound.
            inSampleSize = Math.min(width / reqWidth, height / reqHeight);
        }
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPurgeable = true;
        try
        {
            InputStream is = AtopediaApplication.getInstance().getAssets().open(filePath);
            decodedBitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
        catch(IOException e)
        {
            logException(e);
        }
        return decodedBitmap;
    }

    /**
     * Read internal application file and return content
     *
     * @param fileName file path (from app internal storage)
     * @return file content as string
     */
    public static String readInternalFile(String fileName)
    {
        BufferedReader reader;
        try
        {
            reader = new BufferedReader(new InputStreamReader(AtopediaApplication.getInstance().openFileInput(fileName), "UTF-8"));
            StringBuilder sb = new StringBuilder("");
            String mLine;
            do
            {
                mLine = reader.readLine();
                if(mLine != null)
                {
                    sb.append(mLine).append("\n");
                }
            }
            while(mLine != null);
            reader.close();
            return sb.toString();
        }
        catch(Exception e)
        {
            logException(e);
        }
        // A missing or unreadable file returns null. An empty file returns "".
        return null;
    }

    /**
     * Write string content in internal file (created if not exists)
     *
     * @param fileName    file to write
     * @param fileContent content to write in file
     */
    public static void writeInternalFile(String fileName, String fileContent)
    {
        // MODE_PRIVATE replaces any existing content rather than appending. Closing the writer
        // flushes the encoded bytes into the stream before the stream itself is closed, also when
        // the write fails.
        try(OutputStream os = AtopediaApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8"))
        {
            writer.write(fileContent);
        }
        catch(Exception e)
        {
            // Write failures are only logged, so the caller cannot tell the content was not saved.
            logException(e);
        }
    }

    /**
     * Verify if file exists in local application storage
     *
     * @param fileName file name to verify
     * @return {@link java.lang.Boolean#TRUE} if file exists, else {@link java.lang.Boolean#FALSE}
     */
    public static boolean internalFileExists(String fileName)
    {
        boolean exists = false;
        try
        {
            // Existence is tested by opening and closing the file. Any failure, not only absence,
            // counts as not existing.
            AtopediaApplication.getInstance().openFileInput(fileName).close();
            exists = true;
        }
        catch(Exception e)
        {
            exists = false;
        }
        return exists;
    }

    /**
     * Compute the MD5 digest of the string as lowercase hex
     *
     * @param str text to hash
     * @return hex digest, null if text is empty, text unchanged if MD5 is unavailable
     */
    public static String md5Hash(String str)
    {
        String returnStr = str;
        if(!ValidationUtils.isNotEmpty(str))
        {
            // Null or empty text returns null, not the digest of an empty string.
            return null;
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, so non-ASCII text hashes alike only
            // where that charset agrees.
            digest.update(str.getBytes());
            byte[] result = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for(byte aResult : result)
            {
                // Masking turns a signed byte such as -1 into 255, giving "ff" rather than
                // "ffffffff". Padding makes 0x0A "0a", so the digest is always 32 characters.
                String hex = Integer.toHexString(0xFF & aResult);
                while(hex.length() < 2)
                {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            returnStr = hexString.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            // text is returned unchanged
        }
        return returnStr;
    }

    /**
     * Make the view square once laid out and apply the crayon stroke on its background border layer
     *
     * @param view view with a layered background
     */
    public static void applyCrayonBorder(final View view)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Resources res = AtopediaApplication.getInstance().getResources();
                // Removed first, so the layout pass triggered by the resize below does not run
                // this again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Both sides take the larger measured side. For example, 80x120 becomes 120x120.
                params.width = Math.max(view.getWidth(), view.getHeight());
                params.height = params.width;
                view.setLayoutParams(params);
                LayerDrawable borderedBackground = (LayerDrawable) view.getBackground();
                // The background must be a LayerDrawable whose layer 1 is a GradientDrawable, or
                // these casts throw inside the layout callback.
                GradientDrawable borderGradient = (GradientDrawable) borderedBackground.getDrawable(1);
                borderGradient.setStroke(res.getDimensionPixelSize(R.dimen.crayon_stroke_size), res.getColor(R.color.atopedia_blue));
                view.setBackground(borderedBackground);
            }
        });
    }

    /**
     * Apply text style for empty views
     *
     * @param textView view for empty title
     */
    public static void applyEmptyTitleStyle(TextView textView)
    {
        String completeTxt = textView.getText().toString();
        SpannableString emptyTxt = new SpannableString(completeTxt);
        // The text must contain "\n". The first line gets the title style, and the newline plus
        // the rest get the subtitle style. With no newline the index is -1 and setSpan rejects it.
        emptyTxt.setSpan(new TextAppearanceSpan(AtopediaApplication.getInstance(), R.style.Empty_Title), 0, completeTxt.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyTxt.setSpan(new TextAppearanceSpan(AtopediaApplication.getInstance(), R.style.Empty_Subtitle), completeTxt.indexOf("\n"), completeTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The light typeface covers the whole text on top of both appearance spans.
        emptyTxt.setSpan(new CustomTypefaceSpan(FontType.LIGHT.getFontPath()), 0, completeTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(emptyTxt);
    }

    /**
     * Add a border padding to the image view and size it to the drawable's intrinsic size once laid out
     *
     * @param imageView        view to resize
     * @param drawableResource drawable giving the size
     */
    public static void fitImageToDrawable(final ImageView imageView, int drawableResource)
    {
        // A null view or a missing drawable leaves the view unchanged.
        if(!ValidationUtils.isNotEmpty(imageView))
        {
            return;
        }
        final Drawable drawable = AtopediaApplication.getInstance().getResources().getDrawable(drawableResource);
        if(!ValidationUtils.isNotEmpty(drawable))
        {
            return;
        }
        final int padding = (int) AtopediaApplication.getInstance().getResources().getDimension(R.dimen.border_size);
        imageView.setPadding(padding, padding, padding, padding);
        // Content is clipped inside the padding, so the padding shows as a border around the
        // image.
        imageView.setCropToPadding(true);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Padding lies inside these bounds. For example, a 100px drawable with a 4px
                // border leaves 92px for the image.
                params.width = drawable.getIntrinsicWidth();
                params.height = drawable.getIntrinsicHeight();
                imageView.setLayoutParams(params);
            }
        });
    }

    /**
     * Recycle the bitmap if not already recycled
     *
     * @param bitmap bitmap to recycle
     * @return always null
     */
    public static Bitmap recycleBitmap(Bitmap bitmap)
    {
        if(ValidationUtils.isNotEmpty(bitmap))
        {
            if(!bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }
        // Returning null lets callers write bitmap = recycleBitmap(bitmap) and drop the reference
        // in one step.
        return null;
    }
}
