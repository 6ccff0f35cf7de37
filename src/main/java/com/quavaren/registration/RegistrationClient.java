package com.quavaren.registration;

import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Feature;

/**
 * A registration (loyalty) service client: it signs the user in and out, and decides which
 * features the signed-in state shows.
 */
public abstract class RegistrationClient {

	public abstract boolean isLoggedIn();

	/**
	 * Returns true if the client handled the back press.
	 */
	public abstract boolean onBackPressed();

	public abstract void startSession(int loginFragmentContainerId);

	public abstract void showWelcome(int loginFragmentContainerId);

	public abstract Fragment getLoyaltyFragment();

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void endSession();

	/**
	 * A feature without a user level is open to all; one with a level needs a signed-in user.
	 */
	public boolean isFeatureAvailable(Feature feature) {
		// A null or empty user level both count as open. isLoggedIn is only consulted for features
		// that carry a level.
		return TextUtils.isEmpty(feature.getUserLevel()) || isLoggedIn();
	}
}
