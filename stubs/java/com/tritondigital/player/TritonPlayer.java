/*
 * Stand-in for Triton Digital's player SDK (com.tritondigital.player), which no registry serves:
 * a plain player for a station given by its settings (see MediaPlayer).
 */
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;

public class TritonPlayer extends MediaPlayer {
    public static final String SETTINGS_STATION_BROADCASTER = "station_broadcaster";
    public static final String SETTINGS_STATION_MOUNT = "station_mount";
    public static final String SETTINGS_STATION_NAME = "station_name";

    /**
     * The settings are ignored here, where the real player tunes to that station.
     */
    public TritonPlayer(Context context, Bundle settings) {
    }
}
