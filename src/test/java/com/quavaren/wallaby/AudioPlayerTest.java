/*
 * Drives the live audio player and the recently played list from MainActivity over an
 * AudioTestHost, which serves the config and media and binds the media services. Each test builds
 * its config from feature strings and opens the host in try-with-resources, so it closes even on
 * failure. The test then starts the activity, acts on views and reads the intents the player sends
 * to MediaService. The shadow named in Config lets the player's media controller receive the
 * session's metadata. Songs for the recently played test go into the SongManager singleton before
 * launch.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.AudioTestHost.BASE;
import static com.quavaren.wallaby.AudioTestHost.config;
import static com.quavaren.wallaby.AudioTestHost.feature;
import static com.quavaren.wallaby.AudioTestHost.nextServiceStart;
import static com.quavaren.wallaby.AudioTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.SongManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/** The live audio player, its preroll path and recently played, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTestHost.SessionMediaController.class)
public class AudioPlayerTest {

    /**
     * Builds a player feature with two streams. The argument is spliced into the second stream's
     * JSON object, so it must start with a comma, as the preroll strings below do.
     */
    private static String player(String secondStreamExtra) {
        return feature(1, 1, 0, "Live", "{\"size\":3,\"favorite\":true,\"share\":true,\"streams\":[" +
                "{\"id\":1,\"name\":\"One\",\"source\":\"" + BASE + "one\"}," +
                "{\"id\":2,\"name\":\"Two\",\"source\":\"" + BASE + "two\"" + secondStreamExtra + "}]}");
    }

    @Test
    public void selectingThePlayerPlaysItsStreamShowsTheIcyTitleStopsAndShowsAnotherPickedStream() throws Exception {
        // Stream nine plays the host's endless ICY stream, and its metadata_delimiter " - " should
        // split "Live Artist - Live Title" so that the title view shows "Live Title". Stream ten
        // has no file behind it.
        String live = feature(3, 1, 1, "Live", "{\"size\":3,\"streams\":[{\"id\":9,\"name\":\"Nine\"," +
                "\"source\":\"" + BASE + "live.mp3\",\"metadata_delimiter\":\" - \"}," +
                "{\"id\":10,\"name\":\"Ten\",\"subtitle\":\"Second\",\"source\":\"" + BASE + "ten\"}]}");
        try (AudioTestHost host = new AudioTestHost(config(live))) {
            MainActivity activity = host.startMain();
            ListView menu = activity.findViewById(R.id.mainMenu);
            // Row 0 is the only feature, the live player.
            menu.performItemClick(null, 0, 0);
            waitFor(() -> activity.findViewById(R.id.audioPlayerPlayButton) != null);
            activity.findViewById(R.id.audioPlayerPlayButton).performClick();
            // Hands the started intent to the bound MediaService as the system would, so playback
            // and the ICY metadata actually run.
            assertEquals(BASE + "live.mp3", host.deliverMediaServiceStart().getDataString());

            TextView title = activity.findViewById(R.id.audioPlayerSongTitle);
            assertTrue(String.valueOf(title.getText()), waitFor(() -> "Live Title".contentEquals(title.getText())));
            View play = activity.findViewById(R.id.audioPlayerPlayButton);
            // A selected play button marks playing. Clicking it again should stop playback, which
            // clears the selection.
            assertTrue(play.isSelected());
            play.performClick();
            assertTrue(waitFor(() -> !play.isSelected()));

            // Issue 20: a stopped stream picked after it shows its own name, not the last song.
            ((Spinner) activity.findViewById(R.id.audioPlayerStreams)).setSelection(1);
            assertTrue(String.valueOf(title.getText()), waitFor(() -> "Ten".contentEquals(title.getText())));
            // The stream's subtitle is expected in the artist view, and the favorite button is
            // expected disabled.
            assertEquals("Second", ((TextView) activity.findViewById(R.id.audioPlayerSongArtist)).getText().toString());
            assertFalse(activity.findViewById(R.id.audioPlayerFavoriteButton).isEnabled());
        }
    }

    @Test
    public void pickingTheSecondStreamWithAPrerollInsideItsLimitPlaysItStraight() throws Exception {
        // The preroll has a direct audio_link and limit 30. The test expects the ad on the first
        // play only, and expects the second play, inside the limit, to go straight to the stream.
        String preroll = ",\"preroll\":{\"id\":61,\"type\":\"quavaren\",\"limit\":30,\"audio_link\":\"" + BASE + "ad.mp3\"}";
        try (AudioTestHost host = new AudioTestHost(config(player(preroll)))) {
            MainActivity activity = host.startMain();
            ((Spinner) activity.findViewById(R.id.audioPlayerStreams)).setSelection(1);
            // An always-true condition just idles the looper one 50 ms step, so the spinner's
            // selection is handled before play.
            waitFor(() -> true);

            activity.findViewById(R.id.audioPlayerPlayButton).performClick();
            Intent first = nextServiceStart(MediaService.class);
            // The first start carries the ad URL as "preRoll" in the stream info bundle.
            assertEquals(BASE + "ad.mp3", first.getBundleExtra(MediaServiceController.EXTRA_AUDIO_STREAM_INFO).getString("preRoll"));

            activity.findViewById(R.id.audioPlayerPlayButton).performClick();
            // The second start should carry the stream's URL as data and no preRoll.
            Intent second = nextServiceStart(MediaService.class);
            assertEquals(BASE + "two", second.getDataString());
            assertNull(second.getBundleExtra(MediaServiceController.EXTRA_AUDIO_STREAM_INFO).getString("preRoll"));
        }
    }

    @Test
    public void aVastEntryOfAPrerollFeedPlaysItsMediaFileBeforeTheStream() throws Exception {
        // A quavaren_xml preroll with limit 0 names an XML feed, that feed names a VAST document,
        // and the VAST document's MediaFile URL is the ad. The test expects that whole chain to be
        // resolved before the stream starts.
        String preroll = ",\"preroll\":{\"id\":62,\"type\":\"quavaren_xml\",\"limit\":0,\"xml_link\":\"" + BASE + "prerolls.xml\"}";
        try (AudioTestHost host = new AudioTestHost(config(player(preroll)))) {
            // Files added after the host is built are still served, because the server reads the
            // map on each request. They must be in place before startMain.
            host.files.put("/prerolls.xml", ("<prerolls><preroll><id>63</id><type>vast</type><limit>0</limit><vast_link>" +
                    BASE + "vast.xml</vast_link></preroll></prerolls>").getBytes(StandardCharsets.UTF_8));
            host.files.put("/vast.xml", ("<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile bitrate=\"64\">" +
                    BASE + "ad.mp3</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>")
                    .getBytes(StandardCharsets.UTF_8));
            MainActivity activity = host.startMain();
            ((Spinner) activity.findViewById(R.id.audioPlayerStreams)).setSelection(1);
            waitFor(() -> true);

            activity.findViewById(R.id.audioPlayerPlayButton).performClick();
            Intent[] start = new Intent[1];
            // The preroll chain is fetched over HTTP, so the start intent is polled for. The
            // one-element array lets the lambda keep the intent it found.
            assertTrue(waitFor(() -> (start[0] = nextServiceStart(MediaService.class)) != null));
            assertEquals(BASE + "two", start[0].getDataString());
            assertEquals(BASE + "ad.mp3", start[0].getBundleExtra(MediaServiceController.EXTRA_AUDIO_STREAM_INFO).getString("preRoll"));
        }
    }

    @Test
    public void recentlyPlayedListsNewestFirstAndMarksAFavorite() throws Exception {
        // SongManager is a singleton, so the songs added here are what the recently played feature
        // reads after launch.
        SongManager songs = SongManager.getInstance(RuntimeEnvironment.getApplication());
        // The older song is dated 120000 ms, two minutes, back, so newest-first order puts "Newer"
        // at row 0.
        songs.add(new Song("Artist", "Older", new Date(System.currentTimeMillis() - 120000), null, 5, "Five", null));
        songs.add(new Song("Artist", "Newer", new Date(), null, 5, "Five", null));
        // The settings point the feature at stream_id 5, the stream both songs were added under.
        String recentlyPlayed = feature(2, 6, 0, "Recent", "{\"stream_id\":5,\"favorite\":true,\"name\":true}");
        try (AudioTestHost host = new AudioTestHost(config(recentlyPlayed))) {
            MainActivity activity = host.startMain();
            ListView list = activity.findViewById(android.R.id.list);
            waitFor(() -> list.getChildCount() == 2);

            assertEquals("Newer", ((TextView) list.getChildAt(0).findViewById(R.id.recentlyPlayedItemTitle)).getText().toString());
            assertEquals("Older", ((TextView) list.getChildAt(1).findViewById(R.id.recentlyPlayedItemTitle)).getText().toString());

            // Marks the older song, in row 1, as a favorite. The test expects the change in
            // SongManager and expects the button to show as selected.
            list.getChildAt(1).findViewById(R.id.recentlyPlayedItemFavoriteButton).performClick();
            waitFor(() -> true);
            assertTrue(songs.isFavorite((Song) songs.getPlaylistItems(5).get(1)));
            assertTrue(list.getChildAt(1).findViewById(R.id.recentlyPlayedItemFavoriteButton).isSelected());
        }
    }
}
