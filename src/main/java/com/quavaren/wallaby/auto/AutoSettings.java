/*
 * A Parcelable with no state of its own: writeToParcel writes no bytes and createFromParcel reads
 * none and returns a fresh instance, so a parcel round trip always gives an equivalent empty
 * object, and newArray only allocates the typed array.
 */
package com.quavaren.wallaby.auto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The config's "auto" settings object. Nothing in the app reads its values yet.
 */
public class AutoSettings implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<AutoSettings> CREATOR = new Creator<AutoSettings>() {
        @Override
        public AutoSettings createFromParcel(Parcel source) {
            return new AutoSettings();
        }

        @Override
        public AutoSettings[] newArray(int size) {
            return new AutoSettings[size];
        }
    };
}
