package com.quavaren.view;

import android.webkit.ValueCallback;

/**
 * Converts the script's state text into a PlayerState through the shared mapping.
 */
class YTPlayerView$3 implements ValueCallback<String> {
  ValueCallback callback;
  
  public void onReceiveValue(String value) {
    this.callback.onReceiveValue(YTPlayerView.playerStateForString(value));
  }
}
