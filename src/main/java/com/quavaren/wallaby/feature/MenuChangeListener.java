package com.quavaren.wallaby.feature;

/**
 * Told by the host when the menu's features change (for example after the user level changes).
 */
public interface MenuChangeListener {
    /**
     * Implementations rebuild whatever they built from the previous set of features.
     */
    void onMenuChanged();
}
