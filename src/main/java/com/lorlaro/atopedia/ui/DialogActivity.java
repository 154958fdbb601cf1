/*
 * BaseActivity variant for screens shown as dialogs, where a touch outside the window finishes the
 * activity. On tablets setContentView resizes the content view to 70% of the display width and 80%
 * of its height, centered. It then recolors the title and close button, replacing the tint
 * BaseActivity already applied. Setting the title on tablets writes straight into the action bar
 * title view; on phones it defers to BaseActivity.
 */
package com.lorlaro.atopedia.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;

@SuppressLint("Registered")
public class DialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFinishOnTouchOutside(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppUtils.logDebug("Orientation change");
    }

    @Override
    public void setContentView(int layoutResID) {
        // BaseActivity's setContentView has already tinted the action bar by package;
        // applyThemeColors below runs afterward and replaces the title color.
        super.setContentView(layoutResID);

        if (isTablet()) {
            if (findViewById(android.R.id.content) != null) {
                // get window dimensions
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // set size depending on specific ratios
                float heightRatio = 0.8f;
                float widthRatio = 0.7f;

                View mContentView = findViewById(android.R.id.content);
                // The cast requires the content view's layout params to be LinearLayout params.
                LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) mContentView
                        .getLayoutParams());

                // Example: a 2560x1600 landscape display gives height 1600*0.8 = 1280 and width
                // 2560*0.7 = 1792 pixels.
                lp.height = (int) (height * heightRatio);

                lp.width = (int) (width * widthRatio);

                lp.gravity = Gravity.CENTER;
                mContentView.setLayoutParams(lp);
            }
        }

        applyThemeColors();
    }

    @Override
    public void setTitle(int titleId) {
        // On phones the int form goes through BaseActivity, which resolves the string and calls
        // back into setTitle(CharSequence) below; both paths end in the same title TextView.
        if (!isTablet()) {
            super.setTitle(titleId);
        } else {
            this.setTitle(this.getString(titleId));
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (!isTablet()) {
            super.setTitle(title);
        } else {
            TextView textView = (TextView) findViewById(R.id.textViewActionBarTitle);
            if (ValidationUtils.isNotEmpty(textView)) {
                textView.setText(title);
            }
        }
    }

    /**
     * Screens whose class name ends in ContactActivity or PersonActivity get a white title and an
     * untouched close button. All others get a dark blue title, and their close button gets a dark
     * blue background and a white icon.
     */
    private void applyThemeColors() {
        TextView textViewTitle = (TextView) findViewById(R.id.textViewActionBarTitle);
        if (ValidationUtils.isNotEmpty(textViewTitle)) {
            AppUtils.logDebug("Class : " + getClass().getName());
            if (getClass().getName().endsWith("ContactActivity") || getClass().getName().endsWith("PersonActivity")) {
                textViewTitle.setTextColor(getResources().getColor(R.color.atopedia_white));
            } else {
                textViewTitle.setTextColor(getResources().getColor(R.color.atopedia_blue_dark));

                ImageButton closeButton = (ImageButton) findViewById(R.id.buttonClose);
                if (ValidationUtils.isNotEmpty(closeButton)) {

                    // Background and icon are tinted separately, so the icon stays white over the
                    // dark blue background.
                    closeButton
                            .getBackground()
                            .setColorFilter(
                                    getResources().getColor(
                                            R.color.atopedia_blue_dark),
                                    Mode.SRC_ATOP);
                    closeButton.setColorFilter(
                            getResources().getColor(R.color.atopedia_white),
                            Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Closes the dialog; the signature fits an android:onClick handler.
     */
    public void buttonCloseClicked(View v) {
        finish();
    }
}
