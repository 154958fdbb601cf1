/*
 * Lists either the main or the expert articles, chosen by the intent's type extra, with
 * pull-to-refresh. The main type uses ArticleListAdapter and the expert type uses ArticleAdapter;
 * both are reloaded through notifyDataSetChanged on resume and after each refresh. A refresh calls
 * the matching web service: on success the store is refreshed from the JSON, on failure any server
 * message is shown, and both paths stop the spinner. Tapping a row opens ArticleActivity with the
 * type and the article's id.
 */
package com.lorlaro.atopedia.activity.understand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.core.AppSettings;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.WebRequestManager;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.util.ValidationUtils;
import com.lorlaro.atopedia.core.webservice.EQWSItem;
import com.lorlaro.atopedia.core.webservice.EQWSRequest;
import com.lorlaro.atopedia.ui.BaseActivity;

import org.json.JSONObject;

public class ArticlesActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener
{
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private BaseAdapter adapter;

    private boolean atopediaType;
    private String articlesType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        setTitle(R.string.actionbar_understand);

        atopediaType = true;
        if(getIntent() != null && getIntent().getExtras() != null)
        {
            // Only the expert URL, compared without case, switches to expert; any other value
            // keeps the main type. With no extras at all, articlesType stays null, so onResume
            // logs no event.
            articlesType = getIntent().getExtras().getString("EXTRAS_ARTICLES_TYPE", AppSettings.atopediaWsUrl);
            if(articlesType.equalsIgnoreCase(AppSettings.expertWsUrl))
            {
                atopediaType = false;
            }
        }
        if(atopediaType)
        {
            setSubtitle(R.string.understand_atopedia_title);
        }
        else
        {
            setSubtitle(R.string.understand_expert_title);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);

        listView = (ListView) findViewById(R.id.listView);
        TextView emptyTextView = (TextView) findViewById(R.id.textViewEmpty);
        listView.setEmptyView(emptyTextView);
        if(atopediaType)
        {
            adapter = new ArticleListAdapter(this);
        }
        else
        {
            adapter = new ArticleAdapter(this);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Refresh is enabled only at the very top of the list. For example, if
                // firstVisibleItem is 0 but the first child's top is -12, the list is scrolled
                // slightly and the swipe is disabled.
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
            }
        });

        // Refresh right away when opened from a notification
        Boolean fromNotification = getIntent().getBooleanExtra("extrasFromNotification", false);
        // A notification launch refreshes right away, using the same path as a swipe.
        if(fromNotification)
        {
            onRefresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads from the store on each return, for example after articles were marked read in
        // ArticleActivity.
        adapter.notifyDataSetChanged();

        if (AppSettings.atopediaWsUrl.equals(articlesType))
        {
            analytics.logEvent("ComprendreAtopedia", null);
        }
        else if (AppSettings.expertWsUrl.equals(articlesType))
        {
            analytics.logEvent("ComprendreExperts", null);
        }
    }

    @Override
    public void onRefresh()
    {
        // The spinner is turned on here because onRefresh is also called directly from onCreate,
        // not only by a swipe.
        refreshLayout.setRefreshing(true);

        if(atopediaType)
        {
            loadAtopediaArticles();
        }
        else
        {
            loadExpertArticles();
        }
    }

    public void loadAtopediaArticles()
    {
        EQWSRequest.Callback callback = new EQWSRequest.Callback()
        {
            @Override
            public void onSuccess(EQWSItem response)
            {
                // The response data is cast to a JSONObject and handed to the store, and the list
                // is then reloaded from the store.
                JSONObject json = (JSONObject) response.data;
                AtopediaDataStore.getInstance().refreshArticles(json);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(EQWSItem response)
            {
                if(ValidationUtils.isNotEmpty(response.getServerErrorMessage()))
                {
                    showToast(response.getServerErrorMessage());
                }
                // On failure the list is still reloaded and the spinner stopped, so the screen
                // shows whatever the store holds.
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        };

        WebRequestManager.getInstance().requestAtopedia(callback);
    }

    /**
     * Same flow as loadAtopediaArticles, using the expert request and the expert store.
     */
    public void loadExpertArticles()
    {
        EQWSRequest.Callback callback = new EQWSRequest.Callback()
        {
            @Override
            public void onSuccess(EQWSItem response)
            {
                JSONObject json = (JSONObject) response.data;
                AtopediaDataStore.getInstance().refreshExpertArticles(json);
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(EQWSItem response)
            {
                if(ValidationUtils.isNotEmpty(response.getServerErrorMessage()))
                {
                    showToast(response.getServerErrorMessage());
                }
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        };

        WebRequestManager.getInstance().requestExpert(callback);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The cast assumes that both adapters return Article items.
        Object item = adapter.getItem(position);
        if(ValidationUtils.isNotEmpty(item))
        {
            Article article = (Article)item;
            Intent intent = new Intent(this, ArticleActivity.class);
            if(atopediaType)
            {
                intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.atopediaWsUrl);
            }
            else
            {
                intent.putExtra("EXTRAS_ARTICLES_TYPE", AppSettings.expertWsUrl);
            }
            // ArticleActivity finds the article in its own sorted list by comparing it with
            // Article.getEmpty built from this id.
            intent.putExtra("EXTRAS_ARTICLE_ID", article.getArtId());
            startActivity(intent);
        }
    }
}
