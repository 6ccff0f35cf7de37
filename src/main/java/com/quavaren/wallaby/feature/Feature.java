/*
 * Holds the fields every configured feature shares, plus its raw settings object, and gives
 * subclasses typed reads of those settings. newFeature picks the subclass from the type code.
 * FeatureDeserializer calls it for each config entry and CREATOR calls it for each parcel, and in
 * both cases the subclass constructor then reads its own keys from settings. writeToParcel and
 * CREATOR share one field order, so a change to either must be made in both. Colour settings are
 * parsed into ints, ColorStateLists and StateListDrawables, and FeatureColors is built from the
 * same settings on the first getColors call and then kept.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.StateSet;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One screen or action of the app, read from an entry of the config's "features" array:
 * {"id", "name", "type", "display_type", "user_level", "deep_links", "image", "order",
 * "detail_display_type", "parent", "settings"}. The type picks the subclass, which reads its own
 * keys from the settings object. Features sort by their order.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

    /**
     * The integer codes are the values of the config's "type" key.
     */
    public enum FeatureType implements EnumConverter<FeatureType, Integer> {
        /**
         * Codes start at 1, so the 0 that getSettingInt gives for a missing or non-numeric "type"
         * matches none of them.
         */
        AUDIO_PLAYER(1),
        APP_SETTINGS(2),
        BANNER_AD(3),
        BUTTON_CONTAINER(4),
        CALL_PHONE_NUMBER(5),
        RECENTLY_PLAYED(6),
        RECORD_AUDIO(7),
        RECORD_MEDIA(8),
        REGISTRATION(9),
        RSS_FEED(10),
        SCROLLING_CONTAINER(11),
        SMS_PHONE_NUMBER(12),
        STATIC_IMAGE(13),
        TIME_FEED(14),
        TWITTER_POSTS(15),
        WEB_LINK(16),
        XML_FEED(17);

        /**
         * The code-to-constant lookup used by getForValue; each of the three enums keeps its own.
         */
        private static ReverseEnumMap<FeatureType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(FeatureType.class);

        public static FeatureType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        FeatureType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Where the feature shows: on the home screen, in the menu, or inside a scrolling container.
     * The integer codes are the values of the config's "display_type" key.
     */
    public enum DisplayType implements EnumConverter<DisplayType, Integer> {
        /**
         * HOME_SCREEN is 0, so an entry with no "display_type" key deserializes as a home screen
         * feature.
         */
        HOME_SCREEN(0),
        MENU_ITEM(1),
        TOP_BANNER(2),
        BOTTOM_BANNER(3),
        TOP_CONTENT(4),
        BOTTOM_CONTENT(5),
        INLINE_BY_DATE(6),
        INLINE_BY_POSITION(7);

        private static ReverseEnumMap<DisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DisplayType.class);

        public static DisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DisplayType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * How a feature's detail content opens; 0 (also a missing key) is NORMAL. The integer codes
     * are the values of the config's "detail_display_type" and "content_display_type" keys.
     */
    public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
        NORMAL(0),
        FULLSCREEN(1),
        EXTERNAL(2);

        private static ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DetailDisplayType.class);

        public static DetailDisplayType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        DetailDisplayType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Protected so subclasses can read the id directly.
     */
    protected final int _id;
    private final String _name;
    private final FeatureType _type;
    private final DisplayType _displayType;
    private final String _userLevel;
    private final List<String> _deepLinks;
    private final String _image;
    private final int _order;
    /**
     * Protected and not final; RecordAudio's onSelected reads it directly.
     */
    protected DetailDisplayType _detailDisplayType;
    private final int _parent;
    private final JsonObject _settings;
    /**
     * Null until the first getColors call. It is not written to a parcel, so a rebuilt feature
     * creates it again on demand.
     */
    private FeatureColors _colors;

    protected Feature(int id, String name, FeatureType type, DisplayType displayType, String userLevel,
                      List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType,
                      int parent, JsonObject settings) {
        _id = id;
        _name = name;
        _type = type;
        _displayType = displayType;
        _userLevel = userLevel;
        // An empty list replaces null so isDeepLink can loop without a null check.
        _deepLinks = deepLinks != null ? deepLinks : new ArrayList<String>(0);
        _image = image;
        _order = order;
        _detailDisplayType = detailDisplayType;
        _parent = parent;
        // Likewise an empty object replaces null settings. This lets getSettingBoolean,
        // getSettingObject and getSettingArray call _settings.get directly, and lets equals,
        // hashCode and writeToParcel use it.
        _settings = settings != null ? settings : new JsonObject();
    }

    /**
     * Builds the subclass for the type; JSON and parcels both come through here.
     */
    static Feature newFeature(FeatureType type, int id, String name, DisplayType displayType,
                              String userLevel, List<String> deepLinks, String image, int order,
                              DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // Each case passes the arguments on unchanged. Every subclass constructor gives its own
        // FeatureType to the superclass, so the type here only chooses the class.
        switch (type) {
            case AUDIO_PLAYER:
                return new AudioPlayer(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case APP_SETTINGS:
                return new AppSettings(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case BANNER_AD:
                return new BannerAd(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case BUTTON_CONTAINER:
                return new ButtonContainer(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case CALL_PHONE_NUMBER:
                return new CallPhoneNumber(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case RECENTLY_PLAYED:
                return new RecentlyPlayed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case RECORD_AUDIO:
                return new RecordAudio(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case RECORD_MEDIA:
                return new RecordMedia(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case REGISTRATION:
                return new Registration(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case RSS_FEED:
                // RSS feeds are built through a static factory in RssFeed rather than a
                // constructor.
                return RssFeed.newRssFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case SCROLLING_CONTAINER:
                return new ScrollingContainer(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case SMS_PHONE_NUMBER:
                return new SmsPhoneNumber(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case STATIC_IMAGE:
                return new StaticImage(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case TIME_FEED:
                return new TimeFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case TWITTER_POSTS:
                return new TwitterPosts(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case WEB_LINK:
                return new WebLink(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            case XML_FEED:
                return new XmlFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
            default:
                // Each of the seventeen FeatureType constants has a case above, so this is reached
                // only by a constant added without one.
                throw new IllegalArgumentException("No feature class for " + type);
        }
    }

    /**
     * Called when the user picks the feature. BannerAd, RecentlyPlayed and RecordAudio build a
     * fragment and pass it to featureSupport.showFeatureFragment.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface featureSupport);

    /**
     * Returns a fragment for a container to place instead of showing it. RecentlyPlayed passes the
     * embedded flag on to its fragment.
     */
    public abstract Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                                  boolean embedded);

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureType getType() {
        return _type;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    public String getImage() {
        return _image;
    }

    /**
     * The id of the container feature this one shows in; 0 for none.
     */
    public int getParent() {
        return _parent;
    }

    /**
     * The user level needed to see this feature; empty for everyone.
     */
    public String getUserLevel() {
        return _userLevel;
    }

    /**
     * True when the link is one of the feature's deep links (case ignored).
     */
    public boolean isDeepLink(String link) {
        // A null link matches nothing instead of reaching equalsIgnoreCase.
        if (link == null) {
            return false;
        }
        for (String deepLink : _deepLinks) {
            // For example "NEWS" matches a stored "news"; the first match ends the search.
            if (link.equalsIgnoreCase(deepLink)) {
                return true;
            }
        }
        return false;
    }

    public boolean showTitle() {
        // False when "show_title" is missing.
        return getSettingBoolean("show_title");
    }

    public FeatureColors getColors() {
        // Built once from the settings and reused on later calls.
        if (_colors == null) {
            _colors = new FeatureColors(_settings);
        }
        return _colors;
    }

    //----------------------------------------------------------------------------------------------
    // Settings: a missing key, or a value of the wrong kind, gives null, 0, false or the default.
    //----------------------------------------------------------------------------------------------

    public static String getSettingString(String key, JsonObject json) {
        JsonElement e = json != null ? json.get(key) : null;
        // A null json, a missing key, an object, an array or a JSON null gives null, while a
        // number 5 comes back as the text "5".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    public static int getSettingInt(String key, JsonObject json) {
        return getSettingInt(key, json, 0);
    }

    /**
     * Both public int readers funnel into this one, which alone takes a caller's default.
     */
    private static int getSettingInt(String key, JsonObject json, int defaultValue) {
        JsonElement e = json != null ? json.get(key) : null;
        if (e == null || !e.isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            // A string "12" parses to 12, while "abc" or a boolean true throws
            // NumberFormatException and yields the default; a fractional number such as 2.7
            // truncates to 2.
            return e.getAsInt();
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public String getSettingString(String key) {
        return getSettingString(key, _settings);
    }

    public String getSettingString(String key, String defaultValue) {
        String value = getSettingString(key, _settings);
        // Only a null result is replaced by the default.
        return value != null ? value : defaultValue;
    }

    public int getSettingInt(String key) {
        return getSettingInt(key, _settings, 0);
    }

    public int getSettingInt(String key, int defaultValue) {
        return getSettingInt(key, _settings, defaultValue);
    }

    public boolean getSettingBoolean(String key) {
        return getSettingBoolean(key, false);
    }

    /**
     * Takes true/false, and also a number (non-zero is true).
     */
    public boolean getSettingBoolean(String key, boolean defaultValue) {
        // _settings is never null after the constructor, so it needs no check here.
        JsonElement e = _settings.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return defaultValue;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers go through getAsInt, so 1 is true and 0 is false. Anything else goes through
        // getAsBoolean, which for text is true only for "true" in any case, so "yes" is false.
        return p.isNumber() ? p.getAsInt() != 0 : p.getAsBoolean();
    }

    public JsonObject getSettingObject(String key) {
        JsonElement e = _settings.get(key);
        // An array or plain value under the key gives null rather than an error.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    public JsonArray getSettingArray(String key) {
        JsonElement e = _settings.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /**
     * The value is a hex colour without "#", as in FeatureColors ("FF0000" or "80FF0000").
     */
    public int getSettingColor(String key, int defaultColor) {
        // "FF0000" becomes "#FF0000", opaque red; "80FF0000" carries alpha 0x80, about half
        // transparent.
        String value = getSettingString(key);
        if (value != null) {
            try {
                return Color.parseColor("#" + value);
            } catch (IllegalArgumentException e) {
                return defaultColor;
            }
        }
        return defaultColor;
    }

    /**
     * Text colours from the keys prefix + normal/pressed/selected/disabled; a missing state uses
     * the normal colour, and a missing normal colour is white, to read on the default black button
     * of getSettingStateListDrawable.
     */
    public ColorStateList getSettingColorStateList(String prefix) {
        // With prefix "button_text_" this reads "button_text_normal" first; the other three states
        // fall back to that colour.
        int normal = getSettingColor(prefix + "normal", Color.WHITE);
        // Arguments go in the order normal, disabled, pressed, selected.
        return FeatureColors.createColorStateList(normal,
                getSettingColor(prefix + "disabled", normal),
                getSettingColor(prefix + "pressed", normal),
                getSettingColor(prefix + "selected", normal));
    }

    /**
     * A new drawable on each call, from the same keys as getSettingColorStateList; a missing state
     * uses the normal colour, and a missing normal colour is black.
     */
    public StateListDrawable getSettingStateListDrawable(String prefix) {
        int normal = getSettingColor(prefix + "normal", Color.BLACK);
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match. Disabled is listed first so
        // it wins even while pressed, and the wildcard goes last as the fallback, since placed
        // earlier it would hide every later state. -state_enabled matches a view that is not
        // enabled.
        drawable.addState(new int[]{-android.R.attr.state_enabled},
                new ColorDrawable(getSettingColor(prefix + "disabled", normal)));
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getSettingColor(prefix + "pressed", normal)));
        drawable.addState(new int[]{android.R.attr.state_selected},
                new ColorDrawable(getSettingColor(prefix + "selected", normal)));
        drawable.addState(StateSet.WILD_CARD, new ColorDrawable(normal));
        return drawable;
    }

    @Override
    public int compareTo(Feature another) {
        // Integer.compare cannot overflow the way subtracting two orders could. Equal orders
        // compare as 0, and a stable sort such as Collections.sort then keeps their input order.
        return Integer.compare(_order, another._order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Feature that = (Feature) o;
        // Name, display type, image, user level and deep links take no part, so two features
        // differing only in those are equal.
        return _id == that._id && _type == that._type && _order == that._order
                && _parent == that._parent && _settings.equals(that._settings);
    }

    @Override
    public int hashCode() {
        // Uses only id and settings, both compared in equals, so equal features get equal hashes.
        return 31 * _id + _settings.hashCode();
    }

    //----------------------------------------------------------------------------------------------
    // Parcelable: the type and the constructor's arguments, settings as JSON text, rebuilt
    // through newFeature so that the subclass reads its settings again.
    //----------------------------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first because CREATOR needs it to choose the subclass, and every later
        // field must be read back in this same order.
        dest.writeInt(_type.convert());
        dest.writeInt(_id);
        dest.writeString(_name);
        // -1 matches no DisplayType or DetailDisplayType code and marks a null value.
        dest.writeInt(_displayType != null ? _displayType.convert() : -1);
        dest.writeString(_userLevel);
        // Paired with createStringArrayList on the reading side.
        dest.writeStringList(_deepLinks);
        dest.writeString(_image);
        dest.writeInt(_order);
        dest.writeInt(_detailDisplayType != null ? _detailDisplayType.convert() : -1);
        dest.writeInt(_parent);
        // Settings travel as JSON text and CREATOR parses them back into an object.
        dest.writeString(_settings.toString());
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel source) {
            // Reads fields in exactly the order writeToParcel writes them.
            FeatureType type = FeatureType.getForValue(source.readInt());
            int id = source.readInt();
            String name = source.readString();
            DisplayType displayType = DisplayType.getForValue(source.readInt());
            String userLevel = source.readString();
            List<String> deepLinks = source.createStringArrayList();
            String image = source.readString();
            int order = source.readInt();
            DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(source.readInt());
            int parent = source.readInt();
            // getAsJsonObject needs the text to be a JSON object, which a JsonObject's toString
            // produces.
            JsonObject settings = JsonParser.parseString(source.readString()).getAsJsonObject();
            // Rebuilding through newFeature reruns the subclass constructor, so subclass fields
            // are read from settings again rather than parcelled.
            return newFeature(type, id, name, displayType, userLevel, deepLinks, image, order,
                    detailDisplayType, parent, settings);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };

    /**
     * Reads an entry of the config's "features" array into the subclass for its "type". A type
     * this app does not know fails the parse.
     */
    public static class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

        @Override
        public Feature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // An entry that is not an object cannot be read by key, so it is rejected before any
            // lookup.
            if (!json.isJsonObject()) {
                throw new JsonSyntaxException("Feature entry is not an object: " + json);
            }
            JsonObject o = json.getAsJsonObject();
            // The null check below rejects any code that getForValue does not map to a constant.
            FeatureType type = FeatureType.getForValue(getSettingInt("type", o));
            if (type == null) {
                throw new JsonSyntaxException("Unknown feature type: " + o.get("type"));
            }

            List<String> deepLinks = new ArrayList<>();
            // Only plain values are kept: a number 7 is stored as "7", and nested objects or
            // arrays are skipped. A missing or non-array key leaves the list empty.
            JsonElement links = o.get("deep_links");
            if (links != null && links.isJsonArray()) {
                for (JsonElement link : links.getAsJsonArray()) {
                    if (link.isJsonPrimitive()) {
                        deepLinks.add(link.getAsString());
                    }
                }
            }
            // A settings value that is not an object is replaced below by an empty object.
            JsonElement settings = o.get("settings");

            // Missing keys fall back as follows: id, order and parent to 0; name, user level and
            // image to null; display type 0 to HOME_SCREEN; detail display type 0 to NORMAL.
            return newFeature(type,
                    getSettingInt("id", o),
                    getSettingString("name", o),
                    DisplayType.getForValue(getSettingInt("display_type", o)),
                    getSettingString("user_level", o),
                    deepLinks,
                    getSettingString("image", o),
                    getSettingInt("order", o),
                    DetailDisplayType.getForValue(getSettingInt("detail_display_type", o)),
                    getSettingInt("parent", o),
                    settings != null && settings.isJsonObject() ? settings.getAsJsonObject() : new JsonObject());
        }

        @Override
        public Type getType() {
            // Reports Feature as the type this deserializer produces.
            return Feature.class;
        }
    }
}
