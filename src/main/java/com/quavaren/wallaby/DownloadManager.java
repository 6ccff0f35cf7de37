package com.quavaren.wallaby;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's register of downloaded podcast episodes (not android.app.DownloadManager). Episodes
 * are kept in a small database and their files in the app's own storage; DownloadService fetches
 * them. One shared instance is handed out, and each getInstance must be matched by a close.
 */
public class DownloadManager {

    public static final String ACTION_DOWNLOAD_DELETED = "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED";
    public static final String EXTRA_DOWNLOAD_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    private static final String TABLE = "downloads";
    private static final Gson GSON = new Gson();

    private static DownloadManager __instance;
    /**
     * Count of open getInstance calls; the shared instance lives until the count returns to 0.
     */
    private static int __users;

    private final Context _context;
    private final DatabaseHelper _database;

    public static class Download {
        public String fileName;
        public String filePath;
        public int podcastId;
        public String episodeName;
        public FeedItem episode;
        /**
         * Left at -1 here; no method in this class sets it.
         */
        public int percent = -1;
    }

    public static synchronized DownloadManager getInstance(Context context) {
        if (__instance == null) {
            // The application context is kept, so the shared instance holds no activity.
            __instance = new DownloadManager(context.getApplicationContext());
        }
        __users++;
        return __instance;
    }

    private DownloadManager(Context context) {
        _context = context;
        _database = new DatabaseHelper(context);
    }

    public void close() {
        synchronized (DownloadManager.class) {
            // Only the last close shuts the database and drops the instance. Extra closes do
            // nothing, and so does a close on an instance that is no longer the shared one.
            if (__users > 0 && --__users == 0 && __instance == this) {
                _database.close();
                __instance = null;
            }
        }
    }

    /**
     * The downloads of one podcast, oldest first, in a new list the caller may change.
     */
    public List<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        // The rows are ordered by the autoincrement _id, i.e. by insertion.
        return query("podcast_id = ?", String.valueOf(podcast.getId()));
    }

    /**
     * The download of this episode, or null when it has none.
     */
    public Download getDownload(FeedItem item) {
        if (item == null || item.getMediaLink() == null) {
            return null;
        }
        List<Download> downloads = query("media_link = ?", item.getMediaLink());
        // Only the first match is returned when there are several rows.
        return downloads.isEmpty() ? null : downloads.get(0);
    }

    /**
     * Records the episode and has DownloadService fetch it. Returns null when it cannot start.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem item, EventTrackerInterface eventTracker) {
        String link = item.getMediaLink();
        File directory = getDirectory();
        if (TextUtils.isEmpty(link) || directory == null) {
            // Returns null with no link, or when the storage folder cannot be made.
            return null;
        }
        Download existing = getDownload(item);
        // Asking again returns the existing record, so no second file is fetched.
        if (existing != null) {
            return existing;
        }

        Download download = new Download();
        // Podcast id, 16 hex digits of the link's hash and its extension, e.g. "42_" + 16 hex +
        // ".mp3".
        download.fileName = podcast.getId() + "_" + hash(link) + extension(link);
        download.filePath = new File(directory, download.fileName).getAbsolutePath();
        download.podcastId = podcast.getId();
        download.episodeName = item.getTitle();
        download.episode = item;

        ContentValues values = new ContentValues();
        values.put("file_name", download.fileName);
        values.put("file_path", download.filePath);
        values.put("podcast_id", download.podcastId);
        values.put("media_link", link);
        values.put("episode_name", download.episodeName);
        // The whole episode is stored as JSON so getDownload can rebuild it without the feed.
        values.put("episode", GSON.toJson(item));
        // file_name is UNIQUE, so a duplicate insert fails here and returns null.
        if (_database.getWritableDatabase().insert(TABLE, null, values) == -1) {
            return null;
        }

        Intent intent = new Intent(_context, DownloadService.class);
        intent.setData(Uri.parse(link));
        intent.putExtra(DownloadService.EXTRA_FILE_NAME, download.fileName);
        intent.putExtra(DownloadService.EXTRA_FILE_PATH, download.filePath);
        // If the service cannot start, the new record is removed again so no download is left that
        // nothing will fetch.
        if (_context.startService(intent) == null) {
            deleteDownload(download.fileName);
            return null;
        }

        if (eventTracker != null) {
            eventTracker.logEvent(EventTrackerInterface.EventType.PODCAST_DOWNLOAD,
                    podcast.getName(), download.episodeName);
        }
        return download;
    }

    /**
     * Removes the record and the file, and tells the screens through ACTION_DOWNLOAD_DELETED.
     */
    public void deleteDownload(String fileName) {
        File directory = getDirectory();
        if (directory != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(directory, fileName).delete();
        }
        _database.getWritableDatabase().delete(TABLE, "file_name = ?", new String[]{fileName});

        Intent intent = new Intent(ACTION_DOWNLOAD_DELETED);
        intent.putExtra(EXTRA_DOWNLOAD_FILENAME, fileName);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isStorageAvailable() {
        File directory = getDirectory();
        // Any free space counts; the episode's size is not checked.
        return directory != null && directory.getUsableSpace() > 0;
    }

    private File getDirectory() {
        File directory = new File(_context.getFilesDir(), "podcasts");
        // Created on first use; null when it neither exists nor can be made.
        return directory.isDirectory() || directory.mkdirs() ? directory : null;
    }

    private List<Download> query(String selection, String arg) {
        List<Download> downloads = new ArrayList<>();
        try (Cursor c = _database.getReadableDatabase().query(TABLE,
                new String[]{"file_name", "file_path", "podcast_id", "episode_name", "episode"},
                selection, new String[]{arg}, null, null, "_id")) {
            while (c.moveToNext()) {
                Download download = new Download();
                download.fileName = c.getString(0);
                download.filePath = c.getString(1);
                download.podcastId = c.getInt(2);
                download.episodeName = c.getString(3);
                // Rebuilt from the JSON written by newDownload.
                download.episode = GSON.fromJson(c.getString(4), FeedItem.class);
                downloads.add(download);
            }
        }
        return downloads;
    }

    private static String hash(String link) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(link.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Only the first 8 digest bytes are used, giving 16 hex characters.
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback: String.hashCode in hex, at most 8 characters.
            return Integer.toHexString(link.hashCode());
        }
    }

    private static String extension(String link) {
        String path = Uri.parse(link).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        // Keeps an extension of up to 4 characters after the dot. Otherwise, or with no dot, it
        // uses ".mp3". For example, "ep.m4a" keeps ".m4a", and "ep.backup" becomes ".mp3".
        return dot < 0 || path.length() - dot > 5 ? ".mp3" : path.substring(dot);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "downloads.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "file_name TEXT UNIQUE, file_path TEXT, podcast_id INTEGER, media_link TEXT, " +
                    "episode_name TEXT, episode TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
