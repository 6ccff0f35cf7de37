/*
 * Configures an XML feed feature from settings and downloads, parses and caches its items. The
 * constructor maps each item field (id, title, link, date, author, subtitle, content, image,
 * media) to an optional XmlTagSettings. getFeedRequest builds an RssFeedRequest whose handler,
 * from createXmlItemHandler, collects those tags inside each item element; its parse step turns
 * every item into a FeedItem, sorts, trims to the request's limit and stores the list in a static
 * cache under _id. getCachedList reads that cache back, optionally treating entries older than
 * three minutes as missing, and newRssFeed picks the audio, video or plain class from
 * content_type.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {

    /**
     * Shared by every RssFeed instance; it and __cacheAge are only touched while synchronized on
     * __cache, and keys are feature ids.
     */
    private final static FeedItemLruCache __cache = new FeedItemLruCache();
    /**
     * Time in milliseconds when each id's list was last stored, used for the three-minute age
     * check.
     */
    private final static SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

    /**
     * Stays 0 unless media_options supplies a value.
     */
    protected int _mediaType = 0;
    protected String _feed;
    protected DetailDisplayType _contentDisplayType;
    protected boolean _hasShare;
    protected boolean _hasFavorite;
    protected boolean _hasDownload;
    protected int _limit;
    protected int _imageType;
    protected boolean _isImageSquare;
    protected boolean _isImageScaleFill;
    protected String _defaultImage;
    protected boolean _softenOverlay;
    protected String _nextName;
    protected int _mediaDisplayType;
    protected String _mediaWatchName;

    /**
     * Element name that delimits one item, handed to GenericXmlItemHandler.
     */
    protected String _itemTagName;
    /**
     * Each tag setting is null when its settings object is absent, and the matching FeedItem
     * argument is then null; createXmlItemHandler may replace _idTag.
     */
    protected XmlTagSettings _idTag;
    protected XmlTagSettings _titleTag;
    protected XmlTagSettings _linkTag;
    protected XmlTagSettings _dateTag;
    protected XmlTagSettings _authorTag;
    protected XmlTagSettings _subtitleTag;
    protected XmlTagSettings _contentTag;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _mediaTag;

    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;


    protected RssFeed(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RSS_FEED, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        getSettingInt("content_type");
        _feed = getSettingString("feed");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _hasDownload = getSettingBoolean("download");
        _limit = getSettingInt("limit");
        _imageType = getSettingInt("image_type");

        // Without image_options both image flags keep their default false.
        JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            _isImageSquare = "square".equals(Feature.getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(Feature.getSettingString("scale", imageOptions));
        }

        _defaultImage = getSettingString("default_image");
        _softenOverlay = getSettingBoolean("soften_overlay");
        _nextName = getSettingString("next_name");

        // Without media_options the media and display types stay 0 and the watch name stays null.
        JsonObject mediaOptions = getSettingObject("media_options");
        if (mediaOptions != null) {
            _mediaType = Feature.getSettingInt("media_type", mediaOptions);
            _mediaDisplayType = Feature.getSettingInt("display_type", mediaOptions);
            _mediaWatchName = Feature.getSettingString("watch_name", mediaOptions);
        }

        _itemTagName = getSettingString("item_name");

        JsonObject idSetting = getSettingObject("id");
        _idTag = idSetting != null ? new XmlTagSettings(idSetting) : null;

        JsonObject titleSetting = getSettingObject("title");
        _titleTag = titleSetting != null ? new XmlTagSettings(titleSetting) : null;

        JsonObject linkSetting = getSettingObject("link");
        _linkTag = linkSetting != null ? new XmlTagSettings(linkSetting) : null;

        JsonObject dateSetting = getSettingObject("date");
        _dateTag = dateSetting != null ? new XmlTagSettings(dateSetting) : null;

        JsonObject authorSetting = getSettingObject("author");
        _authorTag = authorSetting != null ? new XmlTagSettings(authorSetting) : null;

        JsonObject subtitleSetting = getSettingObject("subtitle");
        _subtitleTag = subtitleSetting != null ? new XmlTagSettings(subtitleSetting) : null;

        JsonObject contentSetting = getSettingObject("content");
        _contentTag = contentSetting != null ? new XmlTagSettings(contentSetting) : null;

        JsonObject imageSetting = getSettingObject("image");
        _imageTag = imageSetting != null ? new XmlTagSettings(imageSetting) : null;

        JsonObject mediaSetting = getSettingObject("media");
        _mediaTag = mediaSetting != null ? new XmlTagSettings(mediaSetting) : null;

        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);
    }

    /**
     * content_type is read from the raw settings because no instance exists yet: 3 builds an
     * AudioRssFeed, 2 a VideoRssFeed, and any other value a plain RssFeed.
     */
    public static RssFeed newRssFeed(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        int contentType = getSettingInt("content_type", settings);
        if (contentType == 3) {
            return new AudioRssFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
        } else if (contentType == 2) {
            return new VideoRssFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
        } else {
            return new RssFeed(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // EXTERNAL is refused and only logged; any other type shows a non-embedded content
        // fragment.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e(RssFeed.class.getSimpleName(), "RSS Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        return createContentFragment(embedded);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasDownload() {
        return _hasDownload;
    }

    public int getLimit() {
        return _limit;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public String getNextName() {
        return _nextName;
    }

    public int getMediaType() {
        return _mediaType;
    }

    public int getMediaDisplayType() {
        return _mediaDisplayType;
    }

    public String getMediaWatchName() {
        return _mediaWatchName;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getDateTag() {
        return _dateTag;
    }

    public XmlTagSettings getAuthorTag() {
        return _authorTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getContentTag() {
        return _contentTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public int getHeaderColor() {
        return _headerColor;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getPressedButtonBackgroundColor() {
        return getSettingColor("button_pressed", Color.GRAY);
    }

    public int getSelectedButtonBackgroundColor() {
        return getSettingColor("button_selected", Color.WHITE);
    }

    /**
     * ColorStateList takes the first matching state set, so the empty catch-all must stay last:
     * selected or pressed gives the background color, any other state the foreground color.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        };

        int[] colors = new int[]{
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Uses this feature's _id as the key, the same key the parse step stores under.
     */
    public List<FeedItem> getCachedList(boolean checkAge) {
        return getCachedList(_id, checkAge);
    }

    /**
     * limit trims the parsed list; zero or a negative value keeps every item. The request is only
     * built here and must still be queued by the caller.
     */
    public Request<?> getFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        return new RssFeedRequest(limit, listener, errorListener);
    }

    /**
     * Subclasses can override this; onSelected and fragmentForContainer both go through it.
     */
    protected Fragment createContentFragment(boolean embedded) {
        return RssFeedFragment.newInstance(this, embedded);
    }

    /**
     * Gathers one ValueIdentifier per configured tag in fixed order, title through media, then id.
     * When the id tag shares its identifier with one of those tags, id is not added again: _idTag
     * becomes a clone carrying that tag's identifier, and only the first match counts. Example: if
     * id and link share an identifier, the list has no trailing id entry and each item's id is
     * read with the link's identifier. Capacity 9 fits all nine tags. Since _idTag is reassigned,
     * later calls compare against the clone.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> identifiers = new ArrayList<>(9);

        boolean useIdForOtherTag = false;

        if (_titleTag != null) {
            identifiers.add(_titleTag.identifier);
            if (_idTag != null && _titleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_titleTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_linkTag != null) {
            identifiers.add(_linkTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _linkTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_dateTag != null) {
            identifiers.add(_dateTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _dateTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_dateTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_authorTag != null) {
            identifiers.add(_authorTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _authorTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_authorTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_subtitleTag != null) {
            identifiers.add(_subtitleTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_contentTag != null) {
            identifiers.add(_contentTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _contentTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_contentTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_imageTag != null) {
            identifiers.add(_imageTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _imageTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        if (_mediaTag != null) {
            identifiers.add(_mediaTag.identifier);
            if (!useIdForOtherTag && _idTag != null && _mediaTag.identifier.equals(_idTag.identifier)) {
                _idTag = _idTag.cloneWithNewIdentifier(_mediaTag.identifier);     // Changes identifier
                useIdForOtherTag = true;
            }
        }

        // Reached with an identifier to add only when no other tag matched, so id comes last.
        if (!useIdForOtherTag && _idTag != null) {
            identifiers.add(_idTag.identifier);
        }

        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    /**
     * Without checkAge a stored list is returned at any age. With it, an id with no recorded time
     * gives null, and one stored more than 3 * 60 * 1000 = 180000 ms ago is removed from both
     * maps. Example: stored at t, read at t + 200000 returns null; at exactly t + 180000 it is
     * still returned, since the test is strictly greater.
     */
    static List<FeedItem> getCachedList(int id, boolean checkAge) {
        synchronized (__cache) {
            if (checkAge) {
                Long cacheAge = __cacheAge.get(id);
                if (cacheAge == null) {
                    return null;
                } else if (System.currentTimeMillis() - cacheAge > 3 * 60 * 1000) {
                    __cacheAge.remove(id);
                    __cache.remove(id);
                    return null;
                }
            }

            List<FeedItem> feedItems = __cache.get(id);
            // The LRU cache may have evicted the list while its time stayed; removing the time
            // keeps both maps in step.
            if (feedItems == null) {
                __cacheAge.remove(id);
            }

            return feedItems;
        }
    }

    /**
     * Each store refreshes the timestamp, so a re-fetched feed restarts its three-minute window.
     */
    static void putCachedList(int id, List<FeedItem> list) {
        synchronized (__cache) {
            __cache.put(id, list);
            __cacheAge.put(id, System.currentTimeMillis());
        }
    }

    /**
     * Sized in feed items, not entries: sizeOf counts each list's items, so all cached feeds
     * together hold up to 1000 items before least recently used lists are evicted.
     */
    private static class FeedItemLruCache extends LruCache<Integer, List<FeedItem>> {
        public FeedItemLruCache() {
            super(1000);
        }

        @Override
        protected int sizeOf(Integer key, List<FeedItem> value) {
            return value != null ? value.size() : 0;
        }
    }

    /**
     * Inner, non-static class that reads the enclosing feature's _feed, tag settings and
     * createXmlItemHandler. Its own _limit shadows the feature's _limit, so trimming uses the
     * value passed to getFeedRequest.
     */
    private class RssFeedRequest extends XmlRequest<List<FeedItem>> {

        private final int _limit;

        public RssFeedRequest(int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
            // createXmlItemHandler runs here, so any replacement of _idTag happens before items
            // are parsed.
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _limit = limit;
        }

        @Override
        protected List<FeedItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            List<FeedItem> list = new ArrayList<>(xmlItemHandler.size());

            for (int i = 0; i < xmlItemHandler.size(); i++) {
                // One FeedItem per parsed item; link, image and media values have spaces turned
                // into %20 for use in URLs, and the date comes with its configured input format.
                FeedItem item = new FeedItem(
                        _idTag != null ? xmlItemHandler.getValueForIndex(i, _idTag.identifier) : null,
                        _titleTag != null ? xmlItemHandler.getValueForIndex(i, _titleTag.identifier) : null,
                        _linkTag != null ? xmlItemHandler.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20") : null,
                        _dateTag != null ? _dateTag.inputFormat : null,
                        _dateTag != null ? xmlItemHandler.getValueForIndex(i, _dateTag.identifier) : null,
                        _authorTag != null ? xmlItemHandler.getValueForIndex(i, _authorTag.identifier) : null,
                        _subtitleTag != null ? xmlItemHandler.getValueForIndex(i, _subtitleTag.identifier) : null,
                        _contentTag != null ? xmlItemHandler.getValueForIndex(i, _contentTag.identifier) : null,
                        _imageTag != null ? xmlItemHandler.getValueForIndex(i, _imageTag.identifier).replace(" ", "%20") : null,
                        _mediaTag != null ? xmlItemHandler.getValueForIndex(i, _mediaTag.identifier).replace(" ", "%20") : null
                );

                list.add(item);
            }

            // Sorting by FeedItem's natural order comes before trimming, so the limit keeps the
            // first items in that order, not in document order.
            Collections.sort(list);

            // Example: limit 10 with 25 items removes indexes 10 to 24 in place; limit 0 keeps all
            // 25.
            if (_limit > 0 && list.size() > _limit) {
                list.subList(_limit, list.size()).clear();
            }

            // The trimmed list is what gets cached, so a later getCachedList sees at most limit
            // items for this id.
            putCachedList(_id, list);

            return list;
        }
    }

}
