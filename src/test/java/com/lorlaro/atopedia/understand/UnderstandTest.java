/*
 * Runs the Understand screens under Robolectric against a local ArticleServer that serves the
 * files under stubs/articles on port 8089, started fresh for each test between two
 * Screens.restart() calls. Most tests drive the real activities from Home: they open a list,
 * trigger its refresh by hand, and poll the main looper until Volley's answer has been applied to
 * the views. The others call the web-service items, the cache and AtopediaDataStore directly to
 * check how answers are parsed, which cached copy is used, how lists are sorted and how read marks
 * are kept. The helpers at the end cover what Robolectric does not do on its own: drawing frames,
 * dragging a finger, loading images and switching the network off.
 */
package com.lorlaro.atopedia.understand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlaro.atopedia.R;
import com.lorlaro.atopedia.Screens;
import com.lorlaro.atopedia.activity.HomeActivity;
import com.lorlaro.atopedia.activity.understand.ArticleActivity;
import com.lorlaro.atopedia.activity.understand.ArticleListAdapter;
import com.lorlaro.atopedia.activity.understand.ArticlesActivity;
import com.lorlaro.atopedia.core.AtopediaDataStore;
import com.lorlaro.atopedia.core.WebRequestManager;
import com.lorlaro.atopedia.core.data.article.Article;
import com.lorlaro.atopedia.core.data.global.FontType;
import com.lorlaro.atopedia.core.webservice.EQWSCache;
import com.lorlaro.atopedia.core.webservice.EQWSItem;
import com.lorlaro.atopedia.core.webservice.WSAtopedia;
import com.lorlaro.atopedia.core.webservice.WSExpert;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import server.ArticleServer;

