/*
 * Stand-in for Triton Digital's banner ad view (an ad service, not rebuilt here). It never
 * shows an ad: loading a cue point reports "no ad" to the listener, as the real view does when
 * nothing fills the slot.
 */
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public static final int ERROR_NO_INVENTORY = 1;

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerCleared(BannerView bannerView);

        void onBannerError(BannerView bannerView, int errorCode);
    }

    private BannerListener _listener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_INVENTORY ? "no inventory" : "error " + errorCode;
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        // no ad is ever drawn, so the size is not kept
    }

    public void loadCuePoint(Bundle cuePoint) {
        post(() -> {
            if (_listener != null) {
                _listener.onBannerError(this, ERROR_NO_INVENTORY);
            }
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        _listener = null;
    }
}
