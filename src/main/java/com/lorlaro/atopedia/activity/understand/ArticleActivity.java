/*
 * Shows the articles of one list, either the main list or the expert list, one at a time in a
 * swipeable pager, with a tilted header icon that fades while the user drags between pages.
 * onCreate picks the list from the intent's type extra, sorts it and reverses it, and finds the
 * starting article from the id extra; if no article is found it shows an alert that goes back. The
 * pager adapter creates an ArticleFragment for each position and passes it the whole list, that
 * position and the type, and each fragment renders its article as HTML. The page listener keeps
 * currentIndex in step with the pager and calls showCurrentArticle, which updates the arrows,
 * marks the article read and reloads the icon.
 */
package com.lorlaro.atopedia.activity.understand;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OneSignal;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.activity.follow.PersonsActivity;
import com.lorlaro.atopedia.activity.play.PlayActivity;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.WebRequestManager;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.util.AppUtils;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.BaseActivity;
import com.lorlaro.atopedia.ui.EQWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ArticleActivity extends BaseActivity
{
    private ImageButton nextButton;
    private ImageButton previousButton;
    private NetworkImageView iconImage;
    private LinearLayout iconLayout;
    private ViewPager viewPager;

    /**
     * Raw type extra, compared with the two AppSettings service URLs; it is also passed to each
     * fragment for analytics.
     */
    private String articlesType;
    private List<Article> articles;
    /**
     * True selects the main list and its read marker, false selects the expert list and the expert
     * read marker.
     */
    private boolean atopediaType;
    /**
     * Position in articles of the page being shown; it stays -1 until the start article is found.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        setTitle(R.string.actionbar_understand);

        // Defaults that survive when the type extra matches neither URL: the list stays empty,
        // indexOf gives -1 and the alert path runs.
        atopediaType = true;
        articles = new ArrayList<>();
        currentIndex = -1;

        String title = "";
        if(getIntent() != null && getIntent().getExtras() != null)
        {
            // A missing extra falls back to the empty string, which matches neither URL.
            articlesType = getIntent().getExtras().getString("EXTRAS_ARTICLES_TYPE", "");
            if (articlesType.equalsIgnoreCase(AppSettings.atopediaWsUrl))
            {
                title = getString(R.string.understand_atopedia_title);
                atopediaType = true;
                articles.addAll(AtopediaDataStore.getInstance().getArticles());
            }
            else if (articlesType.equalsIgnoreCase(AppSettings.expertWsUrl))
            {
                title = getString(R.string.understand_expert_title);
                atopediaType = false;
                articles.addAll(AtopediaDataStore.getInstance().getExpertArticles());
            }
            // Sorts by Article's natural order, then reverses it, so the list runs in descending
            // order; positions are computed on this order.
            Collections.sort(articles);
            Collections.reverse(articles);

            int articleId = getIntent().getExtras().getInt("EXTRAS_ARTICLE_ID", -1);
            // indexOf uses equals, so this finds the article matching the probe built from articleId.
            // It gives -1 when none matches, including when the id extra is absent.
            currentIndex = articles.indexOf(Article.getEmpty(articleId));
        }

        // Buttons, icon and pager are bound only on the success branch; showCurrentArticle and
        // changeArticle rely on it having run.
        if (currentIndex < 0)
        {
            // On an unknown type or an unknown article id, the only exit is the alert, whose
            // button goes back.
            showAlert(R.string.alertview_title_infos, R.string.alertview_error_article, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
        }
        else
        {
            setSubtitle(title);
            nextButton = (ImageButton) findViewById(R.id.buttonNext);
            previousButton = (ImageButton) findViewById(R.id.buttonPrevious);

            iconImage = (NetworkImageView) findViewById(R.id.imageViewIcon);
            // The placeholder is the default and the error image, and is also shown at once before
            // any URL is loaded.
            iconImage.setErrorImageResId(R.drawable.ic_article_default);
            iconImage.setDefaultImageResId(R.drawable.ic_article_default);
            iconImage.setImageResource(R.drawable.ic_article_default);
            iconImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            iconLayout = (LinearLayout) findViewById(R.id.ll_understand_icon);
            iconLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Tilts the icon block five degrees counter-clockwise.
            iconLayout.setRotation(-5);

            viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(new ArticlePagerAdapter(getFragmentManager()));
            // Opens the pager on the article that was found by id.
            viewPager.setCurrentItem(currentIndex, true);

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    // Case where the offset is zero and the page, the pager and currentIndex all
                    // agree.
                    if (0 == positionOffset && currentIndex == position && currentIndex == viewPager.getCurrentItem())
                    {
                        // Already settled on the current page: nothing to update
                    }
                    else if (0 == positionOffset)
                    {
                        // The offset is zero but the pager's item differs from currentIndex, so
                        // the pager has settled on a new page; that page is adopted and the header
                        // is refreshed.
                        currentIndex = viewPager.getCurrentItem();

                        showCurrentArticle();
                    }
                    else if (currentIndex == position)
                    {
                        // position equals currentIndex, so the drag goes toward the next page and
                        // the icon fades out as the offset grows. The offset is rounded to two
                        // places; the English locale keeps a dot as the decimal separator, which
                        // parseFloat needs. For example, 0.456 becomes "0.46", so alpha is 0.54.
                        float newPositionOffset = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", positionOffset));
                        float alpha = 1 - newPositionOffset;

                        if (alpha <= 0)
                        {
                            alpha = 0;
                        }

                        iconImage.setAlpha(alpha);
                    }
                    else
                    {
                        // position is left of currentIndex, so the drag goes back toward the
                        // previous page; the offset falls from 1 toward 0, and alpha follows it,
                        // so the icon fades out. For example, an offset of 0.3 gives alpha 0.3.
                        float newPositionOffset = Float.parseFloat(String.format(Locale.ENGLISH, "%.2f", positionOffset));
                        float alpha = newPositionOffset;

                        if (alpha <= 0)
                        {
                            alpha = 0;
                        }

                        iconImage.setAlpha(alpha);
                    }
                }

                @Override
                public void onPageSelected(int position)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                }
            });

            showCurrentArticle();
        }
    }

    /**
     * Click handler for both arrows; it clamps the target to the range from 0 to size minus 1. For
     * example, with 5 articles, a tap on next at position 4 computes 5, which is clamped back to
     * 4. Other view ids leave the position unchanged. It needs the pager bound in onCreate.
     * currentIndex is not changed here; the page listener updates it.
     */
    public void changeArticle(View view)
    {
        int position = viewPager.getCurrentItem();
        if(view.getId() == R.id.buttonNext)
        {
            position++;
            if(position >= articles.size())
            {
                position = articles.size() - 1;
            }
        }
        else if(view.getId() == R.id.buttonPrevious)
        {
            position--;
            if(position < 0)
            {
                position = 0;
            }
        }
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Opens the play screen on top of this one.
     */
    public void buttonGameClicked(View view)
    {
        Intent intent = new Intent(this, PlayActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the persons screen on top of this one.
     */
    public void buttonCalendarClicked(View view)
    {
        Intent intent = new Intent(this, PersonsActivity.class);
        startActivity(intent);
    }

    /**
     * Next is hidden on the last article and previous on the first, so both are hidden when the
     * list has only one article. The article is marked read in the store of its type, by its id.
     * The icon is then reloaded, and any fade left by a drag is undone.
     */
    public void showCurrentArticle()
    {
        nextButton.setVisibility(View.VISIBLE);
        if(currentIndex >= articles.size() - 1)
        {
            nextButton.setVisibility(View.INVISIBLE);
        }

        previousButton.setVisibility(View.VISIBLE);
        if(currentIndex <= 0)
        {
            previousButton.setVisibility(View.INVISIBLE);
        }

        Article currentArticle = articles.get(currentIndex);
        if (atopediaType)
        {
            AtopediaDataStore.getInstance().markArticleRead(currentArticle.getArtId());
        }
        else
        {
            AtopediaDataStore.getInstance().markExpertArticleRead(currentArticle.getArtId());
        }

        String urlString = currentArticle.getImageUrl();
        // With no URL the placeholder stays as the default image; with a URL the default is 0, so
        // nothing is drawn until the image arrives.
        if (!ValidationUtils.isNotEmpty(urlString)) {
            iconImage.setDefaultImageResId(R.drawable.ic_article_default);
        } else {
            iconImage.setDefaultImageResId(0);
        }

        // Drops the previous article's bitmap before the new URL is requested.
        iconImage.setImageBitmap(null);
        iconImage.setImageUrl(urlString, WebRequestManager.getInstance().getImageLoader());

        // A drag may have left the icon partly transparent; alpha returns to 1 when the fade-in
        // starts, so the animation plays on an opaque view.
        if(iconImage.getAlpha() < 1)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.article_image_fade);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    iconImage.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            iconImage.clearAnimation();
            iconImage.startAnimation(animation);
        }

        // Same restore for the icon container, which is also guarded with isNotEmpty.
        if(ValidationUtils.isNotEmpty(iconLayout) && iconLayout.getAlpha() < 1)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.article_image_fade);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    iconLayout.setAlpha(1);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            iconLayout.clearAnimation();
            iconLayout.startAnimation(animation);
        }
    }

    /**
     * Each call builds a new fragment; the "EXTRAS_ARTICLE_ID" key carries the pager position, not
     * an article id. The cast to ArrayList holds because onCreate creates articles as an
     * ArrayList.
     */
    private class ArticlePagerAdapter extends FragmentPagerAdapter
    {

        public ArticlePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            ArticleFragment currentFragment = new ArticleFragment();
            // The icon container becomes the fade view that the fragment hands to its web view on
            // phones.
            currentFragment.setFadeView(iconLayout);
            Bundle args = new Bundle();
            args.putInt("EXTRAS_ARTICLE_ID", position);
            args.putSerializable("EXTRAS_ARTICLES", (ArrayList<Article>) articles);
            args.putSerializable("type", articlesType);
            currentFragment.setArguments(args);
            return currentFragment;
        }

        @Override
        public int getCount()
        {
            return articles.size();
        }
    }

    /**
     * Reads its position, list and type from the arguments in onCreate, then builds the page view
     * from a template.
     */
    @SuppressLint("ValidFragment")
    public static class ArticleFragment extends Fragment
    {
        private String type;
        private List<Article> articles;
        private Article article;
        private View fadeView;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            int position = getArguments().getInt("EXTRAS_ARTICLE_ID");
            articles = (List<Article>) getArguments().getSerializable("EXTRAS_ARTICLES");
            type = getArguments().getString("type");

            // A position past the end falls back to the last article.
            if(position >= articles.size())
            {
                position = articles.size()-1;
            }

            article = articles.get(position);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_article, container, false);

            EQWebView webView = (EQWebView) view.findViewById(R.id.webView);
            // Only on non-tablets is the web view scrolled to the top and linked to the fade view.
            if (!((BaseActivity) getActivity()).isTablet())
            {
                webView.scrollTo(0,0);
                webView.setFadeView(fadeView);
            }

            String defaultText = getString(R.string.article_error_data);
            // Title and text each fall back to the error string when they are empty.
            String title = ValidationUtils.isNotEmpty(article.getTitle()) ? article.getTitle() : defaultText;
            String text = getString(R.string.article_error_data);
            text = ValidationUtils.isNotEmpty(article.getText()) ? article.getText() : text;

            // The template is read from assets and must hold two %s slots, for the title and then
            // the text; an empty result uses the inline fallback.
            String template = AppUtils.readAssetText("html/comprendreArticleTemplate.html");
            if(!ValidationUtils.isNotEmpty(template))
            {
                template = "<html><body>%s<br><br>%s</body></html>";
            }

            text = String.format(template, title, text);

            webView.setHtml(text);

            // Sets the OneSignal tag "info" to "true" each time a page view is created.
            OneSignal.sendTag("info","true");

            return view;
        }

        public void setFadeView(View fadeView) {
            this.fadeView = fadeView;
        }

        /**
         * Logs one analytics event with the title and the formatted publish date; the event name
         * depends on the type, and a type that matches neither URL exactly logs nothing.
         */
        @Override
        public void onResume()
        {
            super.onResume();

            Bundle params = new Bundle();
            params.putString("Titre", article.getTitle());
            params.putString("Date", AtopediaApplication.formatDate(article.getPublishDate().getTime()));

            if(AppSettings.atopediaWsUrl.equals(type))
            {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("ComprendreAtopediaArticle", params);
            }
            else if(AppSettings.expertWsUrl.equals(type))
            {
                FirebaseAnalytics.getInstance(getActivity()).logEvent("ComprendreExpertsArticle", params);
            }
        }
    }
}
