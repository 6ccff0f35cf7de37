/*
 * Builds an immutable preroll description from a JSON settings object. Each key is read through
 * Feature's getters, and "type" is mapped to the Type enum by its string value. For QUAVAREN_XML
 * prerolls, XmlFeed builds a Volley request that copies each parsed element's children into a
 * fresh JsonObject and passes it to the same constructor, so XML entries and JSON settings share
 * one parsing path. Callers check the kind through the is* methods, each of which compares the
 * stored enum constant.
 */
package com.quavaren.wallaby.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A preroll from a stream's "preroll" settings object, or from an entry of a preroll XML feed.
 * "type" names the kind (see Type); "limit" is 0 for every play, -1 for once per run, or the
 * minutes between plays. The other keys hold the links each kind uses.
 */
public class Preroll {
    /**
     * Each constant carries the exact string used in the "type" key. getForValue does the reverse
     * lookup through REVERSEMAP, so adding a constant makes its string resolvable.
     */
    public enum Type implements EnumConverter<Type, String> {
        QUAVAREN("quavaren"),
        VAST("vast"),
        ABACAST("abacast"),
        XAPP("xapp"),
        DFP("dfp"),
        QUAVAREN_XML("quavaren_xml"),
        TRITON("triton"),
        INSTREAMATIC("instreamatic");

        private static final ReverseEnumMap<Type, String> REVERSEMAP = new ReverseEnumMap<>(Type.class);

        public static Type getForValue(String value) {
            return REVERSEMAP.get(value);
        }

        private final String _value;

        Type(String value) {
            _value = value;
        }

        @Override
        public String convert() {
            return _value;
        }
    }

    /**
     * The keys of a preroll; an XML feed entry has one child element for each.
     */
    private static final String[] KEYS = {"id", "type", "limit", "video_link", "audio_link",
            "companion_link", "companion_image", "web_link", "web_link_text", "web_link_external",
            "vast_link", "dfp_link", "xapp_ad_unit", "xml_link"};

    private final int _id;
    private final Type _type;
    private final int _limit;
    private final String _videoLink;
    private final String _audioLink;
    private final String _companionLink;
    private final boolean _isCompanionImage;
    private final String _webLink;
    private final String _webLinkText;
    private final boolean _isWebLinkExternal;
    private final String _vastLink;
    private final String _dfpLink;
    private final XappSettings _xappSettings;
    private final XmlFeed _xmlFeed;

    /**
     * The Xapp settings and the XML feed are always built as objects, even when their keys are
     * absent, so getXappSettings and getXmlFeed never return null.
     */
    public Preroll(JsonObject json) {
        _id = Feature.getSettingInt("id", json);
        _type = Type.getForValue(Feature.getSettingString("type", json));
        _limit = Feature.getSettingInt("limit", json);
        _videoLink = Feature.getSettingString("video_link", json);
        _audioLink = Feature.getSettingString("audio_link", json);
        _companionLink = Feature.getSettingString("companion_link", json);
        // companion_image and web_link_external go through getBoolean, so each may be given as
        // text, a boolean or a number.
        _isCompanionImage = getBoolean(json, "companion_image");
        _webLink = Feature.getSettingString("web_link", json);
        _webLinkText = Feature.getSettingString("web_link_text", json);
        _isWebLinkExternal = getBoolean(json, "web_link_external");
        _vastLink = Feature.getSettingString("vast_link", json);
        _dfpLink = Feature.getSettingString("dfp_link", json);
        _xappSettings = new XappSettings(Feature.getSettingString("xapp_ad_unit", json));
        _xmlFeed = new XmlFeed(Feature.getSettingString("xml_link", json));
    }

    /**
     * The settings of a Xapp preroll.
     */
    public static class XappSettings {
        public final String dfpAdUnit;

        XappSettings(String dfpAdUnit) {
            this.dfpAdUnit = dfpAdUnit;
        }
    }

