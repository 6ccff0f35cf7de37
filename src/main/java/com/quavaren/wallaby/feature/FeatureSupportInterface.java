package com.quavaren.wallaby.feature;

import androidx.annotation.IntRange;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;

/**
 * Host-side services that feature fragments call to show content and reach shared app state.
 */
public interface FeatureSupportInterface {

    /**
     * Displays the fragment for the specified feature.
     * @param feature The feature which should be represented.
     * @param fragment The fragment to be displayed in the content section.
     */
    void showFeatureFragment(Feature feature, Fragment fragment);

    /**
     * Displays the specified Fragment in the content area for the specified feature with the specified
     * DetailDisplayType, using the given container fragment.
     * @param containerFragment The container fragment.
     * @param feature The feature which should be represented.
     * @param displayType The display type to use for the feature.
     * @param fragment The fragment to be displayed in the content section.
     */
    void showFeatureContentFragment(Fragment containerFragment, Feature feature, Feature.DetailDisplayType displayType, Fragment fragment);

    /**
     * Displays the specified Fragment in the content area for the specified feature with the specified
     * DetailDisplayType.
     * @param feature The feature which should be represented.
     * @param displayType The display type to use for the feature.
     * @param fragment The fragment to be displayed in the content section.
     */
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment);

    /**
     * Shows the dialog fragment associated with a feature.
     * @param feature The feature which should be represented.
     * @param dialogFragment The fragment to be displayed as a dialog.
     */
    void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment);

    /**
     * The returned list is expected to be empty, not null, when there are no matches.
     */
    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType);

    ArrayList<Feature> getFeaturesWithParent(int parentId);

    void quit();

    Api getApiOfType(Api.ApiType apiType);

    /**
     * With restrictByOptOut, the host returns null when the user limits ad tracking.
     */
    String getAdvertisingId(boolean restrictByOptOut);

    /**
     * The height is never negative.
     */
    @IntRange(from = 0)
    int getContentAreaHeight();

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    /**
     * Each registration needs a matching unregister call, so the host does not keep the listener
     * alive.
     */
    void registerMenuChangeListener(MenuChangeListener listener);

    void unregisterMenuChangeListener(MenuChangeListener listener);

    RegistrationClient getRegistrationClient();

    /**
     * The callback is passed in so the caller can be told later when the result is false.
     */
    boolean isSplashAdComplete(Runnable callback);

    boolean isDefaultWeatherUnitCelcius();
}
