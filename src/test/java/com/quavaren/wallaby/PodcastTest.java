/*
 * Robolectric tests that run a podcast feature inside MainActivity and its full-screen player,
 * AudioFeedActivity. Each test builds an AudioTestHost through podcastHost, which registers one
 * feature whose settings map feed tags to item fields and serves a feed plus episode bytes from
 * host.files. The tests then wait for the episode list, click rows, buttons or strip items, and
 * check the playback session, DownloadManager records, dialogs and row views. A download click
 * only queues a DownloadService start, so each test runs that command itself on host.downloads.
 * Each host is closed by try-with-resources.
 */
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

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** Podcast feeds, downloads and the podcast players, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestHost.SessionMediaController.class)
public class PodcastTest {

    /**
     * Ends with a comma because it is spliced into the middle of the settings object, just before
     * "date"; passing "" instead drops the title, subtitle and author keys and still leaves valid
     * JSON.
     */
    private static final String TEXT_TAGS = "\"title\":{\"tag\":\"title\",\"in_list\":true,\"in_content\":true}," +
            "\"subtitle\":{\"tag\":\"description\"},\"author\":{\"tag\":\"author\"},";

    /**
     * Shortcut used by most tests: feature id 4, display type 0 and the full text tags. Tests that
     * pass player type 1 expect a tap to start another activity, and tests that pass 2 expect a
     * player fragment inside the main screen.
     */
    private static AudioTestHost podcastHost(int playerType) throws Exception {
        return podcastHost(4, 0, playerType, TEXT_TAGS);
    }

    /** Features of other ids have their own feed lists, as the app keeps the last list of each. */
    private static AudioTestHost podcastHost(int id, int displayType, int playerType, String textTags) throws Exception {
        // The settings read each item's date from pubDate, parsed with the input pattern and shown
        // as "d MMM", and take the media URL from the enclosure's url attribute. The player type
        // is the only value in audio_options.
        AudioTestHost host = new AudioTestHost(config(feature(id, 10, displayType, "Podcast", "{\"content_type\":3,\"feed\":\"" +
                BASE + "feed.xml\",\"download\":true,\"item_name\":\"item\"," + textTags + "\"date\":{\"tag\":\"pubDate\",\"input_format\":\"EEE, dd MMM yyyy HH:mm:ss Z\"," +
                "\"output_format\":\"d MMM\"},\"content\":{\"tag\":\"description\"},\"image\":{\"tag\":\"image\"}," +
                "\"link\":{\"tag\":\"link\"},\"id\":{\"tag\":\"guid\"},\"media\":{\"tag\":\"enclosure\",\"value_from\":\"url\"}," +
                "\"button_normal\":\"444444\",\"button_text_normal\":\"FFFFFF\",\"audio_options\":{\"player_type\":" +
                playerType + "}}")));
        // Each item has only a title and an enclosure, so the optional tags mapped above find
        // nothing; the list therefore has exactly two rows, which episodes() waits for.
        host.files.put("/feed.xml", ("<rss><channel>" +
                "<item><title>Episode One</title><enclosure url=\"" + BASE + "ep1.mp3\"/></item>" +
                "<item><title>Episode Two</title><enclosure url=\"" + BASE + "ep2.mp3\"/></item>" +
                "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // 300 silent MPEG frames, about 8 s each
        byte[] episode = new byte[417 * 300];
        // Puts the same four header bytes at the start of every 417-byte block and leaves the rest
        // zero. Because the length is an exact multiple of 417, i + 3 stays in range: the last
        // block starts at 124683, and 124686 is below 125100.
        for (int i = 0; i < episode.length; i += 417) {
            episode[i] = (byte) 0xFF;
            episode[i + 1] = (byte) 0xFB;
            episode[i + 2] = (byte) 0x90;
            episode[i + 3] = (byte) 0xC0;
        }
        // Both URLs serve the same array, so the episodes differ only in their feed entries.
        host.files.put("/ep1.mp3", episode);
        host.files.put("/ep2.mp3", episode);
        return host;
    }

    /**
     * The assertion fails here, and not in a later getChildAt call, if the two rows are never laid
     * out.
     */
    private static ListView episodes(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        return list;
    }

    /** Taps an episode of the list, which opens it in the full-screen player; gives that player's intent. */
    private static Intent tapEpisode(MainActivity main, int position) {
        ListView list = episodes(main);
        list.performItemClick(list.getChildAt(position), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A new controller on each call, so every poll reads the service's current playback state
     * rather than a cached one.
     */
    private static MediaControllerCompat session(AudioTestHost host) {
        return new MediaControllerCompat(RuntimeEnvironment.getApplication(), host.media.get().getMediaToken());
    }

    /**
     * Gives null until the session has a playback state with extras. waitFor polls this until it
     * equals an episode URL.
     */
    private static String playing(AudioTestHost host) {
        MediaControllerCompat session = session(host);
        return session.getPlaybackState() == null || session.getPlaybackState().getExtras() == null ? null :
                session.getPlaybackState().getExtras().getString("originalUri");
    }

    @Test
    public void episodePlaysInTheServiceItsTimeAdvancesAndSeekingMovesIt() throws Exception {
        // Player type 2: the tap plays the episode inside the main screen and shows the embedded
        // player.
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(waitFor(() -> (BASE + "ep1.mp3").equals(playing(host))));

            TextView time = activity.findViewById(R.id.audioFeedPlayerTime);
            // The first wait shows that playback has started; the second shows that the label
            // keeps changing after that.
            assertTrue(waitFor(() -> !time.getText().toString().equals("0:00")));
            String first = time.getText().toString();
            assertTrue(waitFor(() -> !time.getText().toString().equals(first)));

            // The player is a child fragment of the feature fragment in mainContent, not of the
            // activity's own manager.
            AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.mainContent).getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer);
            // Calls the listener directly with fromUser true, as a drag would, at 750 on the seek
            // bar's scale. The test expects this to move playback beyond 5000 ms.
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
            // The click only queued the start; this runs onStartCommand with that intent and start
            // id 1.
            host.downloads.withIntent(nextServiceStart(DownloadService.class)).startCommand(0, 1);
            // The condition never holds, so this only lets time pass for as long as waitFor keeps
            // trying. Its result is not checked.
            waitFor(() -> false);
            assertTrue(host.downloads.get().getActiveDownloads().isEmpty());
            View progress = list.getChildAt(0).findViewById(R.id.feedItemDownloadProgressContainer);
            // A finished download hides its progress and leaves the download button selected.
            assertEquals(View.GONE, progress.getVisibility());
            assertTrue(list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).isSelected());

            list.performItemClick(list.getChildAt(0), 0, 0);
            assertTrue(waitFor(() -> (BASE + "ep1.mp3").equals(playing(host))));
            // isStreaming false in the session extras shows the episode now plays from the
            // downloaded file.
            assertFalse(session(host).getPlaybackState().getExtras().getBoolean("isStreaming"));
        }
    }

