/*
 * Plays one video full screen with the system media controls and keeps the screen on. onCreate
 * builds the view and hands the Uri to the VideoView, which prepares it asynchronously. onPrepared
 * then seeks to any saved position and starts playback. The position is caught in onPause while
 * the video plays, and it is kept across re-creation through the saved-state Bundle. Completion
 * finishes the activity, and a playback error shows a toast and finishes.
 */
package com.jacobsmedia.activity;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.quavaren.wallaby.R;

/**
 * Full-screen player for the video Uri in the intent's data (an http URL or a content Uri). It
 * finishes when the video ends, and shows an error and finishes when the video cannot be played.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Bundle key for the resume position, in milliseconds as VideoView reports it.
     */
    private static final String STATE_POSITION = "com.jacobsmedia.activity.VideoPlayerActivity.POSITION";

    private VideoView _videoView;
    /**
     * Milliseconds to resume from; 0 means start at the beginning, because onPrepared skips the
     * seek then.
     */
    private int _position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Uri uri = getIntent().getData();
        // Without a Uri the view is never built, so _videoView stays null; onPause and onDestroy
        // check for that.
        if (uri == null) {
            finishWithError();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(_videoView);
        _videoView.setMediaController(controller);
        _videoView.setOnPreparedListener(this);
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);

        // Restored before setVideoURI, so the value is in place by the time onPrepared runs.
        if (savedInstanceState != null) {
            _position = savedInstanceState.getInt(STATE_POSITION);
        }
        _videoView.setVideoURI(uri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video records its position; otherwise the last stored value stays.
        if (_videoView != null && _videoView.isPlaying()) {
            _position = _videoView.getCurrentPosition();
            _videoView.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, _position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_videoView != null) {
            // Releases the player that the VideoView holds.
            _videoView.stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (_position > 0) {
            _videoView.seekTo(_position);
        }
        _videoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        finishWithError();
        return true;
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.video_error_playing, Toast.LENGTH_LONG).show();
        finish();
    }
}
