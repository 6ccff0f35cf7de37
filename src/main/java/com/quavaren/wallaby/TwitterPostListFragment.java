/*
 * Shows a feature's tweets as a list and lets the user open links, post, reply, retweet and
 * favorite from each row. Tweets come from a loader that `onActivityCreated` starts and `update`
 * restarts. `onLoadFinished` pushes each result into the adapter and then either shows the
 * fragment's own pull-to-refresh list or, in scroller mode, passes the adapter to a ready
 * listener. Posting, replying and logging in go through `TwitterShareActivity` with request codes
 * 7333 to 7336, and `onActivityResult` picks the action back up from those codes. Retweet and
 * favorite states the user changes are kept in local overlays until the next load clears them.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.TweetLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TwitterShareActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;
import twitter4j.auth.AccessToken;

/**
 * Works in two modes chosen by the scroller flag. Standalone, it builds its own titled list inside
 * a swipe-refresh layout. In scroller mode it makes no view, and a host renders rows from the
 * adapter it gets through `OnListFeatureReadyListener`.
 */
public class TwitterPostListFragment extends ListWithProgressFragment implements LoaderManager.LoaderCallbacks<List<Status>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, ListFeatureInterface {

	private static final String TAG = TwitterPostListFragment.class.getSimpleName();

	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	/**
	 * Both formatters are static and use the default locale read once when the class loads;
	 * `getAgeString` uses them when a tweet is older than a day.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
	private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);

	private FeatureSupportInterface _featureSupport;
	private SwipeRefreshLayout _swipeRefreshLayout;
	private TweetAdapter _adapter;
	private Twitter _twitter;
	private VolleyProvider _volleyProvider;
	private TwitterPosts _feature;
	/**
	 * When true, `onCreateView` returns no view, so `_swipeRefreshLayout`, `_title` and
	 * `_postButton` stay unset, and every use of them below is guarded by this flag.
	 */
	private boolean _isInScroller;
	/**
	 * Decides whether retweet and favorite act at once or first send the user through a login-only
	 * share screen. Each load resets it from the loader, and activity results can change it in
	 * between.
	 */
	private boolean _isLoggedIn;
	/**
	 * The mention URL format filled with an empty screen name; the Twitter button on every row
	 * opens it.
	 */
	private String _twitterLink;
	private SharedPreferences _preferences;
	/**
	 * Display labels for the feature's handles, in the same order as `getHandles()`, so an index
	 * picked in the chooser dialog maps straight back to the raw handle.
	 */
	private String[] _handleChoices;
	private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
	TextView _postButton;
	TextView _title;
	/**
	 * Ids retweeted in this session since the last load, so rows show as retweeted without a
	 * reload; `onLoadFinished` clears the set.
	 */
	private HashSet<Long> _retweets  = new HashSet<>();
	/**
	 * The latest favorite state set locally for each id. It is a map rather than a set because an
	 * unfavorite (false) must override a server flag of true.
	 */
	private HashMap<Long, Boolean> _favorites  = new HashMap<>();

