package com.quavaren.view;

import android.webkit.ValueCallback;

/**
 * Delivers the script result as a Float, falling back to 0 when the text is not a number.
 */
class YTPlayerView$2 implements ValueCallback<String> {
  ValueCallback callback;
  
  public void onReceiveValue(String value) {
    try {
      this.callback.onReceiveValue(Float.valueOf(value));
      return;
    } catch (NumberFormatException e) {
      this.callback.onReceiveValue(Float.valueOf(0.0F));
      return;
    } 
  }
}
