/*
 * Hosts the podcast player and the episode strip as two fragments and links each to the other
 * after every creation, fresh or restored. The feature and the selected index ride in the intent
 * as extras. The AppConfig comes from the intent's bundle extra on first creation and from the
 * saved state afterwards. It drives analytics, event logging and the store link for sharing;
 * without it, those calls do nothing or return null. The request queue and image loader are the
 * application's.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

/**
 * Full-screen podcast player: AudioFeedPlayerFragment over the AudioFeedScrollerFragment strip,
 * each told of the other. The episode list travels through WallabyApplication, not the intent.
 */
public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider, ShareProvider,
        EventTrackerInterface {
    /**
     * Used both as the key of the intent's bundle extra and as the key of the AppConfig inside
     * that bundle and inside the saved state.
     */
    private static final String APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";
    private static final String FEATURE = "com.quavaren.wallaby.Feature";
    private static final String SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    private static final String PLAYER_TAG = "player";
    private static final String SCROLLER_TAG = "scroller";

    private AppConfig _appConfig;
    private AnalyticsUtil _analyticsUtil;
    private SharedPreferences _sharedPreferences;
    private ShareUtil _shareUtil;

    public static Intent createIntent(Context context, AudioRssFeed feature, ArrayList<FeedItem> items,
                                      int position) {
        ((WallabyApplication) context.getApplicationContext()).setAudioRssFeedItems(items);
        Intent intent = new Intent(context, AudioFeedActivity.class);
        intent.putExtra(FEATURE, feature);
        intent.putExtra(SELECTED_INDEX, position);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_feed);

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A restored activity reads the config its onSaveInstanceState wrote; a fresh one reads
        // the bundle the intent carries under the same key.
        Bundle appConfigBundle = savedInstanceState != null ? savedInstanceState :
                getIntent().getBundleExtra(APP_CONFIG);
        if (appConfigBundle != null) {
            // The bundle needs AppConfig's class loader to unparcel it.
            appConfigBundle.setClassLoader(AppConfig.class.getClassLoader());
            _appConfig = appConfigBundle.getParcelable(APP_CONFIG);
        }
        if (_appConfig != null) {
            _analyticsUtil = new AnalyticsUtil(this, _appConfig);
            // Analytics exists only when there is a config, so the lifecycle and logging methods
            // below check it for null.
            _analyticsUtil.initialize(_sharedPreferences, false);
        }

        FragmentManager fm = getSupportFragmentManager();
        AudioFeedPlayerFragment player;
        AudioFeedScrollerFragment scroller;
        // Fragments are added only on first creation; on recreation the fragment manager brings
        // them back, and they are found by tag.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            AudioRssFeed feature = intent.getParcelableExtra(FEATURE);
            ArrayList<FeedItem> items = ((WallabyApplication) getApplication()).getAudioRssFeedItems();
            player = AudioFeedPlayerFragment.newInstance(feature,
                    items != null ? items : new ArrayList<>(0), intent.getIntExtra(SELECTED_INDEX, 0), true);
            scroller = AudioFeedScrollerFragment.newInstance(feature.getColors());
            fm.beginTransaction()
                    .add(R.id.audioFeedActivityPlayer, player, PLAYER_TAG)
                    .add(R.id.audioFeedActivityScroller, scroller, SCROLLER_TAG)
                    .commit();
        } else {
            player = (AudioFeedPlayerFragment) fm.findFragmentByTag(PLAYER_TAG);
            scroller = (AudioFeedScrollerFragment) fm.findFragmentByTag(SCROLLER_TAG);
        }
        // The links between the two fragments are set on every creation, fresh or restored.
        if (player != null && scroller != null) {
            scroller.setPlayerFragment(player);
            player.setScrollerFragment(scroller);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(APP_CONFIG, _appConfig);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // The application must implement VolleyProvider, or the cast fails.
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }

    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            // Created on the first share and reused afterwards.
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        // Null until a config is known.
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... details) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, details);
        }
    }
}