    @Test
    public void deletingADownloadAsksFirstThenRemovesIt() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            // The item is taken before the download so its record can be looked up later by item.
            FeedItem episode = (FeedItem) list.getItemAtPosition(0);
            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            host.downloads.withIntent(nextServiceStart(DownloadService.class)).startCommand(0, 1);
            waitFor(() -> false);
            DownloadManager downloads = DownloadManager.getInstance(activity);
            assertNotNull(downloads.getDownload(episode));

            // On a downloaded item the same button opens a confirmation instead of deleting. The
            // check that follows shows the record survives until the positive button is pressed.
            list.getChildAt(0).findViewById(R.id.feedItemDownloadButton).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertNotNull(downloads.getDownload(episode));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> true);
            assertNull(downloads.getDownload(episode));
            // The manager from getInstance is closed once the test is done with it.
            downloads.close();
        }
    }

    @Test
    public void downloadWithNoNetworkShowsTheNoNetworkAlert() throws Exception {
        try (AudioTestHost host = podcastHost(2)) {
            MainActivity activity = host.startMain();
            ListView list = episodes(activity);
            // The feed has already loaded, so only the download click sees the missing network.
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
        // Player type 1: tapping an episode starts AudioFeedActivity, which Robolectric does not
        // run itself, so it is built from the captured intent.
        try (AudioTestHost host = podcastHost(1)) {
            Intent intent = tapEpisode(host.startMain(), 0);
            ActivityController<AudioFeedActivity> feed = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup();
            AudioFeedActivity activity = feed.get();
            RecyclerView strip = activity.findViewById(R.id.audioFullScroller);
            TextView title = activity.findViewById(R.id.audioFeedPlayerTitle);
            // The player's title and the strip are checked against each other after each control
            // below.
            waitFor(() -> strip.getChildCount() == 2);
            assertEquals("Episode One", title.getText().toString());

            strip.getChildAt(1).performClick();
            waitFor(() -> true);
            assertEquals("Episode Two", title.getText().toString());

            activity.findViewById(R.id.audioFeedPlayerPrevButton).performClick();
            waitFor(() -> true);
            assertEquals("Episode One", title.getText().toString());
            // The tests treat a transparent SRC_ATOP filter as the strip's "not current" look; the
            // current item is expected to have a different filter.
            PorterDuffColorFilter none = new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP);
            assertTrue(!none.equals(((ImageView) strip.getChildAt(0).findViewById(R.id.audioFullItemImage)).getColorFilter()));
            assertEquals(none, ((ImageView) strip.getChildAt(1).findViewById(R.id.audioFullItemImage)).getColorFilter());

            // From episode one, Next moves to the second item and plays ep2.mp3, which clears the
            // first item's highlight.
            activity.findViewById(R.id.audioFeedPlayerNextButton).performClick();
            assertTrue(waitFor(() -> (BASE + "ep2.mp3").equals(playing(host))));
            assertEquals(none, ((ImageView) strip.getChildAt(0).findViewById(R.id.audioFullItemImage)).getColorFilter());

            // The player's time updates end with the screen, though the episode plays on.
            Fragment player = activity.getSupportFragmentManager().findFragmentByTag("player");
            // Reads private fields of the player fragment to check that its periodic time update
            // is posted while the screen is up and removed once it is destroyed.
            Handler handler = ReflectionHelpers.getField(player, "_handler");
            Runnable updater = ReflectionHelpers.getField(player, "_playerUpdater");
            assertTrue(waitFor(() -> handler.hasCallbacks(updater)));
            feed.pause().stop().destroy();
            assertFalse(handler.hasCallbacks(updater));
        }
    }

    @Test
    public void fullScreenPlayerOfAFeedWithoutTitleSubtitleOrAuthorTagsPlaysTheEpisode() throws Exception {
        // Id 5 gives this feature its own feed list, and "" leaves out the title, subtitle and
        // author mappings.
        try (AudioTestHost host = podcastHost(5, 0, 1, "")) {
            ActivityController<AudioFeedActivity> feed = Robolectric.buildActivity(AudioFeedActivity.class,
                    tapEpisode(host.startMain(), 0)).setup();
            assertTrue(waitFor(() -> (BASE + "ep1.mp3").equals(playing(host))));
            feed.pause().stop().destroy();
        }
    }

    @Test
    public void fullScreenPlayerRestoredAfterItsProcessWasKilledShowsItsEpisodeAndStrip() throws Exception {
        // Position 1, so restoring must give "Episode Two" rather than the first item.
        try (AudioTestHost host = podcastHost(1)) {
            Intent intent = tapEpisode(host.startMain(), 1);
            Bundle saved = new Bundle();
            // The first activity is taken through its full lifecycle, and its saved state is kept
            // in the bundle for a new instance.
            Robolectric.buildActivity(AudioFeedActivity.class, intent).setup().pause().stop().saveInstanceState(saved).destroy();

            // a new process: a new activity whose fragments and view models have only the saved state
            ActivityController<AudioFeedActivity> feed = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup(saved);
            RecyclerView strip = feed.get().findViewById(R.id.audioFullScroller);
            assertTrue(waitFor(() -> strip.getChildCount() == 2));
            assertEquals("Episode Two", ((TextView) feed.get().findViewById(R.id.audioFeedPlayerTitle)).getText().toString());
            feed.pause().stop().destroy();
        }
    }

    @Test
    public void stripWhoseViewIsRecreatedListsTheEpisodesAgain() throws Exception {
        try (AudioTestHost host = podcastHost(1)) {
            ActivityController<AudioFeedActivity> feed = Robolectric.buildActivity(AudioFeedActivity.class,
                    tapEpisode(host.startMain(), 0)).setup();
            FragmentManager fragments = feed.get().getSupportFragmentManager();
            Fragment scroller = fragments.findFragmentByTag("scroller");
            // Detaching and attaching destroys and rebuilds only the strip fragment's view.
            // commitNow applies each step at once.
            fragments.beginTransaction().detach(scroller).commitNow();
            fragments.beginTransaction().attach(scroller).commitNow();
            // Looked up again because the old RecyclerView went away with the detached view.
            RecyclerView strip = feed.get().findViewById(R.id.audioFullScroller);
            assertTrue(waitFor(() -> strip.getChildCount() == 2));
            feed.pause().stop().destroy();
        }
    }

    @Test
    public void rowsScrolledOverOtherDownloadsShowOnlyTheirOwnProgress() throws Exception {
        // Id 6 keeps this feature's 20-item list apart from the two-item lists of the other tests.
        try (AudioTestHost host = podcastHost(6, 0, 1, TEXT_TAGS)) {
            // the first episode is a stream that never ends: its download holds the others in the queue
            StringBuilder feed = new StringBuilder("<rss><channel>");
            // Item 0 points at live.mp3 and the others at ep<i>.mp3.
            for (int i = 0; i < 20; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"").append(BASE)
                        .append(i == 0 ? "live.mp3" : "ep" + i + ".mp3").append("\"/></item>");
            }
            // Replaces the feed before startMain, so the first load sees all 20 items.
            host.files.put("/feed.xml", feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
            MainActivity activity = host.startMain();
            ListView list = activity.findViewById(android.R.id.list);
            // getCount counts adapter items, not laid-out rows, so this holds before most rows are
            // shown.
            assertTrue(waitFor(() -> list.getCount() == 20));
            startDownloadsOfTheShownRows(host, list);
            // One past the last row shown before scrolling. Rows 0 to firstShown - 1 are the first
            // batch of downloads.
            int firstShown = list.getLastVisiblePosition() + 1;
            // scrolled as a finger does: the rows leaving at the top come back at the bottom
            for (int i = 0; i < 40 && list.getLastVisiblePosition() < 19; i++) {
                list.scrollListBy(list.getHeight() / 4);
            }
            // No row of the first batch is still shown, so every visible row comes from positions
            // below it.
            assertTrue(list.getFirstVisiblePosition() >= firstShown);
            startDownloadsOfTheShownRows(host, list);

            // the service reports progress of the downloads of the rows scrolled away
            AudioRssFeedFragment podcast = (AudioRssFeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
            DownloadManager downloads = DownloadManager.getInstance(activity);
            // Reports 40 for the file of each first-batch download, which are rows that are no
            // longer on screen.
            for (int i = 0; i < firstShown; i++) {
                podcast.onFileProgressUpdate(downloads.getDownload((FeedItem) list.getItemAtPosition(i)).fileName, 40);
            }
            // Each visible row must show its own 0%, not the 40 reported for the downloads whose
            // rows it may have replaced.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                assertEquals(View.VISIBLE, row.findViewById(R.id.feedItemDownloadProgressContainer).getVisibility());
                assertEquals("0%", ((TextView) row.findViewById(R.id.feedItemDownloadProgressLabel)).getText().toString());
            }
            // Cancels the downloads still running before the service is destroyed and the manager
            // is closed.
            for (String name : host.downloads.get().getActiveDownloads()) {
                host.downloads.get().cancelDownload(name);
            }
            host.downloads.destroy();
            downloads.close();
        }
    }

    /**
     * One service command per click, each with start id 1, so every shown row gets its own queued
     * download.
     */
    private static void startDownloadsOfTheShownRows(AudioTestHost host, ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.feedItemDownloadButton).performClick();
            host.downloads.withIntent(nextServiceStart(DownloadService.class)).startCommand(0, 1);
        }
        waitFor(() -> true);
    }

    @Test
    public void podcastScreenLeftBeforeItsDownloadServiceConnectsReleasesItsBinding() throws Exception {
        // Id 7 with display type 1, reached here through the main menu rather than shown at start.
        try (AudioTestHost host = podcastHost(7, 1, 2, TEXT_TAGS)) {
            MainActivity activity = host.startMain();
            ((ListView) activity.findViewById(R.id.mainMenu)).performItemClick(null, 0, 0);
            // back comes as soon as the screen is shown, before the service's connection
            activity.getSupportFragmentManager().executePendingTransactions();
            Fragment podcast = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
            assertTrue(podcast instanceof AudioRssFeedFragment);
            activity.onBackPressed();
            waitFor(() -> true);
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainContent));
            Application app = RuntimeEnvironment.getApplication();
            // The fragment's private connection must no longer appear among the application's
            // bound connections.
            assertFalse(shadowOf(app).getBoundServiceConnections().contains(
                    ReflectionHelpers.<ServiceConnection>getField(podcast, "_downloadServiceConnection")));
        }
    }
}
