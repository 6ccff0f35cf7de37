package com.quavaren.registration;

import com.android.volley.RequestQueue;

/**
 * The host side of a RegistrationClient, implemented by the activity that creates it.
 */
public interface RegistrationFeatureProvider {

	/**
	 * The session is ready; showLogin asks the host to show the welcome screen.
	 */
	void onSessionStarted(boolean showLogin);

	void loginStarted();

	/**
	 * Follows loginStarted. loggedIn tells whether a user is signed in now.
	 */
	void loginFinished(boolean loggedIn);

	/**
	 * The user signed in or out: the features open to the user have changed.
	 */
	void onUserLevelChanged();

	RequestQueue getRequestQueue();

	void onSessionError(String message);

	void showWebsite(String url, int foreground, int background);
}
