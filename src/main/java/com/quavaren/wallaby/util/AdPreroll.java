package com.quavaren.wallaby.util;

/**
 * Stand-in for the ad-service prerolls: DFP video, Xapp and Triton interstitials. Those are ad
 * services, which are not rebuilt here: play shows no ad and at once reports that it is done, so
 * the stream goes on.
 */
public final class AdPreroll {

    public enum Kind {
        DFP_VIDEO,
        XAPP,
        TRITON_INTERSTITIAL
    }

    public interface Listener {
        void onAdPrerollComplete();
    }

    private AdPreroll() {
    }

    /**
     * The listener is called at once on the caller's thread, before play returns, so a caller must
     * be ready for completion inside this call.
     */
    public static void play(Kind kind, String adUnitOrLink, Listener listener) {
        listener.onAdPrerollComplete();
    }
}
