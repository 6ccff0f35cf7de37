package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.VideoActivity;

import java.util.List;

/**
 * Video variant of an RSS feed: its list is the RSS list, and a tap plays the items in
 * VideoActivity. "file_type" tells how the media links play: 0 direct media URLs, 1 YouTube links,
 * 2 YouTube links from a JSON feed.
 */
@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {

    public enum FileType { NORMAL, YOUTUBE, YOUTUBE_JSON }

    private static final String PREFS_AUTO_PLAY = "com.quavaren.wallaby.VideoActivity.AUTO_PLAY";

    private final FileType _fileType;

    /**
     * The key is the one VideoActivity keeps its auto-play switch under; off when never written.
     */
    public static boolean isVideoAutoPlayEnabled(SharedPreferences sp) {
        return sp.getBoolean(PREFS_AUTO_PLAY, false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences sp, boolean enable) {
        // apply() writes to disk in the background. The value read back changes at once.
        sp.edit().putBoolean(PREFS_AUTO_PLAY, enable).apply();
    }

    /**
     * Package-private, so only code in this package can build one.
     */
    VideoRssFeed(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);
        int fileType = getSettingInt("file_type");
        // The order of FileType must match the file_type numbers. Negative values and values of 3
        // or more become NORMAL. 0 is left out of the check but maps to NORMAL anyway.
        _fileType = fileType > 0 && fileType < FileType.values().length ? FileType.values()[fileType] : FileType.NORMAL;
    }

    public FileType getFileType() {
        return _fileType;
    }

    @Override
    protected Fragment createContentFragment(boolean embedded) {
        // Made with the no-argument constructor and given the RSS factory's arguments. This
        // subclass therefore reads the same feature and embedded state, and the framework can
        // rebuild it from those arguments.
        VideoRssFeedFragment fragment = new VideoRssFeedFragment();
        fragment.setArguments(RssFeedFragment.newInstance(this, embedded).getArguments());
        return fragment;
    }

    /**
     * The RSS list, whose tap opens the video screen on the tapped item.
     */
    public static class VideoRssFeedFragment extends RssFeedFragment {
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Single-view mode keeps the RSS tap handling. Otherwise the whole item list opens in
            // VideoActivity at the tapped position.
            if (_isSingleViewMode) {
                super.onListItemClick(l, v, position, id);
            } else {
                startActivity(VideoActivity.createIntent(getActivity(), (VideoRssFeed) getFeature(), getItems(), position));
            }
        }
    }
}
