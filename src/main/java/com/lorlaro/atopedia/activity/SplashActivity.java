/*
 * Shows the splash layout and, 1500 ms later, replaces itself with the home screen using a custom
 * enter and exit animation.
 */
package com.lorlaro.atopedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.ui.BaseActivity;

/**
 * The launcher: shows the splash screen, then goes on to the home screen.
 */
public class SplashActivity extends BaseActivity {

    private static final long SPLASH_DELAY = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A Handler built without arguments posts to the looper of the thread that creates it,
        // here the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
                // Finishing removes the splash from the back stack, so Back on the home screen
                // leaves the app instead of coming back here.
                finish();
            }
        }, SPLASH_DELAY);
    }
}
