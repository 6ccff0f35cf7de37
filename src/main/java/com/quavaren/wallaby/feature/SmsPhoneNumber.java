/*
 * Opens a messaging app addressed to a configured phone number, with an optional prefilled
 * message, when the feature is selected, and shows an alert dialog instead when no app can handle
 * the request.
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
public class SmsPhoneNumber extends EmptyFeature {

    protected String _phoneNumber;
    protected String _message;


    public SmsPhoneNumber(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SMS_PHONE_NUMBER, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        _phoneNumber = getSettingString("number");
        _message = getSettingString("message");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // ACTION_VIEW on an sms: URI addresses the number; the "sms_body" extra carries the text
        // and is added only when a message is set.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + _phoneNumber));
        if (_message != null) {
            intent.putExtra("sms_body", _message);
        }

        // resolveActivity returns null when no installed activity handles the intent; checking
        // first avoids the ActivityNotFoundException startActivity would throw.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            featureSupportInterface.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(_phoneNumber, context.getString(R.string.feature_sms_phone_number_no_activity), false));
        }
    }
}
