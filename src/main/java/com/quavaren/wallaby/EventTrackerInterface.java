package com.quavaren.wallaby;

/**
 * Host side of analytics: screens report user actions with a type and free-form details.
 */
public interface EventTrackerInterface {
    enum EventType {
        BUTTON_CLICK,
        IMAGE_CLICK,
        PANEL_CLICK,
        PODCAST_DOWNLOAD
    }

    /**
     * details may be empty.
     */
    void logEvent(EventType eventType, String... details);
}
