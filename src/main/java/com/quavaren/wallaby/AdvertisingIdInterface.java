package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Implemented by the application: keeps the advertising id info once it has been fetched.
 */
public interface AdvertisingIdInterface {
    /**
     * The info comes from AdvertisingIdClient, whose lookup may not run on the main thread.
     */
    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);

    /**
     * Returns null until the info is set, and with restrictByOptOut also when the user limits ad
     * tracking.
     */
    String getAdvertisingId(boolean restrictByOptOut);
}
