/*
 * Lists the push tags configured for Urban Airship and keeps the user's choice for each one.
 * getTags rebuilds the list on every call from the stored JSON and the preferences, so a tag's
 * stored choice, when present, overrides its configured default. Tag.setSubscribed records a
 * choice, and applyTags sends the current subscribed set to Urban Airship.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Urban Airship push subscriptions: {"type": 4, "tags": [{"tag", "display", "subscribed"}]}.
 * "subscribed" is the default; the user's choice for each tag is kept in the preferences.
 */
public class UrbanAirship extends Api {

    /**
     * The tag name is appended to this prefix, giving one preference per tag.
     */
    private static final String PREF_TAG_PREFIX = "com.quavaren.wallaby.PUSH_TAG_";

    UrbanAirship(JsonObject json) {
        super(ApiType.URBAN_AIRSHIP, json);
    }

    /**
     * The configured tags in config order, each with the user's current choice.
     */
    public List<Tag> getTags(SharedPreferences sp) {
        JsonElement tagsElement = _json.get("tags");
        // A missing or non-array "tags" value gives an empty list.
        if (tagsElement == null || !tagsElement.isJsonArray()) {
            return new ArrayList<>(0);
        }
        JsonArray tagsJson = tagsElement.getAsJsonArray();
        List<Tag> tags = new ArrayList<>(tagsJson.size());
        for (JsonElement e : tagsJson) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject o = e.getAsJsonObject();
            JsonElement name = o.get("tag");
            // Entries that are not objects, or that have no primitive "tag", are skipped.
            if (name == null || !name.isJsonPrimitive()) {
                continue;
            }
            JsonElement display = o.get("display");
            JsonElement subscribed = o.get("subscribed");
            // A missing "subscribed" key defaults to off. For {"tag": "news", "subscribed": true}
            // with no stored choice the tag is on; once the user turns it off, the stored false
            // wins.
            boolean isDefault = subscribed != null && subscribed.isJsonPrimitive() && subscribed.getAsBoolean();
            tags.add(new Tag(name.getAsString(),
                    display != null && display.isJsonPrimitive() ? display.getAsString() : name.getAsString(),
                    sp.getBoolean(PREF_TAG_PREFIX + name.getAsString(), isDefault)));
        }
        return tags;
    }

    /**
     * Sends the set of subscribed tags to Urban Airship, once it has taken off.
     */
    public void applyTags(SharedPreferences sp) {
        final Set<String> subscribed = new HashSet<>();
        for (Tag tag : getTags(sp)) {
            if (tag.isSubscribed()) {
                subscribed.add(tag.getTag());
            }
        }
        // The callback runs once Urban Airship is ready and passes the whole subscribed set, so
        // unsubscribed tags are simply left out.
        UAirship.shared(airship -> airship.getPushManager().setTags(subscribed));
    }

    public static class Tag {
        private final String _tag;
        private final String _display;
        private boolean _subscribed;

        Tag(String tag, String display, boolean subscribed) {
            _tag = tag;
            _display = display;
            _subscribed = subscribed;
        }

        public String getTag() {
            return _tag;
        }

        public String getDisplay() {
            return _display;
        }

        public boolean isSubscribed() {
            return _subscribed;
        }

        /**
         * Does nothing at Urban Airship by itself; applyTags reads the stored choices when it
         * sends them.
         */
        public void setSubscribed(SharedPreferences sp, boolean subscribed) {
            _subscribed = subscribed;
            sp.edit().putBoolean(PREF_TAG_PREFIX + _tag, subscribed).apply();
        }
    }
}