    /**
     * The XML feed of a QUAVAREN_XML preroll: a list of <preroll> elements whose children are
     * the keys of a preroll.
     */
    public static class XmlFeed {
        private final String _link;

        XmlFeed(String link) {
            _link = link;
        }

        /**
         * A request for the feed's prerolls. preroll is the entry whose feed this is.
         */
        public Request<List<Preroll>> getRequest(Preroll preroll, Response.Listener<List<Preroll>> listener,
                                                 Response.ErrorListener errorListener) {
            // Builds one identifier per key, so every child element an entry may have is
            // collected. The same list drives the conversion below, which keeps the XML tag names
            // identical to the JSON keys.
            final List<ValueIdentifier> identifiers = new ArrayList<>(KEYS.length);
            for (String key : KEYS) {
                identifiers.add(new ValueIdentifier(key, false));
            }

            // The request is a GET on the feed link, with entries taken from "preroll" elements.
            XmlRequest<List<Preroll>> request = new XmlRequest<List<Preroll>>(Request.Method.GET, _link,
                    new GenericXmlItemHandler("preroll", identifiers), listener, errorListener) {
                @Override
                protected List<Preroll> createFromXmlHandler(XmlItemHandler handler) {
                    // Creates one Preroll per parsed element, in the handler's order, each from
                    // its own JsonObject.
                    List<Preroll> list = new ArrayList<>(handler.size());
                    for (int i = 0; i < handler.size(); i++) {
                        JsonObject json = new JsonObject();
                        for (ValueIdentifier identifier : identifiers) {
                            String value = handler.getValueForIndex(i, identifier);
                            // Empty values are left out, so the constructor sees the key as
                            // absent, exactly as it would for a JSON config that omits it.
                            if (!value.isEmpty()) json.addProperty(identifier.tag, value);
                        }
                        list.add(new Preroll(json));
                    }
                    return list;
                }
            };
            // Replaces Volley's default retry policy with the app's own before the request is
            // returned.
            request.setRetryPolicy(new QuavaRenRetryPolicy());
            return request;
        }
    }

    /**
     * true/false or a number, as text or JSON (non-zero is true).
     */
    static boolean getBoolean(JsonObject json, String key) {
        // Either test alone is enough. The text test ignores case, so "TRUE" and "True" both
        // count. Stream reuses this method for its artist_first and album_art flags.
        return "true".equalsIgnoreCase(Feature.getSettingString(key, json))
                || Feature.getSettingInt(key, json) != 0;
    }

    public int getId() {
        return _id;
    }

    public int getLimit() {
        return _limit;
    }

    /**
     * Because each of these checks compares against the single stored constant, at most one is*
     * method is true for any preroll.
     */
    public boolean isQuavaren() {
        return _type == Type.QUAVAREN;
    }

    public boolean isVast() {
        return _type == Type.VAST;
    }

    public boolean isAbacast() {
        return _type == Type.ABACAST;
    }

    public boolean isXapp() {
        return _type == Type.XAPP;
    }

    public boolean isDfp() {
        return _type == Type.DFP;
    }

    public boolean isQuavarenXml() {
        return _type == Type.QUAVAREN_XML;
    }

    public boolean isTriton() {
        return _type == Type.TRITON;
    }

    public boolean isInstreamatic() {
        return _type == Type.INSTREAMATIC;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public String getAudioLink() {
        return _audioLink;
    }

    public String getCompanionLink() {
        return _companionLink;
    }

    public boolean isCompanionImage() {
        return _isCompanionImage;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getWebLinkText() {
        return _webLinkText;
    }

    public boolean isWebLinkExternal() {
        return _isWebLinkExternal;
    }

    public String getVastLink() {
        return _vastLink;
    }

    public String getDfpLink() {
        return _dfpLink;
    }

    public XappSettings getXappSettings() {
        return _xappSettings;
    }

    public XmlFeed getXmlFeed() {
        return _xmlFeed;
    }
}
