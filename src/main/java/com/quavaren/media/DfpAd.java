/*
 * Holds one ad slot found in feed text, with the stream it played on and when, and converts it to
 * and from a Bundle and a JSONObject using the same short keys. parseFeed extracts the slot from
 * the feed, while the JSON constructor and fromBundle restore saved copies. Equality ignores the
 * time and stream, so repeats of the same slot compare equal.
 */
package com.quavaren.media;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DfpAd extends PlaylistItem {
    /**
     * Group 1 captures the quoted ad unit, group 2 the two-number size text, and optional group 3
     * a cart number that must follow on the same line. For example googletag.defineSlot('/1/x',
     * [300, 250]) followed by setTargeting('cart', ['42']) gives "/1/x", "300, 250" and "42";
     * without the targeting call the cart is null.
     */
    private static final Pattern FEED_PATTERN = Pattern.compile(
            "googletag\\.defineSlot\\('([^']+)', \\[(\\d+, \\d+)](?:.*setTargeting\\('cart', \\['(\\d+)'])?");
    private final String _adUnit;
    private final String _size;
    private final String _cart;
    private final String _streamName;
    private final int _streamId;
    private final Date _playedAt;

    public static DfpAd parseFeed(@Nullable String feed,
                                  @Nullable String stationName,
                                  int stationId) {
        if (feed != null) {
            Matcher m = FEED_PATTERN.matcher(feed);
            if (m.find()) {
                return new DfpAd(m.group(1), m.group(2), m.group(3), stationName, stationId);
            }
        }
        // Null when the feed is null or holds no matching defineSlot call.
        return null;
    }

    public static DfpAd fromBundle(@NonNull Bundle data) {
        // Missing "t" or "d" keys read as 0, giving an epoch timestamp and stream 0.
        return new DfpAd(
                data.getString("a"),
                data.getString("s"),
                data.getString("c"),
                new Date(data.getLong("t")),
                data.getString("p"),
                data.getInt("d"));
    }

    public DfpAd(String adUnit,
                 String size,
                 String cart,
                 String streamName,
                 int streamId) {
        this(adUnit, size, cart, new Date(), streamName, streamId);
    }

    public DfpAd(String adUnit,
                 String size,
                 String cart,
                 Date playedAt,
                 String streamName,
                 int streamId) {
        _adUnit = adUnit;
        _size = size;
        _cart = cart;
        _playedAt = playedAt;
        _streamName = streamName;
        _streamId = streamId;
    }

    DfpAd(JSONObject json) throws JSONException {
        // Ad unit, size and time are required and throw if absent; cart and stream name default to
        // null and the stream ID to 0.
        this(json.getString("a"),
                json.getString("s"),
                json.optString("c", null),
                new Date(json.getLong("t")),
                json.optString("p", null),
                json.optInt("d", 0));
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getSize() {
        return _size;
    }

    public String getCart() {
        return _cart;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    int getPlaylistItemType() {
        return 2;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // org.json drops keys whose value is null, so a null cart or stream name is omitted here
        // and read back as null by the JSON constructor.
        return new JSONObject()
                .put("a", _adUnit)
                .put("s", _size)
                .put("c", _cart)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    public Bundle toBundle() {
        Bundle data = new Bundle(6);
        data.putString("a", _adUnit);
        data.putString("s", _size);
        data.putString("c", _cart);
        data.putLong("t", _playedAt.getTime());
        data.putInt("d", _streamId);
        data.putString("p", _streamName);
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (DfpAd.class != o.getClass())) {
            return false;
        }

        DfpAd dfpAd = (DfpAd) o;

        // Ad unit and size are assumed non-null here and in hashCode; parseFeed guarantees that,
        // but the other creators pass through whatever they receive.
        return _adUnit.equals(dfpAd._adUnit) &&
                _size.equals(dfpAd._size) &&
                ((_cart != null) ? _cart.equals(dfpAd._cart) : (dfpAd._cart == null));
    }

    @Override
    public int hashCode() {
        int result = _adUnit.hashCode();
        result = 31 * result + _size.hashCode();
        result = 31 * result + ((_cart != null) ? _cart.hashCode() : 0);
        return result;
    }
}
