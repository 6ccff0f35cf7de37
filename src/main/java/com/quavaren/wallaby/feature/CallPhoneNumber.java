/*
 * Dials the phone number from the "number" setting when the feature is selected. It opens the
 * system dialer with the number filled in, or, when no app can handle a dial intent, shows a
 * dialog with the number and an explanation.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {

    /**
     * Read once from the "number" setting and prefixed with "tel:" when the dial URI is built.
     */
    protected String _phoneNumber;

    public CallPhoneNumber(int id, String name, DisplayType displayType, String userLevel,
                    List<String> deepLinks, String image, int order,
                    DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.CALL_PHONE_NUMBER, displayType, userLevel, deepLinks,
                image, order, detailDisplayType, parent, settings);
        _phoneNumber = getSettingString("number");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // does not use DisplayType
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
        // resolveActivity returns null when no installed app handles ACTION_DIAL. Checking first
        // avoids the ActivityNotFoundException that startActivity would throw. ACTION_DIAL only
        // opens the dialer; the user still places the call.
        if (dial.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dial);
        } else {
            fsi.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(
                    _phoneNumber, context.getString(
                            R.string.feature_call_phone_number_no_dial), false));
        }
    }
}