	/**
	 * The argument keys written here must match the ones `onAttach` reads back.
	 */
	public static TwitterPostListFragment newIntance(TwitterPosts feature, boolean isInScroller) {
		TwitterPostListFragment fragment = new TwitterPostListFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);
		return fragment;
	}

	public TwitterPostListFragment() {
		super(R.layout.fragment_twitter_post_list);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			_featureSupport = (FeatureSupportInterface)context;
			_volleyProvider = (VolleyProvider)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
		}
		// A null result is treated as "no Twitter API": the post button is hidden and no loader is
		// started.
		_twitter = (Twitter)_featureSupport.getApiOfType(Api.ApiType.TWITTER);

		// Needs the arguments that `newIntance` sets; a fragment made with the bare constructor
		// has none, and this line would fail.
		Bundle args = getArguments();
		_isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		_twitterLink = getString(R.string.twitter_mention_url_format, "");

		// Example: handles ["news", "#tag"] become the labels ["@news", "#tag"]; a leading "#" is
		// kept and anything else gets "@".
		List<String> handles = _feature.getHandles();
		_handleChoices = new String[handles.size()];
		for (int i = 0; i < _handleChoices.length; ++i) {
			String handle = handles.get(i);
			if (handle.startsWith("#")) {
				_handleChoices[i] = handle;
			} else {
				_handleChoices[i] = "@" + handle;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// In scroller mode there is no view; the host draws the rows from the adapter instead.
		if (_isInScroller) {
			return null;
		}
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v == null) {
			return null;
		}
		// consume touches so they don't pass through to views underneath
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});
		// Binds `_title` and `_postButton` and wires the post button to `onPostButtonClick`.
		inject(this, v);
		FeatureColors colors = _feature.getColors();
		int foreground = colors.getForeground();
		int background = colors.getBackground();
		if (_feature.showTitle()) {
			_title.setText(_feature.getName());
			_title.setTextColor(foreground);
		} else {
			_title.setVisibility(View.GONE);
		}
		// Posting needs the Twitter API's keys, so without the API there is no post button.
		if (_feature.hasPosting() && _twitter != null) {
			_postButton.setTextColor(foreground);
			// Index 0 of the compound drawables is the start (left) drawable; the layout may have
			// none, hence the null check.
			Drawable postDrawable = _postButton.getCompoundDrawables()[0];
			if (postDrawable != null) {
				postDrawable.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
			}
		} else {
			_postButton.setVisibility(View.GONE);
		}
		Resources res = getResources();
		final ListView list = (ListView)v.findViewById(android.R.id.list);
		list.setDivider(FeatureColors.createDividerDrawable(res, foreground, FeatureColors.ImagePosition.NONE));
		list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

		// The base view is wrapped in a swipe layout whose `canChildScrollUp` asks the ListView,
		// so a pull only refreshes when the list is at its top. This uses the container's context,
		// so the fragment must be added to a container.
		_swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
		_swipeRefreshLayout.addView(v,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(this);
		_swipeRefreshLayout.setBackgroundColor(background);
		// The refresh spinner cycles through these four colors.
		_swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foreground);

		return _swipeRefreshLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is made here rather than in `onCreateView` so that it also exists in
		// scroller mode, where no view is created.
		_adapter = new TweetAdapter();
		setListAdapter(_adapter);
		if (_twitter != null) {
			if (!_isInScroller) {
				// The list stays hidden and the pull gesture stays off until the first load
				// finishes; `onLoadFinished` turns both back on.
				setListShown(false);
				_swipeRefreshLayout.setEnabled(false);
			}
			// `initLoader` reuses an existing loader with id 0, for example after a configuration
			// change, while `update` uses `restartLoader` to force a new fetch.
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references bound by `inject` so they are not held after the view is gone.
		reset(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 7333 (post) and 7334 (reply) only refresh the login state. Codes 7335 (retweet)
		// and 7336 (favorite) also resume the action that needed a login, using the status id
		// carried through the login intent.
		switch (requestCode) {
			case 7333:
			case 7334:
				// Check if the user is now logged in to Twitter
				updateLoggedInState(data);
				break;
			case 7335:
				updateLoggedInState(data);
				// `_isLoggedIn` is now true, so `doRetweet` goes to its confirmation dialog
				// instead of asking for a login again.
				if (_isLoggedIn && data != null && data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID")) {
					doRetweet(data.getLongExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", 0));
				}
				break;
			case 7336:
				updateLoggedInState(data);
				if (_isLoggedIn && data != null
						&& data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID")
						&& data.hasExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE")) {
					doFavorite(data.getLongExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", 0), data.getBooleanExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE", false));
				}
				break;
		}
	}

	@Override
	public Loader<List<Status>> onCreateLoader(int id, Bundle args) {
		// The consumer key and secret come from the Twitter API, and `onActivityCreated` starts
		// this loader only when that API is present.
		return new TweetLoader(
				getActivity(),
				_feature.getHandles(),
				_twitter.getConsumerKey(),
				_twitter.getConsumerSecret(),
				_feature.showReplies(),
				_feature.getLimit());
	}

	@Override
	public void onLoadFinished(Loader<List<Status>> loader, List<Status> tweets) {
		// The host hears "will reload" before the data is swapped and "ready" afterwards, so it
		// can act around the change.
		if (_isInScroller && _readyListener != null) {
			_readyListener.onListFeatureWillReload(this, _feature, _adapter);
		}
		// Each load overwrites the login state with the loader's own view of it.
		_isLoggedIn = ((TweetLoader)loader).isLoggedIn();
		// The local overlays are cleared because the fresh statuses carry the server's own
		// retweeted and favorited flags.
		_retweets.clear();
		_favorites.clear();
		_adapter.setData(tweets);
		if (!_isInScroller) {
			_swipeRefreshLayout.setRefreshing(false);
			_swipeRefreshLayout.setEnabled(true);
			// The list appears with an animation only while the fragment is resumed.
			if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
		} else if (_readyListener != null) {
			_readyListener.onListFeatureReady(this, _feature, _adapter);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Status>> loader) {
	}

	@Override
	public void onRefresh() {
		// No list spinner is needed here because the swipe layout already shows its own refresh
		// indicator.
		update(false);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Action buttons carry the row's `Status` as their tag, while the
		// image, name and date views carry URL strings and fall through to the last branch.
		int id = v.getId();
		if (id == R.id.twitterItemTwitterButton) {
			showWebsite(_twitterLink);
		} else if (id == R.id.twitterItemReplyButton) {
			doReply((Status)v.getTag());
		} else if (id == R.id.twitterItemRetweetButton) {
			doRetweet(((Status)v.getTag()).getId());
		} else if (id == R.id.twitterItemFavoriteButton) {
			// The button's selected state is the current favorite state, so the request asks for
			// the opposite.
			doFavorite(((Status)v.getTag()).getId(), !v.isSelected());
		} else {
			// The type check skips views that have no URL string tag.
			if (v.getTag() instanceof String) {
				showWebsite((String)v.getTag());
			}
		}
	}

	@Override
	public void onClick(View widget, String url) {
		showWebsite(url);
	}

	@Override
	public void setOnListFeatureReadyListener(OnListFeatureReadyListener readyListener) {
		_readyListener = readyListener;
	}

	public void onPostButtonClick() {
		// With one handle it posts straight away; with more than one it first shows a chooser,
		// whose `which` indexes the same order as `getHandles()`.
		if (_handleChoices.length > 1) {
			ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.twitter_choose_handle, _handleChoices, true);
			fragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
				@Override
				public void onListItemSelected(ListDialogFragment dialogFragment, int which) {
					doPost(_feature.getHandles().get(which));
				}
			});
			fragment.show(getChildFragmentManager(), "list");
		} else {
			doPost(_feature.getHandles().get(0));
		}
	}

	/**
	 * Acts only when the login state changed; a missing extra counts as logged out. A change
	 * triggers a reload so the rows pick up the account's retweet and favorite flags.
	 */
	private void updateLoggedInState(Intent data) {
		if (data != null) {
			boolean isLoggedIn = data.getBooleanExtra("isLoggedIn", false);
			if (isLoggedIn != _isLoggedIn) {
				_isLoggedIn = isLoggedIn;
				if (!_isInScroller) {
					// Shows the swipe spinner, since `update(false)` does not hide the list.
					_swipeRefreshLayout.setRefreshing(true);
				}
				update(false);
			}
		}
	}

	/**
	 * A hashtag handle is prefilled as the message text with a trailing space ("#tag" gives "#tag
	 * "), while a plain handle is sent as the reply-to screen name.
	 */
	private void doPost(String handle) {
		Intent intent = new Intent(getActivity(), TwitterShareActivity.class);

		intent.putExtra("_consumerKey", _twitter.getConsumerKey());
		intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
		intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
		if (handle.startsWith("#")) {
			intent.putExtra("message", handle + " ");
		} else {
			intent.putExtra("inReplyToScreenName", handle);
		}

		// When this fragment is nested, the parent starts the activity, so Android delivers the
		// result to the parent's `onActivityResult`.
		Fragment parent = getParentFragment();

		if (parent != null) {
			parent.startActivityForResult(intent, 7333);
		} else {
			startActivityForResult(intent, 7333);
		}
	}

	/**
	 * Every caller in this class passes false and relies on the swipe spinner. When true, it hides
	 * the list and turns off the pull gesture instead.
	 */
	private void update(boolean showSpinner) {
		if (!_isInScroller && showSpinner) {
			if (isResumed()) {
				setListShown(false);
			} else {
				setListShownNoAnimation(false);
			}
			_swipeRefreshLayout.setEnabled(false);
		}
		// Throws away the current loader's data and fetches again; the result arrives in
		// `onLoadFinished`.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * EXTERNAL opens the URL in another app. Every other display type shows it in a
	 * `WebLinkFragment` in the feature's colors, placed by the feature support host.
	 */
	private void showWebsite(String url) {
		Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
		if (displayType == Feature.DetailDisplayType.EXTERNAL) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A null result means no installed app can open the URL, so an alert is shown instead
			// of starting the activity.
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
				startActivity(intent);
			} else {
				AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
			}
		} else {
			FeatureColors colors = _feature.getColors();
			WebLinkFragment webLinkFragment = WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground());
			_featureSupport.showFeatureContentFragment(this, _feature, displayType, webLinkFragment);
		}
	}

	/**
	 * The reply targets the displayed status, which `getView` set to the original tweet for a
	 * retweet.
	 */
	private void doReply(Status status) {
		Intent intent = new Intent(getActivity(), TwitterShareActivity.class);

		intent.putExtra("_consumerKey", _twitter.getConsumerKey());
		intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
		intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
		intent.putExtra("inReplyToStatusId", status.getId());
		intent.putExtra("inReplyToScreenName", status.getUser().getScreenName());

		Fragment parent = getParentFragment();
		if (parent != null) {
			parent.startActivityForResult(intent, 7334);
		} else {
			startActivityForResult(intent, 7334);
		}
	}

	/**
	 * When logged out, it opens a login-only share screen carrying the status id, and
	 * `onActivityResult` case 7335 calls this method again. When logged in, it asks for
	 * confirmation and then runs a `RetweetTask`.
	 */
	private void doRetweet(final long statusId) {
		if (!_isLoggedIn) {
			// Need to log into Twitter
			Intent intent = new Intent(getActivity(), TwitterShareActivity.class);

			intent.putExtra("_consumerKey", _twitter.getConsumerKey());
			intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			intent.putExtra("loginOnly", true);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", statusId);

			Fragment parent = getParentFragment();
			if (parent != null) {
				parent.startActivityForResult(intent, 7335);
			} else {
				startActivityForResult(intent, 7335);
			}
		} else {
			// Already logged into Twitter
			AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.twitter_retweet_confirmation, true);
			fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
				@Override
				public void onAlertDialogPositiveButton(AlertDialogFragment dialogFragment) {
					new RetweetTask() {
						@Override
						protected void onPostExecute(Boolean success) {
							if (success) {
								// Records the retweet locally so `getView` selects the retweet
								// button without a reload.
								_retweets.add(statusId);
								_adapter.notifyDataSetChanged();
							} else if (isAdded() && !isStateSaved()) {
								// The alert needs the screen, which the user may have left by now
								AlertDialogFragment error = AlertDialogFragment.newInstance(R.string.share_twitter_no_connection, false);
								error.show(getChildFragmentManager(), "alert");
							}
						}
					}.execute(statusId);
				}

				@Override
				public void onAlertDialogNegativeButton(AlertDialogFragment dialogFragment) {
					// no action necessary
				}
			});

			fragment.show(getChildFragmentManager(), "alert");
		}
	}

	/**
	 * The favorite flag is sent as 1L or 0L because the task takes only `Long` parameters;
	 * `FavoriteTask` reads it back from `longs[1]`.
	 */
	private void doFavorite(final long statusId, final boolean addFavorite) {
		if (!_isLoggedIn) {
			// Need to log into Twitter
			Intent intent = new Intent(getActivity(), TwitterShareActivity.class);

			intent.putExtra("_consumerKey", _twitter.getConsumerKey());
			intent.putExtra("_consumerSecret", _twitter.getConsumerSecret());
			intent.putExtra("callbackUrl", _twitter.getCallbackUrl());
			intent.putExtra("loginOnly", true);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID", statusId);
			intent.putExtra("com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE", addFavorite);

			Fragment parent = getParentFragment();
			if (parent != null) {
				parent.startActivityForResult(intent, 7336);
			} else {
				startActivityForResult(intent, 7336);
			}
		} else {
			// Already logged into Twitter
			new FavoriteTask() {
				@Override
				protected void onPostExecute(Boolean success) {
					if (success) {
						_favorites.put(statusId, addFavorite);
						_adapter.notifyDataSetChanged();
					} else if (isAdded() && !isStateSaved()) {
						// The alert needs the screen, which the user may have left by now
						AlertDialogFragment error = AlertDialogFragment.newInstance(R.string.share_twitter_no_connection, false);
						error.show(getChildFragmentManager(), "alert");
					}
				}
			}.execute(statusId, (addFavorite) ? 1L : 0L);
		}
	}

	/**
	 * Returns a compact age by integer division. For example, 90 s gives "1m" and 3 h 10 min gives
	 * "3h". Anything a day or older gives "d MMM", with a space and the two-digit year added only
	 * when that year differs from the current one. A creation time in the future gives a negative
	 * age, which lands in the seconds bucket.
	 */
	private static String getAgeString(Date date) {
		long ageInMs = System.currentTimeMillis() - date.getTime();
		if (ageInMs < 60 * 1000) {
			return String.format(DEFAULT_LOCALE, "%ds", ageInMs / 1000);
		} else if (ageInMs < 60 * 60 * 1000) {
			return String.format(DEFAULT_LOCALE, "%dm", ageInMs / (60 * 1000));
		} else {
			if (ageInMs < 24 * 60 * 60 * 1000) {
				return String.format(DEFAULT_LOCALE, "%dh", ageInMs / (60 * 60 * 1000));
			} else {
				String year = YEAR_FORMAT.format(date);
				String dayMonth = DATE_FORMAT.format(date);
				if (year.equals(YEAR_FORMAT.format(new Date()))) {
					return dayMonth;
				} else {
					return dayMonth + " " + year;
				}
			}
		}
	}

	/**
	 * Base class for actions that need the user's stored access token. It returns false when the
	 * API, token or secret is missing or the action throws a `TwitterException`, and true
	 * otherwise.
	 */
	private abstract class TwitterTask extends AsyncTask<Long /* id */, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The preferences are loaded on the UI thread, before the background step reads the
			// token and secret from them.
			if (_preferences == null) {
				_preferences = getActivity().getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
			}
		}

		@Override
		protected Boolean doInBackground(Long... longs) {
			// Both values must be non-empty for the action to run.
			final String accessToken = _preferences.getString("token", null);
			final String accessSecret = _preferences.getString("secret", null);
			if (_twitter == null || TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessSecret)) {
				return false;
			}
			// Each task builds its own twitter4j client from the consumer credentials and the
			// stored access token.
			twitter4j.Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(_twitter.getConsumerKey(), _twitter.getConsumerSecret());
			twitter.setOAuthAccessToken(new AccessToken(accessToken, accessSecret));
			try {
				doTwitterAction(twitter, longs);
			} catch (TwitterException e) {
				Log.e(TAG, "TwitterException while retweeting: " + e.getMessage(), e);
				return false;
			}
			return true;
		}

		protected abstract void doTwitterAction(twitter4j.Twitter twitter, Long... longs) throws TwitterException;
	}

	private class RetweetTask  extends TwitterTask {

		@Override
		protected void doTwitterAction(twitter4j.Twitter twitter, Long... longs) throws TwitterException {
			// `longs[0]` is the status id that `doRetweet` passed in.
			twitter.retweetStatus(longs[0]);
		}
	}

	private class FavoriteTask  extends TwitterTask {

		@Override
		protected void doTwitterAction(twitter4j.Twitter twitter, Long... longs) throws TwitterException {
			// A nonzero second value creates the favorite and zero removes it, matching the 1L or
			// 0L that `doFavorite` passes.
			if (longs[1] != 0) {
				twitter.createFavorite(longs[0]);
			} else {
				twitter.destroyFavorite(longs[0]);
			}
		}
	}

	private class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

		/**
		 * These initializers use the fragment's activity and strings, which works because the
		 * adapter is only built in `onActivityCreated`.
		 */
		private final LayoutInflater _inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private final String _mentionUrlFormat = getString(R.string.twitter_mention_url_format);
		private final String _hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
		private final String _tweetUrlFormat = getString(R.string.twitter_tweet_url_format);

		public TweetAdapter() {
			super(getActivity(), 0);
		}

		/**
		 * A limit of 0 means no cap; otherwise only the first `limit` tweets are kept (a limit of
		 * 5 with 8 tweets keeps 5). A null list leaves the adapter empty.
		 */
		public void setData(List<Status> tweets) {
			clear();
			if (tweets != null) {
				int limit = _feature.getLimit();
				if (limit == 0) {
					addAll(tweets);
				} else {
					for (int i = 0; i < tweets.size() && i < limit; i++) {
						add(tweets.get(i));
					}
				}
			}
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows keep their `Holder` in the view tag, so binding and coloring happen
			// once per inflated row.
			if (view == null) {
				view = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
			}
			Status status = getItem(position);
			Holder holder = Holder.get(view, _feature, TwitterPostListFragment.this);
			// A retweet is shown as the original tweet, with its author, text and id.
			if (status.isRetweet()) {
				status = status.getRetweetedStatus();
			}
			User user = status.getUser();
			// `Locale.US` keeps the id digits in the URL unlocalized, and the screen name is
			// URI-encoded before it goes into the format.
			String mentionLink = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
			String tweetLink = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), status.getId());
			String imageUrl = user.getMiniProfileImageURL();
			holder.image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
			// These tags give `onClick` the URL to open when the image, name or date is tapped.
			holder.image.setTag(mentionLink);
			holder.fullName.setText(user.getName());
			holder.fullName.setTag(mentionLink);
			holder.screenName.setText("@" + user.getScreenName());
			holder.screenName.setTag(mentionLink);
			holder.date.setText(getAgeString(status.getCreatedAt()));
			holder.date.setTag(tweetLink);

			SpannableStringBuilder builder = new SpannableStringBuilder(status.getText());
			int length = builder.length();

			// The mention, hashtag and media spans use the entity offsets into the original text,
			// so they are set before any URL text is replaced.
			for (UserMentionEntity mention : status.getUserMentionEntities()) {
				String link = String.format(Locale.US, _mentionUrlFormat, Uri.encode(mention.getScreenName()));
				builder.setSpan(new RichTextUtils.CustomUrlSpan(link, TwitterPostListFragment.this), mention.getStart(), mention.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			for (HashtagEntity hashtag: status.getHashtagEntities()) {
				String link = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(hashtag.getText()));
				builder.setSpan(new RichTextUtils.CustomUrlSpan(link, TwitterPostListFragment.this), hashtag.getStart(), hashtag.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			}
			for (MediaEntity media : status.getMediaEntities()) {
				builder.setSpan(new RichTextUtils.CustomUrlSpan(media.getMediaURL(), TwitterPostListFragment.this), media.getStart(), media.getEnd(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			}
			URLEntity[] urlEntities = status.getURLEntities();
			// walk backwards so that replacing text doesn't shift the positions of earlier entities
			for (int i = urlEntities.length - 1; i >= 0; i--) {
				URLEntity urlEntity = urlEntities[i];
				// The entity's end is clamped to the current text length and the case is logged.
				// For example, with length 100 and an entity spanning 90 to 105, the range 90 to
				// 100 is used.
				int end = Math.min(length, urlEntity.getEnd());
				if (end < urlEntity.getEnd()) {
					Log.d(TAG, "url entity from " + urlEntity.getStart() + " to " + urlEntity.getEnd() + " / " + length);
					Log.d(TAG, "replacing \"" + builder.subSequence(urlEntity.getStart(), end) + "\"  with \"" + urlEntity.getDisplayURL() + "\"");
					Log.d(TAG, "original text: " + status.getText());
				}
				// The span is set before the text is replaced so that it covers the shorter
				// display text, while the link still points to the full entity URL.
				builder.setSpan(new RichTextUtils.CustomUrlSpan(urlEntity.getURL(), TwitterPostListFragment.this), urlEntity.getStart(), end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				builder.replace(urlEntity.getStart(), end, urlEntity.getDisplayURL());
				// The length is refreshed so the next, earlier entity is clamped against the text
				// as it now stands.
				length = builder.length();
			}
			holder.status.setText(builder);

			// This is the id of the displayed status. The local overlays are keyed by it, and the
			// buttons are tagged with that status, so their actions apply to the original tweet.
			long statusId = status.getId();
			holder.replyButton.setTag(status);
			holder.retweetButton.setSelected(status.isRetweeted() || _retweets.contains(statusId));
			holder.retweetButton.setTag(status);

			boolean isFavorite;
			// A locally set favorite state wins over the server's flag until the next load.
			if (_favorites.containsKey(statusId)) {
				isFavorite = _favorites.get(statusId);
			} else {
				isFavorite = status.isFavorited();
			}
			holder.favoriteButton.setSelected(isFavorite);
			holder.favoriteButton.setTag(status);

			return view;
		}

		@Override
		public Date getDateForItem(int position) {
			return getItem(position).getCreatedAt();
		}
	}

	/**
	 * Caches a row's child views. It is built once per inflated row, which also sets colors and
	 * click listeners, and is stored as the row's tag.
	 */
	static class Holder {
		ColorableImageButton twitterButton;
		NetworkImageView image;
		TextView fullName;
		TextView screenName;
		TextView date;
		TextView status;
		ColorableImageButton replyButton;
		ColorableImageButton retweetButton;
		ColorableImageButton favoriteButton;

		/**
		 * Reuses the `Holder` from the tag when one exists; otherwise it creates one, which binds
		 * the views and sets the tag.
		 */
		public static Holder get(View view, TwitterPosts feature, View.OnClickListener onClickListener) {
			if (view.getTag() instanceof Holder) {
				return (Holder)view.getTag();
			}
			return new Holder(view, feature, onClickListener);
		}

		private Holder(View view, TwitterPosts feature, View.OnClickListener onClickListener) {
			inject(this, view);
			FeatureColors colors = feature.getColors();
			int foreground = colors.getForeground();
			twitterButton.setColorFilter(feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
			twitterButton.setOnClickListener(onClickListener);
			image.setOnClickListener(onClickListener);
			fullName.setTextColor(foreground);
			fullName.setOnClickListener(onClickListener);
			screenName.setTextColor(foreground);
			screenName.setOnClickListener(onClickListener);
			date.setTextColor(foreground);
			date.setOnClickListener(onClickListener);
			status.setTextColor(foreground);
			status.setLinkTextColor(feature.getLinkColor());
			status.setMovementMethod(LinkMovementMethod.getInstance());
			replyButton.setColors(colors);
			replyButton.setOnClickListener(onClickListener);
			retweetButton.setColors(colors);
			retweetButton.setOnClickListener(onClickListener);
			favoriteButton.setColors(colors);
			favoriteButton.setOnClickListener(onClickListener);
			// The tag is set last, so `get` finds this holder when the row is recycled.
			view.setTag(this);
		}

		/**
		 * `findRequiredView` throws if a required id is missing from the row layout.
		 */
		public static void inject(Holder target, Object source) {
			ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
			target.twitterButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemTwitterButton, "field 'twitterButton'");
			target.fullName = (TextView) finder.findRequiredView(source, R.id.twitterItemFullName, "field 'fullName'");
			target.date = (TextView) finder.findRequiredView(source, R.id.twitterItemDate, "field 'date'");
			target.screenName = (TextView) finder.findRequiredView(source, R.id.twitterItemScreenName, "field 'screenName'");
			target.replyButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemReplyButton, "field 'replyButton'");
			target.image = (NetworkImageView) finder.findRequiredView(source, R.id.twitterItemImage, "field 'image'");
			target.retweetButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemRetweetButton, "field 'retweetButton'");
			target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.twitterItemFavoriteButton, "field 'favoriteButton'");
			target.status = (TextView) finder.findRequiredView(source, R.id.twitterItemStatus, "field 'status'");
		}
	}

	/**
	 * The default swipe check looks at the layout's direct child, which here is the whole base
	 * view, so this override asks the ListView instead.
	 */
	private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

		public ListFragmentSwipeRefreshLayout(Context context) {
			super(context);
		}

		@Override
		public boolean canChildScrollUp() {
			final ListView listView = getListView();
			// A hidden list reports that it cannot scroll up.
			return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
		}
	}

	private static boolean canListViewScrollUp(ListView listView) {
		// -1 checks whether the list can scroll toward its top.
		return listView.canScrollVertically(-1);
	}

	/**
	 * Called from `onCreateView` to bind the title and post button and to wire the post button to
	 * `onPostButtonClick`.
	 */
	public static void inject(final TwitterPostListFragment target, Object source) {
		View view;
		view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.twitterPostsButton, "field '_postButton' and method 'onPostButtonClick'");
		target._postButton = (TextView) view;
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View p0) {
				target.onPostButtonClick();
			}
		});
		view = ButterKnife.Finder.VIEW.findRequiredView(source, R.id.twitterPostsTitle, "field '_title'");
		target._title = (TextView) view;
	}

	/**
	 * Undoes `inject` when the view is destroyed.
	 */
	public static void reset(final TwitterPostListFragment target) {
		target._postButton = null;
		target._title = null;
	}
}
