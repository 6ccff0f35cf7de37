/*
 * Keeps each stream's history list and one favorites list in memory, backed by JSON arrays in a
 * private SharedPreferences file. Favorites are loaded in the constructor. A stream's history is
 * loaded on first use through getList and then cached in the SparseArray. Each change writes the
 * whole list back through save before sending its local broadcast, so listeners read stored data.
 * Every public instance method is synchronized on the single instance, which guards both caches.
 */
package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The recently played list of each stream, newest first, and the favorite songs, both kept in
 * shared preferences. Changes are broadcast locally: "com.quavaren.media.ACTION_PLAYLIST_CHANGED"
 * with data "quavaren-playlist:STREAM_ID", and "com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".
 */
public class SongManager {
    private static final String TAG = SongManager.class.getSimpleName();
    private static final String PREFS_NAME = SongManager.class.getName();
    /**
     * Caps each stream's history only; the favorites list has no limit.
     */
    private static final int MAX_ITEMS = 50;

    private static SongManager _instance;

    private final Context _context;
    private final SharedPreferences _prefs;
    private final SparseArray<List<PlaylistItem>> _playlists = new SparseArray<>();
    private final List<Song> _favorites;

    public static synchronized SongManager getInstance(Context context) {
        if (_instance == null) {
            // Holding the application context keeps the singleton from retaining the caller's
            // activity.
            _instance = new SongManager(context.getApplicationContext());
        }
        return _instance;
    }

    private SongManager(Context context) {
        _context = context;
        _prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _favorites = new ArrayList<>();
        for (PlaylistItem item : load("favorites")) {
            // Each stored favorite must come back from fromJson as a Song; any other type throws
            // ClassCastException here.
            _favorites.add((Song) item);
        }
    }

    /**
     * Adds the item at the top of its stream's list. An item equal to the newest one (the same
     * song sent again) is not added twice.
     */
    public synchronized void add(PlaylistItem item) {
        final List<PlaylistItem> items = getList(item.getStreamId());
        // Only the newest entry is compared, using equals. An equal item deeper in the list is
        // still added again at the top.
        if (!items.isEmpty() && items.get(0).equals(item)) {
            return;
        }
        items.add(0, item);
        // For example, a list of 50 grows to 51 and then drops its last, oldest entry, back to 50.
        if (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        onPlaylistChanged(item.getStreamId());
    }

    public synchronized List<PlaylistItem> getPlaylistItems(int streamId) {
        // Returns a copy, so callers can iterate outside the lock and cannot change the cache.
        return new ArrayList<>(getList(streamId));
    }

    /**
     * Takes an ad that could not be shown out of the stream's list.
     */
    public synchronized void removeEmptyAd(int streamId, PlaylistItem ad) {
        // remove uses equals and drops the first match. When nothing matches, nothing is saved or
        // broadcast.
        if (getList(streamId).remove(ad)) {
            onPlaylistChanged(streamId);
        }
    }

    public synchronized void addFavorite(Song song) {
        // An equal song is not added twice; new favorites go to the top.
        if (!_favorites.contains(song)) {
            _favorites.add(0, song);
            save("favorites", _favorites);
            LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }
    }

    public synchronized void removeFavorite(Song song) {
        if (_favorites.remove(song)) {
            save("favorites", _favorites);
            LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }
    }

    public synchronized boolean isFavorite(Song song) {
        return _favorites.contains(song);
    }

    private List<PlaylistItem> getList(int streamId) {
        // SparseArray.get returns null for a stream not yet loaded.
        List<PlaylistItem> items = _playlists.get(streamId);
        if (items == null) {
            items = load("playlist_" + streamId);
            _playlists.put(streamId, items);
        }
        return items;
    }

    private void onPlaylistChanged(int streamId) {
        // The list is always cached by now, because each caller reaches this through getList.
        save("playlist_" + streamId, _playlists.get(streamId));
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                Uri.fromParts("quavaren-playlist", String.valueOf(streamId), null)));
    }

    private List<PlaylistItem> load(String key) {
        final List<PlaylistItem> items = new ArrayList<>();
        JSONArray array;
        try {
            // A missing key reads as "[]". Text that is not a JSON array falls back to an empty
            // list, which the next save overwrites.
            array = new JSONArray(_prefs.getString(key, "[]"));
        } catch (final JSONException e) {
            array = new JSONArray();
        }
        for (int i = 0; i < array.length(); i++) {
            try {
                // A bad entry is logged and skipped while the rest load; it is lost at the next
                // save of this key.
                items.add(PlaylistItem.fromJson(array.getJSONObject(i)));
            } catch (final JSONException e) {
                Log.w(TAG, "Unreadable item in " + key + ": " + e.getMessage());
            }
        }
        return items;
    }

    private void save(String key, List<? extends PlaylistItem> items) {
        final JSONArray array = new JSONArray();
        for (PlaylistItem item : items) {
            try {
                // An item that fails toTypedJson is left out of the stored array, so it is gone
                // after the next load.
                array.put(item.toTypedJson());
            } catch (final JSONException e) {
                Log.w(TAG, "Item not saved: " + e.getMessage());
            }
        }
        // apply writes in the background; the in-memory list is already current for readers.
        _prefs.edit().putString(key, array.toString()).apply();
    }
}
