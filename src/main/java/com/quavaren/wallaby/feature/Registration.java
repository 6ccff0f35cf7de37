/*
 * Configures a registration feature whose screen comes from a RegistrationClient supplied by the
 * FeatureSupportInterface. The constructor reads the reason text and the first legal button's
 * label and link; onSelected shows the client's loyalty fragment, while fragmentForContainer
 * returns an EmptyFeatureFragment for this feature. Both paths need a configured client and only
 * log an error without one.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.Api;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    private String _reasonText;
    private String _legalButtonText;
    private String _legalButtonLink;

    public Registration(int id,
                        String name,
                        DisplayType displayType,
                        String userLevel,
                        List<String> deepLinks,
                        String image,
                        int order,
                        DetailDisplayType detailDisplayType,
                        int parent,
                        JsonObject settings) {

        super(id, name, FeatureType.REGISTRATION, displayType, userLevel, deepLinks,
                image, order, detailDisplayType, parent, settings);

        Api.ApiType.getForValue(getSettingInt("api_type"));
        _reasonText = getSettingString("reason_text");
        // Only the first legal entry, the one suffixed "_1", is read.
        _legalButtonText = getSettingString("legal_name_1");
        _legalButtonLink = getSettingString("legal_url_1");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        RegistrationClient registrationClient = featureSupportInterface.getRegistrationClient();

        // Both conditions must hold; a missing client or an EXTERNAL detail type shows nothing,
        // and one log message covers either cause.
        if (registrationClient != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, registrationClient.getLoyaltyFragment());
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        RegistrationClient registrationClient = featureSupportInterface.getRegistrationClient();
        // With a client the container gets a placeholder fragment, not the loyalty fragment;
        // without one this returns null, so callers must handle a null fragment.
        if (registrationClient != null) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used without a configured RegistrationClient.");
        }

        return null;
    }

    public String getReasonText() {
        return _reasonText;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }
}
