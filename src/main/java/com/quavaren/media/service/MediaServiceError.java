/*
 * Lets a playback failure cross a process boundary as a Parcelable exception. It carries the
 * message, the cause and an optional NetworkSnapshot of connectivity when the failure happened.
 * writeToParcel and CREATOR must write and read the same fields in the same order: message, cause
 * text, snapshot. NetworkSnapshot keeps the same rule for its own four fields. After a round trip,
 * the cause's type and stack trace are gone.
 */
package com.quavaren.media.service;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * A playback error as MediaService publishes it in the playback state's extras ("error"): a message
 * naming the failing URI, its cause and the network state at the time. The cause crosses a parcel as
 * its description only.
 */
public class MediaServiceError extends Exception implements Parcelable {
    public static final Creator<MediaServiceError> CREATOR = new Creator<MediaServiceError>() {
        @Override
        public MediaServiceError createFromParcel(Parcel in) {
            // These reads must stay in writeToParcel's order, because Parcel fields carry no
            // names.
            final String message = in.readString();
            final String cause = in.readString();
            final NetworkSnapshot snapshot = in.readParcelable(NetworkSnapshot.class.getClassLoader());
            // A null cause was written as a null string and stays null. Any other cause comes back
            // as a plain Exception whose message is the old cause's toString, such as
            // "java.io.IOException: timeout".
            return new MediaServiceError(message, cause != null ? new Exception(cause) : null, snapshot);
        }

        @Override
        public MediaServiceError[] newArray(int size) {
            return new MediaServiceError[size];
        }
    };

    /**
     * Null when no snapshot was taken; writeParcelable and readParcelable carry the null across.
     */
    @Nullable private final NetworkSnapshot _networkSnapshot;

    public MediaServiceError(String message, @Nullable Throwable cause, @Nullable NetworkSnapshot networkSnapshot) {
        super(message, cause);
        _networkSnapshot = networkSnapshot;
    }

    @Nullable
    public NetworkSnapshot getNetworkSnapshot() {
        return _networkSnapshot;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
        // Throwable.toString gives the class name followed by the message, so this string is all
        // that survives of the cause.
        dest.writeString(getCause() != null ? getCause().toString() : null);
        dest.writeParcelable(_networkSnapshot, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The active network when the snapshot was taken.
     */
    public static class NetworkSnapshot implements Parcelable {
        public static final Creator<NetworkSnapshot> CREATOR = new Creator<NetworkSnapshot>() {
            @Override
            public NetworkSnapshot createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so these reads follow the write order:
                // type, connected, metered, time.
                return new NetworkSnapshot(in.readString(), in.readInt() != 0, in.readInt() != 0, in.readLong());
            }

            @Override
            public NetworkSnapshot[] newArray(int size) {
                return new NetworkSnapshot[size];
            }
        };

        private final String _networkType;
        private final boolean _isConnected;
        private final boolean _isMetered;
        private final long _time;

        @SuppressWarnings("deprecation")
        public NetworkSnapshot(ConnectivityManager connectivityManager) {
            // getActiveNetworkInfo returns null when no network is active; the snapshot then
            // records type "none" and disconnected.
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            _networkType = info != null ? info.getTypeName() : "none";
            _isConnected = info != null && info.isConnected();
            // Metering is asked of the manager itself, so it is recorded even when info is null.
            _isMetered = connectivityManager.isActiveNetworkMetered();
            // Wall-clock milliseconds at capture time, not when the error is parcelled.
            _time = System.currentTimeMillis();
        }

        private NetworkSnapshot(String networkType, boolean isConnected, boolean isMetered, long time) {
            _networkType = networkType;
            _isConnected = isConnected;
            _isMetered = isMetered;
            _time = time;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(_networkType);
            // Booleans travel as 1 or 0; the reader takes any nonzero value as true.
            dest.writeInt(_isConnected ? 1 : 0);
            dest.writeInt(_isMetered ? 1 : 0);
            dest.writeLong(_time);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            // For example, a connected, metered "MOBILE" network gives "NetworkSnapshot{MOBILE,
            // connected, metered, at " followed by the millis and "}"; a network that is not
            // metered adds nothing for metering.
            return "NetworkSnapshot{" + _networkType + (_isConnected ? ", connected" : ", disconnected") +
                    (_isMetered ? ", metered" : "") + ", at " + _time + "}";
        }
    }
}
