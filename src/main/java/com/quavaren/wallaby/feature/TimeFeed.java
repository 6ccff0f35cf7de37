/*
 * Describes a schedule feature whose entries come from an XML feed. The constructor turns the
 * settings into display flags and into XmlTagSettings for each field. getFeedRequest returns a
 * Volley request that parses the feed with an item handler built from those tags. The request runs
 * createItem on each item, which reads trimmed tag values and parses the start and stop. For daily
 * or weekly schedules it moves both onto today or onto this week's weekday, and it drops items
 * that have no start. The list is sorted before it reaches the listener, and the fragments read
 * the other settings through the getters.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A schedule read from an XML feed. A daily schedule gives times of today, a weekly one times of
 * this week; any other schedule gives the dates as the feed has them. Offline, XmlRequest hands
 * the list parsed from the cached feed inside VolleyErrorWithCachedResponse.
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    protected String _feed;
    protected int _scheduleDisplayType;
    protected boolean _hasFavorite;
    protected boolean _hasShare;
    protected int _imageType;
    protected boolean _isImageSquare;
    protected boolean _isImageScaleFill;
    protected String _defaultImage;
    protected DetailDisplayType _contentDisplayType;
    protected boolean _showDays;
    protected boolean _isDaily;
    protected boolean _isWeekly;

    protected String _itemTagName;
    protected XmlTagSettings _imageTag;
    protected XmlTagSettings _startTag;
    protected XmlTagSettings _stopTag;
    protected XmlTagSettings _dayTag;
    protected XmlTagSettings _titleTag;
    protected XmlTagSettings _subtitleTag;
    protected XmlTagSettings _linkTag;

    public TimeFeed(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _scheduleDisplayType = getSettingInt("schedule_display_type");
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _imageType = getSettingInt("image_type");

        JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            _isImageSquare = "square".equals(Feature.getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(Feature.getSettingString("scale", imageOptions));
        }

        _defaultImage = getSettingString("default_image");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _showDays = getSettingBoolean("show_days");
        // If both daily and weekly are set, createItem treats the schedule as weekly.
        _isDaily = getSettingBoolean("daily");
        _isWeekly = getSettingBoolean("weekly");

        _itemTagName = getSettingString("item_name");
        // Image, stop, day and link stay null when their settings object is absent; every reader
        // of these fields in this class checks for null.
        _imageTag = optionalTag("image");
        _stopTag = optionalTag("stop");
        _dayTag = optionalTag("day");
        _linkTag = optionalTag("link");
        // The start, title and subtitle tags always exist, empty when not configured.
        _startTag = requiredTag("start");
        _titleTag = requiredTag("title");
        _subtitleTag = requiredTag("subtitle");
    }

    /**
     * Returns null when the key has no settings object, and callers treat that field as not
     * configured.
     */
    private XmlTagSettings optionalTag(String key) {
        JsonObject setting = getSettingObject(key);
        return setting != null ? new XmlTagSettings(setting) : null;
    }

    /**
     * Never returns null: a missing object becomes an empty JsonObject, so the field exists with
     * an empty tag name.
     */
    private XmlTagSettings requiredTag(String key) {
        JsonObject setting = getSettingObject(key);
        return new XmlTagSettings(setting != null ? setting : new JsonObject());
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        featureSupportInterface.showFeatureFragment(this, createContentFragment(false));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        return createContentFragment(embedded);
    }

    /**
     * The list reads display type 2 as "scroll to the item on now"; 1 shows only the item on now.
     */
    protected Fragment createContentFragment(boolean embedded) {
        // Any other value, including an unset setting, gets the list fragment.
        if (_scheduleDisplayType == 1) {
            return TimeFeedCurrentFragment.newInstance(this, embedded);
        }
        return TimeFeedListFragment.newInstance(this, embedded);
    }

    public int getScheduleDisplayType() {
        return _scheduleDisplayType;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean showDays() {
        return _showDays;
    }

    public boolean isDaily() {
        return _isDaily;
    }

    public boolean isWeekly() {
        return _isWeekly;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public XmlTagSettings getStartTag() {
        return _startTag;
    }

    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    public XmlTagSettings getDayTag() {
        return _dayTag;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    /**
     * Each call builds a new request with a new item handler, so each fetch needs its own call.
     */
    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        return new TimeFeedRequest(listener, errorListener);
    }

    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> identifiers = new ArrayList<>(7);
        for (XmlTagSettings tag : new XmlTagSettings[]{_startTag, _stopTag, _dayTag, _titleTag, _subtitleTag, _imageTag, _linkTag}) {
            // Null and empty tags are skipped. A tag equal to one already added is not added
            // again, so two fields configured with the same tag share one identifier and read the
            // same value.
            if (tag != null && !tag.isEmpty() && !identifiers.contains(tag.identifier)) {
                identifiers.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    /**
     * Returns null for a missing or empty tag and for an item without that value, and callers
     * cannot tell these cases apart. Present values are trimmed.
     */
    private static String valueOf(XmlItemHandler handler, int index, XmlTagSettings tag) {
        if (tag == null || tag.isEmpty()) {
            return null;
        }
        String value = handler.getValueForIndex(index, tag.identifier);
        return value != null ? value.trim() : null;
    }

    /** Parses with the tag's input format, in the default locale first and then in English. */
    private static Date parseDate(String value, XmlTagSettings tag) {
        // An empty value, no tag or no input format gives null, which createItem treats as a
        // missing date.
        if (TextUtils.isEmpty(value) || tag == null || TextUtils.isEmpty(tag.inputFormat)) {
            return null;
        }
        // Example: under a French default locale, "Mon 20:00" with the pattern "EEE HH:mm" fails
        // the first parse and succeeds in English. Each attempt builds its own SimpleDateFormat,
        // so no formatter is shared between calls.
        for (Locale locale : new Locale[]{Locale.getDefault(), Locale.US}) {
            try {
                return new SimpleDateFormat(tag.inputFormat, locale).parse(value);
            } catch (ParseException e) {
                // try the next locale
            }
        }
        return null;
    }

    /** The time of day of time, on the day of day. */
    private static Date atTimeOfDay(Calendar day, Date time) {
        // Only the hour, minute and second come from time. Its date part is dropped, which is 1
        // January 1970 when the pattern has no date.
        Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        // Cloned because createItem passes the same day calendar for both start and stop, and it
        // must not move between the two calls.
        Calendar result = (Calendar) day.clone();
        result.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        result.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, 0);
        return result.getTime();
    }

    private TimeItem createItem(XmlItemHandler handler, int index) {
        Date start = parseDate(valueOf(handler, index, _startTag), _startTag);
        // An item whose start is missing or cannot be parsed is dropped by the request's loop.
        if (start == null) {
            return null;
        }
        // A null stop is kept, and the item then has no end time.
        Date stop = parseDate(valueOf(handler, index, _stopTag), _stopTag);

        if (_isDaily || _isWeekly) {
            // Daily and weekly schedules both start from today's date in the device's default time
            // zone.
            Calendar day = Calendar.getInstance();
            if (_isWeekly) {
                // The weekday comes from the day tag, or else from the start value itself.
                Date weekday = parseDate(valueOf(handler, index, _dayTag), _dayTag);
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(weekday != null ? weekday : start);
                // Setting DAY_OF_WEEK keeps the current week, as the calendar's locale defines the
                // first weekday, so the date can fall before today. For example, a Monday entry
                // read on a Wednesday lands two days back.
                day.set(Calendar.DAY_OF_WEEK, parsed.get(Calendar.DAY_OF_WEEK));
            }
            start = atTimeOfDay(day, start);
            if (stop != null) {
                stop = atTimeOfDay(day, stop);
                // A show that runs past midnight stops on the next day.
                if (stop.before(start)) {
                    Calendar next = Calendar.getInstance();
                    next.setTime(stop);
                    next.add(Calendar.DAY_OF_MONTH, 1);
                    stop = next.getTime();
                }
            }
        }

        String link = valueOf(handler, index, _linkTag);
        String image = valueOf(handler, index, _imageTag);
        String title = valueOf(handler, index, _titleTag);
        String subtitle = valueOf(handler, index, _subtitleTag);
        // A missing title or subtitle becomes an empty string, while link and image stay null. In
        // the URLs, spaces are the only character turned into %20.
        return new TimeItem(
                title != null ? title : "",
                subtitle != null ? subtitle : "",
                link != null ? link.replace(" ", "%20") : null,
                image != null ? image.replace(" ", "%20") : null,
                start,
                stop);
    }

    /**
     * An inner class, so its constructor can read _feed and build the handler from this feature's
     * tags.
     */
    private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        public TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            // Retries follow QuavaRenRetryPolicy instead of the Volley default.
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<TimeItem> createFromXmlHandler(XmlItemHandler xmlItemHandler) {
            // Indices run over the items the handler parsed from the feed, in feed order.
            List<TimeItem> list = new ArrayList<>(xmlItemHandler.size());
            for (int i = 0; i < xmlItemHandler.size(); i++) {
                TimeItem item = createItem(xmlItemHandler, i);
                if (item != null) {
                    list.add(item);
                }
            }
            // Sorted by TimeItem's natural order, so the order of items in the feed does not
            // matter.
            Collections.sort(list);
            return list;
        }
    }
}
