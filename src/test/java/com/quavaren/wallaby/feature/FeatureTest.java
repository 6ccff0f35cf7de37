/*
 * Robolectric tests of AppConfig loading. A generated JSON config is stored in a Volley
 * DiskBasedCache under a fixed URL and read back through AppConfigRequest.loadFromCache. The
 * features are then checked for their subclass, menu order, deep links, colours and a Parcel round
 * trip. The all helper gathers features across every FeatureType and sorts them by id, so index i
 * lines up with CLASSES[i]. Two further tests load hand-written configs, one with no features and
 * one with pressed-state button colours.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.quavaren.wallaby.data.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest {
    /**
     * Used only as the cache key that load stores the config under and hands to the request.
     */
    private static final String URL = "http://127.0.0.1/config.json";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Index i is the subclass expected from the i-th generated entry, so this order must match the
     * type numbers that config writes.
     */
    private static final Class<?>[] CLASSES = {
            AudioPlayer.class, AppSettings.class, BannerAd.class, ButtonContainer.class,
            CallPhoneNumber.class, RecentlyPlayed.class, RecordAudio.class, RecordMedia.class,
            Registration.class, RssFeed.class, ScrollingContainer.class, SmsPhoneNumber.class,
            StaticImage.class, TimeFeed.class, TwitterPosts.class, WebLink.class, XmlFeed.class,
            VideoRssFeed.class, AudioRssFeed.class};

    /** Type numbers 1..17 in CLASSES order, then RSS feeds with content_type 2 and 3. */
    private static String config() {
        StringBuilder features = new StringBuilder();
        for (int i = 0; i < CLASSES.length; i++) {
            // For i = 16 (XmlFeed) the type is 17. Entries i = 17 and 18 both take the RSS feed
            // type and differ only in content_type: 2 for VideoRssFeed and 3 for AudioRssFeed.
            // RssFeed at i = 9 has content_type 0.
            int type = i < 17 ? i + 1 : Feature.FeatureType.RSS_FEED.convert();
            String contentType = i == 17 ? "2" : i == 18 ? "3" : "0";
            // Ids run 1..19 while orders run 100 down to 82, so id and order sort in opposite
            // directions. The colour 00FF00 and the deep link "f" + i are checked later by the
            // parcel test.
            features.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1)
                    .append(",\"name\":\"F").append(i).append("\",\"type\":").append(type)
                    .append(",\"display_type\":1,\"order\":").append(100 - i)
                    .append(",\"deep_links\":[\"f").append(i).append("\"],\"settings\":{\"content_type\":")
                    .append(contentType).append(",\"section_color\":\"00FF00\",\"feed\":\"http://127.0.0.1/f\"}}");
        }
        return "{\"status\":1,\"settings\":{\"menu_color\":\"000000\"},\"features\":[" + features
                + "],\"apis\":[{\"type\":1,\"consumer_key\":\"k\"}]}";
    }

    private AppConfig load() throws Exception {
        return load(config());
    }

    private AppConfig load(String config) throws Exception {
        // Each load gets its own empty folder, so entries from another call never mix in.
        DiskBasedCache cache = new DiskBasedCache(_folder.newFolder());
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = config.getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.emptyMap();
        cache.put(URL, entry);
        // The request's response and error listeners are no-ops; the config comes only from the
        // cache entry.
        return new AppConfig.AppConfigRequest(URL, null, r -> { }, e -> { }).loadFromCache(cache);
    }

    private static List<Feature> all(AppConfig config) {
        List<Feature> features = new ArrayList<>();
        for (Feature.FeatureType type : Feature.FeatureType.values()) {
            features.addAll(config.getFeaturesOfType(type));
        }
        // getFeaturesOfType groups features by type, so sorting by id restores generation order.
        Collections.sort(features, (a, b) -> Integer.compare(a.getId(), b.getId()));
        return features;
    }

    @Test
    public void eachConfigEntryGivesTheSubclassForItsType() throws Exception {
        AppConfig config = load();
        List<Feature> features = all(config);
        // One feature per entry: none dropped and none counted under two types.
        assertEquals(CLASSES.length, features.size());
        for (int i = 0; i < CLASSES.length; i++) {
            assertSame(CLASSES[i], features.get(i).getClass());
            assertEquals("F" + i, features.get(i).getName());
        }
        // Sorted by order: the last entry has the lowest order.
        assertEquals(CLASSES.length, config.getMenuItems().get(0).getId());
        // Looking up "F4" returns the very instance at index 4 (id 5), whose deep link is the
        // lower-case "f4".
        assertSame(features.get(4), config.getFeatureForLink("F4"));
    }

    @Test
    public void aParcelRoundTripGivesTheSameSubclassWithTheSameSettings() throws Exception {
        AppConfig config = load();
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, since writing leaves the parcel position at the end
        // of the data.
        parcel.setDataPosition(0);
        AppConfig copy = AppConfig.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(config, copy);
        List<Feature> before = all(config);
        List<Feature> after = all(copy);
        for (int i = 0; i < before.size(); i++) {
            // The copy holds new objects, so the equality checks below rely on Feature.equals
            // rather than identity.
            assertNotSame(before.get(i), after.get(i));
            assertSame(before.get(i).getClass(), after.get(i).getClass());
            assertEquals(before.get(i), after.get(i));
            // The six-digit section_color 00FF00 comes back with full alpha, as 0xFF00FF00.
            assertEquals(0xFF00FF00, (int) after.get(i).getColors().getBackground());
            assertTrue(after.get(i).isDeepLink("f" + i));
        }
    }

    @Test
    public void aCachedConfigWithoutFeaturesLoadsWithAnEmptyMenu() throws Exception {
        AppConfig config = load("{\"status\":1,\"settings\":{},\"apis\":[]}");

        // Neither the missing features array nor the null argument may throw here.
        config.filterFeatures(null);

        assertTrue(config.getMenuItems().isEmpty());
        assertNull(config.getHomeFeature());
    }

    @Test
    public void halfBlackButtonColorsKeepTheirStates() throws Exception {
        // Type 13 is StaticImage in CLASSES order. Two button values are eight-digit ARGB strings
        // with alpha 0x80, next to a six-digit one.
        AppConfig config = load("{\"status\":1,\"features\":[{\"id\":1,\"name\":\"Studio\",\"type\":13,"
                + "\"display_type\":0,\"settings\":{\"button_normal\":\"80000000\",\"button_text_normal\":\"FFFFFF\","
                + "\"button_text_pressed\":\"80000000\"}}]}");
        FeatureColors colors = config.getHomeFeature().getColors();

        // The 0x80 alpha is kept in the default state of the button background.
        assertEquals(0x80000000, colors.getButtonBackground().getDefaultColor());
        assertEquals(0x80000000, colors.getButtonText().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
        // The six-digit FFFFFF gains full alpha, and the pressed value does not leak into the
        // default state.
        assertEquals(0xFFFFFFFF, colors.getButtonText().getDefaultColor());
    }
}
