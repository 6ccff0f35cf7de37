/*
 * Describes a paged panel feature fed by XML. The constructor reads the pager settings and up to
 * four tag definitions, and getFeedRequest returns a Volley request whose item handler collects
 * the values those tags name. Each parsed item becomes one FeedPanel holding its content, link,
 * image, external flag and index; no item is skipped and feed order is kept. Selection and
 * container embedding create the same fragment, sized by the content area height.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of panels read from an XML feed. Each panel tag (content, link, image, external) is
 * defined in the settings as RssFeed defines its own.
 */
@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {

    /**
     * Maps the configured integer to where the pager's dots go; ReverseEnumMap finds a constant by
     * its convert value.
     */
    public enum DotLocation implements EnumConverter<DotLocation, Integer> {
        HIDDEN(0),
        ABOVE(1),
        BELOW(2),
        TOP(3),
        BOTTOM(4);

        private static ReverseEnumMap<DotLocation, Integer> REVERSEMAP =
                new ReverseEnumMap<>(DotLocation.class);

        /**
         * Unknown values, such as 7 or -1, fall back to HIDDEN, the same as 0.
         */
        public static DotLocation getForValue(int value) {
            DotLocation location = REVERSEMAP.get(value);
            return location != null ? location : HIDDEN;
        }

        private final int _value;

        DotLocation(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    protected String _feed;
    protected DotLocation _dotLocation;
    protected int _size;
    protected int _limit;
    /**
     * Held in milliseconds: the constructor multiplies the seconds setting by 1000L, so 5 becomes
     * 5000. The long literal keeps large values from overflowing int.
     */
    protected long _switchDuration;
    protected boolean _isScaleFill;

    protected String _itemTagName;
    protected XmlTagSettings _contentTag;
    protected XmlTagSettings _linkTag;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _externalTag;

    public XmlFeed(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.XML_FEED, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _dotLocation = DotLocation.getForValue(getSettingInt("dot_location"));
        _size = getSettingInt("size");
        _limit = getSettingInt("limit");
        // The setting is in seconds.
        _switchDuration = getSettingInt("switch_duration") * 1000L;
        JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            _isScaleFill = "fill".equals(Feature.getSettingString("scale", imageOptions));
        }

        _itemTagName = getSettingString("item_name");
        JsonObject contentSetting = getSettingObject("content");
        // Each tag stays null when its settings object is absent, and that field is then null on
        // every panel.
        _contentTag = contentSetting != null ? new XmlTagSettings(contentSetting) : null;
        JsonObject linkSetting = getSettingObject("link");
        _linkTag = linkSetting != null ? new XmlTagSettings(linkSetting) : null;
        JsonObject imageSetting = getSettingObject("image");
        _imageTag = imageSetting != null ? new XmlTagSettings(imageSetting) : null;
        JsonObject externalSetting = getSettingObject("external");
        _externalTag = externalSetting != null ? new XmlTagSettings(externalSetting) : null;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        featureSupportInterface.showFeatureFragment(this, XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight()));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        // embedded is not used; this builds the same fragment as selection does.
        return XmlFeedFragment.newInstance(this, featureSupportInterface.getContentAreaHeight());
    }

    public DotLocation getDotLocation() {
        return _dotLocation;
    }

    public int getSize() {
        return _size;
    }

    public int getLimit() {
        return _limit;
    }

    public long getSwitchDuration() {
        return _switchDuration;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public Request<?> getFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
        return new FeedPanelRequest(listener, errorListener);
    }

    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> identifiers = new ArrayList<>(4);
        for (XmlTagSettings tag : new XmlTagSettings[]{_contentTag, _linkTag, _imageTag, _externalTag}) {
            // Null tags are skipped and an identifier equal to one already added is registered
            // once, so two fields with the same tag definition read the same value.
            if (tag != null && !identifiers.contains(tag.identifier)) {
                identifiers.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    private static String valueOf(XmlItemHandler handler, int index, XmlTagSettings tag) {
        // Returns null for an absent tag or for an item without the value; present values are
        // trimmed.
        String value = tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
        return value != null ? value.trim() : null;
    }

    private class FeedPanelRequest extends XmlRequest<List<FeedPanel>> {

        public FeedPanelRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<FeedPanel> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Builds one panel per parsed item, with no filtering or sorting, and passes the loop
            // index so each panel knows its position.
            List<FeedPanel> list = new ArrayList<>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                String link = valueOf(xmlItemHandler, i, _linkTag);
                String image = valueOf(xmlItemHandler, i, _imageTag);
                String external = valueOf(xmlItemHandler, i, _externalTag);
                // Spaces in the link and image become %20. External is true only for "true" in any
                // letter case or for "1"; "yes" or a missing tag give false.
                list.add(new FeedPanel(
                        valueOf(xmlItemHandler, i, _contentTag),
                        link != null ? link.replace(" ", "%20") : null,
                        image != null ? image.replace(" ", "%20") : null,
                        XmlFeed.this,
                        "true".equalsIgnoreCase(external) || "1".equals(external),
                        i));
            }
            return list;
        }
    }
}
