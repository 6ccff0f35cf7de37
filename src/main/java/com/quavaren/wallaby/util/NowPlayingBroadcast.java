/*
 * Passes now-playing state inside the app process through LocalBroadcastManager. The sender packs
 * a feature, a fragment class name with its arguments, playing and stopped texts and an image link
 * into one intent under a shared action. A receiver subclass unpacks the extras into an immutable
 * snapshot of this class and hands it to its abstract callback. The snapshot can rebuild the
 * described fragment by reflection. Receivers are registered and unregistered through the static
 * helpers, which use the same action for filtering.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

public class NowPlayingBroadcast {
    /**
     * The action string links the send and register helpers, and each extra key must match between
     * packing and unpacking.
     */
    private static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.NOW_PLAYING";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";
    private static final String EXTRA_PLAYING_TEXT = "com.quavaren.wallaby.PLAYING_TEXT";
    private static final String EXTRA_STOPPED_TEXT = "com.quavaren.wallaby.STOPPED_TEXT";
    private static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.IMAGE_URL";

    public static void sendNowPlayingBroadcast(Context context, Feature feature,
                                               String fragmentClass, Bundle fragmentArguments,
                                               String playingText, String stoppedText,
                                               String imageUrl) {
        Intent broadcastIntent = new Intent(ACTION_NOW_PLAYING);
        // Feature is read back with getParcelableExtra, so it travels as a Parcelable.
        broadcastIntent.putExtra(EXTRA_FEATURE, feature);
        broadcastIntent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        broadcastIntent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragmentArguments);
        broadcastIntent.putExtra(EXTRA_PLAYING_TEXT, playingText);
        broadcastIntent.putExtra(EXTRA_STOPPED_TEXT, stoppedText);
        broadcastIntent.putExtra(EXTRA_IMAGE_URL, imageUrl);

        // The local manager delivers only to receivers registered in this process, not to other
        // apps.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    public static void registerNowPlayingBroadcastReceiver(Context context,
                                                             NowPlayingBroadcastReceiver receiver) {
        // The filter matches on the action alone.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(ACTION_NOW_PLAYING));
    }

    public static void unregisterNowPlayingBroadcastReceiver(Context context,
                                                             NowPlayingBroadcastReceiver receiver) {
        // The same receiver instance that was registered must be passed here.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Subclasses implement the one-argument callback; the framework callback does the unpacking.
     */
    public abstract static class NowPlayingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents with other actions if this receiver is also registered under other
            // filters.
            if (!ACTION_NOW_PLAYING.equals(intent.getAction())) return;

            // Bundle is Parcelable, so it is read with getParcelableExtra.
            Bundle fragmentArguments = intent.getParcelableExtra(EXTRA_FRAGMENT_ARGUMENTS);

            onReceive(new NowPlayingBroadcast(
                    intent.<Feature>getParcelableExtra(EXTRA_FEATURE),
                    intent.getStringExtra(EXTRA_FRAGMENT_CLASS),
                    fragmentArguments,
                    intent.getStringExtra(EXTRA_PLAYING_TEXT),
                    intent.getStringExtra(EXTRA_STOPPED_TEXT),
                    intent.getStringExtra(EXTRA_IMAGE_URL)
            ));
        }

        /**
         * Any extra the sender left out arrives as null in the snapshot.
         */
        public abstract void onReceive(NowPlayingBroadcast playingBroadcast);
    }

    private final Feature _feature;
    private final String _fragmentClass;
    private final Bundle _fragmentArguments;
    private final String _playingText;
    private final String _stoppedText;
    private final String _imageUrl;

    /**
     * Private, so instances are built only from a received intent.
     */
    private NowPlayingBroadcast(Feature feature,
                                String fragmentClass, Bundle fragmentArguments,
                                String playingText, String stoppedText, String imageUrl) {
        _feature = feature;
        _fragmentClass = fragmentClass;
        _fragmentArguments = fragmentArguments;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getPlayingText() {
        return _playingText;
    }

    public String getStoppedText() {
        return _stoppedText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    /**
     * Returns null when no class name was sent. Each call builds a new instance, which needs a
     * public no-argument constructor; a class that is not a Fragment fails in asSubclass with an
     * unchecked ClassCastException. Arguments are attached only when present.
     */
    public Fragment createFragment() {
        if (_fragmentClass == null) return null;
        try {
            Fragment fragment = Class.forName(_fragmentClass)
                    .asSubclass(Fragment.class)
                    .newInstance();
            if (_fragmentArguments != null) {
                fragment.setArguments(_fragmentArguments);
            }
            return fragment;
        } catch (InstantiationException e) {
            // Checked reflection failures are rethrown unchecked, so callers need no try block.
            throw new RuntimeException("Failed to instantiate fragment", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Default constructor not public", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find fragment class: " + _fragmentClass, e);
        }
    }
}
