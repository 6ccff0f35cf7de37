package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * An API entry whose type this app does not know; AppConfig drops these.
 */
public class UnknownApi extends Api {

    UnknownApi(JsonObject json) {
        // No ApiType fits, so the type is null and only the raw JSON is kept.
        super(null, json);
    }
}
