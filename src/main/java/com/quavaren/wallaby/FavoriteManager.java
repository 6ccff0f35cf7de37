/*
 * Reads and writes a feature's favourite list as a whole on every call. load parses the stored
 * JSON into a fresh list, add and remove change that list under a lock shared by all instances,
 * and saveAndNotify writes it back and broadcasts. The time flag fixes the item type per instance,
 * so each feature keeps two separate keys.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites of one feature, kept in the "favorites" preferences as JSON (the items' own
 * fields) so they last across launches. One instance serves FeedItems, the other (getInstance
 * with the time flag) TimeItems. Every change is announced through a local broadcast of getIntentActionForId(featureId).
 */
public class FavoriteManager {
    private static final String PREFS_NAME = "favorites";

    private static final Gson __gson = new Gson();

    private final Context _context;
    private final int _featureId;
    /**
     * Preference key, e.g. feature 7 gives "feed_7" or "time_7".
     */
    private final String _key;
    private final boolean _isTime;

    public static FavoriteManager getInstance(Context context, int featureId) {
        return getInstance(context, featureId, false);
    }

    /**
     * Instances hold no copy of the list: each call reads the preferences, so every screen of a
     * feature sees the others' changes.
     */
    public static FavoriteManager getInstance(Context context, int featureId, boolean timeItems) {
        // The application context is kept, so an instance may outlive the screen that made it.
        return new FavoriteManager(context.getApplicationContext(), featureId, timeItems);
    }

    public static String getIntentActionForId(int featureId) {
        return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED." + featureId;
    }

    private FavoriteManager(Context context, int featureId, boolean isTime) {
        _context = context;
        _featureId = featureId;
        _key = (isTime ? "time_" : "feed_") + featureId;
        _isTime = isTime;
    }

    public boolean isFavorite(FeedItem item) {
        // Membership uses the items' equals against a fresh load; null is never a favourite.
        return item != null && load().contains(item);
    }

    public boolean isFavorite(TimeItem item) {
        return item != null && load().contains(item);
    }

    public void addFavorite(FeedItem item) {
        addFavoriteObject(item);
    }

    public void addFavorite(TimeItem item) {
        addFavoriteObject(item);
    }

    public void removeFavorite(FeedItem item) {
        removeFavoriteObject(item);
    }

    public void removeFavorite(TimeItem item) {
        removeFavoriteObject(item);
    }

    /**
     * A new list, newest favourite first, that the caller may change.
     */
    @SuppressWarnings("unchecked")
    public List<FeedItem> getFavorites() {
        // A manager of the other type answers with an empty list rather than failing.
        return _isTime ? new ArrayList<FeedItem>() : (List<FeedItem>) (List<?>) load();
    }

    @SuppressWarnings("unchecked")
    public List<TimeItem> getTimeFavorites() {
        return _isTime ? (List<TimeItem>) (List<?>) load() : new ArrayList<TimeItem>();
    }

    private void addFavoriteObject(Object item) {
        // The class-wide lock makes load, change and save one step across all instances, so two
        // concurrent adds cannot overwrite each other's result.
        synchronized (FavoriteManager.class) {
            List<Object> favorites = load();
            // Null and duplicates are dropped without a save or broadcast.
            if (item == null || favorites.contains(item)) return;
            // Inserting at 0 keeps the newest first.
            favorites.add(0, item);
            saveAndNotify(favorites);
        }
    }

    private void removeFavoriteObject(Object item) {
        synchronized (FavoriteManager.class) {
            List<Object> favorites = load();
            // Saves and broadcasts only when something was actually removed.
            if (favorites.remove(item)) {
                saveAndNotify(favorites);
            }
        }
    }

    private List<Object> load() {
        String json = getPreferences().getString(_key, null);
        List<Object> stored = json == null ? null : __gson.fromJson(json, _isTime
                ? new TypeToken<ArrayList<TimeItem>>() {}.getType()
                : new TypeToken<ArrayList<FeedItem>>() {}.getType());
        // A missing key, or JSON that parses to null, reads as an empty list.
        return stored != null ? stored : new ArrayList<>();
    }

    private void saveAndNotify(List<Object> favorites) {
        // apply updates the in-memory preferences at once, so a load right after, or in a receiver
        // of the broadcast below, already sees the change.
        getPreferences().edit().putString(_key, __gson.toJson(favorites)).apply();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_featureId)));
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
