/*
 * Shows the home layout and opens one of three screens, each through an explicit intent. Each
 * screen has its own public handler that takes one View, the shape that Android requires for a
 * layout's onClick attribute. No handler calls finish, so Back from any opened screen returns
 * here.
 */
package com.lorlaro.atopedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.follow.PersonsActivity;
import com.lorlaro.atopedia.activity.play.PlayActivity;
import com.lorlaro.atopedia.activity.understand.UnderstandActivity;
import com.lorlaro.atopedia.ui.BaseActivity;

/**
 * The hub: leads to Understand, Follow and Play.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    public void buttonUnderstandClicked(View v) {
        startActivity(new Intent(this, UnderstandActivity.class));
    }

    public void buttonFollowClicked(View v) {
        startActivity(new Intent(this, PersonsActivity.class));
    }

    public void buttonPlayClicked(View v) {
        startActivity(new Intent(this, PlayActivity.class));
    }
}
