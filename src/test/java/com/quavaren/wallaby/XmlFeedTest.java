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
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.media.service.MediaService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The XML panel feed (XmlFeed) and the static image (StaticImage) features.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFeedTest {
    private final PanelsHost _host = new PanelsHost();

    @After
    public void tearDown() {
        _host.close();
    }

    private XmlFeedFragment launchPanels() throws Exception {
        StringBuilder feed = new StringBuilder("<panels>");
        for (int i = 1; i <= 3; i++) {
            feed.append("<panel><image>").append(PanelsHost.url("/panel" + i + ".png")).append("</image><link>")
                    .append(PanelsHost.url("/page" + i)).append("</link></panel>");
        }
        _host.serve("/panels.xml", feed.append("</panels>").toString());
        MainActivity activity = _host.launch(17, "{\"feed\": \"" + PanelsHost.url("/panels.xml") + "\", \"item_name\": \"panel\","
                + " \"image\": {\"tag\": \"image\"}, \"link\": {\"tag\": \"link\"}, \"switch_duration\": 5, \"dot_location\": 2}", "[]");
        XmlFeedFragment fragment = (XmlFeedFragment) PanelsHost.content(activity);
        ViewPager pager = fragment.getView().findViewById(R.id.xmlFeedPager);
        PanelsHost.waitFor(() -> pager.getAdapter().getCount() > 0);
        return fragment;
    }

    @Test
    public void panelsArePagedWithOneLinePerPanelAndSwitchAfterDuration() throws Exception {
        XmlFeedFragment fragment = launchPanels();
        ViewPager pager = fragment.getView().findViewById(R.id.xmlFeedPager);
        int[] lines = {0};
        fragment.getView().findViewById(R.id.xmlFeedPageIndicator).draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        });

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, lines[0]);
        assertEquals(0, pager.getCurrentItem());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void panelLinkOpensInAppPage() throws Exception {
        // the web page asks the app's MediaService whether a stream plays
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app, MediaService.class)));
        XmlFeedFragment fragment = launchPanels();
        MainActivity activity = (MainActivity) fragment.getActivity();
        Fragment first = fragment.getChildFragmentManager().getFragments().get(0);

        first.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebLinkFragment.class, PanelsHost.content(activity).getClass());
    }

    @Test
    public void staticImageLoadsAndMailtoTapStartsMail() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        _host.files.put("/image.png", png.toByteArray());
        MainActivity activity = _host.launch(13, "{\"image\": \"" + PanelsHost.url("/image.png") + "\","
                + " \"link\": \"mailto:news@example.com?subject=Hi\", \"size\": 2}", "[]");
        ImageView imageView = PanelsHost.content(activity).getView().findViewById(R.id.staticImageImage);
        PanelsHost.waitFor(() -> imageView.getDrawable() != null);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        imageView.performClick();

        assertNotNull(imageView.getDrawable());
        assertTrue(_host.requests.contains("/image.png"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[]{"news@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
