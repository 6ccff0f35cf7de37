/*
 * Runs the app's container features end to end under Robolectric. Each test serves a JSON config,
 * plus any feeds, pages or Twitter replies, through a PanelsHost on the config URL's port. It then
 * builds MainActivity, waits until the main content fragment exists, and reads or taps its views.
 * Button-container tests check the list and grid adapters and the tile toggle. Scrolling-container
 * tests check the banner slot, the content row and the feed, tweet and schedule rows, and that
 * rebuilding the view after a menu page or a restart adds nothing twice.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Button and scrolling containers and their banner slots, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ContainersTest {
    /**
     * Holds the served files and the local server for one test; tearDown closes it once the
     * activity is destroyed.
     */
    private final PanelsHost _host = new PanelsHost();
    /**
     * Set by launchWithApis; it stays null when a test fails before launching, which tearDown
     * checks.
     */
    private ActivityController<MainActivity> _controller;

    @Before
    public void bindMediaService() {
        new RssFeedTest().bindMediaService(); // web pages ask it whether a stream plays; and an empty feed cache
    }

    @After
    public void tearDown() {
        // Destroys the activity first. _host.close then stops the server; the host's own
        // controller is null here, because these tests build the activity themselves rather than
        // through PanelsHost.launch.
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        _host.close();
    }

    /**
     * Builds one feature's JSON with order equal to id, so a feature's place in the config array
     * does not set its order. For example, feature(3, 16, 1, 1, "Website", "{}") gives {"id": 3,
     * "type": 16, "name": "Website", "display_type": 1, "order": 3, "parent": 1, "settings": {}}.
     * Name and settings are pasted in raw, so settings must already be JSON and the name must hold
     * no quote.
     */
    private static String feature(int id, int type, int displayType, int parent, String name, String settings) {
        return "{\"id\": " + id + ", \"type\": " + type + ", \"name\": \"" + name + "\", \"display_type\": " + displayType
                + ", \"order\": " + id + ", \"parent\": " + parent + ", \"settings\": " + settings + "}";
    }

    private Fragment launch(String... features) throws Exception {
        return launchWithApis("[]", features);
    }

    /**
     * The config is served before the activity is built, as the activity asks for it at startup.
     * The wait ends once a main content fragment exists, or silently after about 5 s, in which
     * case this returns null.
     */
    private Fragment launchWithApis(String apis, String... features) throws Exception {
        _host.serve("/config.json", "{\"status\": 1, \"features\": [" + String.join(",", features) + "], \"apis\": " + apis + "}");
        _host.start();
        // Built with a plain intent, not the launcher intent that PanelsHost.launch uses.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) != null);
        return PanelsHost.content(_controller.get());
    }

    /** A button container whose children stand in the config out of their order. */
    private View launchButtons() throws Exception {
        // Children 3 and 2 of feature 1 appear in the config as 3 then 2, and feature 4 has parent
        // 0, so it is no child of the container; by order, Studio (2) comes before Website (3).
        return launch(feature(1, 4, 0, 0, "Home", "{\"list_view\": {\"title_place\": \"left\"},"
                        + " \"tile_view\": {\"title_place\": \"center\"}}"),
                feature(3, 16, 1, 1, "Website", "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}"),
                feature(4, 12, 1, 0, "Text us", "{\"number\": \"5550100\"}"),
                feature(2, 13, 1, 1, "Studio", "{}")).getView();
    }

    /**
     * Reads one text per row already in the layout, with null for a row lacking that view; in the
     * scrolling container the first, non-feed row gives null.
     */
    private static List<String> rowTexts(ViewGroup rows, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(textId);
            texts.add(text != null ? text.getText().toString() : null);
        }
        return texts;
    }

    /**
     * Builds each item's view from the adapter with no view to reuse, so every item is read
     * whether or not the list has laid out children. Each item view must contain a TextView with
     * that id, or the cast or getText throws.
     */
    private static List<String> texts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void buttonContainerListsItsChildrenInConfigOrder() throws Exception {
        ListView list = launchButtons().findViewById(R.id.buttonContainerListView);

        assertEquals(View.VISIBLE, list.getVisibility());
        // Only feature 1's children are listed, sorted by order although Website stands first in
        // the config.
        assertEquals(List.of("Studio", "Website"), texts(list, R.id.buttonItemText));
    }

    @Test
    public void tileButtonFlipsToTheGrid() throws Exception {
        View view = launchButtons();
        view.findViewById(R.id.buttonContainerTileButton).performClick();
        // The flip takes time, so the test waits until the list is no longer visible before
        // checking both views.
        PanelsHost.waitFor(() -> view.findViewById(R.id.buttonContainerListView).getVisibility() != View.VISIBLE);

        AdapterView<?> grid = view.findViewById(R.id.buttonContainerGridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.buttonContainerListView).getVisibility());
        assertTrue(view.findViewById(R.id.buttonContainerTileButton).isSelected());
        // The grid builds the same items in the same order as the list.
        assertEquals(List.of("Studio", "Website"), texts(grid, R.id.buttonGridItemText));
    }

    @Test
    public void childTappedWhileTheViewsFlipOpensItsPage() throws Exception {
        View view = launchButtons();
        // The tap comes straight after starting the flip, while the views are still changing.
        view.findViewById(R.id.buttonContainerTileButton).performClick();
        ListView list = view.findViewById(R.id.buttonContainerListView);
        // Position 1 is Website, the child holding a page URL; the clicked view is built from the
        // adapter.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) instanceof WebLinkFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the flip's end

        // The page must still be the content once the flip has finished, so the flip's end does
        // not bring the container back.
        assertTrue(PanelsHost.content(_controller.get()) instanceof WebLinkFragment);
    }

    @Test
    public void reusedTileOfAnImageOnlyGridShowsNoEarlierName() throws Exception {
        // Stage's image path has no file on the host, so its request gets 404; the test reads only
        // the tile's text.
        AdapterView<?> grid = launch(feature(1, 4, 0, 0, "Home", "{\"tile_view\": {\"image_scale\": \"fill\"}}"),
                feature(2, 13, 1, 1, "Studio", "{}"),
                "{\"id\": 3, \"type\": 13, \"name\": \"Stage\", \"display_type\": 1, \"order\": 3, \"parent\": 1,"
                        + " \"image\": \"" + PanelsHost.url("/stage.png") + "\", \"settings\": {}}")
                .getView().findViewById(R.id.buttonContainerGridView);

        // an item without an image shows its name in its tile; the tile reused for one with an image shows no name
        View tile = grid.getAdapter().getView(0, null, grid);
        assertEquals("Studio", ((TextView) tile.findViewById(R.id.buttonGridItemText)).getText().toString());
        // Passing Studio's tile as the view to reuse shows whether binding Stage clears the name
        // Studio left there.
        grid.getAdapter().getView(1, tile, grid);
        assertEquals("", ((TextView) tile.findViewById(R.id.buttonGridItemText)).getText().toString());
    }

    @Test
    public void tappedWebLinkChildOpensItsPage() throws Exception {
        ListView list = launchButtons().findViewById(R.id.buttonContainerListView);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) instanceof WebLinkFragment);

        WebView webView = PanelsHost.content(_controller.get()).getView().findViewById(R.id.webLinkWebView);
        // The web view loads the URL given in the child's settings.
        assertEquals(PanelsHost.url("/page.html"), shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Settings for an RSS feed at the host path: items are item elements read through their title,
     * link and pubDate tags, and only the title is marked in_list.
     */
    private static String rss(String path) {
        return "{\"feed\": \"" + PanelsHost.url(path) + "\", \"item_name\": \"item\", \"title\": {\"tag\": \"title\", \"in_list\": true},"
                + " \"link\": {\"tag\": \"link\"}, \"date\": {\"tag\": \"pubDate\"}}";
    }

    private static String item(String title, int day) {
        return "<item><title>" + title + "</title><link>http://127.0.0.1/" + title + "</link><pubDate>Mon, 0" + day
                + " Jan 2025 10:00:00 +0000</pubDate></item>";
    }

    /** A scrolling container: a DFP top banner, a content feature, two news feeds and an OpenX bottom banner. */
    private ScrollingContainerFragment launchScroller() throws Exception {
        // Feed A holds the 8th and the 6th and feed B the 7th, so a merge by date must interleave
        // the two feeds.
        _host.serve("/a.rss", "<rss><channel>" + item("Eighth", 8) + item("Sixth", 6) + "</channel></rss>");
        _host.serve("/b.rss", "<rss><channel>" + item("Seventh", 7) + "</channel></rss>");
        // Children come in reverse order, and Website at parent 0 stands outside the container.
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) launch(feature(1, 11, 0, 0, "Scroll", "{}"),
                feature(6, 3, 3, 1, "OpenX", "{\"provider\": 2, \"ad_unit\": \"openx\"}"),
                feature(5, 10, 6, 1, "News B", rss("/b.rss")),
                feature(4, 10, 6, 1, "News A", rss("/a.rss")),
                feature(3, 16, 4, 1, "Listen", "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}"),
                feature(2, 3, 2, 1, "Top ad", "{\"provider\": 1, \"ad_unit\": \"/6499/top\", \"size\": \"300, 250\"}"),
                feature(7, 16, 1, 0, "Website", "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}"));
        LinearLayout rows = scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);
        // Four rows: the Listen content row and three feed items; the banner lives in the items
        // view, not among these rows.
        PanelsHost.waitFor(() -> rows.getChildCount() == 4);
        return scroller;
    }

    @Test
    public void scrollingContainerShowsBannerContentAndListsMergedByDate() throws Exception {
        ScrollingContainerFragment scroller = launchScroller();
        ViewGroup items = scroller.getView().findViewById(R.id.scrollingContainerItems);
        ViewGroup rows = scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);

        // The first child of the items view wraps the banner slot, whose first child is the ad
        // view.
        PublisherAdView ad = (PublisherAdView) ((ViewGroup) ((ViewGroup) items.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals("/6499/top", ad.getAdUnitId());
        // The size setting 300, 250 gives the 300 by 250 medium rectangle.
        assertEquals(AdSize.MEDIUM_RECTANGLE, ad.getAdSize());
        assertEquals(R.id.scrollingContainerMain, items.getChildAt(1).getId());
        assertEquals("Listen", ((TextView) rows.getChildAt(0).findViewById(R.id.emptyFeatureName)).getText().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.feedItemTitle)).getText().toString());
        }
        // Newest first across both feeds: the 8th, 7th and 6th of January.
        assertEquals(List.of("Eighth", "Seventh", "Sixth"), titles);

        // ads don't load here: the failure leaves the slot empty
        ad.getAdListener().onAdFailedToLoad(3);
        // The ad's parent is the slot that the failure callback hides.
        assertEquals(View.GONE, ((View) ad.getParent()).getVisibility());
    }

    @Test
    public void detailOpensInTheContainerAndBackReturns() throws Exception {
        ScrollingContainerFragment scroller = launchScroller();
        ViewGroup rows = scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);
        // Row 2 is Seventh, since row 0 is the Listen row.
        rows.getChildAt(2).performClick();
        PanelsHost.waitFor(() -> scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain) != null);

        Fragment detail = scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain);
        // The detail's view sits in the scroller's own main container, not in the activity's
        // content area.
        assertSame(scroller.getView().findViewById(R.id.scrollingContainerMain), detail.getView().getParent());
        // The detail loads the item's link from the feed.
        assertEquals("http://127.0.0.1/Seventh", shadowOf((WebView) detail.getView().findViewById(R.id.webLinkWebView)).getLastLoadedUrl());

        // Back pops the child fragment, and the activity's content stays the same scroller.
        _controller.get().onBackPressed();
        PanelsHost.waitFor(() -> scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain) == null);
        assertNull(scroller.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain));
        assertSame(scroller, PanelsHost.content(_controller.get()));
    }

    @Test
    public void openXBannerIsDropped() throws Exception {
        ScrollingContainerFragment scroller = launchScroller();

        List<Integer> children = new ArrayList<>();
        // Children come back sorted by order, and feature 6 is not among them.
        for (Feature f : _controller.get().getFeaturesWithParent(1)) {
            children.add(f.getId());
        }
        assertEquals(List.of(2, 3, 4, 5), children);
        // Two children in the items view, the top banner slot and the main container, and no
        // second banner.
        assertEquals(2, ((ViewGroup) scroller.getView().findViewById(R.id.scrollingContainerItems)).getChildCount());
    }

    /** Opens the menu's second item, a web page, over the container and goes back to the container's view built again. */
    private ViewGroup rowsAfterAMenuPage(ScrollingContainerFragment scroller, int rowCount) throws Exception {
        // Position 1 is clicked with a null view; the wait below expects it to open a web page in
        // each config that uses this helper.
        ListView menu = _controller.get().findViewById(R.id.mainMenu);
        menu.performItemClick(null, 1, 1);
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) instanceof WebLinkFragment);
        _controller.get().onBackPressed();
        // The scroller's view may be null while the page replaces it, so the check waits for the
        // rebuilt view and its full row count.
        PanelsHost.waitFor(() -> scroller.getView() != null
                && ((ViewGroup) scroller.getView().findViewById(R.id.scrollingContainerScrollContainer)).getChildCount() == rowCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the layout that adds the features
        return scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);
    }

    @Test
    public void scrollingContainerIsBuiltOnceMoreAfterAMenuPage() throws Exception {
        ScrollingContainerFragment scroller = launchScroller();
        ViewGroup rows = rowsAfterAMenuPage(scroller, 4);

        ViewGroup items = scroller.getView().findViewById(R.id.scrollingContainerItems);
        // The rebuilt banner slot holds one child, so the banner is not added twice.
        assertEquals(1, ((ViewGroup) items.getChildAt(0)).getChildCount());
        assertEquals("Listen", ((TextView) rows.getChildAt(0).findViewById(R.id.emptyFeatureName)).getText().toString());
        // The same four rows as the first build, with no feed item repeated.
        assertEquals(Arrays.asList(null, "Eighth", "Seventh", "Sixth"), rowTexts(rows, R.id.feedItemTitle));
    }

    @Test
    public void scrollingContainerListsTweetsOnceWhenShownAgain() throws Exception {
        // Set before launch, so twitter4j reads these URLs; the token path and the /1.1/ timeline
        // path served below match them.
        PanelsHost.pointTwitterHere();
        _host.serve("/oauth2/token", "{\"token_type\": \"bearer\", \"access_token\": \"app-token\"}");
        _host.serve("/1.1/statuses/user_timeline.json", "[" + tweet(2, "Second") + ", " + tweet(1, "First") + "]");
        // The apis entry carries a consumer key and secret; the rows become Listen plus one per
        // tweet.
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) launchWithApis(
                "[{\"type\": 1, \"consumer_key\": \"key\", \"consumer_secret\": \"secret\"}]",
                feature(1, 11, 0, 0, "Scroll", "{}"),
                feature(3, 16, 4, 1, "Listen", "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}"),
                feature(2, 15, 7, 1, "Tweets", "{\"handles\": [\"wallabyradio\"]}"),
                feature(4, 16, 1, 0, "Website", "{\"url\": \"" + PanelsHost.url("/page.html") + "\"}"));
        ViewGroup rows = scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);
        PanelsHost.waitFor(() -> rows.getChildCount() == 3);

        // Stopping and restarting keeps the same view, and running its start path again must not
        // add the tweets a second time.
        _controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(null, "Second", "First"), rowTexts(rows, R.id.twitterItemStatus));

        // A menu page and back then rebuild the view, and the tweets must again appear once each.
        assertEquals(Arrays.asList(null, "Second", "First"), rowTexts(rowsAfterAMenuPage(scroller, 3), R.id.twitterItemStatus));
    }

    private static String tweet(long id, String text) {
        // The seconds digit is the id, so id must be 0 to 9; tweet 2 is one second newer than
        // tweet 1 and comes first.
        return "{\"id\": " + id + ", \"created_at\": \"Mon Dec 01 10:00:0" + id + " +0000 2025\", \"full_text\": \""
                + text + "\", \"user\": {\"id\": 7, \"name\": \"Wallaby Radio\", \"screen_name\": \"wallabyradio\"}}";
    }

    @Test
    public void scrollingContainerListsAScheduleByDate() throws Exception {
        // Start times are parsed with input_format and shown with output_format, so 2025-01-06
        // 16:00 shows as 16:00.
        String start = "{\"tag\": \"start\", \"input_format\": \"yyyy-MM-dd HH:mm\", \"output_format\": \"HH:mm\"}";
        _host.serve("/schedule.xml", "<schedule><show><title>Breakfast</title><start>2025-01-06 06:00</start></show>"
                + "<show><title>Drive</title><start>2025-01-06 16:00</start></show></schedule>");
        ScrollingContainerFragment scroller = (ScrollingContainerFragment) launch(feature(1, 11, 0, 0, "Scroll", "{}"),
                feature(2, 14, 6, 1, "Schedule", "{\"feed\": \"" + PanelsHost.url("/schedule.xml") + "\", \"item_name\": \"show\","
                        + " \"schedule_display_type\": 2, \"title\": {\"tag\": \"title\"}, \"start\": " + start + "}"));
        ViewGroup rows = scroller.getView().findViewById(R.id.scrollingContainerScrollContainer);
        PanelsHost.waitFor(() -> rows.getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the list's scroll to the show on now

        // Drive, starting at 16:00, is expected above Breakfast at 06:00.
        assertEquals(List.of("Drive", "Breakfast"), rowTexts(rows, R.id.timeItemTitle));
    }
}
