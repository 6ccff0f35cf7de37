/*
 * Decides whether a preroll ad should play and what kind, then reports the choice through a
 * PrerollListener callback. doPreroll enforces a per-preroll frequency limit using a process-wide
 * map of last play times and then dispatches on the preroll's type. Some types call the listener
 * directly, while VAST, Abacast and XML-feed types first fetch data through a Volley queue and
 * answer from the response callbacks. Every request is tagged with one shared object, so cancelAll
 * can drop them all together. An XML feed is cached in static fields, and its entries are picked
 * at random without repeats until the whole list has been used.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.volley.DefaultHandlerXmlRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.Preroll;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("WeakerAccess")
public class PrerollManager {

    private static final String TAG = "PrerollManager";

    /**
     * One tag shared by every request made here, so cancelAll removes confirmation, VAST and feed
     * requests alike.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * Keyed by preroll id and holds the wall-clock time at which that preroll was last allowed to
     * play. The map is static, so the limits last as long as the process.
     */
    private static SparseArray<Long> __lastPlayed = new SparseArray<>();

    private PrerollManager() {
        // disallow instantiation
    }

    /**
     * Receives the outcome of doPreroll. playNoPreroll is the fallback for a limit not yet
     * expired, an unknown type, or a failed or empty fetch.
     */
    public interface PrerollListener {
        void playAudioPreroll(String link, String companionLink, String impressionConfirmationLink, boolean isImage);

        void playVideoPreroll(String link, String impressionConfirmationLink);

        void playVideoWithLinkPreroll(String videoLink, String webLink, String webLinkText, boolean isExternal);

        void playDfpVideoPreroll(String dfpLink);

        void playXappPreroll(String adUnit);

        void playTritonInterstitial();

        void playInstreamatic();

        void playNoPreroll();
    }

    /**
     * The limit is in minutes. 0 always plays, -1 plays once per process, and a positive value
     * plays only when more than that many minutes have passed since the last play; any other
     * negative value never plays. For a limit of 5 and a last play 4 minutes ago, 240000 ms is not
     * above 300000 ms, so playNoPreroll is called.
     */
    public static void doPreroll(@NonNull Preroll preroll, @Nullable RequestQueue queue, @NonNull PrerollListener listener) {
        Log.d(TAG, "doPreroll");

        int limit = preroll.getLimit();
        Long lastPlayed = __lastPlayed.get(preroll.getId());
        // A preroll not yet played in this process counts as time 0, which for a positive limit is
        // always far enough in the past.
        long lp = lastPlayed == null ? 0 : lastPlayed;

        if (limit == 0 || (limit == -1 && lp == 0) || (limit > 0 && System.currentTimeMillis() - lp > limit * DateUtils.MINUTE_IN_MILLIS)) {
            // The time is recorded before dispatch, so a preroll whose fetch later fails still
            // counts as played for its limit.
            __lastPlayed.put(preroll.getId(), System.currentTimeMillis());

            // The type checks run in a fixed order and the first match wins. Triton and
            // Instreamatic need no data here and call the listener directly.
            if (preroll.isQuavaren()) {
                doQuavarenPreroll(preroll, listener);
            } else if (preroll.isVast()) {
                doVastStylePreroll(false, preroll, queue, listener);
            } else if (preroll.isAbacast()) {
                doVastStylePreroll(true, preroll, queue, listener);
            } else if (preroll.isXapp()) {
                doXappStylePreroll(preroll, listener);
            } else if (preroll.isDfp()) {
                doDfpStylePreroll(preroll, listener);
            } else if (preroll.isQuavarenXml()) {
                doQuavarenXmlPreroll(preroll, queue, listener);
            } else if (preroll.isTriton()) {
                listener.playTritonInterstitial();
            } else if (preroll.isInstreamatic()) {
                listener.playInstreamatic();
            } else {
                listener.playNoPreroll();
            }
        } else {
            listener.playNoPreroll();
        }
    }

    /**
     * Sends a GET to an impression confirmation link and ignores the body. A null or empty link
     * sends nothing, and failures are only logged.
     */
    public static void confirm(String link, RequestQueue queue) {
        if (!TextUtils.isEmpty(link)) {
            Request<String> confirmRequest = new StringRequest(link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // do nothing with response
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error loading confirmation link: " + error, error);
                }
            });
            confirmRequest.setTag(REQUEST_TAG);
            queue.add(confirmRequest);
        }
    }

    /**
     * Cancels every pending request started here, whatever preroll it belongs to.
     */
    public static void cancelAll(@NonNull RequestQueue queue) {
        queue.cancelAll(REQUEST_TAG);
    }

    /**
     * Cache of one XML feed: the id of the preroll it came from, its parsed entries, and which
     * list indexes have played since the last reset. The played marks are cleared whenever a new
     * fetch starts.
     */
    private static int __xmlPrerollId;
    private static List<Preroll> __xmlPrerollList;
    private static SparseBooleanArray __xmlPrerollPlayed;

    /**
     * Works in two passes. If the cached list does not belong to this preroll, the method fetches
     * the feed, stores the result and calls itself again; that call takes the cached branch and
     * plays one entry.
     */
    private static void doQuavarenXmlPreroll(@NonNull final Preroll preroll, @Nullable final RequestQueue queue, @NonNull final PrerollListener listener) {
        if (__xmlPrerollId == preroll.getId() && __xmlPrerollList != null) {
            int size = __xmlPrerollList.size();
            // An empty feed is cached as well, so later calls for the same preroll play nothing
            // without fetching again.
            if (size == 0) {
                listener.playNoPreroll();
            } else {
                // Once as many indexes are marked as the list has entries, the marks are cleared
                // and a new round begins. With 3 entries, after indexes 0, 1 and 2 have played,
                // the next call starts fresh.
                if (__xmlPrerollPlayed == null) {
                    __xmlPrerollPlayed = new SparseBooleanArray(size);
                } else if (__xmlPrerollPlayed.size() >= size) {
                    __xmlPrerollPlayed.clear();
                }

                Preroll next = null;
                int i = 0;
                // Picks a random index in [0, size) and rerolls an index that has already played.
                // After 20 rerolls the next pick is taken even if it has played, so the loop
                // always ends.
                while (next == null) {
                    final int index = (int) (size * Math.random());
                    if (__xmlPrerollPlayed.get(index) && i++ < 20) {
                        // try again up to 20 times to get a random preroll we haven't played yet
                    } else {
                        next = __xmlPrerollList.get(index);
                        __xmlPrerollPlayed.put(index, true);
                    }
                }

                // Entries dispatch as in doPreroll but with no frequency limit and no Triton or
                // Instreamatic case. A nested XML entry with a different id fetches its own feed
                // and replaces this cache.
                if (next.isQuavaren()) {
                    doQuavarenPreroll(next, listener);
                } else if (next.isVast()) {
                    doVastStylePreroll(false, next, queue, listener);
                } else if (next.isAbacast()) {
                    doVastStylePreroll(true, next, queue, listener);
                } else if (next.isXapp()) {
                    doXappStylePreroll(next, listener);
                } else if (next.isDfp()) {
                    doDfpStylePreroll(next, listener);
                } else if (next.isQuavarenXml()) {
                    doQuavarenXmlPreroll(next, queue, listener);
                } else {
                    listener.playNoPreroll();
                }
            }
        } else if (queue != null) {
            // The played marks refer to the old list, so they are cleared before the new feed is
            // fetched.
            if (__xmlPrerollPlayed != null) {
                __xmlPrerollPlayed.clear();
            }

            final Response.Listener<List<Preroll>> responseListener = new Response.Listener<List<Preroll>>() {
                @Override
                public void onResponse(List<Preroll> response) {
                    // The id is set only once a response arrives, so after a failed fetch the next
                    // call fetches again.
                    __xmlPrerollId = preroll.getId();
                    __xmlPrerollList = response == null ? Collections.<Preroll>emptyList() : response;
                    // The cached branch is taken now; the queue goes along for an entry that
                    // needs its own request, such as a VAST or Abacast preroll.
                    doQuavarenXmlPreroll(preroll, queue, listener);
                }
            };
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A cached copy delivered with an error is used as if it were a fresh
                    // response. If its type does not match, the cause of the error is logged
                    // instead and no preroll plays.
                    if (error instanceof VolleyErrorWithCachedResponse) {
                        VolleyErrorWithCachedResponse e = (VolleyErrorWithCachedResponse) error;
                        try {
                            @SuppressWarnings("unchecked") final List<Preroll> response = (List<Preroll>) e.response;
                            responseListener.onResponse(response);
                            return;
                        } catch (ClassCastException cc) {
                            Log.e(TAG, "Wrong type in cached repsonse.", cc);
                            error = (VolleyError) error.getCause();
                        }
                    }
                    Log.e(TAG, "Error getting XML Preroll Feed: " + error.getMessage(), error);
                    listener.playNoPreroll();
                }
            };
            Request<List<Preroll>> request = preroll.getXmlFeed().getRequest(preroll, responseListener, errorListener);
            request.setTag(REQUEST_TAG);
            queue.add(request);
        } else {
            // no queue for downloading XML Feed
            listener.playNoPreroll();
        }
    }

    /**
     * A non-empty video link selects video, with a web link only when link text is present;
     * otherwise the audio link and companion are used. This type never passes an impression link.
     */
    private static void doQuavarenPreroll(Preroll preroll, PrerollListener listener) {
        String videoLink = preroll.getVideoLink();
        if (!TextUtils.isEmpty(videoLink)) {
            if (!TextUtils.isEmpty(preroll.getWebLinkText())) {
                listener.playVideoWithLinkPreroll(videoLink, preroll.getWebLink(), preroll.getWebLinkText(), preroll.isWebLinkExternal());
            } else {
                listener.playVideoPreroll(videoLink, null);
            }
        } else {
            listener.playAudioPreroll(preroll.getAudioLink(), preroll.getCompanionLink(), null, preroll.isCompanionImage());
        }
    }

    private static void doXappStylePreroll(Preroll preroll, PrerollListener listener) {
        listener.playXappPreroll(preroll.getXappSettings().dfpAdUnit);
    }

    /**
     * Fetches the VAST or Abacast document and parses it with a new PrerollInfo, where isAbacast
     * picks the element names the parser looks for. The queue is dereferenced here, so it must be
     * non-null on this path.
     */
    private static void doVastStylePreroll(final boolean isAbacast, Preroll preroll, RequestQueue queue, final PrerollListener listener) {

        final Response.Listener<DefaultHandler> responseListener = new Response.Listener<DefaultHandler>() {
            @Override
            public void onResponse(DefaultHandler response) {

                if (response instanceof PrerollInfo) {
                    PrerollInfo prerollInfo = (PrerollInfo) response;
                    String mediaLink = prerollInfo.getMediaFileLink();
                    if (!TextUtils.isEmpty(mediaLink)) {
                        Log.d(TAG, "Vast Style Preroll Media Link: " + mediaLink);
                        // The media kind is judged by file extension, ignoring case. A .mp3 link
                        // plays as audio with the companion link and isImage false, a .flv link
                        // plays nothing, and anything else, including a link with no extension, is
                        // treated as video.
                        if (mediaLink.toLowerCase(Locale.US).endsWith(".mp3")) {
                            listener.playAudioPreroll(mediaLink, prerollInfo.getCompanionLink(),
                                    prerollInfo.getImpressionConfirmationLink(), false);
                        } else if (mediaLink.toLowerCase(Locale.US).endsWith(".flv")) {
                            // flash video isn't supported, so play no preroll
                            listener.playNoPreroll();
                        } else {
                            listener.playVideoPreroll(mediaLink, prerollInfo.getImpressionConfirmationLink());
                        }
                    } else {
                        Log.d(TAG, "Vast Style Preroll No Media");
                        listener.playNoPreroll();
                    }
                } else {
                    Log.d(TAG, "Vast Style Preroll No Media");
                    listener.playNoPreroll();
                }
            }
        };
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A cached response is handled as if freshly received. Any other error, or a
                // cached response of the wrong type, plays no preroll.
                if (error instanceof VolleyErrorWithCachedResponse) {
                    VolleyErrorWithCachedResponse e = (VolleyErrorWithCachedResponse) error;
                    try {
                        DefaultHandler response = (DefaultHandler) e.response;
                        responseListener.onResponse(response);
                        return;
                    } catch (ClassCastException cc) {
                        Log.e(TAG, "Wrong type in cached response.", cc);
                    }
                } else {
                    Log.e(TAG, "Error getting vast style data: " + error.getMessage(), error);
                }
                listener.playNoPreroll();
            }
        };

        Request<DefaultHandler> request = new DefaultHandlerXmlRequest(preroll.getVastLink(), new PrerollInfo(isAbacast), responseListener, errorListener);
        request.setTag(REQUEST_TAG);
        queue.add(request);
    }

    private static void doDfpStylePreroll(Preroll preroll, PrerollListener listener) {
        listener.playDfpVideoPreroll(preroll.getDfpLink());
    }

    /**
     * SAX handler that pulls out the media link, the companion link and, for VAST, the impression
     * confirmation link. _currentTag records which tracked element is open, and _value collects
     * its text.
     */
    private static class PrerollInfo extends DefaultHandler {
        private String _mediaFileLink;
        private String _companionLink;
        private String _impressionConfirmationLink;
        private Tag _currentTag = Tag.NONE;
        private StringBuilder _value = new StringBuilder();
        private final boolean _isAbacastFormat;

        PrerollInfo(boolean isAbacastFormat) {
            _isAbacastFormat = isAbacastFormat;
        }

        /**
         * Each getter returns null for a missing or empty value, so callers need only test for
         * null.
         */
        String getImpressionConfirmationLink() {
            return TextUtils.isEmpty(_impressionConfirmationLink) ? null : _impressionConfirmationLink;
        }

        String getMediaFileLink() {
            return TextUtils.isEmpty(_mediaFileLink) ? null : _mediaFileLink;
        }

        String getCompanionLink() {
            return TextUtils.isEmpty(_companionLink) ? null : _companionLink;
        }

        private enum Tag {
            NONE,
            IMPRESSION,
            MEDIAFILE,
            COMPANION,
            COMPANIONCONTENT
        }

        /**
         * Entering a tracked element resets the text buffer, so only text from that element onward
         * is kept. When a tracked element occurs more than once, the last one parsed wins.
         */
        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Abacast: mediaUrl and bannerHref are tracked, and any other element leaves the state
            // unchanged.
            if (_isAbacastFormat) {
                if ("mediaUrl".equals(localName)) {
                    _currentTag = Tag.MEDIAFILE;
                    _value.setLength(0);
                } else if ("bannerHref".equals(localName)) {
                    _currentTag = Tag.COMPANIONCONTENT; // skip the Companion tag
                    _value.setLength(0);
                }
            } else {
                // VAST: only an Impression with the confirmation id, a MediaFile of bitrate 64 and
                // a 300 by 250 Companion are tracked. Any other element start resets the state to
                // NONE, so an IFrameResource is captured only when it opens directly inside such a
                // Companion.
                if ("Impression".equals(localName) && "ImpressionConfirmationURL".equals(attributes.getValue("id"))) {
                    _currentTag = Tag.IMPRESSION;
                    _value.setLength(0);
                } else if ("MediaFile".equals(localName) && "64".equals(attributes.getValue("bitrate"))) {
                    _currentTag = Tag.MEDIAFILE;
                    _value.setLength(0);
                } else if ("Companion".equals(localName) && "300".equals(attributes.getValue("width")) && "250".equals(attributes.getValue("height"))) {
                    _currentTag = Tag.COMPANION;
                } else if (_currentTag == Tag.COMPANION && "IFrameResource".equals(localName)) {
                    _currentTag = Tag.COMPANIONCONTENT;
                    _value.setLength(0);
                } else {
                    _currentTag = Tag.NONE;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // The first end tag after a tracked start stores the trimmed buffer, whichever element
            // that end tag closes.
            switch (_currentTag) {
                case IMPRESSION:
                    _impressionConfirmationLink = _value.toString().trim();
                    _currentTag = Tag.NONE;
                    break;
                case MEDIAFILE:
                    _mediaFileLink = _value.toString().trim();
                    _currentTag = Tag.NONE;
                    break;
                case COMPANIONCONTENT:
                    _companionLink = _value.toString().trim();
                    // In VAST mode the state falls back to COMPANION, so the Companion's own end
                    // tag then resets it to NONE.
                    _currentTag = _isAbacastFormat ? Tag.NONE : Tag.COMPANION;
                    break;
                case COMPANION:
                    _currentTag = Tag.NONE;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so the text is appended. The
            // buffer is reset at each tracked start, which drops any stray text collected before
            // it.
            _value.append(ch, start, length);
        }
    }
}
