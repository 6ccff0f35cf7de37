package com.quavaren.wallaby;

import static com.quavaren.wallaby.AudioTestHost.BASE;
import static com.quavaren.wallaby.AudioTestHost.config;
import static com.quavaren.wallaby.AudioTestHost.feature;
import static com.quavaren.wallaby.AudioTestHost.nextServiceStart;
import static com.quavaren.wallaby.AudioTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

/** Issue 8: podcast feeds, downloads and the podcast players, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestHost.SessionMediaController.class)
public class PodcastTest {

    private static AudioTestHost podcastHost(int playerType) throws Exception {
        AudioTestHost host = new AudioTestHost(config(feature(4, 10, 0, "Podcast", "{\"content_type\":3,\"feed\":\"" +
                BASE + "feed.xml\",\"download\":true,\"item_name\":\"item\",\"title\":{\"tag\":\"title\"," +
                "\"in_list\":true,\"in_content\":true},\"subtitle\":{\"tag\":\"description\"}," +
                "\"author\":{\"tag\":\"author\"},\"date\":{\"tag\":\"pubDate\",\"input_format\":\"EEE, dd MMM yyyy HH:mm:ss Z\"," +
                "\"output_format\":\"d MMM\"},\"content\":{\"tag\":\"description\"},\"image\":{\"tag\":\"image\"}," +
                "\"link\":{\"tag\":\"link\"},\"id\":{\"tag\":\"guid\"},\"media\":{\"tag\":\"enclosure\",\"value_from\":\"url\"}," +
                "\"button_normal\":\"444444\",\"button_text_normal\":\"FFFFFF\",\"audio_options\":{\"player_type\":" +
                playerType + "}}")));
        host.files.put("/feed.xml", ("<rss><channel>" +
                "<item><title>Episode One</title><enclosure url=\"" + BASE + "ep1.mp3\"/></item>" +
                "<item><title>Episode Two</title><enclosure url=\"" + BASE + "ep2.mp3\"/></item>" +
                "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // 300 silent MPEG frames, about 8 s each
        byte[] episode = new byte[417 * 300];
        for (int i = 0; i < episode.length; i += 417) {
            episode[i] = (byte) 0xFF;
            episode[i + 1] = (byte) 0xFB;
            episode[i + 2] = (byte) 0x90;
            episode[i + 3] = (byte) 0xC0;
        }
        host.files.put("/ep1.mp3", episode);
        host.files.put("/ep2.mp3", episode);
        return host;
    }

    private static ListView episodes(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        return list;
    }

    private static MediaControllerCompat session(AudioTestHost host) {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), host.media.get().getMediaToken());
    }

    private static String playing(AudioTestHost host) {
        MediaControllerCompat session = session(host);
        return session.getPlaybackState() == null || session.getPlaybackState().getExtras() == null ? null :
                session.getPlaybackState().getExtras().getString("originalUri");
    }

    @Test
    public void episodePlaysInTheServiceItsTimeAdvancesAndSeekingMovesIt() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(waitFor(() -> (BASE + "ep1.mp3").equals(playing(host))));

            TextView time = activity.findViewById(R.id.audioFeedPlayerTime);
            assertTrue(waitFor(() -> !time.getText().toString().equals("0:00")));
            String first = time.getText().toString();
            assertTrue(waitFor(() -> !time.getText().toString().equals(first)));

            AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.mainContent).getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer);
            player.onProgressChanged(activity.findViewById(R.id.audioFeedPlayerSeekBar), 750, true);
            assertTrue(waitFor(() -> session(host).getPlaybackState().getPosition() > 5000));
        }
    }

    @Test
    public void downloadShowsItsProgressThenPlaysFromTheFile() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            host.downloads.withIntent(nextServiceStart(DownloadService.class)).startCommand(0, 1);
            waitFor(() -> false);
            assertTrue(host.downloads.get().getActiveDownloads().isEmpty());
            View progress = list.getChildAt(0).findViewById(R.id.feedItemDownloadProgressContainer);
            assertEquals(View.GONE, progress.getVisibility());
            assertTrue(list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).isSelected());

            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(waitFor(() -> (BASE + "ep1.mp3").equals(playing(host))));
            assertFalse(session(host).getPlaybackState().getExtras().getBoolean("isStreaming"));
        }
    }

    @Test
    public void deletingADownloadAsksFirstThenRemovesIt() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            FeedItem episode = (FeedItem) list.getItemAtPosition(0);
            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            host.downloads.withIntent(nextServiceStart(DownloadService.class)).startCommand(0, 1);
            waitFor(() -> false);
            DownloadManager downloads = DownloadManager.getInstance(activity);
            assertNotNull(downloads.getDownload(episode));

            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertNotNull(downloads.getDownload(episode));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            assertNull(downloads.getDownload(episode));
            downloads.close();
        }
    }

    @Test
    public void downloadWithNoNetworkShowsTheNoNetworkAlert() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            shadowOf((ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.audio_download_no_network), message.getText().toString());
        }
    }

    @Test
    public void fullScreenPlayerAndItsStripFollowEachOtherAndNextPlaysTheFollowingEpisode() throws Exception {
        try (AudioTestHost host = podcastHost(1)) {
            MainActivity main = host.startMain();
            ListView list = episodes(main);
            list.performItemClick(list.getChildAt(0), 0, 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            ActivityController<AudioFeedActivity> feed = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup();
            AudioFeedActivity activity = feed.get();
            RecyclerView strip = activity.findViewById(R.id.audioFullScroller);
            TextView title = activity.findViewById(R.id.audioFeedPlayerTitle);
            waitFor(() -> strip.getChildCount() == 2);
            assertEquals("Episode One", title.getText().toString());

            strip.getChildAt(1).performClick();
            waitFor(() -> true);
            assertEquals("Episode Two", title.getText().toString());

            activity.findViewById(R.id.audioFeedPlayerPrevButton).performClick();
            waitFor(() -> true);
            assertEquals("Episode One", title.getText().toString());
            PorterDuffColorFilter none = new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
            assertTrue(!none.equals(((ImageView) strip.getChildAt(0).findViewById(R.id.audioFullItemImage)).getColorFilter()));
            assertEquals(none, ((ImageView) strip.getChildAt(1).findViewById(R.id.audioFullItemImage)).getColorFilter());

            activity.findViewById(R.id.audioFeedPlayerNextButton).performClick();
            assertTrue(waitFor(() -> (BASE + "ep2.mp3").equals(playing(host))));
            assertEquals(none, ((ImageView) strip.getChildAt(0).findViewById(R.id.audioFullItemImage)).getColorFilter());
            feed.pause().stop().destroy();
        }
    }
}
