package com.quavaren.wallaby;

/**
 * Implemented by the application: which push service is configured, and the user's push switch.
 */
public interface PushManagerInterface {
    enum PushProvider {
        NONE,
        URBAN_AIRSHIP
    }

    /**
     * NONE means no push service is configured.
     */
    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enable);
}
