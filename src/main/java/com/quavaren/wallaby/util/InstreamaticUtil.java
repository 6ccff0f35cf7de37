package com.quavaren.wallaby.util;

import android.content.Context;

import com.quavaren.wallaby.data.InstreamaticSettings;

/**
 * Stand-in for the Instreamatic voice-ad SDK wrapper. Instreamatic is an ad service, which is not
 * rebuilt here: playAd plays no ad and at once reports completion (without success), so playback
 * always goes on to the episode.
 */
public class InstreamaticUtil {

    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean success);
    }

    private InstreamaticListener _listener;
    private InstreamaticSettings _settings;

    public InstreamaticUtil(Context context, boolean autoStart, InstreamaticListener listener) {
        _listener = listener;
    }

    /**
     * The settings are only held.
     */
    public void setSettings(InstreamaticSettings settings) {
        _settings = settings;
    }

    /**
     * Completion comes at once, on the caller's thread, with success false.
     */
    public void playAd() {
        if (_listener != null) {
            _listener.onInstreamaticComplete(false);
        }
    }

    public void onDestroy() {
        // After onDestroy, playAd reports to no one.
        _listener = null;
    }
}
