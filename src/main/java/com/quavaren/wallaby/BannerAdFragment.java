package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.wallaby.feature.BannerAd;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;

/**
 * Shows a BannerAd feature's ad unit. A slot whose ad fails to load stays empty.
 */
public class BannerAdFragment extends Fragment {
    private static final String FEATURE_ARG = "com.quavaren.wallaby.FEATURE";

    private PublisherAdView _dfpAdView;
    private SyncBannerView _tritonAdView;

    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(FEATURE_ARG, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BannerAd feature = getArguments().getParcelable(FEATURE_ARG);
        final FrameLayout slot = new FrameLayout(inflater.getContext());
        // Triton takes precedence; the ad unit is used only for the other provider.
        if (feature.getAdProvider() == BannerAd.AdProvider.TRITON) {
            _tritonAdView = new SyncBannerView(inflater.getContext());
            if (BannerAd.AD_SIZE_300_250.equals(feature.getSize())) {
                // 300x250 when the feature asks for it, otherwise a 320x50 banner.
                _tritonAdView.setBannerSize(300, 250, 320, 250);
            } else {
                _tritonAdView.setBannerSize(320, 50, 300, 50);
            }
            _tritonAdView.setListener(new BannerView.BannerListener() {
                @Override
                public void onBannerLoaded(BannerView bannerView) {
                    // The slot is shown only once a banner loads and hidden again when it clears
                    // or fails.
                    slot.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerCleared(BannerView bannerView) {
                    slot.setVisibility(View.GONE);
                }

                @Override
                public void onBannerError(BannerView bannerView, int status) {
                    slot.setVisibility(View.GONE);
                }
            });
            slot.addView(_tritonAdView);
        } else if (!TextUtils.isEmpty(feature.getAdUnit())) {
            _dfpAdView = new PublisherAdView(inflater.getContext());
            if (BannerAd.AD_SIZE_300_250.equals(feature.getSize())) {
                _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
            } else if (BannerAd.AD_SIZE_320_320.equals(feature.getSize())) {
                // The 320x320 size is served as a fluid ad.
                _dfpAdView.setAdSizes(AdSize.FLUID);
            } else {
                _dfpAdView.setAdSizes(AdSize.BANNER);
            }
            _dfpAdView.setAdUnitId(feature.getAdUnit());
            _dfpAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load collapses the slot, so no blank space is left.
                    slot.setVisibility(View.GONE);
                }
            });
            slot.addView(_dfpAdView);
            _dfpAdView.loadAd(new PublisherAdRequest.Builder().build());
        }
        return slot;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }
        if (_tritonAdView != null) {
            _tritonAdView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Ads are paused before the fragment's own pause.
        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
        if (_tritonAdView != null) {
            _tritonAdView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (_dfpAdView != null) {
            // Views are released with the view hierarchy and nulled, so the resume and pause
            // handlers skip them until new ones are made.
            _dfpAdView.destroy();
            _dfpAdView = null;
        }
        if (_tritonAdView != null) {
            _tritonAdView.release();
            _tritonAdView = null;
        }
        super.onDestroyView();
    }
}
