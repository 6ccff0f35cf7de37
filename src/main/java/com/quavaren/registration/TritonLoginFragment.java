/*
 * Shows four screens from one layout by changing view visibility. The current mode and the mode
 * the instance started in live in the arguments bundle, so they survive recreation. Buttons either
 * switch modes or call the TritonClient given through setTritonClient. submit checks the form and
 * calls the client's login or member-creation method for the current mode. Facebook profile values
 * from showFacebookSignup are kept in the arguments too, and are copied into the fields whenever a
 * view exists. The client must be set before onCreate, or the fragment removes itself.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.wallaby.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The loyalty club's sign-in screens: the welcome screen, the e-mail login form, the sign-up form
 * and the sign-up form for a Facebook user whose profile lacks what the club needs.
 */
public class TritonLoginFragment extends Fragment {
	/**
	 * Argument keys. The arguments serve as this fragment's state: start mode, current mode and
	 * the Facebook profile values.
	 */
	private static final String START_MODE = "com.quavaren.registration.TritonLoginFragment.START_MODE";
	private static final String MODE = "com.quavaren.registration.TritonLoginFragment.MODE";
	private static final String FACEBOOK_ID = "com.quavaren.registration.TritonLoginFragment.FACEBOOK_ID";
	private static final String EMAIL = "com.quavaren.registration.TritonLoginFragment.EMAIL";
	private static final String GENDER = "com.quavaren.registration.TritonLoginFragment.GENDER";
	private static final String ZIPCODE = "com.quavaren.registration.TritonLoginFragment.ZIPCODE";
	private static final String BIRTHDAY = "com.quavaren.registration.TritonLoginFragment.BIRTHDAY";

	/**
	 * START_MODE never changes after newInstance; MODE follows the screen shown.
	 */
	private static final int MODE_WELCOME = 0;
	private static final int MODE_LOGIN = 1;
	private static final int MODE_SIGNUP = 2;
	private static final int MODE_FACEBOOK = 3;

	private TritonClient _client;

	private View _welcome;
	private View _signupFields;
	private EditText _email;
	private EditText _password;
	private RadioButton _female;
	private RadioButton _male;
	private EditText _zip;
	private EditText _birthday;
	private CheckBox _subscribe;
	private Button _submit;
	private View _forgot;
	private View _create;
	private View _facebook;
	private View _form;

	public static TritonLoginFragment newWelcomeInstance() {
		return newInstance(MODE_WELCOME);
	}

	public static TritonLoginFragment newLoginInstance() {
		return newInstance(MODE_LOGIN);
	}

	public static TritonLoginFragment newFacebookRegistrationInstance() {
		return newInstance(MODE_FACEBOOK);
	}

