/*
 * List adapter over the main articles in the data store, kept in the same sorted-then-reversed
 * order that ArticleActivity uses, so a row position matches a pager position.
 * notifyDataSetChanged is overridden to reload the list from the store before notifying, so
 * callers refresh it by calling that method; the constructor calls it for the first load. getView
 * reuses rows through a ViewHolder and fills the icon, title, subtitle and date, with fallbacks
 * for empty values.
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
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlaro.atopedia.AtopediaApplication;
import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.WebRequestManager;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.util.DateHelper;
import com.lorlaro.atopedia.core.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArticleListAdapter extends BaseAdapter
{
    /**
     * Local copy of the store's list, replaced on each notifyDataSetChanged call.
     */
    private List<Article> articles;
    private LayoutInflater inflater;

    public ArticleListAdapter(Context context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        articles = new ArrayList<Article>();
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Clearing before addAll replaces the contents, so repeated calls never duplicate rows.
        articles.clear();
        articles.addAll(AtopediaDataStore.getInstance().getArticles());
        Collections.sort(articles);
        Collections.reverse(articles);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return articles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position, not the article's id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if(view == null)
        {
            // Only a new row is inflated and wired up; recycled rows keep their holder and icon
            // sizing.
            view = inflater.inflate(R.layout.itemview_atopedia, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.icon = (NetworkImageView) view.findViewById(R.id.imageViewIcon);
            holder.icon.setDefaultImageResId(R.drawable.ic_article_default);
            holder.icon.setErrorImageResId(R.drawable.ic_article_default);
            final ImageView iconView = holder.icon;
            // One-shot listener that sizes the icon once its width is known.
            holder.icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Removed first so it runs only once; setLayoutParams below would otherwise
                    // trigger another layout pass and another call.
                    iconView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Drawable resizableDrawable = AtopediaApplication.getInstance().getResources().getDrawable(R.drawable.ic_article_default);
                    float width = iconView.getWidth();
                    // Keep the default drawable's aspect ratio (integer arithmetic)
                    float height = iconView.getWidth() * resizableDrawable.getIntrinsicHeight() / resizableDrawable.getIntrinsicWidth();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iconView.getLayoutParams();
                    layoutParams.width = (int) width;
                    layoutParams.height = (int) height;
                    iconView.setLayoutParams(layoutParams);
                }
            });

            holder.date = (TextView) view.findViewById(R.id.textViewDate);
            holder.detail = (TextView) view.findViewById(R.id.textViewDetail);
            holder.title = (TextView) view.findViewById(R.id.textViewTitle);

            view.setTag(holder);
        }

        Article article = (Article) getItem(position);

        ViewHolder holder = (ViewHolder) view.getTag();

        String urlString = article.getImageUrl();
        // Set on every bind so a recycled row never keeps the previous article's image.
        holder.icon.setImageUrl(urlString, WebRequestManager.getInstance().getImageLoader());

        // Each field is first reset to its fallback and then overwritten when data is present,
        // because a recycled row still holds the old values.
        holder.title.setText(R.string.article_error_data);
        if(ValidationUtils.isNotEmpty(article.getTitle()))
        {
            holder.title.setText(article.getTitle());
        }

        holder.detail.setVisibility(View.GONE);
        if(ValidationUtils.isNotEmpty(article.getSubTitle()))
        {
            holder.detail.setText(article.getSubTitle());
            holder.detail.setVisibility(View.VISIBLE);
        }

        holder.date.setText(R.string.article_error_data);
        if(ValidationUtils.isNotEmpty(article.getPublishDate()))
        {
            holder.date.setText(DateHelper.formatDateRes(article.getPublishDate(), R.string.format_date_ddmmyyyy));
        }

        return view;
    }

    /**
     * Caches the row's child views, so findViewById runs only once per inflated row.
     */
    private class ViewHolder
    {
        private NetworkImageView icon;
        private TextView title;
        private TextView detail;
        private TextView date;
    }
}
