/*
 * Tests two things in YTPlayerView: its static link parser, and how it turns the fractional
 * seconds its page reports into milliseconds. The second test loads a video and takes the shadow
 * of the view's first child web view. It then answers the last JavaScript evaluation by hand,
 * since no page runs under Robolectric.
 */
package com.quavaren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YTPlayerViewTest {
    @Test
    public void extractsTheVideoIdFromWatchAndEmbedLinks() {
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/v/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        // A channel link has no video ID, so the parser returns null.
        assertNull(YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/channel"));
    }

    @Test
    public void theFractionalSecondsThePageReportsAreReadAsMilliseconds() {
        final YTPlayerView player = new YTPlayerView(RuntimeEnvironment.getApplication(), null);
        player.loadVideoWithId("dQw4w9WgXcQ", null);
        final ShadowWebView page = shadowOf((WebView) player.getChildAt(0));
        final List<Integer> received = new ArrayList<>();
        player.getDuration(received::add);
        // Answers the duration query: 212.5 s becomes 212500 ms.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("212.5");
        player.getDurationAndPosition(values -> received.addAll(Arrays.asList(values)));
        // Answers the combined query with a JSON pair. 212.5 s and 3.25 s become 212500 and 3250
        // ms, added after the first duration.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[212.5,3.25]");
        assertEquals(Arrays.asList(212500, 212500, 3250), received);
    }
}