	/**
	 * Both keys start equal, so onBackPressed returns false until the user moves to another mode.
	 */
	private static TritonLoginFragment newInstance(int mode) {
		TritonLoginFragment fragment = new TritonLoginFragment();
		Bundle args = new Bundle();
		args.putInt(START_MODE, mode);
		args.putInt(MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	public void setTritonClient(TritonClient client) {
		_client = client;
	}

	/**
	 * Reads the mode the instance was created in, whatever screen it shows now.
	 */
	public boolean isWelcomeInstance() {
		return requireArguments().getInt(START_MODE) == MODE_WELCOME;
	}

	/**
	 * Steps back from the sign-up form to the login form, and from there to the screen this
	 * instance started with. Returns false when already there.
	 */
	public boolean onBackPressed() {
		int startMode = requireArguments().getInt(START_MODE);
		int mode = requireArguments().getInt(MODE);
		if (mode == startMode) {
			return false;
		}
		// From welcome, the path goes login, then sign-up. Back from sign-up returns to login, and
		// back again returns to welcome. An instance started at login goes from sign-up straight
		// back to login.
		setMode(mode == MODE_SIGNUP && startMode == MODE_WELCOME ? MODE_LOGIN : startMode);
		return true;
	}

	/**
	 * Shows the Facebook sign-up form, filled with what Facebook gave.
	 */
	public void showFacebookSignup(String facebookId, String email, String gender, String zipcode, String birthday) {
		// The values are stored first, so a view that does not exist yet gets them in
		// onCreateView, and they survive recreation.
		Bundle args = requireArguments();
		args.putString(FACEBOOK_ID, facebookId);
		args.putString(EMAIL, email);
		args.putString(GENDER, gender);
		args.putString(ZIPCODE, zipcode);
		args.putString(BIRTHDAY, birthday);
		fillFacebookFields();
		setMode(MODE_FACEBOOK);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// _client is a plain field and is not restored, so a recreated instance arrives here with
		// null.
		if (_client == null) {
			// Restored without its client: the client that shows a new one is the activity's own.
			getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_triton_login, container, false);
		_welcome = view.findViewById(R.id.tritonLoginWelcome);
		_form = view.findViewById(R.id.tritonLoginForm);
		_signupFields = view.findViewById(R.id.tritonLoginSignupFields);
		_email = view.findViewById(R.id.tritonLoginEmail);
		_password = view.findViewById(R.id.tritonLoginPassword);
		_female = view.findViewById(R.id.tritonLoginFemale);
		_male = view.findViewById(R.id.tritonLoginMale);
		_zip = view.findViewById(R.id.tritonLoginZip);
		_birthday = view.findViewById(R.id.tritonLoginBirthday);
		_subscribe = view.findViewById(R.id.tritonLoginSubscribe);
		_submit = view.findViewById(R.id.tritonLoginSubmit);
		_forgot = view.findViewById(R.id.tritonLoginForgot);
		_create = view.findViewById(R.id.tritonLoginCreate);
		_facebook = view.findViewById(R.id.tritonLoginFacebookButton);

		// _client can be null here when onCreate has only scheduled the removal; the title and
		// reason then stay as laid out.
		if (_client != null) {
			// An empty site name keeps the layout's title.
			if (!TextUtils.isEmpty(_client.getSiteName())) {
				((TextView) view.findViewById(R.id.tritonLoginTitle)).setText(_client.getSiteName());
			}
			((TextView) view.findViewById(R.id.tritonLoginReason)).setText(_client.getFeature().getReasonText());
		}

		view.findViewById(R.id.tritonLoginEmailButton).setOnClickListener(v -> setMode(MODE_LOGIN));
		view.findViewById(R.id.tritonLoginRemindButton).setOnClickListener(v -> _client.remindLater());
		view.findViewById(R.id.tritonLoginSkipButton).setOnClickListener(v -> _client.skipLogin());
		_facebook.setOnClickListener(v -> _client.facebookStartLogin());
		_forgot.setOnClickListener(v -> _client.showRecoverPassword(_email));
		_create.setOnClickListener(v -> setMode(MODE_SIGNUP));
		_submit.setOnClickListener(v -> submit());

		// The fields are filled before the mode is applied, so a recreated view comes back on the
		// same screen with the Facebook values.
		fillFacebookFields();
		setMode(requireArguments().getInt(MODE));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// _form is the check used by fillFacebookFields and setMode. Once it is null they only
		// update the arguments until the next onCreateView.
		_form = null;
	}

	private void fillFacebookFields() {
		Bundle args = requireArguments();
		if (_form != null && args.containsKey(FACEBOOK_ID)) {
			_email.setText(args.getString(EMAIL));
			// Any gender but "M", including null, checks female.
			_female.setChecked(!"M".equals(args.getString(GENDER)));
			_male.setChecked("M".equals(args.getString(GENDER)));
			_zip.setText(args.getString(ZIPCODE));
			_birthday.setText(args.getString(BIRTHDAY));
		}
	}

	private void setMode(int mode) {
		// The mode is stored before the view check so that the next onCreateView applies it.
		requireArguments().putInt(MODE, mode);
		if (_form == null) {
			return;
		}
		// Welcome shows the welcome panel and the Facebook button. Login shows the form with
		// password, forgot, create and Facebook. Sign-up shows the password and sign-up fields.
		// Facebook shows the sign-up fields without a password.
		_welcome.setVisibility(mode == MODE_WELCOME ? View.VISIBLE : View.GONE);
		_form.setVisibility(mode != MODE_WELCOME ? View.VISIBLE : View.GONE);
		_facebook.setVisibility(mode == MODE_WELCOME || mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
		_password.setVisibility(mode != MODE_FACEBOOK ? View.VISIBLE : View.GONE);
		_signupFields.setVisibility(mode == MODE_SIGNUP || mode == MODE_FACEBOOK ? View.VISIBLE : View.GONE);
		_forgot.setVisibility(mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
		_create.setVisibility(mode == MODE_LOGIN ? View.VISIBLE : View.GONE);
		// Every mode but login labels the submit button for sign-up.
		_submit.setText(mode == MODE_LOGIN ? R.string.triton_login_button : R.string.triton_signup_button);
	}

	private void submit() {
		final int mode = requireArguments().getInt(MODE);
		// Email and birthday are trimmed; the password is kept as typed.
		final String email = _email.getText().toString().trim();
		final String password = _password.getText().toString();
		final String birthday = _birthday.getText().toString().trim();

		// Every mode checks the email first. All modes except Facebook then need a password. Login
		// sends credentials without a birthday check. Both sign-up forms need a valid birthday.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			alert(R.string.triton_login_invalid_email);
		} else if (mode != MODE_FACEBOOK && TextUtils.isEmpty(password)) {
			alert(R.string.triton_login_missing_password);
		} else if (mode == MODE_LOGIN) {
			_client.verifyMemberCredentials(email, password);
		} else if (!isDate(birthday)) {
			alert(R.string.triton_login_invalid_birthday);
		} else if (mode == MODE_FACEBOOK) {
			// The Facebook id comes from the arguments, and gender is sent as the female flag.
			_client.createFacebookMember(requireArguments().getString(FACEBOOK_ID), email, _female.isChecked(),
					_zip.getText().toString().trim(), _subscribe.isChecked(), birthday);
		} else {
			_client.createMember(email, password, _female.isChecked(), _zip.getText().toString().trim(),
					_subscribe.isChecked(), birthday);
		}
	}

	private static boolean isDate(String text) {
		// Non-lenient parsing rejects out-of-range values such as month 13 or February 30.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setLenient(false);
		try {
			format.parse(text);
			// parse accepts short fields and ignores trailing text, so the length check insists on
			// exactly ten characters. "2001-01-05" passes; "2001-1-5" and "2001-01-05x" parse but
			// fail here.
			return text.length() == 10;
		} catch (ParseException e) {
			return false;
		}
	}

	private void alert(int messageResId) {
		// The dialog goes to the child fragment manager under the tag "alert".
		AlertDialogFragment.newInstance(messageResId, false).show(getChildFragmentManager(), "alert");
	}
}
