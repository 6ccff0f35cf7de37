/*
 * Shows a TritonClient's signed-in state and passes taps on the club, login and logout views to
 * that client. The client comes from setTritonClient or, after recreation, from the host activity
 * in onAttach. Without a client the view stays as laid out. onViewCreated starts the session in
 * this screen's login container and shows the current state. The public onUserLoggedIn and
 * onUserLoggedOut change it later and do nothing while no view exists. onDestroy tells the client
 * the screen is gone.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

/**
 * The loyalty club screen: who is signed in, the club site, and signing in or out. The sign-in
 * screen opened from here shows over it.
 */
public class TritonLoyaltyFragment extends Fragment {
	private TritonClient _client;

	private TextView _status;
	private View _login;
	private View _logout;

	public TritonLoyaltyFragment() {
		// Required empty public constructor
	}

	public void setTritonClient(TritonClient client) {
		_client = client;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The client is a plain field, so a fragment rebuilt through the empty constructor has
		// none until it takes the activity's.
		if (_client == null && context instanceof FeatureSupportInterface) {
			// Restored: the activity's client serves this screen.
			RegistrationClient client = ((FeatureSupportInterface) context).getRegistrationClient();
			// A registration client of another type leaves _client null.
			if (client instanceof TritonClient) {
				_client = (TritonClient) client;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);
		_status = view.findViewById(R.id.tritonLoyaltyStatus);
		_login = view.findViewById(R.id.tritonLoyaltyLogin);
		_logout = view.findViewById(R.id.tritonLoyaltyLogout);
		// With no client, no listeners or site label are set, so the view does nothing.
		if (_client == null) {
			return view;
		}

		String siteName = _client.getSiteName();
		((TextView) view.findViewById(R.id.tritonLoyaltySite)).setText(
				TextUtils.isEmpty(siteName) ? _client.getFeature().getName() : siteName);
		view.findViewById(R.id.tritonLoyaltyClub).setOnClickListener(v -> _client.showLoyaltySite());
		_login.setOnClickListener(v -> _client.showEmailLogin());
		_logout.setOnClickListener(v -> _client.logout());
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (_client != null) {
			// The sign-in screen opened from here goes into this screen's container.
			_client.startSession(R.id.tritonLoyaltyLoginContainer);
			if (_client.isLoggedIn()) {
				onUserLoggedIn(_client.getDisplayEmail());
			} else {
				onUserLoggedOut();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// _status is the field the update methods check, so updates after the view is gone are
		// ignored.
		_status = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_client != null) {
			_client.onLoyaltyFragmentClosed(this);
		}
	}

	public void onUserLoggedIn(String displayEmail) {
		if (_status != null) {
			// A null email is formatted as an empty string.
			_status.setText(getString(R.string.triton_logged_in_as, displayEmail != null ? displayEmail : ""));
			_login.setVisibility(View.GONE);
			_logout.setVisibility(View.VISIBLE);
		}
	}

	public void onUserLoggedOut() {
		if (_status != null) {
			_status.setText(R.string.triton_logged_out);
			_login.setVisibility(View.VISIBLE);
			_logout.setVisibility(View.GONE);
		}
	}
}
