/*
 * Feeds a list view with the expert articles from AtopediaDataStore, shown in the reverse of
 * Article's natural order. The constructor and every later refresh go through the overridden
 * notifyDataSetChanged, which rebuilds the backing list from the store before observers are told,
 * so callers refresh only by calling that method. getView inflates a row once and keeps its child
 * views in a ViewHolder tag. It sizes the image to the default drawable's aspect ratio after first
 * layout and fills title, subtitle and date with fallbacks. Text is bold while the store reports
 * the article unread and light once read.
 */
package com.lorlaro.atopedia.activity.understand;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.WebRequestManager;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.ui.EQTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArticleAdapter extends BaseAdapter {

    private LayoutInflater               inflater;

    /**
     * Owned by the adapter and refilled on each refresh, so a position is only meaningful until
     * the next notifyDataSetChanged call.
     */
    private List<Article>                articles;

    /**
     * Stored as the row's tag so a recycled row reuses its child views without new findViewById
     * lookups.
     */
    private class ViewHolder {
        private EQTextView      title;
        private EQTextView      detail;
        private EQTextView      date;
        private NetworkImageView image;
    }

    public ArticleAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.articles = new ArrayList<Article>();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        articles.clear();
        articles.addAll(AtopediaDataStore.getInstance().getExpertArticles());
        // Sorting with Article's own compareTo and then reversing gives descending order, so the
        // article that compares greatest comes first.
        Collections.sort(articles);
        Collections.reverse(articles);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across refreshes that re-sort the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itemview_expert, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imageViewIcon);
            viewHolder.image.setDefaultImageResId(R.drawable.ic_article_default);
            viewHolder.image.setErrorImageResId(R.drawable.ic_article_default);
            final ImageView image = viewHolder.image;
            // The image width is only known after layout, so this waits for the first global
            // layout and removes itself to run once per inflated row. Height = width × drawable
            // height / drawable width in integer math, e.g. width 301 with a 100×50 drawable gives
            // 15050 / 100 = 150.
            viewHolder.image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Drawable defaultImage = AtopediaApplication.getInstance().getResources()
                            .getDrawable(R.drawable.ic_article_default);
                    float layoutWidth = image.getWidth();
                    float layoutHeight = (image.getWidth() * defaultImage.getIntrinsicHeight() / defaultImage
                            .getIntrinsicWidth());
                    // The cast relies on the image's parent in itemview_expert being a
                    // LinearLayout.
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();
                    layoutParams.width = (int) layoutWidth;
                    layoutParams.height = (int) layoutHeight;
                    image.setLayoutParams(layoutParams);
                }
            });
            viewHolder.date = (EQTextView) convertView.findViewById(R.id.textViewDate);
            viewHolder.detail = (EQTextView) convertView.findViewById(R.id.textViewDetail);
            viewHolder.title = (EQTextView) convertView.findViewById(R.id.textViewTitle);
            convertView.setTag(viewHolder);
        }
        Article article = (Article) this.getItem(position);
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        String url = article.getImageUrl();
        viewHolder.image.setImageUrl(url, WebRequestManager.getInstance().getImageLoader());
        // Fallback text is set first so a recycled row never keeps the previous article's title or
        // date when this article lacks one; the subtitle is hidden for the same reason.
        viewHolder.title.setText(R.string.article_error_data);
        if (ValidationUtils.isNotEmpty(article.getTitle())) {
            viewHolder.title.setText(article.getTitle());
        }
        viewHolder.detail.setVisibility(View.GONE);
        if (ValidationUtils.isNotEmpty(article.getSubTitle())) {
            viewHolder.detail.setText(article.getSubTitle());
            viewHolder.detail.setVisibility(View.VISIBLE);
        }
        viewHolder.date.setText(R.string.article_error_data);
        if (ValidationUtils.isNotEmpty(article.getPublishDate())) {
            viewHolder.date.setText(DateHelper.formatDateRes(article.getPublishDate(), R.string.format_date_ddmmyyyy));
        }
        List<EQTextView> textViews = new ArrayList<EQTextView>();
        textViews.add(viewHolder.date);
        textViews.add(viewHolder.detail);
        textViews.add(viewHolder.title);
        // Both branches set a typeface, so a recycled row never keeps the weight of the article it
        // showed before.
        boolean showBold = !AtopediaDataStore.getInstance().isExpertArticleRead(article.getArtId());

        for (EQTextView textView : textViews) {
            if (showBold) {
                textView.setTypeface(FontType.BOLD.getTypeFace());
            } else {
                textView.setTypeface(FontType.LIGHT.getTypeFace());
            }
        }
        return convertView;
    }
}
