/*
 * Reads the Facebook app id from an "apis" entry; the id is null when the key is missing or not a
 * primitive.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Facebook login for registration: {"type": 2, "app_id"}.
 */
public class Facebook extends Api {

    private final String _appId;

    Facebook(JsonObject json) {
        super(ApiType.FACEBOOK, json);
        _appId = getString("app_id");
    }

    public String getAppId() {
        return _appId;
    }
}
