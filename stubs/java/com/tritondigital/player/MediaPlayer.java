/*
 * Stand-in for Triton Digital's player SDK (com.tritondigital.player), which no registry serves:
 * the members and states MediaService uses. It plays nothing; it moves through its states and
 * reports them to its state listener on the main thread; it receives no cue points.
 */
package com.tritondigital.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_STOPPED = 204;
    public static final int STATE_RELEASED = 206;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer mediaPlayer, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer mediaPlayer, int state);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private OnCuePointReceivedListener _cuePointListener;
    private OnStateChangedListener _stateListener;
    private int _state = STATE_STOPPED;
    private int _errorCode;

    public static String debugErrorToStr(int errorCode) {
        return errorCode == 0 ? "No error" : "Error " + errorCode;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateListener = listener;
    }

    public int getState() {
        return _state;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public void play() {
        if (_state != STATE_RELEASED) {
            setState(STATE_CONNECTING);
            // PLAYING is reached on the next main-looper turn with no stream opened. Triton's
            // player reports PLAYING only once its stream connects.
            _handler.post(() -> {
                if (_state == STATE_CONNECTING) {
                    setState(STATE_PLAYING);
                }
            });
        }
    }

    public void stop() {
        if (_state != STATE_RELEASED) {
            setState(STATE_STOPPED);
        }
    }

    public void release() {
        setState(STATE_RELEASED);
        _handler.removeCallbacksAndMessages(null);
    }

    public void setVolume(float volume) {
    }

    private void setState(int state) {
        if (_state != state) {
            _state = state;
            if (_stateListener != null) {
                _stateListener.onStateChanged(this, state);
            }
        }
    }
}
