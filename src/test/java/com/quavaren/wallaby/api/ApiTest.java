/*
 * Robolectric tests of the Api JSON parsing. A three-entry array is turned into typed Api objects,
 * written back to JSON and read again into an equal list. The push-tag entry's per-tag
 * subscriptions are read, then overwritten through SharedPreferences.
 */
package com.quavaren.wallaby.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * The test expects three entries here: type 1 as Twitter, type 99 as an UnknownApi with a null
     * type, and type 4 as UrbanAirship, whose second tag has no subscribed field.
     */
    private static final String APIS = "[{\"type\":1,\"consumer_key\":\"ck\",\"consumer_secret\":\"cs\","
            + "\"callback_url\":\"app://cb\"},{\"type\":99,\"x\":1},"
            + "{\"type\":4,\"tags\":[{\"tag\":\"news\",\"display\":\"News\",\"subscribed\":true},"
            + "{\"tag\":\"sport\",\"display\":\"Sport\"}]}]";

    @Test
    public void aListRoundTripsThroughJsonAndAnUnknownTypeBecomesUnknownApi() {
        List<Api> apis = Api.fromJsonString(APIS);
        assertEquals(3, apis.size());
        Twitter twitter = (Twitter) apis.get(0);
        assertEquals("ck", twitter.getConsumerKey());
        assertEquals("cs", twitter.getConsumerSecret());
        assertEquals("app://cb", twitter.getCallbackUrl());
        assertTrue(apis.get(1) instanceof UnknownApi);
        assertNull(apis.get(1).getType());
        assertEquals(Api.ApiType.URBAN_AIRSHIP, apis.get(2).getType());

        // Writing and reparsing must give a list equal under Api's equals, including the
        // UnknownApi entry.
        assertEquals(apis, Api.fromJsonString(Api.toJsonString(apis)));
        // An empty string yields an empty list rather than an exception.
        assertTrue(Api.fromJsonString("").isEmpty());
    }

    @Test
    public void pushTagChoicesOverrideTheConfigDefaultsAndPersist() {
        SharedPreferences sp = RuntimeEnvironment.getApplication()
                .getSharedPreferences("test", Context.MODE_PRIVATE);
        UrbanAirship ua = (UrbanAirship) Api.fromJsonString(APIS).get(2);
        List<UrbanAirship.Tag> tags = ua.getTags(sp);
        assertEquals("News", tags.get(0).getDisplay());
        assertTrue(tags.get(0).isSubscribed());
        // A tag with no subscribed field in the config reads as not subscribed.
        assertFalse(tags.get(1).isSubscribed());

        tags.get(0).setSubscribed(sp, false);
        tags.get(1).setSubscribed(sp, true);
        // Reading again from the same preferences shows that the stored choices replace the config
        // defaults in both directions, true to false and false to true.
        tags = ua.getTags(sp);
        assertFalse(tags.get(0).isSubscribed());
        assertTrue(tags.get(1).isSubscribed());
    }
}
