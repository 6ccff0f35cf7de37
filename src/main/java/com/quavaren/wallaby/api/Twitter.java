/*
 * Reads the three Twitter values from their "apis" entry at construction; a key that is missing or
 * not a primitive leaves its getter returning null.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * The app's Twitter keys: {"type": 1, "consumer_key", "consumer_secret", "callback_url"}.
 */
public class Twitter extends Api {

    private final String _consumerKey;
    private final String _consumerSecret;
    private final String _callbackUrl;

    Twitter(JsonObject json) {
        super(ApiType.TWITTER, json);
        _consumerKey = getString("consumer_key");
        _consumerSecret = getString("consumer_secret");
        _callbackUrl = getString("callback_url");
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }

    public String getCallbackUrl() {
        return _callbackUrl;
    }
}
