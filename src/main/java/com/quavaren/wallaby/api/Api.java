/*
 * Turns the config's "apis" JSON array into typed Api objects and back. fromJsonString parses with
 * a Gson whose converter sends each array entry to newApi, which picks the subclass from the
 * numeric "type" code through ApiType. Each subclass reads its own keys from the stored JSON
 * object with getString and getBoolean. toJsonString writes each Api out as the object it was read
 * from, and equality also rests on that object.
 */
package com.quavaren.wallaby.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An outside service the app talks to, read from one entry of the config's "apis" array:
 * {"type": n, ...keys of that service}. The entry is kept as it came, so a list of APIs goes back
 * to the same JSON.
 */
public abstract class Api {

    /**
     * The integer codes are the values of the config's "type" key.
     */
    public enum ApiType implements EnumConverter<ApiType, Integer> {
        TWITTER(1),
        FACEBOOK(2),
        REGISTRATION(3),
        URBAN_AIRSHIP(4),
        GOOGLE_ANALYTICS(5),
        LOCALYTICS(6);

        /**
         * Looks a code back up to its constant; newApi treats a null result as an unknown type.
         */
        private static ReverseEnumMap<ApiType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(ApiType.class);

        public static ApiType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        ApiType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * The list's element type has to be Api so that Gson routes every entry through
     * ApiGsonConverter.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<Api>>() {}.getType();

    private final ApiType _type;
    /**
     * Held whole so that subclasses can read their own keys, and so that serialization and equals
     * use exactly what was read.
     */
    protected final JsonObject _json;

    protected Api(ApiType type, JsonObject json) {
        _type = type;
        _json = json;
    }

    /**
     * Null for an UnknownApi.
     */
    public ApiType getType() {
        return _type;
    }

    protected String getString(String key) {
        JsonElement e = _json.get(key);
        // A missing key, JSON null, an object or an array gives null; a number comes back as its
        // text, so 42 gives "42".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    protected boolean getBoolean(String key) {
        JsonElement e = _json.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        // Numbers count as true when non-zero, so 1 is true and 0 is false. Other primitives go
        // through Gson's boolean reading, where the string "true" is true and any other text is
        // false.
        return e.getAsJsonPrimitive().isNumber() ? e.getAsInt() != 0 : e.getAsBoolean();
    }

    static Api newApi(JsonObject json) {
        JsonElement typeElement = json.get("type");
        // Only a JSON number counts: {"type": 4} gives URBAN_AIRSHIP, while {"type": "4"} or a
        // missing type gives UnknownApi.
        ApiType type = typeElement != null && typeElement.isJsonPrimitive()
                && typeElement.getAsJsonPrimitive().isNumber()
                ? ApiType.getForValue(typeElement.getAsInt()) : null;
        if (type == null) {
            return new UnknownApi(json);
        }
        switch (type) {
            case TWITTER:
                return new Twitter(json);
            case FACEBOOK:
                return new Facebook(json);
            case REGISTRATION:
                return new RegistrationApi(json);
            case URBAN_AIRSHIP:
                return new UrbanAirship(json);
            case GOOGLE_ANALYTICS:
                return new GoogleAnalytics(json);
            case LOCALYTICS:
                return new Localytics(json);
            default:
                return new UnknownApi(json);
        }
    }

    private static Gson createGson() {
        // A hierarchy adapter, so the converter handles Api and every subclass in both directions.
        return new GsonBuilder().registerTypeHierarchyAdapter(Api.class, new ApiGsonConverter()).create();
    }

    /**
     * Null gives null; an empty or unreadable string gives an empty list.
     */
    public static ArrayList<Api> fromJsonString(String json) {
        if (json == null) {
            return null;
        }
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>(0);
        }
        try {
            // A JSON null literal makes Gson return null, which is replaced here by an empty list.
            ArrayList<Api> apis = createGson().fromJson(json, LIST_TYPE);
            return apis != null ? apis : new ArrayList<Api>(0);
        } catch (JsonParseException e) {
            return new ArrayList<>(0);
        }
    }

    public static String toJsonString(List<Api> apis) {
        // Each element goes through serialize, so the output repeats the stored entries.
        return apis == null ? null : createGson().toJson(apis, LIST_TYPE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Both the subclass and the stored JSON must match; the parsed fields are not compared
        // because they all come from that JSON.
        return _json.equals(((Api) o)._json);
    }

    @Override
    public int hashCode() {
        return _json.hashCode();
    }

    /**
     * Reads an entry of the "apis" array into the Api subclass for its type, and writes an Api
     * back as the entry it was read from.
     */
    public static class ApiGsonConverter implements GsonCustomDeserializer<Api>, JsonSerializer<Api> {

        @Override
        public Api deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!json.isJsonObject()) {
                throw new JsonParseException("API entry is not an object: " + json);
            }
            return newApi(json.getAsJsonObject());
        }

        @Override
        public JsonElement serialize(Api src, Type typeOfSrc, JsonSerializationContext context) {
            // The stored object itself is returned, so unread keys and UnknownApi entries survive
            // a round trip.
            return src._json;
        }

        @Override
        public Type getType() {
            return Api.class;
        }
    }
}
