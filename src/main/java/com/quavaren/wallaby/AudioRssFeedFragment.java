/*
 * Shows an audio feed as a list where each episode can be downloaded, deleted or canceled, and
 * plays a chosen episode either in an embedded player fragment or in a separate activity. Two maps
 * link a download's file name and its row position; onResponse builds them, and the click
 * handlers, the delete broadcast and the DownloadService listener callbacks keep them current.
 * Once the service is bound, initializeDownloadLists works out which rows are downloading and
 * their percent, then refreshes the adapter. The adapter draws each row through
 * updateAdapterViewForDownload. The service is bound in onStart only when the feature's
 * hasDownload() is true, and it is released in onDestroy.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class AudioRssFeedFragment extends RssFeedFragment implements DownloadService.DownloadServiceListener {
    private static final String TAG = AudioRssFeedFragment.class.getSimpleName();

    /**
     * Row positions whose file name the bound service lists as active. initializeDownloadLists
     * rebuilds this set from scratch, so it stays empty until the service connects.
     */
    private TreeSet<Integer> _activeDownloads = new TreeSet<>();
    /**
     * Together with _downloadsByPosition, this forms a two-way index between file name and row.
     * Every removal path clears both maps so they stay in step. Positions can point past the
     * feed's own items when onResponse appends stored downloads.
     */
    private HashMap<String, Integer> _positionsByFilename = new HashMap<>();
    /**
     * Maps a file name to the progress ring that shows it, so progress callbacks can move one ring
     * without rebinding the list. Entries are dropped when a row is rebound, when a download
     * completes or is canceled, and when the adapter data is replaced.
     */
    private HashMap<String, ProgressRingController> _activeDownloadViews = new HashMap<>();
    private HashMap<Integer, DownloadManager.Download> _downloadsByPosition = new HashMap<>();

    private AudioRssFeed _podcast;
    private EventTrackerInterface _eventTracker;
    private AudioFeedPlayerFragment _playerFragment;
    private DownloadManager _downloadManager;
    private DownloadService _downloadService;
    private boolean _isDownloadServiceBound;
    /**
     * On connect, active rows are loaded from the service before this fragment starts listening to
     * it. On disconnect only the reference is dropped; _isDownloadServiceBound stays true, so
     * onDestroy still unbinds.
     */
    private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            initializeDownloadLists();
            _downloadService.addDownloadServiceListener(AudioRssFeedFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    /**
     * Takes the file name from the delete broadcast and removes it from the name map first, then
     * uses the returned position to clear the other map. An unknown or missing file name changes
     * nothing.
     */
    private BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")) {
                String filename = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                Integer position = _positionsByFilename.remove(filename);
                if (position != null) {
                    _downloadsByPosition.remove(position);
                    initializeDownloadLists();
                }
            }
        }
    };
    
    /**
     * Stores the feature and the scroller flag as arguments, with no start index, so no item is
     * selected automatically on load.
     */
    public static AudioRssFeedFragment newInstance(AudioRssFeed feature, boolean isInScroller) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();

        Bundle arguments = new Bundle(2);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        arguments.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(arguments);
        
        return fragment;
    }

    /**
     * @param feature      the feature
     * @param startIndex   the index of the media item to start
     * @return the arguments bundle
     */
    public static Bundle makeFragmentArguments(AudioRssFeed feature, int startIndex) {
        // Unlike newInstance, this also stores a start index and forces the scroller flag to
        // false. onResponse selects that index once the list loads, then removes the key so a
        // later load does not select it again.
        Bundle arguments = new Bundle(3);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        arguments.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        arguments.putInt("com.quavaren.wallaby.SELECTED_INDEX", startIndex);
        
        return arguments;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement EventTrackerInterface; if it does not, the cast failure is
        // rethrown with the host named in the message. The tracker is later passed to each new
        // download.
        try {
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException (context.toString() + " must implement " + EventTrackerInterface.class.getSimpleName());
        }

        _downloadManager = DownloadManager.getInstance(context);
        // Assumes the feature is an AudioRssFeed; every later use of _podcast relies on this cast.
        _podcast = (AudioRssFeed) getFeature();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the main story list fragment view
        ViewGroup fragmentView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // When the superclass makes no view, no player container is added either.
        if (fragmentView == null) {
            return null;
        }

        // Create player view if necessary
        if (_podcast.getPlayerType() != AudioRssFeed.PlayerType.FULLSCREEN) {
            // Non-fullscreen players get a container with this id, and selectItem later adds the
            // player fragment into it.
            FrameLayout playerContainer = new FrameLayout(getActivity());
            playerContainer.setId(R.id.audioFeedPlayerContainer);

            ViewGroup addTo = null;
            if (fragmentView instanceof SwipeRefreshLayout) {
                // Add the player to the first child view group rather than the refresh layout itself.
                for (int i = 0; i < fragmentView.getChildCount(); i++) {
                    if (fragmentView.getChildAt(i) instanceof ViewGroup) {
                        addTo = (ViewGroup) fragmentView.getChildAt(i);
                        break;
                    }
                }
            }
            // Covers both a plain layout and a refresh layout that has no ViewGroup child.
            if (addTo == null) {
                addTo = fragmentView;
            }

            // BOTTOM appends after the last child; other inline types insert just before the last
            // child. Example: with 2 children, BOTTOM gives index 2 and the other types give index
            // 1. With 0 children the other types give -1, which addView treats as appending.
            int index = _podcast.getPlayerType() == AudioRssFeed.PlayerType.BOTTOM ? addTo.getChildCount() : addTo.getChildCount()-1;

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addTo.addView(playerContainer, index, params);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the feature has no downloads, neither the binding nor the receiver is set up, and
        // _downloadService stays null. The bound flag is set regardless of what bindService
        // returns.
        if (_podcast.hasDownload()) {
            Context context = getActivity();
            context.bindService(new Intent(context, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            _isDownloadServiceBound = true;
            LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is only active between onStart and onStop, so deletions while the fragment
        // is stopped do not update the maps here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_downloadDeletedReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is unbound in onDestroy rather than onStop, so it stays bound across
        // stop/start cycles. A second bind in onStart reuses the same connection object. The
        // binding is released even when the service has not connected or has disconnected.
        _downloadManager.close();

        if (_isDownloadServiceBound) {
            // The listener is only removed when the service actually connected; unbinding still
            // happens either way.
            if (_downloadService != null) {
                _downloadService.removeDownloadServiceListener(this);
            }
            getActivity().unbindService(_downloadServiceConnection);
            _downloadService = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In single view mode the superclass handles the click; otherwise the row is played
        // through selectItem.
        if (_isSingleViewMode) {
            super.onListItemClick(l, v, position, id);
            return;
        }

        selectItem(position);
    }

    @Override
    public void onClick(ProgressRingController controller) {
        // The ring's tag must hold an Integer row position. Tapping a ring, which is visible only
        // while a download is active, asks whether to cancel it.
        Integer position = (Integer) controller.getTag();
        cancelDownload(position);
    }

    @Override
    protected FeedAdapter createAdapter() {
        return new AudioFeedAdapter();
    }

    @Override
    protected void updateAdapterViewForDownload(int position, Holder holder) {
        // The button is marked selected whenever the row has a download record, finished or not.
        // The ring replaces the button only while the service lists the row as active.
        DownloadManager.Download download = _downloadsByPosition.get(position);

        holder.downloadButton.setSelected(download != null);
        // A recycled row's ring may still be registered for the download of the row it showed.
        _activeDownloadViews.values().remove(holder.downloadProgressController);

        if (_activeDownloads.contains(position) && download != null) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            if (holder.downloadProgressController != null) {
                holder.downloadProgressController.show();
                // Negative percents display as 0; for example, -1 shows an empty ring.
                holder.downloadProgressController.setProgress(download.percent > 0 ? download.percent : 0);
            }
            // Registers this row's ring so onFileProgressUpdate can update it directly.
            _activeDownloadViews.put(download.fileName, holder.downloadProgressController);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            if (holder.downloadProgressController != null) {
                holder.downloadProgressController.hide();
            }
        }
    }

    @Override
    protected void onDownloadClick(int position, boolean isDownloaded) {
        if (isDownloaded) {
            deleteDownload(position);
        } else {
            downloadFeedItem(position);
        }
    }

    @Override
    protected List<FeedItem> getDownloads() {
        // Lists the episodes of every download stored for this podcast, whether or not the current
        // feed still contains them.
        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        List<FeedItem> items = new ArrayList<>(downloads.size());
        for (DownloadManager.Download download : downloads) {
            items.add(download.episode);
        }
        return items;
    }

    @Override
    public void onResponse(List<FeedItem> items) {
        // Build positions cache.
        _positionsByFilename.clear();
        _downloadsByPosition.clear();
        for (int p = 0; p < items.size(); p++) {
            FeedItem feedItem = items.get(p);

            DownloadManager.Download download = _downloadManager.getDownload(feedItem);
            if (download != null) {
                _positionsByFilename.put(download.fileName, p);
                _downloadsByPosition.put(p, download);
            }
        }

        // Add downloads not present in items.
        List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
        // Keeps only stored downloads that matched no feed item, compared by file name.
        Iterator<DownloadManager.Download> iterator = downloads.iterator();
        while (iterator.hasNext()) {
            DownloadManager.Download download = iterator.next();
            if (_positionsByFilename.containsKey(download.fileName)) {
                iterator.remove();
            }
        }

        // Unmatched downloads are appended to items, so they stay listed. Example: with 10 feed
        // items and 3 stored downloads of which 2 matched, the third lands at position 10. The
        // passed list is modified in place.
        int p = items.size();
        for (DownloadManager.Download download : downloads) {
            items.add(download.episode);

            _positionsByFilename.put(download.fileName, p);
            _downloadsByPosition.put(p, download);
            p++;
        }

        // Rows are handed to the superclass first, so the adapter exists when active state is
        // filled in.
        super.onResponse(items);
        initializeDownloadLists();

        // Select the item requested in the arguments
        if (getArguments().containsKey("com.quavaren.wallaby.SELECTED_INDEX")) {
            Bundle arguments = getArguments();
            selectItem(arguments.getInt("com.quavaren.wallaby.SELECTED_INDEX"));
            arguments.remove("com.quavaren.wallaby.SELECTED_INDEX");
        }
    }

    @Override
    public void onFileProgressUpdate(String filename, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + filename + " " + percent + "%");
        // Unknown file names are ignored. The percent is stored on the record so rows drawn later
        // show it, and a registered ring is updated at once.
        Integer position = _positionsByFilename.get(filename);
        if (position != null) {
            DownloadManager.Download download = _downloadsByPosition.get(position);
            download.percent = percent;

            ProgressRingController progressRingController = _activeDownloadViews.get(filename);
            if (progressRingController != null) {
                progressRingController.setProgress(percent);
            }
        }
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d(TAG, "onFileDownloadStarted: " + filename);
        // A download started outside this fragment is matched to the first row that has no record
        // and whose episode's stored record uses the same file name.
        if (!_positionsByFilename.containsKey(filename)) {
            List<FeedItem> items = getItems();
            for (int p = 0; p < items.size(); p++) {
                if (!_downloadsByPosition.containsKey(p)) {
                    FeedItem item = items.get(p);
                    DownloadManager.Download download = _downloadManager.getDownload(item);
                    if (download != null && download.fileName.equals(filename)) {
                        _downloadsByPosition.put(p, download);
                        _positionsByFilename.put(filename, p);
                        break;
                    }
                }
            }
        }
        initializeDownloadLists();
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        Log.d(TAG, "onFileDownloadComplete: " + filename);
        Integer position = _positionsByFilename.get(filename);
        if (position != null) {
            // The record is kept, so the row leaves the active set but its button stays selected
            // as downloaded.
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);

            ArrayAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        Log.d(TAG, "onFileDownloadCanceled: " + filename);
        // A canceled download loses all of its state here, and its stored record is deleted too.
        Integer position = _positionsByFilename.remove(filename);
        if (position != null) {
            _downloadsByPosition.remove(position);
            _activeDownloads.remove(position);
            _activeDownloadViews.remove(filename);
            _downloadManager.deleteDownload(filename);
            
            initializeDownloadLists();
        }
    }

    private void initializeDownloadLists() {
        ArrayAdapter adapter = getAdapter();
        // Does nothing until both the adapter and the service exist. onServiceConnected and
        // onResponse both call it, so whichever of them runs last fills the set. Active file names
        // with no row are skipped.
        if (adapter == null || _downloadService == null) {
            return;
        }

        _activeDownloads.clear();
        if (_downloadService != null) {
            for (String filename : _downloadService.getActiveDownloads()) {
                Integer position = _positionsByFilename.get(filename);
                if (position != null) {
                    _activeDownloads.add(position);

                    DownloadManager.Download download = _downloadsByPosition.get(position);
                    if (download != null) {
                        download.percent = _downloadService.getPercentForDownload(filename);
                    }
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    private void downloadFeedItem(Integer position) {
        DialogFragment f = null;
        // Checks run in order: network first, then storage, then creating the download. Each
        // failure shows an alert instead.
        if (!_downloadManager.isNetworkConnected()) {
            f = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        }
        else if (!_downloadManager.isStorageAvailable()) {
            f = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            // The item is read from the adapter at the clicked position.
            FeedItem item = getAdapter().getItem(position);
            DownloadManager.Download download = _downloadManager.newDownload(_podcast, item, _eventTracker);
            if (download == null) {
                f = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            } else {
                // Recording the new download lets later service callbacks for this file find its
                // row.
                _positionsByFilename.put(download.fileName, position);
                _downloadsByPosition.put(position, download);
            }
        }
        if (f != null) {
            f.show(getChildFragmentManager(), "alert");
        }
    }

    private void deleteDownload(final Integer position) {
        // Only rows with a record can be deleted. The confirmation dialog is titled with the
        // episode name, and declining leaves everything as it was.
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download != null) {
            AlertDialogFragment f = AlertDialogFragment.newInstance(download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
            f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                    // On confirm, the stored record is deleted, then both maps are cleared and the
                    // rows redrawn.
                    _downloadManager.deleteDownload(download.fileName);
                    _positionsByFilename.remove(download.fileName);
                    _downloadsByPosition.remove(position);

                    initializeDownloadLists();
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                    // Do nothing
                }
            });
            
            f.show(getChildFragmentManager(), "alert");
        }
    }

    private void cancelDownload(final Integer position) {
        // Same flow as deleteDownload, but confirming also asks the service to stop the transfer
        // when the service is connected.
        final DownloadManager.Download download = _downloadsByPosition.get(position);
        if (download != null) {
            AlertDialogFragment f = AlertDialogFragment.newInstance(download.episodeName, getString(R.string.audio_download_cancel_confirmation), true);
            f.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                    if (_downloadService != null) {
                        _downloadService.cancelDownload(download.fileName);
                    }
                    _downloadManager.deleteDownload(download.fileName);
                    _positionsByFilename.remove(download.fileName);
                    _downloadsByPosition.remove(position);

                    initializeDownloadLists();
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                    // Do nothing
                }
            });

            f.show(getChildFragmentManager(), "alert");
        }
    }

    private void selectItem(int position) {
        // Fullscreen players and feeds inside a scroller open a separate activity with all items
        // and the chosen start position.
        if (_podcast.getPlayerType() == AudioRssFeed.PlayerType.FULLSCREEN || isInScroller()) {
            startActivity(AudioFeedActivity.createIntent(getActivity(), _podcast, getItems(), position));
        } else {
            if (_playerFragment == null) {
                // The first selection adds the player fragment into the container made in
                // onCreateView; later selections pass new items and a new position to that same
                // fragment.
                _playerFragment = AudioFeedPlayerFragment.newInstance(_podcast, getItems(), position);

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.audioFeedPlayerContainer, _playerFragment);
                ft.commit();
            } else {
                _playerFragment.setItems(getItems(), position);
            }
        }
    }

    protected class AudioFeedAdapter extends FeedAdapter {

        protected AudioFeedAdapter() {
        }

        @Override
        public void setData(List<FeedItem> items) {
            // New data rebinds every row, so all ring registrations are cleared before the
            // superclass takes the items.
            _activeDownloadViews.clear();
            super.setData(items);
        }
    }

}
