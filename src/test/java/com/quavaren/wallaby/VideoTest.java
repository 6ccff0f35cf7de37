/*
 * Robolectric tests of video playback. launch serves a config with one RSS feature whose items
 * carry enclosure URLs, then waits for MainActivity's feed list; open and start tap a row, take
 * the intent it started and build the VideoActivity from it. Before each test ShadowMediaPlayer is
 * told about both clip URLs so the player can prepare them. playing reads the player's data source
 * to tell which clip was chosen. The last test drives VideoPlayerActivity directly from an intent,
 * without the feed.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.wallaby.feature.VideoRssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Video feeds, media mode and the plain video player, from the app's start with the feed served on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final String ONE = PanelsHost.url("/one.mp4");
    private static final String TWO = PanelsHost.url("/two.mp4");
    /**
     * Second clip comes first in the XML but is the older item, and the list puts First clip at 0
     * and Second clip at 1, so a tap on row 1 must play TWO. Only First clip has a description,
     * which the media-mode test uses.
     */
    private static final String RSS = "<rss><channel>"
            + "<item><title>Second clip</title><pubDate>Tue, 07 Jan 2025 10:00:00 +0000</pubDate><enclosure url=\"" + TWO + "\"/></item>"
            + "<item><title>First clip</title><pubDate>Wed, 08 Jan 2025 10:00:00 +0000</pubDate><enclosure url=\"" + ONE + "\"/>"
            + "<description>Clip</description></item>"
            + "</channel></rss>";
    private final PanelsHost _host = new PanelsHost();

    @Before
    public void setUp() {
        // Clears RssFeedTest's feed cache so a feed stored by an earlier test is not read in place
        // of this RSS.
        RssFeedTest.clearFeedCache();
        // Each clip gets a 60000 ms duration and no preparation delay. ShadowMediaPlayer needs
        // media info registered for a data source before a player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        _host.close();
    }

    private RssFeedFragment launch(String more) throws Exception {
        // a config with app settings, which the video screen's toolbar wears
        _host.serve("/config.json", "{\"status\": 1, \"settings\": {\"header\": \"CC3300\", \"main_text\": \"FFFFFF\"},"
                + " \"features\": [{\"id\": 1, \"type\": 10, \"name\": \"Videos\", \"display_type\": 0, \"order\": 1, \"settings\": "
                + RssFeedTest.settings(", \"media\": {\"tag\": \"enclosure\", \"value_from\": \"url\"}" + more) + "}], \"apis\": []}");
        _host.serve("/feed.rss", RSS);
        _host.start();
        // setup() runs create, start and resume before waitForList waits for the rows.
        return RssFeedTest.waitForList(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Taps the row and starts the activity that the tap asked for. */
    private static VideoActivity open(RssFeedFragment fragment, int position) {
        // Passes a null view, so the click handling has to work from the position alone.
        fragment.getListView().performItemClick(null, position, position);
        return start(fragment.getActivity());
    }

    /**
     * Checks that the started intent targets VideoActivity, then builds it. The surface callback
     * is invoked by hand so that playback code waiting on it runs. This is skipped when setup has
     * already finished the activity, as in the failing-link test.
     */
    private static VideoActivity start(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        if (!video.isFinishing()) {
            video.surfaceCreated(((SurfaceView) video.findViewById(R.id.videoSurface)).getHolder());
        }
        return video;
    }

    private static String text(VideoActivity video, int id) {
        return ((TextView) video.findViewById(id)).getText().toString();
    }

    private static DataSource playing(VideoActivity video) {
        // Reads the private _mediaPlayer field, then its shadow's data source, which compares
        // equal to DataSource.toDataSource of the clip URL.
        return shadowOf(ReflectionHelpers.<MediaPlayer>getField(video, "_mediaPlayer")).getDataSource();
    }

    @Test
    public void videoFeedTapPlaysThatItem() throws Exception {
        RssFeedFragment fragment = launch(", \"content_type\": 2");
        assertEquals(2, fragment.getListAdapter().getCount());

        VideoActivity video = open(fragment, 1);
        assertEquals("Second clip", text(video, R.id.videoTitle));
        assertEquals(DataSource.toDataSource(TWO), playing(video));
    }

    @Test
    public void nextPlaysTheFollowingItem() throws Exception {
        // Row 0 is First clip, so Next must move to Second clip and switch the player's source to
        // TWO.
        VideoActivity video = open(launch(", \"content_type\": 2"), 0);
        video.findViewById(R.id.videoNextButton).performClick();

        assertEquals("Second clip", text(video, R.id.videoTitle));
        assertEquals(DataSource.toDataSource(TWO), playing(video));
    }

    @Test
    public void playAfterReturningAsksForTheAudioFocus() throws Exception {
        RssFeedFragment fragment = launch(", \"content_type\": 2");
        fragment.getListView().performItemClick(null, 0, 0);
        // Unlike open, this keeps the controller so the activity can be paused and resumed later.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(fragment.getActivity()).getNextStartedActivity()).setup();
        VideoActivity video = controller.get();
        video.surfaceCreated(((SurfaceView) video.findViewById(R.id.videoSurface)).getHolder());
        // Lets the player's prepare step finish, after which it must be playing.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(video, "_mediaPlayer");
        assertTrue(player.isPlaying());

        // The user leaves and comes back while a call holds the audio focus, then presses play.
        controller.pause().resume();
        // Set after resume so that only the play button's own focus request is refused. Playback
        // must then stay off.
        shadowOf(video.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        video.findViewById(R.id.videoPlayButton).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void autoPlaySwitchPersists() throws Exception {
        RssFeedFragment fragment = launch(", \"content_type\": 2");
        VideoActivity video = open(fragment, 0);
        // Toggles auto play in the open VideoActivity, which must store the choice in the
        // "settings" preferences.
        video.findViewById(R.id.videoAutoPlay).performClick();

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(VideoRssFeed.isVideoAutoPlayEnabled(app.getSharedPreferences("settings", Context.MODE_PRIVATE)));
        // Opening row 1 afterwards must show the auto-play-on label, so a new activity reads the
        // saved value.
        assertEquals(app.getString(R.string.video_auto_play_on), text(open(fragment, 1), R.id.videoAutoPlay));
    }

    @Test
    public void rssItemWithMediaOpensMediaMode() throws Exception {
        // No content_type this time. media_options names the watch button, and the description is
        // shown inside the item page.
        RssFeedFragment fragment = launch(", \"media_options\": {\"media_type\": 2, \"watch_name\": \"Play clip\"},"
                + " \"content\": {\"tag\": \"description\", \"in_content\": true}");
        // Tapping row 0 opens the page for First clip, the only item with a description.
        View page = RssFeedTest.currentPage(RssFeedTest.tap(fragment, 0));
        TextView watch = page.findViewById(R.id.rssFeedItemWatchButton);
        assertEquals("Play clip", watch.getText().toString());
        watch.performClick();

        VideoActivity video = start(fragment.getActivity());
        assertEquals("First clip", text(video, R.id.videoTitle));
        // In media mode the auto-play switch is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.videoAutoPlay).getVisibility());
        assertEquals(DataSource.toDataSource(ONE), playing(video));
    }

    @Test
    public void linkWithoutYouTubeIdIsReportedAsAnError() throws Exception {
        // With this file_type the activity finishes during setup and shows the initialising error
        // toast. start skips surfaceCreated because isFinishing is already true.
        VideoActivity video = open(launch(", \"content_type\": 2, \"file_type\": 1"), 0);

        assertTrue(video.isFinishing());
        assertEquals(video.getString(R.string.video_error_initializing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlayerPlaysItsUriAndFinishesAtTheEnd() {
        // The clip URI is passed as the intent's data.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class).setData(Uri.parse(ONE));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = ReflectionHelpers.getField(player, "_videoView");

        assertEquals(ONE, shadowOf(view).getVideoURIString());
        // Fires the completion listener directly with a null player, as when the clip reaches its
        // end; the activity must then finish.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
