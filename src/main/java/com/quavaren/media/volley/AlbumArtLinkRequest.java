/*
 * Looks up an album-art link for a song by querying a search endpoint with the artist and title,
 * then picking one entry from the JSON "results" array. Parsing runs up to six passes, from
 * strictest to loosest: exact artist and title, then title contained in the track name, then
 * artist alone. Each pass is tried first with the artist as given and then with "The " put in
 * front of it. The chosen 100x100 artwork link is rewritten to 600x600, and when nothing matches
 * the listener gets an empty string instead of an error.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {
    /**
     * Base query asking for up to five song results; the search term is appended for each request
     * in the constructor.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse(
            "http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5"
    );

    private final Song _song;
    private final String _artist;
    private final String _title;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        // The term is artist and title joined by one space, with the Uri builder doing the
        // encoding; the body is null because this is a GET.
        super(Method.GET, ALBUM_ART_URI.buildUpon()
                        .appendQueryParameter("term",
                                song.getArtistName() + " " + song.getTitle())
                        .build().toString(),
                null, listener, errorListener);
        // Artist and title are read once, so matching compares against the same values the query
        // was built from.
        _artist = song.getArtistName();
        _title = song.getTitle();
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            JSONObject root = new JSONObject(jsonString);
            JSONArray array = root.getJSONArray("results");

            String artworkUrl;

            // The first non-null pass wins, so a looser pass can never replace a tighter match.
            // The "The " variants let a song artist of "Beatles" match a result whose artistName
            // is "The Beatles".
            artworkUrl = tryExactMatch(array, false);
            if (artworkUrl == null) {
                artworkUrl = tryExactMatch(array, true);
            }
            if (artworkUrl == null) {
                artworkUrl = trySubstringMatch(array, false);
            }
            if (artworkUrl == null) {
                artworkUrl = trySubstringMatch(array, true);
            }
            if (artworkUrl == null) {
                artworkUrl = tryArtistMatch(array, false);
            }
            if (artworkUrl == null) {
                artworkUrl = tryArtistMatch(array, true);
            }
            // An empty string means no art was found; the replace below leaves it empty.
            if (artworkUrl == null) {
                artworkUrl = "";
            }

            // Every "100x100" substring is swapped, so ".../100x100bb.jpg" becomes
            // ".../600x600bb.jpg".
            return Response.success(artworkUrl.replace("100x100","600x600"),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Case-insensitive equality on the artist and on either the plain or the censored track name;
     * the first matching item in array order wins. optString gives "" for a missing field, while
     * getString throws if artworkUrl100 is missing, and that turns the whole response into a
     * ParseError.
     */
    private String tryExactMatch(JSONArray array, boolean addThePrefix) throws JSONException {
        String artist = addThePrefix ? "The " + _artist : _artist;

        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(item.optString("artistName"))) {
                if (_title.equalsIgnoreCase(item.optString("trackName")) ||
                        _title.equalsIgnoreCase(item.optString("trackCensoredName"))) {
                    return item.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

    /**
     * The title is lower-cased with Locale.US and checked as a substring, so a title of "Help"
     * matches a track named "Help! (Remastered)".
     */
    private String trySubstringMatch(JSONArray array, boolean addThePrefix) throws JSONException {
        String artist = addThePrefix ? "The " + _artist : _artist;
        String loweredTitle = _title.toLowerCase(Locale.US);

        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(item.optString("artistName"))) {
                if (item.optString("trackName").toLowerCase(Locale.US)
                        .contains(loweredTitle)
                        || item.optString("trackCensoredName").toLowerCase(Locale.US)
                        .contains(loweredTitle)) {
                    return item.getString("artworkUrl100");
                }
            }
        }

        return null;
    }

    /**
     * The title is ignored, so the first result by this artist is returned.
     */
    private String tryArtistMatch(JSONArray array, boolean addThePrefix) throws JSONException {
        String artist = addThePrefix ? "The " + _artist : _artist;

        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);

            if (artist.equalsIgnoreCase(item.optString("artistName"))) {
                return item.getString("artworkUrl100");
            }
        }

        return null;
    }
}