/** The Understand jobs, run from Home against the article server stand-in (stubs/server), and their rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnderstandTest {

    /**
     * Static and reassigned inside tests, so stop() always stops whichever server was started
     * last.
     */
    private static ArticleServer server;

    @Before
    public void start() throws Exception {
        Screens.restart();
        // Started after the restart, so each test begins with a live server and a restarted
        // Screens.
        server = new ArticleServer(8089, new File("stubs/articles")).start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        Screens.restart();
    }

    @Test
    public void atopediaListComesFromServerOrItsCachedCopy() throws Exception {
        // The server is down and the device offline at the same time, so the first refresh has
        // neither a live answer nor an earlier copy to fall back on.
        server.stop();
        NetworkInfo network = network(null);
        ListView rows = refresh(openList(R.id.buttonAtopedia));
        // The offline toast is shown and the list stays empty: with nothing cached yet there is
        // nothing to show.
        assertEquals(string(R.string.wserror_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows.getCount());

        server = new ArticleServer(8089, new File("stubs/articles")).start();
        // Puts back the network that network(null) returned, so this refresh reaches the server
        // again.
        network(network);
        rows = refresh(openList(R.id.buttonAtopedia));
        assertEquals(3, rows.getCount());
        View first = rows.getChildAt(0);
        assertEquals("Hydrater la peau", text(first, R.id.textViewTitle));
        assertEquals("Chaque jour, même sans poussée", text(first, R.id.textViewDetail));
        assertEquals("01/03/2024", text(first, R.id.textViewDate));
        ImageView icon = first.findViewById(R.id.imageViewIcon);
        // The icon is loaded after the rows appear, so the test polls until it is a bitmap whose
        // centre pixel is the expected orange.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && centre((BitmapDrawable) icon.getDrawable()) == 0xFFE8913A);
        assertEquals("Le bain", text(rows.getChildAt(1), R.id.textViewTitle));

        // The network stays up here, so the request fails on the server alone; the three rows
        // after a restart must come from the copy cached by the previous refresh.
        server.stop();
        Screens.restart();
        rows = refresh(openList(R.id.buttonAtopedia));
        assertEquals(3, rows.getCount());
        assertEquals("Hydrater la peau", text(rows.getChildAt(0), R.id.textViewTitle));
    }

    @Test
    public void expertBadgeCountsUnreadAndUnreadRowsAreBold() throws Exception {
        Activity home = Screens.launch();
        // The count badge is read from the Understand screen; before any expert list has been
        // fetched it is hidden.
        TextView badge = Screens.click(home, R.id.buttonHomeUnderstand).findViewById(R.id.textViewCount);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // The expert list holds two articles, both unread, so each row title is bold and the badge
        // shows 2.
        ListView rows = refresh(Screens.click(Screens.click(home, R.id.buttonHomeUnderstand), R.id.buttonExpert));
        assertEquals(2, rows.getCount());
        assertEquals(FontType.BOLD.getTypeFace(), ((TextView) rows.getChildAt(0).findViewById(R.id.textViewTitle)).getTypeface());
        badge = Screens.click(home, R.id.buttonHomeUnderstand).findViewById(R.id.textViewCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void readingMarksArticlesReadForGood() throws Exception {
        Activity home = Screens.launch();
        ListView rows = refresh(Screens.click(Screens.click(home, R.id.buttonHomeUnderstand), R.id.buttonExpert));
        // Clicks the second row (position 1), which starts ArticleActivity; the started intent is
        // then fed to Robolectric so that the reading screen is built with it.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        ActivityController<ArticleActivity> reading = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        Screens.idle();
        ArticleActivity article = reading.get();
        ViewPager pager = article.findViewById(R.id.viewPager);
        // The pager opens on the clicked article, which is its last page, so the Next button is
        // hidden.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(html(pager).contains("<h1>Les dermocorticoïdes</h1>"));
        assertEquals(View.INVISIBLE, article.findViewById(R.id.buttonNext).getVisibility());
        // Opening the article has already marked it read, so one of the two is left unread.
        assertEquals("1", ((TextView) Screens.click(home, R.id.buttonHomeUnderstand).findViewById(R.id.textViewCount)).getText().toString());

        // Going back a page marks that page's article (202) read as well.
        article.findViewById(R.id.buttonPrevious).performClick();
        // The page change is animated and only finishes over drawn frames, so each click is
        // followed by a second of frames before the page is checked.
        frames(article);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(AtopediaDataStore.getInstance().isExpertArticleRead(202));
        article.findViewById(R.id.buttonNext).performClick();
        frames(article);
        ImageView picture = article.findViewById(R.id.imageViewIcon);
        assertEquals(1, pager.getCurrentItem());
        // After the frames the picture shows at full opacity on both its view alpha and its image
        // alpha.
        assertEquals(1f, picture.getAlpha(), 0);
        assertEquals(255, picture.getImageAlpha());
        article.findViewById(R.id.buttonPrevious).performClick();
        frames(article);
        // A leftward drag from 80% to 10% of the width moves from page 0 to page 1, where Previous
        // is visible.
        swipe(pager, 0.8f, 0.1f);
        frames(article);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, article.findViewById(R.id.buttonPrevious).getVisibility());
        // To the background: the system parcels the saved state.
        reading.pause();
        Bundle state = new Bundle();
        reading.saveInstanceState(state).stop();
        // writeBundle throws if any saved value cannot be written to a Parcel, so this line fails
        // the test when ArticleActivity saves unparcelable state.
        Parcel.obtain().writeBundle(state);

        Screens.restart();
        home = Screens.launch();
        rows = refresh(Screens.click(Screens.click(home, R.id.buttonHomeUnderstand), R.id.buttonExpert));
        // After a restart both articles are still read: the second row is drawn in the light
        // typeface and the badge is hidden again.
        assertEquals(FontType.LIGHT.getTypeFace(), ((TextView) rows.getChildAt(1).findViewById(R.id.textViewTitle)).getTypeface());
        assertEquals(View.INVISIBLE, Screens.click(home, R.id.buttonHomeUnderstand).findViewById(R.id.textViewCount).getVisibility());
    }

    @Test
    public void pushDeeplinkOpensTheListAboveHomeAndRefreshesIt() throws Exception {
        Screens.launch();
        for (String host : new String[] {"understandexpert", "understandatopy"}) {
            // Each host opens its list; the list is started first and Home is the next started
            // activity, so Home sits beneath the list.
            OneSignal.openNotification(new JSONObject().put("deeplink", "atopedia://" + host));
            ArticlesActivity list = Screens.next();
            assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
            ListView rows = list.findViewById(R.id.listView);
            waitFor(() -> rows.getCount() > 0);
            // The list refreshes by itself once it opens: 2 rows for the expert host and 3 for the
            // atopy host.
            assertEquals(host.equals("understandexpert") ? 2 : 3, rows.getCount());
        }
        // A deeplink that no screen handles opens home.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an intent that no activity resolves throws, so this
        // deeplink must be routed to Home rather than started as it is.
        OneSignal.openNotification(new JSONObject().put("deeplink", "nowhere://x"));
        assertEquals(HomeActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAnswerNeedsVersionAndArticles() {
        for (EQWSItem ws : new EQWSItem[] {new WSAtopedia(new HashMap<>()), new WSExpert(new HashMap<>())}) {
            // An answer needs both "version" and "articles"; other keys such as "more" are
            // accepted, and the parsed JSONObject is kept in data.
            assertTrue(ws.processData("{\"version\":1,\"articles\":[],\"more\":0}"));
            assertTrue(ws.data instanceof JSONObject);
            assertFalse(ws.processData("{\"articles\":[]}"));
            // A rejected answer leaves raw null, and so do markup and an empty body; after these
            // failures the item reports failed data.
            assertNull(ws.raw);
            assertFalse(ws.processData("<html>"));
            assertFalse(ws.processData(""));
            assertTrue(ws.isFailedData());
        }
    }

    @Test
    public void eachServiceFallsBackOnItsOwnCachedCopy() {
        WSExpert live = new WSExpert(new HashMap<>());
        live.processData("{\"version\":1,\"articles\":[{\"art_id\":7}]}");
        // Stores the expert answer; a new WSExpert then loads the same raw text and is marked as
        // cached.
        EQWSCache.getInstance().store(live);
        WSExpert failed = new WSExpert(new HashMap<>());
        EQWSCache.getInstance().load(failed);
        assertTrue(failed.isCachedData());
        assertEquals(live.raw, failed.raw);
        WSAtopedia other = new WSAtopedia(new HashMap<>());
        EQWSCache.getInstance().load(other);
        // The cache gives nothing to a WSAtopedia after only an expert answer was stored: it stays
        // failed and is not marked as coming from the cache.
        assertTrue(other.isFailedData());
        assertFalse(other.fromCache);
    }

    @Test
    public void undatedArticlesComeLastInTheList() throws Exception {
        AtopediaDataStore.getInstance().refreshArticles(new JSONObject("{\"articles\":[{\"art_id\":1,\"title\":\"Le bain\",\"publish_date\":2},"
                + "{\"art_id\":2,\"title\":\"Sans date\"},{\"art_id\":3,\"title\":\"Hydrater\",\"publish_date\":3}]}"));
        ArticleListAdapter list = new ArticleListAdapter(RuntimeEnvironment.getApplication());
        // The list is ordered by publish_date, newest first (3 before 2), and the article with no
        // date comes last.
        assertEquals("Hydrater Le bain Sans date", ((Article) list.getItem(0)).getTitle() + " " + ((Article) list.getItem(1)).getTitle()
                + " " + ((Article) list.getItem(2)).getTitle());
    }

    @Test
    public void readMarksAreCountedKeptAndPruned() throws Exception {
        AtopediaDataStore store = AtopediaDataStore.getInstance();
        store.refreshExpertArticles(new JSONObject("{\"articles\":[{\"art_id\":1,\"publish_date\":1},{\"art_id\":2,\"publish_date\":2},{\"art_id\":3,\"publish_date\":3}]}"));
        store.markExpertArticleRead(2);
        // Marking article 2 twice counts once: of three articles, 2 and 3 are read, so one is
        // unread.
        store.markExpertArticleRead(2);
        store.markExpertArticleRead(3);
        assertEquals(1, store.getUnreadExpertCount());
        Screens.restart();
        store = AtopediaDataStore.getInstance();
        // Read marks outlast a restart of Screens.
        assertTrue(store.isExpertArticleRead(2) && store.isExpertArticleRead(3));
        store.refreshExpertArticles(new JSONObject("{\"articles\":[{\"art_id\":1,\"publish_date\":1},{\"art_id\":2,\"publish_date\":2}]}"));
        // A refresh without article 3 drops its mark, while the mark on 2 stays, leaving article 1
        // as the only unread one.
        assertFalse(store.isExpertArticleRead(3));
        assertEquals(1, store.getUnreadExpertCount());
    }


    /** Sets the device's active network (null: offline) and returns the one it had. */
    private static NetworkInfo network(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        // A null value makes getActiveNetworkInfo() return null, which the app takes as being
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(info);
        return before;
    }

    /** Home, Understand, then the list behind the given button. */
    private static ArticlesActivity openList(int button) {
        return Screens.click(Screens.click(Screens.launch(), R.id.buttonHomeUnderstand), button);
    }

    /**
     * Pulls the list down and waits for the answer. The pull's end calls the layout's refresh listener from its
     * spinner animation, which runs only in frames a device draws, so the listener is called here.
     */
    private static ListView refresh(ArticlesActivity list) throws InterruptedException {
        SwipeRefreshLayout layout = list.findViewById(R.id.swipeRefreshLayout);
        list.onRefresh();
        // The layout stops refreshing once the answer, good or failed, has been handled.
        waitFor(() -> !layout.isRefreshing());
        return list.findViewById(R.id.listView);
    }

    /** Lets the main looper run until the condition holds (Volley answers from its own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 30 ms real sleep, for Volley's threads, and 100 ms of main-looper
        // time, for its callbacks: about 3 s of real time and 10 s of looper time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Reaching here with the condition still false fails the test, rather than letting it go
        // on with stale views.
        assertTrue(condition.getAsBoolean());
    }

    /** The HTML loaded in the pager's pages. */
    private static String html(ViewPager pager) {
        StringBuilder html = new StringBuilder();
        // Only pages the pager has already created are its children, so pages further away
        // contribute nothing.
        for (int i = 0; i < pager.getChildCount(); i++) {
            html.append(shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data);
        }
        return html.toString();
    }

    /** Shows a second of frames of the screen (the host draws them; scrolls move on with each). */
    private static void frames(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the activity must have been laid out
        // before this is called.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            // 60 steps of 16 ms, about one second at 60 frames a second; each draw lets animations
            // and scrolls advance by that step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(canvas);
        }
    }

    /** Drags a finger across the view's middle, from and to the given fractions of its width. */
    private static void swipe(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // 11 events 10 ms apart: DOWN at i = 0, UP at i = 10 and MOVE in between.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // With from 0.8, to 0.1 and a width of 1000 px, x goes 800, 730, 660 and so on down to
            // 100.
            float x = (from + (to - from) * i / 10) * view.getWidth();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, view.getHeight() / 2f, 0));
        }
    }

    /** The colour at the centre of the image (creme.png is an orange triangle). */
    private static int centre(BitmapDrawable image) {
        // Reads the pixel at (width / 2, height / 2) of the loaded bitmap.
        return image.getBitmap().getPixel(image.getBitmap().getWidth() / 2, image.getBitmap().getHeight() / 2);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
