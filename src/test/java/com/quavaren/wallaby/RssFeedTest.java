/*
 * Drives the RSS feed screen end to end under Robolectric. Each test serves the RSS string, or an
 * HTML page, from PanelsHost's local server and launches the app with a feature built by
 * settings(). It waits for the fragment to fill, then taps rows or buttons, or moves the activity
 * through its lifecycle, and checks what is shown or stored. The helpers chain: launch serves the
 * feed and calls waitForList, tap clicks a row and waits until the activity's content fragment
 * changes, and currentPage reads the view of the pager's shown item. Before each test the media
 * service is bound and the static feed cache is emptied, and after it the host is closed.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * RSS feeds, their item pages, favourites and web links, from the app's start with the feed served
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {
    /**
     * Items sit out of date order: Oldest is 6 Jan, Middle 7 Jan and Newest 8 Jan, so a list
     * reading Newest, Middle, Oldest proves it is sorted by pubDate and not by position. Only
     * Newest has a description, and its escaped markup reaches the parser as <b>Big</b> news.
     */
    static final String RSS = "<rss><channel>"
            + "<item><title>Middle</title><link>http://127.0.0.1/m</link><pubDate>Tue, 07 Jan 2025 10:00:00 +0000</pubDate></item>"
            + "<item><title>Oldest</title><link>http://127.0.0.1/o</link><pubDate>Mon, 06 Jan 2025 10:00:00 +0000</pubDate></item>"
            + "<item><title>Newest</title><link>http://127.0.0.1/n</link><pubDate>Wed, 08 Jan 2025 10:00:00 +0000</pubDate>"
            + "<description>&lt;b&gt;Big&lt;/b&gt; news</description></item>"
            + "</channel></rss>";
    /**
     * One host per test instance; it serves paths, launches MainActivity and is closed in
     * tearDown.
     */
    private final PanelsHost _host = new PanelsHost();

    @Before
    public void bindMediaService() {
        // as the app binds it; web pages ask it whether a stream plays
        Application app = RuntimeEnvironment.getApplication();
        // A real MediaService is created so that the binder from its onBind is handed back to any
        // bindService call that names this component.
        MediaService media = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                media.onBind(new Intent(app, MediaService.class)));
        // Emptied before every test so that no test sees a list loaded by an earlier one.
        clearFeedCache();
    }

    static void clearFeedCache() {
        // the feeds' cache is static and keyed by feature id, which every test's feature shares
        ReflectionHelpers.<LruCache<?, ?>>getStaticField(RssFeed.class, "__cache").evictAll();
    }

    @After
    public void tearDown() {
        _host.close();
    }

    /**
     * The extra settings are spliced in before the closing brace, so they must be empty or begin
     * with a comma, as in ", \"limit\": 2".
     */
    static String settings(String more) {
        return "{\"feed\": \"" + PanelsHost.url("/feed.rss") + "\", \"item_name\": \"item\","
                + " \"title\": {\"tag\": \"title\", \"in_list\": true, \"in_content\": true},"
                + " \"link\": {\"tag\": \"link\"},"
                + " \"date\": {\"tag\": \"pubDate\", \"in_list\": true, \"output_format\": \"d MMM\"}" + more + "}";
    }

    /**
     * Serves RSS, launches feature type 10 with these settings and no APIs, and returns once the
     * list has items.
     */
    private RssFeedFragment launch(String more) throws Exception {
        _host.serve("/feed.rss", RSS);
        return waitForList(_host.launch(10, settings(more), "[]"));
    }

    static RssFeedFragment waitForList(MainActivity activity) throws Exception {
        // Polls because the feed arrives asynchronously; the cast after && runs only once the
        // instanceof check has passed.
        PanelsHost.waitFor(() -> PanelsHost.content(activity) instanceof RssFeedFragment
                && !((RssFeedFragment) PanelsHost.content(activity)).getListAdapter().isEmpty());
        return (RssFeedFragment) PanelsHost.content(activity);
    }

    static String title(ListView list, int position) {
        return ((FeedItem) list.getAdapter().getItem(position)).getTitle();
    }

    static Fragment tap(RssFeedFragment fragment, int position) throws Exception {
        ListView list = fragment.getListView();
        // The item id passed is the position itself, and the row view comes fresh from the adapter
        // rather than from the laid-out list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A tap replaces the content fragment, so once the content is no longer this fragment the
        // new page is in place.
        PanelsHost.waitFor(() -> PanelsHost.content((MainActivity) fragment.getActivity()) != fragment);
        return PanelsHost.content((MainActivity) fragment.getActivity());
    }

    static View currentPage(Fragment container) {
        ViewPager pager = container.getView().findViewById(R.id.rssFeedContainerPager);
        // Asks the pager's adapter for the fragment at the current item and takes its view; for an
        // item already created, this is the existing fragment.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    @Test
    public void feedIsListedNewestFirstUpToItsLimit() throws Exception {
        // With dates of 6, 7 and 8 Jan and a limit of 2, the two newest remain in descending order
        // and Oldest is dropped.
        ListView list = launch(", \"limit\": 2").getListView();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Newest", title(list, 0));
        assertEquals("Middle", title(list, 1));
        View row = list.getAdapter().getView(0, null, list);
        // The pubDate Wed, 08 Jan 2025 10:00:00 +0000, formatted with the output_format d MMM,
        // gives 8 Jan.
        assertEquals("8 Jan", ((TextView) row.findViewById(R.id.feedItemDate)).getText().toString());
    }

    @Test
    public void feedLoadingWhenTheAppLeavesIsListedWhenItComesBack() throws Exception {
        RssFeedFragment fragment = launch(", \"favorite\": true");
        // rssFeedButton3 switches the list to favourites, so the next click on the all button has
        // to load the feed again.
        fragment.getView().findViewById(R.id.rssFeedButton3).performClick();
        fragment.getView().findViewById(R.id.rssFeedAllButton).performClick(); // loads the feed again

        // Takes the host's activity controller and sends the app to the background and back while
        // that reload may still be running.
        ReflectionHelpers.<ActivityController<?>>getField(_host, "_controller").pause().stop().restart().resume();
        // Once the reload lands after the resume, all three items must be listed and the list
        // container must be visible.
        PanelsHost.waitFor(() -> fragment.getListAdapter().getCount() == 3);

        assertEquals(3, fragment.getListAdapter().getCount());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.listContainer).getVisibility());
    }

    @Test
    public void itemWithContentOpensItsPage() throws Exception {
        // content maps each item's description, as HTML, into its page, so row 0 (Newest) opens a
        // pager page rather than its link.
        Fragment page = tap(launch(", \"content\": {\"tag\": \"description\", \"in_content\": true, \"html\": true}"), 0);

        assertTrue(page instanceof RssFeedContainerFragment);
        View view = currentPage(page);
        assertEquals("Newest", ((TextView) view.findViewById(R.id.rssFeedItemTitle)).getText().toString());
        // The HTML <b>Big</b> news is rendered, so the text keeps none of the tags.
        assertEquals("Big news", ((TextView) view.findViewById(R.id.rssFeedItemContent)).getText().toString());
    }

    @Test
    public void itemWithoutContentOpensItsLinkInTheApp() throws Exception {
        // Without a content mapping, tapping row 1 (Middle, the second newest) loads Middle's link
        // in a WebLinkFragment.
        Fragment page = tap(launch(""), 1);

        assertTrue(page instanceof WebLinkFragment);
        WebView webView = page.getView().findViewById(R.id.webLinkWebView);
        assertEquals("http://127.0.0.1/m", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void favouriteIsListedUnderFavouritesAlsoAfterReopening() throws Exception {
        String more = ", \"favorite\": true, \"content\": {\"tag\": \"description\", \"in_content\": true}";
        RssFeedFragment fragment = launch(more);
        ListView list = fragment.getListView();
        // Row 1 is Middle; its favourite button stores it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.feedItemFavoriteButton).performClick();

        // the app again from its start: the favourites button lists the stored item
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for this new activity's list before switching it to favourites.
        RssFeedFragment reopened = waitForList(again);
        reopened.getView().findViewById(R.id.rssFeedButton3).performClick();
        assertEquals(1, reopened.getListView().getAdapter().getCount());
        assertEquals("Middle", title(reopened.getListView(), 0));

        // its page is the favourites' page, where it can be unfavourited
        View page = currentPage(tap(reopened, 0));
        View favorite = page.findViewById(R.id.rssFeedItemFavoriteButton);
        assertEquals("Middle", ((TextView) page.findViewById(R.id.rssFeedItemTitle)).getText().toString());
        assertTrue(favorite.isSelected());
        favorite.performClick();
        // Clicking the selected button removes the only favourite, so the stored list is left
        // empty.
        assertTrue(FavoriteManager.getInstance(again, 1).getFavorites().isEmpty());
    }

    @Test
    public void externalItemWithNoAppShowsTheAlert() throws Exception {
        // With content_display_type 2, the tap is expected to add a child fragment tagged alert
        // rather than replace the content fragment.
        RssFeedFragment fragment = launch(", \"content_display_type\": 2");
        ListView list = fragment.getListView();
        // tap() is not used because the content fragment does not change here; only the alert
        // appears.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        PanelsHost.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("alert") != null);

        assertNotNull(fragment.getChildFragmentManager().findFragmentByTag("alert"));
    }

    @Test
    public void webLinkOpensItsPageInTheApp() throws Exception {
        _host.serve("/page.html", "<html><body>Hello</body></html>");
        // Feature type 16 with only a url shows a WebLinkFragment at once, so no tap is needed.
        MainActivity activity = _host.launch(16, "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}", "[]");

        WebLinkFragment fragment = (WebLinkFragment) PanelsHost.content(activity);
        WebView webView = fragment.getView().findViewById(R.id.webLinkWebView);
        assertEquals(PanelsHost.url("/page.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void offlineTheCachedFeedIsShown() throws Exception {
        launch("");
        // Stopping the host's HTTP server at once and emptying the in-memory cache leave the next
        // activity with neither network nor memory cache, so the three items it shows must come
        // from what the first launch kept.
        ReflectionHelpers.<HttpServer>getField(_host, "_server").stop(0);
        clearFeedCache();

        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = waitForList(offline).getListView();
        // No limit was set, so all three items come back, newest first.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Newest", title(list, 0));
    }
}
