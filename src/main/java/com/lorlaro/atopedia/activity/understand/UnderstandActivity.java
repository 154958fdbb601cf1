/*
 * Entry screen with two buttons, each opening ArticlesActivity for the main or the expert
 * articles, and a badge with the number of unread expert articles. The badge is updated in
 * onCreate and again on each onResume, so it reflects articles read on other screens. A one-shot
 * layout listener shifts the badge up and left by half its own width and height once its size is
 * known.
 */
package com.lorlaro.atopedia.activity.understand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.ui.BaseActivity;

public class UnderstandActivity extends BaseActivity {
    private TextView countView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_understand);
        setTitle(R.string.actionbar_understand);

        countView = (TextView) findViewById(R.id.textViewCount);
        updateUnreadCount();
        countView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first so the margin shift runs only once; setLayoutParams would
                // otherwise trigger another layout pass and shift the badge again.
                countView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) countView.getLayoutParams();
                // For example, a 40 by 30 badge gets a left margin of -20 and a top margin of -15.
                params.setMargins(-countView.getWidth() / 2, -countView.getHeight() / 2, 0, 0);
                countView.setLayoutParams(params);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateUnreadCount();
    }

    public void updateUnreadCount()
    {
        int unreadCount = AtopediaDataStore.getInstance().getUnreadExpertCount();
        // A count of zero or less hides the badge; INVISIBLE keeps its layout space.
        if(unreadCount <= 0)
        {
            countView.setVisibility(View.INVISIBLE);
        }
        else
        {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.format("%d", unreadCount));
        }
    }

    public void buttonAtopediaClicked(View view)
    {
        Intent intent = new Intent(this, ArticlesActivity.class);
        intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.atopediaWsUrl);
        startActivity(intent);
    }

    public void buttonExpertClicked(View view)
    {
        Intent intent = new Intent(this, ArticlesActivity.class);
        intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.expertWsUrl);
        startActivity(intent);
    }
}
