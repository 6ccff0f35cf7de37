/*
 * Robolectric tests of the paged panel feed and the static image feature. Most tests launch
 * through PanelsHost, which serves a three-panel XML feed and the feature settings, then wait
 * until the ViewPager has pages. Two tests instead serve the feed from their own HttpServer, whose
 * handler blocks on _feedReleased, so the activity can be advanced, stopped or restarted before
 * any panel exists; those tests build their own MainActivity controller. tearDown releases the
 * latch, destroys that controller, stops the server and closes the host. The static image test
 * serves real PNG bytes and registers a mail activity so its mailto link resolves.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.media.service.MediaService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * The XML panel feed (XmlFeed) and the static image (StaticImage) features.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFeedTest {
    private final PanelsHost _host = new PanelsHost();
    /**
     * Set only by launchPanelsWithLateFeed and null otherwise, which tearDown checks before
     * destroying it.
     */
    private ActivityController<MainActivity> _controller;
    private HttpServer _feedServer;
    /**
     * Counted down once to let the blocked feed handler answer. With a count of 1, that single
     * release opens it for every later request too.
     */
    private final CountDownLatch _feedReleased = new CountDownLatch(1);

    @After
    public void tearDown() {
        // Released before anything is stopped, so a handler thread still waiting in await returns
        // instead of staying blocked.
        _feedReleased.countDown();
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        if (_feedServer != null) {
            _feedServer.stop(0);
        }
        _host.close();
    }

    /**
     * Builds three panels, one for each N from 1 to 3, each with image panelN.png and link pageN
     * on the host.
     */
    private static String feed() {
        StringBuilder feed = new StringBuilder("<panels>");
        for (int i = 1; i <= 3; i++) {
            feed.append("<panel><image>").append(PanelsHost.url("/panel" + i + ".png")).append("</image><link>")
                    .append(PanelsHost.url("/page" + i)).append("</link></panel>");
        }
        return feed.append("</panels>").toString();
    }

    /**
     * switch_duration 5 matches the five seconds the tests idle the main looper, after which the
     * pager moves from item 0 to item 1.
     */
    private static String settings(String feedUrl) {
        return "{\"feed\": \"" + feedUrl + "\", \"item_name\": \"panel\", \"content\": {\"tag\": \"content\"},"
                + " \"image\": {\"tag\": \"image\"}, \"link\": {\"tag\": \"link\"}, \"switch_duration\": 5, \"dot_location\": 2}";
    }

    private XmlFeedFragment launchPanels() throws Exception {
        return launchPanels(feed());
    }

    /**
     * Waits for the adapter count, since the pager exists before the feed has answered.
     */
    private XmlFeedFragment launchPanels(String feed) throws Exception {
        _host.serve("/panels.xml", feed);
        MainActivity activity = _host.launch(17, settings(PanelsHost.url("/panels.xml")), "[]");
        XmlFeedFragment fragment = (XmlFeedFragment) PanelsHost.content(activity);
        ViewPager pager = fragment.getView().findViewById(R.id.xmlFeedPager);
        PanelsHost.waitFor(() -> pager.getAdapter().getCount() > 0);
        return fragment;
    }

    /** Starts the panels with a feed server that answers only once _feedReleased is counted down. */
    private ViewPager launchPanelsWithLateFeed() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
        _feedServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _feedServer.createContext("/panels.xml", exchange -> {
            try {
                // Holds the response until a test or tearDown counts the latch down.
                _feedReleased.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still answers with the feed.
                Thread.currentThread().interrupt();
            }
            byte[] body = feed().getBytes(StandardCharsets.UTF_8);
            // The length is sent up front, so the body must be written in full.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _feedServer.start();
        _host.serve("/config.json", "{\"status\": 1, \"features\": [{\"id\": 1, \"type\": 17, \"name\": \"Panel\","
                + " \"display_type\": 0, \"order\": 1, \"settings\": "
                + settings("http://127.0.0.1:" + _feedServer.getAddress().getPort() + "/panels.xml") + "}], \"apis\": []}");
        _host.start();
        Application app = RuntimeEnvironment.getApplication();
        // Started from the package's launch intent with its own controller, so tests can pause,
        // stop and restart it.
        _controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Waits only for the content fragment; its pager still has no pages when it is returned.
        PanelsHost.waitFor(() -> PanelsHost.content(_controller.get()) != null);
        return PanelsHost.content(_controller.get()).getView().findViewById(R.id.xmlFeedPager);
    }

    @Test
    public void panelsArePagedWithOneLinePerPanelAndSwitchAfterDuration() throws Exception {
        XmlFeedFragment fragment = launchPanels();
        ViewPager pager = fragment.getView().findViewById(R.id.xmlFeedPager);
        int[] lines = {0};
        // The canvas only counts drawLine calls. The indicator is expected to draw one line per
        // panel, so 3 for this feed.
        fragment.getView().findViewById(R.id.xmlFeedPageIndicator).draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, lines[0]);
        assertEquals(0, pager.getCurrentItem());

        // Five seconds of main-looper time is one switch_duration, moving the pager from item 0 to
        // item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void panelsArrivingAfterTheFirstSwitchDelayStillSwitch() throws Exception {
        ViewPager pager = launchPanelsWithLateFeed();

        // The first switch delay passes while the feed is still held, so there are no pages to
        // switch to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        _feedReleased.countDown();
        PanelsHost.waitFor(() -> pager.getAdapter().getCount() > 0);
        // Another five seconds after the pages arrive must still advance to item 1, so an empty
        // first switch must not end the switching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void panelsStoppedBeforeTheirFeedArrivedLoadWhenStartedAgain() throws Exception {
        ViewPager pager = launchPanelsWithLateFeed();

        // The activity is stopped while its feed request is still blocked, the feed is released,
        // then the activity restarts. The panels must load after the restart.
        _controller.pause().stop();
        _feedReleased.countDown();
        _controller.restart().resume();
        PanelsHost.waitFor(() -> pager.getAdapter().getCount() > 0);

        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void webPanelGetsItsWholeContent() throws Exception {
        // The % sign and the quoted attribute test that the content reaches the web view
        // unaltered.
        String html = "<p style=\"color:#336699\">50% off</p>";
        // Escaped so the XML parser returns the markup as the content's text rather than as child
        // elements.
        XmlFeedFragment fragment = launchPanels("<panels><panel><content>"
                + html.replace("<", "&lt;").replace(">", "&gt;") + "</content></panel></panels>");
        // The first child fragment's root view is the WebView of the single panel.
        WebView web = (WebView) fragment.getChildFragmentManager().getFragments().get(0).getView();

        ShadowWebView.LoadData data = shadowOf(web).getLastLoadData();
        // The page a web view makes of it: a data URL, whose part after a # is no content.
        String part = Uri.parse("data:," + data.data).getSchemeSpecificPart().substring(1);
        // Base64 decoding is applied only when the web view was given base64. Either way the
        // result must equal the original HTML, so "50% off" has to survive.
        assertEquals(html, "base64".equals(data.encoding)
                ? new String(Base64.decode(part, Base64.DEFAULT), StandardCharsets.UTF_8) : part);
    }

    @Test
    public void panelLinkOpensInAppPage() throws Exception {
        // the web page asks the app's MediaService whether a stream plays
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService call for MediaService receives the binder of a service created and bound
        // here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
        XmlFeedFragment fragment = launchPanels();
        MainActivity activity = (MainActivity) fragment.getActivity();
        Fragment first = fragment.getChildFragmentManager().getFragments().get(0);

        // Tapping the first panel follows its link to page1; idling then runs the fragment change.
        first.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebLinkFragment.class, PanelsHost.content(activity).getClass());
    }

    @Test
    public void staticImageLoadsAndMailtoTapStartsMail() throws Exception {
        // A 4x4 RGB image encoded as PNG, so the image loader gets bytes it can decode.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Put into files as raw bytes, since serve is given strings.
        _host.files.put("/image.png", png.toByteArray());
        MainActivity activity = _host.launch(13, "{\"image\": \"" + PanelsHost.url("/image.png") + "\","
                + " \"link\": \"mailto:news@example.com?subject=Hi\", \"size\": 2}", "[]");
        ImageView imageView = PanelsHost.content(activity).getView().findViewById(R.id.staticImageImage);
        PanelsHost.waitFor(() -> imageView.getDrawable() != null);
        // A compose activity registered for SEND with message/rfc822, so the mailto tap has an
        // activity to resolve to.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        imageView.performClick();

        assertNotNull(imageView.getDrawable());
        // The host recorded the image request, so the drawable came from the served file.
        assertTrue(_host.requests.contains("/image.png"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The mailto link becomes a SEND intent: the address goes into EXTRA_EMAIL as a
        // one-element array, and subject=Hi from the query becomes EXTRA_SUBJECT.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[]{"news@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
