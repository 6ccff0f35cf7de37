/*
 * Represents one selectable alarm sound, with an id, display name, link and stream flag. It moves
 * between three forms: a compact org.json object written by toJson and read back by the JSONObject
 * constructor, a Gson settings object read through Feature's setting helpers, and an Android
 * Parcel. Sorting goes by name, while equality and hashing use only the id and stream flag.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a music item that can be shown in an alarm
 */

public class AlarmAudio implements Comparable<AlarmAudio>, Parcelable {
    public final int id;
    public final String name;
    public final String link;
    public final boolean isStream;

    public AlarmAudio(int id, String name, String link, boolean stream) {
        this.id = id;
        this.name = name;
        this.link = link;
        isStream = stream;
    }

    /**
     * Reads the same short keys that toJson writes; org.json getters throw JSONException when a
     * key is missing or holds the wrong type.
     */
    public AlarmAudio(JSONObject object) throws JSONException {
        this(object.getInt("i"), object.getString("n"),
                object.getString("l"), object.getBoolean("s"));
    }

    /**
     * Built from feature settings, where the link comes from "source"; items made this way are
     * never streams.
     */
    public AlarmAudio(JsonObject json) {
        this(Feature.getSettingInt("id", json), Feature.getSettingString("name", json),
                Feature.getSettingString("source", json), false);
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("i", id);
        object.put("n", name);
        object.put("l", link);
        object.put("s", isStream);
        return object;
    }

    /**
     * Null names sort before any named item, and two null names tie; otherwise case is ignored, so
     * "alarm" comes before "Beep".
     */
    @Override
    public int compareTo(AlarmAudio o) {
        return name == null ? (o.name == null ?  0 : -1) :
                (o.name == null ? 1 : name.compareToIgnoreCase(o.name));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(link);
        dest.writeInt(isStream ? 1 : 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the stream flag travels as an
     * int, 1 or 0, and any nonzero value reads as true.
     */
    private AlarmAudio(Parcel source) {
        id = source.readInt();
        name = source.readString();
        link = source.readString();
        isStream = source.readInt() != 0;
    }

    public static final Creator<AlarmAudio> CREATOR = new Creator<AlarmAudio>() {
        @Override
        public AlarmAudio createFromParcel(Parcel source) {
            return new AlarmAudio(source);
        }

        @Override
        public AlarmAudio[] newArray(int size) {
            return new AlarmAudio[size];
        }
    };

    /**
     * Uses only id and stream flag, matching equals; for id 5 and a stream, 31*1+5 = 36, then
     * 31*36+1231 = 2347.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + (isStream ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AlarmAudio other = (AlarmAudio) obj;
        if (id != other.id)
            return false;
        if (isStream != other.isStream)
            return false;
        return true;
    }
}
