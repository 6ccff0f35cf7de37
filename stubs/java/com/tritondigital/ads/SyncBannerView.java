/*
 * Stand-in for Triton Digital's synchronised (companion) banner view (an ad service, not rebuilt
 * here); it behaves as BannerView.
 */
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {

    public SyncBannerView(Context context) {
        super(context);
    }

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
