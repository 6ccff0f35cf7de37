/*
 * Stand-in for Nielsen's App SDK (com.nielsen.app.sdk), a measurement service that no registry
 * serves: it takes the calls MediaService makes and measures nothing.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {
    private static final String TAG = "AppSdk";

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        Log.d(TAG, "stand-in created: " + appInfo);
    }

    /**
     * Empty here, where the real SDK reports this viewing for measurement.
     */
    public void play(JSONObject channelInfo) {
    }

    public void loadMetadata(JSONObject metadata) {
    }

    public void setPlayheadPosition(long position) {
    }

    public void stop() {
    }

    public void close() {
    }
}
