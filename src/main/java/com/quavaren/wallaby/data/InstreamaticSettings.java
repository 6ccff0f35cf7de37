package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * The "instreamatic" settings of an audio feed: limit is 0 for an ad before every episode, -1
 * for one ad per screen, or the minutes between ads.
 */
public class InstreamaticSettings {
    public final int limit;

    public InstreamaticSettings(JsonObject json) {
        // 0 and -1 are markers; any other value is the minutes between ads.
        limit = Feature.getSettingInt("limit", json);
    }
}
