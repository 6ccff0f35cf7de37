package com.quavaren.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YTPlayerViewTest {
    @Test
    public void extractsTheVideoIdFromWatchAndEmbedLinks() {
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/v/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        assertNull(YTPlayerView.extractYouTubeIdFromLink("https://www.youtube.com/channel"));
    }
}
