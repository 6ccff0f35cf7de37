// Stand-in for Urban Airship's SDK (a push messaging service that no registry serves): takeOff makes
// the one instance, with its push manager and channel, and hands it to the waiting callbacks.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship _shared;
    private static final List<OnReadyCallback> _pending = new ArrayList<>();

    private final PushManager _pushManager;

    private UAirship(Application application, AirshipConfigOptions options) {
        _pushManager = new PushManager(application);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        options.validate();
        List<OnReadyCallback> waiting;
        synchronized (_pending) {
            // Each takeOff makes a new instance here, where the real SDK ignores every call after
            // the first.
            _shared = new UAirship(application, options);
            waiting = new ArrayList<>(_pending);
            _pending.clear();
        }
        if (callback != null) {
            callback.onAirshipReady(_shared);
        }
        for (OnReadyCallback c : waiting) {
            c.onAirshipReady(_shared);
        }
    }

    /**
     * Calls back at once after takeOff, or as soon as takeOff runs.
     */
    public static void shared(OnReadyCallback callback) {
        UAirship airship;
        synchronized (_pending) {
            airship = _shared;
            if (airship == null) {
                _pending.add(callback);
            }
        }
        if (airship != null) {
            callback.onAirshipReady(airship);
        }
    }

    public PushManager getPushManager() {
        return _pushManager;
    }
}
