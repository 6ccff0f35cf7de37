/*
 * Downloads files one after another on a single worker thread, with a map from file name to
 * percent that both threads read. A start intent queues a download, records it at -1 and reports
 * it started. The worker streams the response into the given file and posts each percent change to
 * the main thread, then posts finish. Finish reports completion or, on failure, deletes the record
 * through DownloadManager and reports a cancel. Cancelling removes the map entry, which the worker
 * notices between reads, and whenever the map becomes empty the service stops itself.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches podcast episodes into the app's storage, one at a time. DownloadManager starts it with
 * the episode's link as data; screens bind to it to follow progress. Listener callbacks arrive on
 * the main thread.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Keys of the start intent: the name that identifies the download in callbacks and in the map,
     * and the path of the file to write; the link travels as the intent's data.
     */
    static final String EXTRA_FILE_NAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";
    static final String EXTRA_FILE_PATH = "com.quavaren.wallaby.DOWNLOAD_FILE_PATH";

    public interface DownloadServiceListener {
        void onFileProgressUpdate(String filename, int percent);

        void onFileDownloadStarted(String filename);

        void onFileDownloadComplete(String filename);

        void onFileDownloadCanceled(String filename);
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder _binder = new LocalBinder();
    /**
     * Carries worker results to the main thread, where listeners and the finish logic run.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<DownloadServiceListener> _listeners = new ArrayList<>();
    /** File name to percent (-1 while unknown), for queued and running downloads. */
    private final Map<String, Integer> _activeDownloads = new ConcurrentHashMap<>();
    /**
     * One thread: a download queued while another runs waits, keeping its -1 percent until it
     * starts.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Latest start id; stopSelf with it stops the service only if no newer start has arrived
     * since.
     */
    private int _lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _lastStartId = startId;
        // An intent lacking the link or the file name queues nothing, but can still stop an idle
        // service.
        if (intent != null && intent.getData() != null && intent.hasExtra(EXTRA_FILE_NAME)) {
            final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            final String link = intent.getData().toString();
            final File file = new File(intent.getStringExtra(EXTRA_FILE_PATH));
            // A name already queued or running is ignored, so a repeated start does not download
            // twice.
            if (!_activeDownloads.containsKey(fileName)) {
                _activeDownloads.put(fileName, -1);
                // Iterates a copy so a listener may remove itself from inside the callback without
                // breaking the loop.
                for (DownloadServiceListener l : new ArrayList<>(_listeners)) {
                    l.onFileDownloadStarted(fileName);
                }
                _executor.execute(() -> download(fileName, link, file));
            }
        } else {
            stopIfIdle();
        }
        // If the process is killed, the system does not restart the service to resume queued work.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued downloads and interrupts the running worker's thread.
        _executor.shutdownNow();
    }

    public void addDownloadServiceListener(DownloadServiceListener listener) {
        // Duplicates are skipped so a listener never gets a callback twice.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeDownloadServiceListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    public Collection<String> getActiveDownloads() {
        // A copy, so callers may hold it while downloads start or end.
        return new ArrayList<>(_activeDownloads.keySet());
    }

    public int getPercentForDownload(String fileName) {
        Integer percent = _activeDownloads.get(fileName);
        // Returns -1 both while the length is unknown and for names not tracked at all.
        return percent == null ? -1 : percent;
    }

    /**
     * Stops the transfer; the caller removes the record and the file through DownloadManager.
     */
    public void cancelDownload(String fileName) {
        // Only a tracked name reports a cancel; a second call, or one after completion, does
        // nothing.
        if (_activeDownloads.remove(fileName) != null) {
            for (DownloadServiceListener l : new ArrayList<>(_listeners)) {
                l.onFileDownloadCanceled(fileName);
            }
            stopIfIdle();
        }
    }

    /** Runs on the worker thread. */
    private void download(String fileName, String link, File file) {
        boolean complete = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setInstanceFollowRedirects(true);
            // Any status outside 200 to 299 fails through the catch below, e.g. 404 / 100 = 4.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // -1 when the server sends no length; then every percent below is -1.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel removed the entry: stop before writing more; complete stays false,
                    // so the partial file is deleted.
                    if (!_activeDownloads.containsKey(fileName)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    // Example: with length 2,000,000, after 32768 bytes 100 * 32768 / 2000000 = 1.
                    // Multiplying first, in long, keeps small fractions from rounding to 0. An
                    // unknown length gives -1, which equals the starting lastPercent, so no
                    // progress is ever posted and the record stays -1.
                    int percent = length > 0 ? (int) (100 * total / length) : -1;
                    // Posts only on change, at most 101 times for a known length, rather than once
                    // per buffer.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        postProgress(fileName, percent);
                    }
                }
            }
            // A cancel after the last read still counts as not complete.
            complete = _activeDownloads.containsKey(fileName);
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + link, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A failed or cancelled transfer leaves no partial file behind.
            if (!complete) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            final boolean success = complete;
            // Posted after every progress post, so the main thread handles finish last.
            _handler.post(() -> finish(fileName, success));
        }
    }

    private void postProgress(final String fileName, final int percent) {
        _handler.post(() -> {
            // Skips updates arriving after a cancel; the put would otherwise bring the removed
            // entry back.
            if (_activeDownloads.containsKey(fileName)) {
                _activeDownloads.put(fileName, percent);
                for (DownloadServiceListener l : new ArrayList<>(_listeners)) {
                    l.onFileProgressUpdate(fileName, percent);
                }
            }
        });
    }

    /** Main thread: a failed transfer drops its record and is reported as canceled. */
    private void finish(String fileName, boolean success) {
        // An entry already removed by cancelDownload needs no further report.
        if (_activeDownloads.containsKey(fileName)) {
            if (success) {
                _activeDownloads.remove(fileName);
                for (DownloadServiceListener l : new ArrayList<>(_listeners)) {
                    l.onFileDownloadComplete(fileName);
                }
            } else {
                DownloadManager downloadManager = DownloadManager.getInstance(this);
                downloadManager.deleteDownload(fileName);
                downloadManager.close();
                cancelDownload(fileName);
            }
        }
        // Runs even when the entry was already gone, so whichever transfer ends last stops the
        // service.
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (_activeDownloads.isEmpty()) {
            stopSelf(_lastStartId);
        }
    }
}
