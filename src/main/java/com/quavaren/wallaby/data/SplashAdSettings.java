/*
 * An empty Parcelable: no fields are written or read, so createFromParcel only builds a new
 * instance. It leaves the parcel position where it was, so values around it in a shared parcel are
 * not shifted.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The config's "splash_ad" settings object. Nothing in the app reads its values yet.
 */
public class SplashAdSettings implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<SplashAdSettings> CREATOR = new Creator<SplashAdSettings>() {
        @Override
        public SplashAdSettings createFromParcel(Parcel source) {
            return new SplashAdSettings();
        }

        @Override
        public SplashAdSettings[] newArray(int size) {
            return new SplashAdSettings[size];
        }
    };
}
