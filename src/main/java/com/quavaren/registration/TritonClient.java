/*
 * Connects the app's registration feature to a remote membership API and to Facebook login.
 * Session start fetches station info. The saved member ID and a remind-me time in shared
 * preferences then decide whether the provider should show the login screen. Email login, password
 * recovery, auth-token lookup and member creation each sign their request with an MD5 token of the
 * request data plus the app secret. They send it through the provider's Volley queue tagged with
 * this client and read the XML reply through TritonXmlHandler. Facebook login reads the Graph
 * profile, looks up a linked member, and otherwise geocodes the location to a postal code before
 * creating a member or showing a signup form.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ProgressDialogFragment;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Also acts as the Facebook login callback. The constructor registers it with LoginManager, so
 * results forwarded to onActivityResult arrive at onSuccess, onCancel or onError.
 */
public class TritonClient extends RegistrationClient
		implements FacebookCallback<LoginResult> {

	private final static String TAG = TritonClient.class.getSimpleName();
	
	/**
	 * Gives fourteen digits from year to second. The time zone is fixed to GMT in the block below,
	 * so a timestamp that goes into a signed token does not depend on the device zone.
	 */
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	static {
		TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	/**
	 * Each array lists the element names one API call collects. Unlisted elements are ignored.
	 * After a parse, a listed element missing from the reply reads back as an empty string, not
	 * null.
	 */
	private static final String[] STATION_INFO_TAGS = { "siteName", "usePointsUrl", "PointsTitle", "LoginDomain", "AppProfileName" };
	private static final String[] RECOVER_CREDENTIALS_TAGS = { "messageText" };
	private static final String[] VERIFY_CREDENTIALS_TAGS = { "memberID", "TotalPoints" };
	private static final String[] LOOKUP_SOCIAL_TAGS = { "MemberID" };
	private static final String[] CREATE_MEMBER_TAGS = { "Status", "MemberID", "Message", "StatusCode" };
	private static final String[] AUTHTOKEN_TAGS = { "Status", "Message", "StatusCode" };
	
	/**
	 * facebookStartLogin skips the login dialog only when the current token already holds all
	 * three of these.
	 */
	private static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("email", "user_birthday", "user_location");

	/**
	 * Alphabet for generateRandomPassword. The static block fills it so indexes 0–9 hold the
	 * digits and 10–35 hold the lowercase letters.
	 */
	private static final char[] passwordChars = new char[36];
	static {		
		for (int i = 0; i < 10; ++i) {
			//  0 - 9   =>  '0' - '9'  (48 - 57)    +48
			passwordChars[i] = (char) (48 + i);
		}
			
		for (int i = 10; i < 36; ++i) {
			//  10 - 35   =>  'a' - 'z'  (97 - 122)   -10 +97
			passwordChars[i] = (char) (97 + i - 10);
		}
	}
	
	/**
	 * Records which flow started the current station-info call, so its callbacks know whether to
	 * continue a session start. Each flow resets it to NONE when it ends.
	 */
	private enum Task { NONE, START_SESSION, LOG_IN }
	
	private final Registration _feature;

	private final FragmentActivity _activity;
	private final RegistrationFeatureProvider _provider;
	private final CallbackManager _facebookCallbackManager;
	// Private app secret.
	private final String _secret;
	private final String _siteId;
	private final String _partnerName;
	private final boolean _shouldShowOnLaunch;
	private final SharedPreferences _sharedPreferences;
	/**
	 * Picks the characters of generated passwords for Facebook members.
	 */
	private final Random _random = new SecureRandom();
	private final String _emailFromFacebookFormat;

	/**
	 * Non-null while a login screen is attached. The show methods add a new one only when this is
	 * null, and closeLogin removes it and clears the reference.
	 */
	private TritonLoginFragment _loginFragment;
	private TritonLoyaltyFragment _loyaltyFragment;

	/**
	 * Non-null means logged in. It is restored from preferences in the constructor, set by
	 * onUserLoggedIn, and cleared by logout and endSession.
	 */
	private String _memberId;
	private Task _task = Task.NONE;
	private boolean _isFromFacebook = false;
	private String _siteName;
	private String _loginDomain;
	private ProgressDialogFragment _loading;
	/**
	 * Set by startSession. Zero makes showEmailLogin and showFacebookRegistration do nothing, and
	 * it is zeroed again when the current loyalty fragment closes.
	 */
	private int _loginFragmentContainerId;
	/**
	 * Makes the station-info lookup run only on the first startSession.
	 */
	private boolean _didStartSession = false;
	private String _displayEmail;
	
	public TritonClient(FragmentActivity activity, RegistrationFeatureProvider provider,
			Registration feature, String partnerName, String siteId, String secret, boolean showOnLaunch) {
		_activity = activity;
		_provider = provider;
		_feature = feature;
		_partnerName = partnerName;
		_siteId = siteId;
		_secret = secret;
		_shouldShowOnLaunch = showOnLaunch;
		
		_facebookCallbackManager = CallbackManager.Factory.create();
		// Facebook results reach this client only if the host forwards its activity results to
		// onActivityResult.
		LoginManager.getInstance().registerCallback(_facebookCallbackManager, this);
		_sharedPreferences = activity.getSharedPreferences("TritonPrefs", Activity.MODE_PRIVATE);
		
		// One progress dialog is shared by every request. Callers check isAdded before showing it,
		// so it is never shown twice at once.
		_loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
		_loading.setIndeterminate(true);
		_loading.setCancelable(false);
		
		_emailFromFacebookFormat = activity.getString(R.string.triton_email_from_facebook_format);
		
		// Get and set the current user's ID if they are still logged in.
		String memberId = _sharedPreferences.getString("MemberID", "");
		// logout writes an empty string as the logged-out marker, so only a non-empty saved ID
		// counts as logged in.
		if (!TextUtils.isEmpty(memberId)) {
			_memberId = memberId;
		}
	}
	
	public Registration getFeature() {
		return _feature;
	}
	
	public String getSiteName() {
		return _siteName;
	}
	
	public String getDisplayEmail() {
		return _displayEmail;
	}
	
	@Override
	public boolean isLoggedIn() {
		return _memberId != null;
	}

	@Override
	public boolean onBackPressed() {
		// The login fragment handles back first. If it does not, a welcome screen passes the press
		// to default handling and any other login screen is closed. Returns true when the press
		// was consumed.
		if (_loginFragment != null) {
			if (!_loginFragment.onBackPressed()) {
				if (_loginFragment.isWelcomeInstance()) {
					// Welcome screen: let the default back handling run.
					return false;
				}
				closeLogin();
			}
			return true;
		}
		return false;
	}

	@Override
	public void startSession(int loginFragmentContainerId) {
		// The container ID is stored on every call, even a repeated one, so later login screens
		// attach to the latest container.
		Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));
		_loginFragmentContainerId = loginFragmentContainerId;
		
		if (!_didStartSession) {
			_didStartSession = true;
			// Determine if we should continue or remind based on user's
			// saved login credentials and when the last remind was set.
			_task = Task.START_SESSION;
			// This will call continueStartSession when it completes.
			callGetStationInfo();
		} else {
			// Later calls report at once that no login needs showing.
			_provider.onSessionStarted(false);
		}
	}

	@Override
	public void showWelcome(int loginFragmentContainerId) {
		// Adds a new welcome fragment without checking _loginFragment, and points the reference at
		// it.
		_loginFragment = TritonLoginFragment.newWelcomeInstance();
		_loginFragment.setTritonClient(this);
		FragmentManager fm = _activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(loginFragmentContainerId, _loginFragment);
		ft.commitAllowingStateLoss();
		
		// The provider is told login began, and closeLogin later reports loginFinished.
		_provider.loginStarted();
	}

	void showEmailLogin() {
		// Ignored unless startSession supplied a container and no login screen is already shown.
		if (_loginFragmentContainerId != 0) {
			if (_loginFragment == null) {
				_loginFragment = TritonLoginFragment.newLoginInstance();
				_loginFragment.setTritonClient(this);
				FragmentManager fm = _activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(_loginFragmentContainerId, _loginFragment);
				ft.commit();
				
				_provider.loginStarted();
			}
		}
	}
	
	private void showFacebookRegistration() {
		if (_loginFragmentContainerId != 0) {
			if (_loginFragment == null) {
				_loginFragment = TritonLoginFragment.newFacebookRegistrationInstance();
				_loginFragment.setTritonClient(this);
				FragmentManager fm = _activity.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(_loginFragmentContainerId, _loginFragment);
				ft.commit();

				_provider.loginStarted();
			}
		}
	}
	
	@Override
	public Fragment getLoyaltyFragment() {
		// Builds a new fragment on each call and keeps it, so login and logout can update the
		// screen the user sees.
		_loyaltyFragment = new TritonLoyaltyFragment();
		_loyaltyFragment.setTritonClient(this);
		return _loyaltyFragment;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK's manager matches the request code and routes the result to this client's
		// callbacks.
		_facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCancel() {
		// Nothing to do.
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		// The result itself is not read. facebookContinueLogin uses the SDK's current access
		// token, which a successful login sets.
		facebookContinueLogin();
	}

	@Override
	public void onError(FacebookException e) {
		Log.e(TAG, "Error while opening Facebook session: " + e.getMessage(), e);
		AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
				.show(_activity.getSupportFragmentManager(), "alert");
	}

	public void onLoyaltyFragmentClosed(TritonLoyaltyFragment loyaltyFragment) {
		// State is cleared only when the closing fragment is the current one, so an older fragment
		// closing late does not drop a newer one. Zeroing the container disables the show methods
		// until startSession runs again.
		if (_loyaltyFragment == loyaltyFragment) {
			_loyaltyFragment = null;
			_loginFragmentContainerId = 0;
		}
	}
	
	@Override
	public void endSession() {
		// Cancels every pending request tagged with this client; call, callPost and the geocode
		// request all set that tag. The member ID is cleared only in memory, and preferences keep
		// the saved ID.
		_provider.getRequestQueue().cancelAll(this);
		_memberId = null;
	}

	private void continueStartSession() {
		// When logged in, the display email is restored from preferences and login is never
		// requested.
		if (_memberId != null) {
			_isFromFacebook = _sharedPreferences.getBoolean("Login Type", false);
			String email = _sharedPreferences.getString("Email", "");
			updateCurrentUserView(email, _isFromFacebook);
			finishStartSession(false);
		} else {
			// Show the login if the remindMe date is before noon today.
			Calendar remind = Calendar.getInstance();
			// A missing value reads as 0, so with no reminder set the time is long past and login
			// shows. Example: remindLater(30) on day D stores noon of day D+30. On that day the
			// stored time equals noon today and before() is false; from day D+31 it is true.
			remind.setTimeInMillis(_sharedPreferences.getLong("RemindMe", 0));
			finishStartSession(_shouldShowOnLaunch && remind.before(noonToday()));
		}
	}

	private void finishStartSession(boolean showLogin) {
		// Clearing the task first means a late station-info reply no longer matches START_SESSION.
		_task = Task.NONE;
		_provider.onSessionStarted(showLogin);
	}

	private void updateCurrentUserView(String email, boolean isFacebook) {
		// For Facebook users only the displayed text is wrapped in the format resource;
		// preferences keep the raw email.
		if (isFacebook) {
			email = String.format(Locale.US, _emailFromFacebookFormat, email);
		}
		_displayEmail = email;
		
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedIn(email);
		}
	}

	@SuppressLint("ValidFragment")
	public void showRecoverPassword(final EditText emailField) {
		// Anonymous dialog built on the activity and pre-filled from the login email field. Send
		// checks the address with Patterns.EMAIL_ADDRESS, then writes it back to the field and
		// requests recovery; an invalid address only shows an alert.
		DialogFragment fragment = new DialogFragment() {
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				final EditText input = new EditText(_activity);
				if (!TextUtils.isEmpty(emailField.getText())) {
					input.setText(emailField.getText().toString());
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setTitle(R.string.triton_recover_password_title);
				builder.setMessage(R.string.triton_recover_password_message);
				builder.setView(input);
				builder.setPositiveButton(R.string.triton_send_password_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String email = input.getText().toString();
						if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
									.show(getChildFragmentManager(), "alert");
						} else {
							emailField.setText(email);
							callRecoverCredentials(email);
						}
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Do nothing.
					}
				});
				return builder.create();
			}
		};
		fragment.show(_activity.getSupportFragmentManager(), "dialog");
	}

	private void showFacebookSignup(String facebookId, String email, String gender, String zipcode, String birthday) {
		// An open login screen switches into Facebook signup with the known values. Otherwise a
		// new Facebook registration screen opens, and these values are not passed to it here.
		if (_loginFragment != null) {
			_loginFragment.showFacebookSignup(facebookId, email, gender, zipcode, birthday);
		} else {
			showFacebookRegistration();
		}
	}

	public void showLoyaltySite() {
		// Members first fetch an auth token so the site opens signed in. Others go straight to the
		// plain club URL.
		if (_memberId != null) {
			callGetSFLoginAuthToken();
		} else {
			continueToLoyaltySite(null, null);
		}
	}

	public void showWebsite(String url) {
		FeatureColors colors = _feature.getColors();
		_provider.showWebsite(url, colors.getForeground(), colors.getBackground());
	}
	
	private void continueToLoyaltySite(String authDomain, String authToken) {
		final String url;
		// With both domain and token, the auth-token format resource gets the domain, the token
		// and the encoded club URL as its last argument. Otherwise the plain club URL on the login
		// domain from station info is used, which is null before station info loads.
		if (!TextUtils.isEmpty(authDomain) && !TextUtils.isEmpty(authToken)) {
			String data = "http://" + authDomain + _activity.getString(R.string.triton_club_url);
			url = _activity.getString(R.string.triton_authtoken_format, authDomain, authToken, Uri.encode(data));
		} else {
			url = "http://" + _loginDomain + _activity.getString(R.string.triton_club_url);
		}
		
		showWebsite(url);		
	}
	
	public void remindLater() {
		// A later reminder stores 30 days and skipLogin stores 60. Both go through the private
		// overload.
		remindLater(30);
	}
	
	public void skipLogin() {
		remindLater(60);
	}

	private void remindLater(int days) {
		// Stores noon of the day `days` ahead, which continueStartSession compares against noon
		// today. The flow then ends and the login closes.
		Calendar remind = noonToday();
		remind.add(Calendar.DAY_OF_MONTH, days);
		_sharedPreferences.edit().putLong("RemindMe", remind.getTimeInMillis()).apply();
		_task = Task.NONE;
		closeLogin();
	}
	
	public void closeLogin() {
		Log.d(TAG, "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));
		if (_loginFragment != null) {
			FragmentManager fm = _activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(_loginFragment);
			ft.commitAllowingStateLoss();
			_loginFragment = null;
		}
		
		// Reported even when no login fragment was shown. It is true only while a member ID is
		// set.
		_provider.loginFinished(_memberId != null);
	}

	private void onUserLoggedIn(String memberId, String email, String password, boolean isFacebook) {
		Log.d(TAG, "onUserLoggedIn " + (isFacebook ? "from facebook" : ""));
		// The new member ID must be set before closeLogin below, so that loginFinished reports
		// true.
		_memberId = memberId;
		_isFromFacebook = isFacebook;
		// Saves the ID, email and login type for the next launch. The password argument is never
		// written, and any stored password is removed.
		_sharedPreferences.edit()
				.putString("MemberID", _memberId)
				.putString("Email", email)
				.remove("Password")
				.putBoolean("Login Type", isFacebook)
				.apply();
		updateCurrentUserView(email, isFacebook);
		
		_task = Task.NONE;
		closeLogin();
		// Fires after the login screen is closed and the user view is updated.
		_provider.onUserLevelChanged();
	}
	
	public void logout() {
		// The loyalty fragment is told first so its screen reflects the logout.
		_memberId = null;
		if (_loyaltyFragment != null) {
			_loyaltyFragment.onUserLoggedOut();
		}
		// The empty ID is the logged-out marker the constructor checks. Resetting RemindMe to 0
		// makes the next first session start, with showOnLaunch set, show the login.
		_sharedPreferences.edit().putString("MemberID", "").putLong("RemindMe", 0).apply();

		// The Facebook SDK session is ended only for Facebook logins.
		if (_isFromFacebook) {
			_isFromFacebook = false;
			LoginManager.getInstance().logOut();
		}
		
		_provider.onUserLevelChanged();
	}

	public void facebookStartLogin() {
		AccessToken currentToken = AccessToken.getCurrentAccessToken();
		// Reuses a token that is unexpired and holds every requested permission. Otherwise
		// LoginManager opens the login, and its result comes back through onSuccess.
		if (currentToken != null && !currentToken.isExpired() && isSubsetOf(FACEBOOK_PERMISSIONS, currentToken.getPermissions())) {
			facebookContinueLogin();
		} else {
			LoginManager.getInstance().logInWithReadPermissions(_activity, FACEBOOK_PERMISSIONS);
		}
	}

	private void facebookContinueLogin() {
		if (!_loading.isAdded()) {
			// The dialog stays up through the lookup and any geocode, and is dismissed by
			// whichever step ends the flow.
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");
		}
		
		Bundle params = new Bundle(1);
		// Only these profile fields come back. The id, email, birthday, gender and location are
		// read later.
		params.putString("fields", "id,name,email,location,birthday,gender");
		final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me",
				params, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				FacebookRequestError error = response.getError();
				JSONObject result = response.getJSONObject();
				// Either a reported error or a missing body stops the flow with an alert.
				if (result == null || error != null) {
					Log.e(TAG, "Error getting user data from Facebook: "
							+ (error != null ? error.getErrorMessage() : "no error message"));
					_loading.dismissAllowingStateLoss();
					AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
							.show(_activity.getSupportFragmentManager(), "alert");
					return;
				}
				
				callLookUpSocialAccount(result);
			}
		});
		request.executeAsync();
	}

	private void facebookZipcode(final JSONObject result) {
		// Without a location name no geocode request is made and registration continues with no
		// zip.
		JSONObject location = result.optJSONObject("location");
		String locationName = location != null ? location.optString("name") : null;
		final String url;
		if (TextUtils.isEmpty(locationName)) {
			facebookRegistration(result, null);
		} else {
			if (!_loading.isAdded()) {
				_loading.show(_activity.getSupportFragmentManager(), "triton loading");
			}

			// Queries the Geocoding API by location name. It uses the short_name of the first
			// postal_code component of the first result.
			url = "https://maps.googleapis.com/maps/api/geocode/json?address="
					+ Uri.encode(locationName) + "&sensor=false";
			JsonObjectRequest objectRequest = new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					String zipcode = null;
					try {
						if ("OK".equals(response.getString("status"))) {
							JSONArray components = response.getJSONArray("results").getJSONObject(0)
									.getJSONArray("address_components");
							final int cLen = components.length();
							// Both loops stop at the first postal code found.
							for (int c = 0; c < cLen && zipcode == null; ++c) {
								JSONObject component = components.getJSONObject(c);
								JSONArray types = component.getJSONArray("types");
								final int tLen = types.length();
								for (int t = 0; t < tLen && zipcode == null; ++t) {
									if ("postal_code".equals(types.getString(t))) {
										zipcode = component.getString("short_name"); 
									}
								}
							}
						}
					} catch (JSONException e) {
						Log.e(TAG, "Error getting results > 0 > address_components with type postal_code from map data: "
								+ e.getMessage(), e);
					}

					facebookRegistration(result, zipcode);
				}
			}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "Network error geocoding lat lng zip: " + error.getMessage(), error);
						facebookRegistration(result, null);
					}
			});
			objectRequest.setTag(this);
			_provider.getRequestQueue().add(objectRequest);
		}
	}

	private void facebookRegistration(JSONObject result, String zipcode) {
		// Null becomes empty so the length check below treats a missing zip as missing.
		if (zipcode == null) {
			zipcode = "";
		}
		String facebookId = result.optString("id");
		String facebookEmail = result.optString("email");
		String facebookBday = result.optString("birthday");
		String facebookGender = result.optString("gender");
		String zip = zipcode;
		// Stays empty unless Facebook gave a birthday in MM/DD/YYYY form.
		String bday = "";
		// Only a ten-character MM/DD/YYYY birthday is converted, to YYYY-MM-DD. Any other form
		// leaves bday empty, which forces the signup form.
		if (facebookBday != null && facebookBday.length() == 10) {
			String[] bdaySplit = facebookBday.split("/");
			if (bdaySplit.length == 3) {
				bday = bdaySplit[2] + "-" + bdaySplit[0] + "-" + bdaySplit[1];
			}
		}
		// Any value other than "male", including an empty one, becomes "F". So gender is never
		// empty and never blocks the check below.
		String gender = "male".equals(facebookGender) ? "M" : "F"; 
		
		// With every field present, the member is created at once with a random eight-character
		// password and subscribe set to "true". Otherwise the spinner is dismissed and the signup
		// form shows whatever is known.
		if (facebookId.length() > 0 && facebookEmail.length() > 0
				&& bday.length() > 0 && gender.length() > 0 && zip.length() > 0) {
			String randomPassword = generateRandomPassword(8);
			callCreateUpdateMember(facebookId, facebookEmail, randomPassword,
					gender, zip, "true", bday);
		} else {
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}
			showFacebookSignup(facebookId, facebookEmail, gender, zip, bday);
		}
	}
	
	public void createFacebookMember(String facebookId, String email, boolean female, String zipcode,
			boolean subscribe, String birthDate) {		
		// Converts the form's booleans to the "F"/"M" and "true"/"false" strings the XML body
		// carries. Facebook members get a generated password.
		String gender = female ? "F" : "M";
		String sub = subscribe ? "true" : "false";
		String randomPassword = generateRandomPassword(8);
		callCreateUpdateMember(facebookId, email, randomPassword, gender, zipcode, sub, birthDate);
	}
	
	public void createMember(String email, String password, boolean female, String zipcode, boolean subscribe, String birthDate) {		
		String gender = female ? "F" : "M";
		String sub = subscribe ? "true" : "false";
		// A null Facebook ID selects the body without social fields and records the login as
		// non-Facebook.
		callCreateUpdateMember(null, email, password, gender, zipcode, sub, birthDate);
	}

	private void callGetStationInfo() {
		// The station-info token signs only the site ID.
		String token = getToken(_secret, _siteId);
		String url = "GetStationInfo/" + _siteId + "/" + _partnerName + "/" + token;

		TritonXmlHandler handler = new TritonXmlHandler(STATION_INFO_TAGS);
		call(url, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_siteName = handler.getValue("siteName");
				_loginDomain = handler.getValue("LoginDomain");
				// Only a session start continues. Any other task leaves the fetched names stored
				// but does nothing more.
				if (_task == Task.START_SESSION) {
					continueStartSession();
				} else {
					Log.w(TAG, "GetStationInfo was called without a known or expected task set.");
				}
			}
			@Override
			public void onLoadError(TritonXmlHandler handler) {
				switch (_task) {
					case START_SESSION:
						// A server error message is preferred over the generic resource text.
						if (handler.isError()) {
							_provider.onSessionError(handler.getErrorMessage());
						} else {
							_provider.onSessionError(_activity.getString(R.string.triton_get_station_info_error));
						}
						break;
					default:
						if (handler.isError()) {
							Log.e(TAG, "An unknown or unexpected task was set and the API called returned this error message: "
									+ handler.getErrorMessage());
						} else {
							Log.e(TAG, "An error occurred and furthermore data was loaded without a known or expected task being set.");
						}
						break;
				}
				// Reset after an error so a later reply is not taken for this task.
				_task = Task.NONE;
			}
		});
	}
	
	private void callGetSFLoginAuthToken() {
		if (_memberId == null) {
			Log.e(TAG, "Call to GetSFLoginAuthToken with no member ID set.");
			return;
		}

		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");
		}
		// The same timestamp string goes into both the signed data and the URL path. The signed
		// data is site ID, member ID, partner name and timestamp, in that order.
		String timestamp = TIMESTAMP_FORMAT.format(new Date());
		
		String token = getToken(_secret, _siteId + _memberId + _partnerName + timestamp);
		String url = "GetSFLoginAuthToken/" + _siteId + "/" + _memberId + "/" + _partnerName
				+ "/" + token + "/" + timestamp;

		TritonXmlHandler handler = new TritonXmlHandler(AUTHTOKEN_TAGS);
		call(url, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				String message = handler.getValue("Message");
				String authDomain = null;
				String authToken = null;
				// Message is expected as domain|token. The pipe is escaped because split takes a
				// regex; for example "a.b|xyz" gives domain "a.b" and token "xyz". Any other reply
				// falls through to the unauthenticated URL.
				if ("SUCCESS".equals(handler.getValue("Status"))) {
					String[] split;
					if (message != null && (split = message.split("\\|")).length > 1) {
						authDomain = split[0];
						authToken = split[1];
					}
					if (authDomain == null) {
						Log.e(TAG, "Message not in expected format while getting auth token: " + message);
					}
				} else {
					Log.e(TAG, "Did not receive SUCCESS while getting auth token: " + message);
				}
				
				continueToLoyaltySite(authDomain, authToken);
			}
			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				String error;
				if (handler.isError()) {
					error = "Error getting auth token: " + handler.getErrorMessage();
				} else {
					error = "IO or parse error while getting auth token.";
				}
				Log.e(TAG, error);
				
				// Errors still open the site, just without sign-in.
				continueToLoyaltySite(null, null);
			}
		});
	}

	private void callRecoverCredentials(String email) {
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");	
		}
		// This call signs the email followed by the site ID, and sends the email URI-encoded.
		String token = getToken(_secret, email + _siteId);
		String url = "RecoverCredentials/?email=" + Uri.encode(email)
				+ "&siteID=" + _siteId + "&partnerName=" + _partnerName + "&token=" + token;
		
		TritonXmlHandler handler = new TritonXmlHandler(RECOVER_CREDENTIALS_TAGS);
		call(url, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
						R.string.triton_recover_sent_message, false)
						.show(_activity.getSupportFragmentManager(), "alert");
			}
			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				// Shows the server's messageText when the reply had a SynchError, else a generic
				// text.
				final String message = handler.isError() ? handler.getErrorMessage()
						: _activity.getString(R.string.triton_recover_failed);
				
				AlertDialogFragment.newInstance(_activity.getString(R.string.triton_recover_not_sent), message, false)
						.show(_activity.getSupportFragmentManager(), "alert");
			}			
		});
	}
	
	public void verifyMemberCredentials(final String email, final String password) {
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");
		}

		// Signs email, password and site ID in that order. Both user fields are URI-encoded in the
		// query.
		String token = getToken(_secret, email + password + _siteId);
		String url = "VerifyMemberCredentials/?username=" + Uri.encode(email)
				+ "&pw=" + Uri.encode(password) + "&siteID=" + _siteId
				+ "&partnerName=" + _partnerName + "&token=" + token;

		TritonXmlHandler handler = new TritonXmlHandler(VERIFY_CREDENTIALS_TAGS);
		call(url, handler, new TritonLoadHandler(handler) {
			@Override
			public void onLoadComplete(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				// A reply without a SynchError element counts as success, and the member ID comes
				// from its memberID element.
				onUserLoggedIn(handler.getValue("memberID"), email, password, false);
			}
			@Override
			public void onLoadError(TritonXmlHandler handler) {
				_loading.dismissAllowingStateLoss();
				String message = handler.isError() ? handler.getErrorMessage()
						: _activity.getString(R.string.triton_invalid_login);
				AlertDialogFragment.newInstance(message, false)
						.show(_activity.getSupportFragmentManager(), "alert");
			}
		});
	}

	private void callLookUpSocialAccount(final JSONObject result) {
		String facebookId = result.optString("id");
		final String email = result.optString("email");
		// No member lookup or creation is tried without an email.
		if (TextUtils.isEmpty(email)) {
			if (_loading.isAdded()) {
				_loading.dismissAllowingStateLoss();
			}
			Log.e(TAG, "Missing email property in Facebook data.");
			AlertDialogFragment.newInstance(R.string.triton_facebook_failed, false)
					.show(_activity.getSupportFragmentManager(), "alert");
			return;
		}

		// The "1" here matches socialProviderID=1 in the URL. The signed data is site ID,
		// provider, Facebook ID and email, in that order.
		String data = _siteId + "1" + facebookId + email;
		final String token = getToken(_secret, data);
		String url = "LookUpSocialAccount/?siteID=" + _siteId + "&socialProviderID=1"
				+ "&socialID=" + facebookId + "&email=" + Uri.encode(email)
				+ "&partnerName=" + _partnerName + "&token=" + token + "&autoLink=false";
		
		TritonXmlHandler handler = new TritonXmlHandler(LOOKUP_SOCIAL_TAGS);
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");
		}
		call(url, handler, new TritonLoadHandler(handler) {
				@Override
				public void onLoadComplete(TritonXmlHandler handler) {
					String existingMemberId = handler.getValue("MemberID");
					// startDocument presets an empty value, so a reply without MemberID gives
					// length 0 rather than null. A non-empty ID logs the user in. Otherwise
					// registration continues through geocoding, with the spinner still shown.
					if (existingMemberId.length() > 0) {
						_loading.dismissAllowingStateLoss();
						onUserLoggedIn(existingMemberId, email, "", true);
					} else {
						facebookZipcode(result);
					}
				}
				@Override
				public void onLoadError(TritonXmlHandler handler) {
					_loading.dismissAllowingStateLoss();
					String error;
					if (handler.isError()) {
						error = "Triton error in callLookUpSocialAccount: " + handler.getErrorMessage();
					} else {
						error = "Network or parse error in callLookUpSocialAccount.";
					}
					Log.e(TAG, error);
					AlertDialogFragment.newInstance(R.string.triton_create_failed, false)
							.show(_activity.getSupportFragmentManager(), "alert");
				}
		});
	}

	private void callCreateUpdateMember(final String facebookId, final String email, final String password,
			String gender, String zip, String subscribe, String bday) {
		if (!_loading.isAdded()) {
			_loading.show(_activity.getSupportFragmentManager(), "triton loading");
		}

		String defaultSubscriptions = subscribe;
		// A three-letter short name keeps its first and last letters, e.g. "EST" becomes "ET" and
		// "PDT" becomes "PT". Two letters are kept. Any other length falls back to "ET" with a
		// warning.
		String timeZoneCode = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
		if (timeZoneCode.length() == 3) {
			timeZoneCode = "" + timeZoneCode.charAt(0) + timeZoneCode.charAt(2); 
		} else if (timeZoneCode.length() != 2) {
			Log.w(TAG, "Got time zone with unexpected format: " + timeZoneCode);
			timeZoneCode = "ET";
		}
		
		String timestamp = TIMESTAMP_FORMAT.format(new Date());

		// The email appears twice because it fills both the user name and the email field of the
		// body. The same timestamp is sent in the body.
		String data = _siteId + email + email + password + timestamp;
		String token = getToken(_secret, data);

		// User-entered values are escaped before going into the XML body.
		String xmlEmail = escapeXml(email);
		String xmlPassword = escapeXml(password);
		String xmlZip = escapeXml(zip);
		String xmlBday = escapeXml(bday);

		String postBody;
		// The two bodies differ only in the socialProviderID and socialID elements. The format
		// arguments must stay in the same order as the %s slots.
		if (facebookId == null) {
			postBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" "
					+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member "
					+ "xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" "
					+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<a:MemberID>0</a:MemberID><a:UserName>%s</a:UserName>"
					+ "<a:Password>%s</a:Password><a:Email>%s</a:Email>"
					+ "<a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID>"
					+ "<a:TimeZoneCode>%s</a:TimeZoneCode>"
					+ "<a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML>"
					+ "<a:NoEmail>false</a:NoEmail>"
					+ "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>"
					+ "<a:DOB>%s</a:DOB>" + "</member><token>%s</token>"
					+ "<partnerCode>%s</partnerCode><timestamp>%s</timestamp>"
					+ "</CreateUpdateMember>", xmlEmail, xmlPassword, xmlEmail, gender,
					xmlZip, _siteId, timeZoneCode, defaultSubscriptions, xmlBday,
					token, _partnerName, timestamp);
		} else {
			postBody = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<CreateUpdateMember xmlns=\"http://www.tritonloyalty.com/ISubscriptions\" "
					+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"><member "
					+ "xmlns:a=\"http://www.tritonloyalty.com/datacontract/MemberApiDO\" "
					+ "xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
					+ "<a:MemberID>0</a:MemberID><a:UserName>%s</a:UserName>"
					+ "<a:Password>%s</a:Password><a:Email>%s</a:Email>"
					+ "<a:Gender>%s</a:Gender><a:Zip>%s</a:Zip><a:SiteID>%s</a:SiteID>"
					+ "<a:TimeZoneCode>%s</a:TimeZoneCode>"
					+ "<a:HomeNetworkID>1</a:HomeNetworkID><a:EmailHTML>true</a:EmailHTML>"
					+ "<a:NoEmail>false</a:NoEmail>"
					+ "<a:DefaultSubscriptions>%s</a:DefaultSubscriptions>"
					+ "<a:DOB>%s</a:DOB><a:socialProviderID>1</a:socialProviderID>"
					+ "<a:socialID>%s</a:socialID>" + "</member><token>%s</token>"
					+ "<partnerCode>%s</partnerCode><timestamp>%s</timestamp>"
					+ "</CreateUpdateMember>", xmlEmail, xmlPassword, xmlEmail, gender,
					xmlZip, _siteId, timeZoneCode, defaultSubscriptions, xmlBday,
					facebookId, token, _partnerName, timestamp);
		}

		TritonXmlHandler handler = new TritonXmlHandler(CREATE_MEMBER_TAGS);
		callPost("CreateUpdateMember", postBody, handler, new TritonLoadHandler(handler) {
				@Override
				public void onLoadComplete(TritonXmlHandler handler) {
					_loading.dismissAllowingStateLoss();
					// Only Status SUCCESS logs in, and the Facebook flag follows whether a
					// Facebook ID was given. Otherwise the server's Message is shown, or a generic
					// text when it is empty.
					if ("SUCCESS".equals(handler.getValue("Status"))) {
						String memberId = handler.getValue("MemberID");
						onUserLoggedIn(memberId, email, password, facebookId != null);
					} else {
						String message = handler.getValue("Message");
						AlertDialogFragment.newInstance(
								TextUtils.isEmpty(message) ? _activity.getString(R.string.triton_create_failed)
										: message,
								false).show(_activity.getSupportFragmentManager(), "alert");
					}
				}
				@Override
				public void onLoadError(TritonXmlHandler handler) {
					_loading.dismissAllowingStateLoss();
					String message = handler.isError() ? handler.getErrorMessage()
							: _activity.getString(R.string.triton_create_failed);
					AlertDialogFragment.newInstance(message, false)
							.show(_activity.getSupportFragmentManager(), "alert");
				}
		});
	}

	private static String escapeXml(String value) {
		// htmlEncode replaces markup characters with entities, and null passes through. Gender,
		// site ID, time zone and the subscribe flag are inserted unescaped.
		return value != null ? TextUtils.htmlEncode(value) : null;
	}
	
	/**
	 * Sends a GET to the base URL plus the request path. One TritonLoadHandler serves as both
	 * success and error listener, and the tag lets endSession cancel the request.
	 */
	private void call(String apiRequest, TritonXmlHandler xmlHandler, TritonLoadHandler handler) {
		String baseURL = "https://api.enticent.com/Subscriptions.svc/";
		String fullURL = baseURL + apiRequest;

		Request<DefaultHandler> request;
		request = new TritonXmlRequest(
				Request.Method.GET, fullURL, null, xmlHandler, handler, handler);
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	/**
	 * Same as call, but POSTs the XML body to the named operation.
	 */
	private void callPost(String apiRequest, String postBody, TritonXmlHandler xmlHandler, TritonLoadHandler handler) {
		String baseURL = "https://api.enticent.com/Subscriptions.svc/";
		String fullURL = baseURL + apiRequest;
		
		Request<DefaultHandler> request;
		request = new TritonXmlRequest(
				Request.Method.POST, fullURL, postBody, xmlHandler, handler, handler);
		request.setTag(this);
		_provider.getRequestQueue().add(request);
	}

	/**
	 * Each character is drawn independently from 36 symbols. Length 8 gives 36^8, about 2.8
	 * trillion, possible passwords.
	 */
	public String generateRandomPassword(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			sb.append(passwordChars[_random.nextInt(passwordChars.length)]);
		}
		return sb.toString();
	}
	
	/**
	 * SAX handler that gathers the text of the expected elements by local name. It appends every
	 * chunk, since characters may deliver one element's text in pieces. It also notes any
	 * SynchError element and the text of messageText.
	 */
	private static class TritonXmlHandler extends DefaultHandler {
		private HashMap<String, StringBuilder> _collectedTags;
		private String[] _expectedTags;
		private String _currentElement = "";

		private boolean _isSyncError = false;
		/**
		 * Null until a messageText element starts, and getErrorMessage turns an empty buffer into
		 * null.
		 */
		private StringBuilder _errorMessage;

		public TritonXmlHandler(String[] expectedTags) {
			_expectedTags = expectedTags;
			_collectedTags = new HashMap<String, StringBuilder>(expectedTags.length);
		}
		
		public boolean isError() {
			return _isSyncError;
		}
		public String getErrorMessage() {
			return _errorMessage != null && _errorMessage.length() > 0
					? _errorMessage.toString() : null;
		}
		public String getValue(String knownKey) {
			StringBuilder value = _collectedTags.get(knownKey);
			return value != null ? value.toString() : null;
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			_currentElement = localName;
			
			// A SynchError anywhere in the reply marks it as an error. Each messageText starts a
			// fresh buffer, so only the last one is kept.
			if ("SynchError".equals(localName)) {
				_isSyncError = true;
			} else if ("messageText".equals(localName)) {
				_errorMessage = new StringBuilder();
			}
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// messageText is checked first, so its text goes only to the error buffer.
			if ("messageText".equals(_currentElement)) {
				_errorMessage.append(ch, start, length);
			} else if (_collectedTags.containsKey(_currentElement)) {
				_collectedTags.get(_currentElement).append(ch, start, length);
			}
		}
		@Override
		public void startDocument() throws SAXException {
			// Runs at the start of each parse. It clears the error flag and puts an empty buffer
			// for every expected tag, so after a parse getValue returns "" for missing tags;
			// before any parse it returns null.
			_isSyncError = false;
			
			for (String tag : _expectedTags) {
				_collectedTags.put(tag, new StringBuilder());
			}
		}
	}
	
	/**
	 * Adapts the Volley callbacks. A parsed reply with a SynchError goes to onLoadError and any
	 * other reply to onLoadComplete. A network or parse failure also goes to onLoadError with the
	 * constructor's handler, whose isError is then usually false, and callers use that to choose a
	 * generic message.
	 */
	private static abstract class TritonLoadHandler implements Response.Listener<DefaultHandler>, Response.ErrorListener {
		private final TritonXmlHandler _handler;
		
		public TritonLoadHandler(TritonXmlHandler handler) {
			_handler = handler;	
		}
		
		@Override
		public void onResponse(DefaultHandler response) {
			// The parsed response is the handler the request was built with, so the cast exposes
			// its collected values.
			final TritonXmlHandler handler = (TritonXmlHandler) response;
			if (handler.isError()) {
				onLoadError(handler);
			} else {
				onLoadComplete(handler);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			onLoadError(_handler);
		}

		public abstract void onLoadError(TritonXmlHandler handler);
		public abstract void onLoadComplete(TritonXmlHandler handler);
	}

	/**
	 * MD5 of the request data followed by the salt, encoded as UTF-8 and returned as 32 uppercase
	 * hex digits. %02X prints a negative byte in two digits, e.g. -1 as FF. Returns an empty
	 * string if hashing fails.
	 */
	private static String getToken(String salt, String requestData) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update((requestData + salt).getBytes("UTF-8"));
			byte[] md5 = digest.digest();
			StringBuilder sb = new StringBuilder(32);
			for (byte b : md5) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Exception while generating token: " + e.getMessage());
			return "";
		}
	}

	private static Calendar noonToday() {
		// Gives today at 12:00:00.000 in the device's default zone. continueStartSession and
		// remindLater both compare against this same point.
		Calendar calendar = Calendar.getInstance();
		// set hour to noon
		calendar.set(Calendar.HOUR_OF_DAY, 12);
		// set minutes, seconds, and millis to zero
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * True when every element of subset is in superset. An empty subset gives true.
	 */
	private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String s : subset) {
			if (!superset.contains(s)) {
				return false;
			}
		}
		return true;
	}

}
