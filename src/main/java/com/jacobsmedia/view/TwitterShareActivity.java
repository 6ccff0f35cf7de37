/*
 * Runs a two-step flow: sign in to Twitter through OAuth when no token is stored, then let the
 * user edit and post a status. Network calls run on plain background threads, and each result is
 * handed back with runOnUiThread. There the views switch between progress, the sign-in web view
 * and the compose form. The web view is watched for the callback URL, whose verifier is exchanged
 * for an access token kept in preferences. A RESULT_CANCELED result is set up front and refreshed
 * after sign-in, so leaving at any point reports the current isLoggedIn state.
 */
package com.jacobsmedia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.quavaren.wallaby.R;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter (OAuth with the config's consumer key and secret, in a web view),
 * keeps the user's token in the preferences file twitter_share_settings, and then posts the
 * message, as a reply when a screen name or status id is given. With loginOnly it only signs in.
 * The result carries isLoggedIn and echoes the STATUS_ID and ADD_FAVORITE extras.
 */
public class TwitterShareActivity extends Activity {

    private static final String TAG = TwitterShareActivity.class.getSimpleName();
    /**
     * Extras copied unchanged into the result, so the caller gets them back with the outcome.
     */
    private static final String STATUS_ID = "com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID";
    private static final String ADD_FAVORITE = "com.quavaren.wallaby.TwitterPostListFragment.ADD_FAVORITE";

    private SharedPreferences _preferences;
    private Twitter _twitter;
    /**
     * Set on the UI thread once the request token arrives; onCallback refuses to continue while it
     * is null.
     */
    private RequestToken _requestToken;
    private String _callbackUrl;
    private boolean _loginOnly;
    /**
     * 0 means the post is not a reply.
     */
    private long _inReplyToStatusId;
    private boolean _isLoggedIn;

    private WebView _webView;
    private View _composeView;
    private View _progress;
    private EditText _message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_share);
        _webView = findViewById(R.id.twitterShareWebView);
        _composeView = findViewById(R.id.twitterShareCompose);
        _progress = findViewById(R.id.twitterShareProgress);
        _message = findViewById(R.id.twitterShareMessage);
        findViewById(R.id.twitterSharePostButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        Intent intent = getIntent();
        _callbackUrl = intent.getStringExtra("callbackUrl");
        _loginOnly = intent.getBooleanExtra("loginOnly", false);
        _inReplyToStatusId = intent.getLongExtra("inReplyToStatusId", 0);
        String screenName = intent.getStringExtra("inReplyToScreenName");
        String message = intent.getStringExtra("message");
        // An explicit message wins. Otherwise a reply starts with "@name " and a plain post starts
        // empty. With screen name "abc" the field reads "@abc " with the cursor after the space.
        if (message == null) {
            message = TextUtils.isEmpty(screenName) ? "" : "@" + screenName + " ";
        }
        _message.setText(message);
        // Puts the cursor at the end of the prefilled text.
        _message.setSelection(message.length());

        _twitter = new TwitterFactory().getInstance();
        // The consumer credentials must be set before any request or access token is used.
        _twitter.setOAuthConsumer(intent.getStringExtra("_consumerKey"), intent.getStringExtra("_consumerSecret"));
        _preferences = getSharedPreferences("twitter_share_settings", MODE_PRIVATE);
        String token = _preferences.getString("token", null);
        String secret = _preferences.getString("secret", null);
        // Default result in case the user backs out before anything completes; isLoggedIn is still
        // false here.
        setResult(RESULT_CANCELED, createResult());
        // Both token and secret must be stored to skip sign-in; if either is missing the web flow
        // starts.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            _twitter.setOAuthAccessToken(new AccessToken(token, secret));
            onLoggedIn();
        } else {
            signIn();
        }
    }

    private Intent createResult() {
        Intent result = new Intent();
        result.putExtra("isLoggedIn", _isLoggedIn);
        Intent intent = getIntent();
        // Copied only when the caller sent them, so absent extras stay absent in the result.
        if (intent.hasExtra(STATUS_ID)) {
            result.putExtra(STATUS_ID, intent.getLongExtra(STATUS_ID, 0));
        }
        if (intent.hasExtra(ADD_FAVORITE)) {
            result.putExtra(ADD_FAVORITE, intent.getBooleanExtra(ADD_FAVORITE, false));
        }
        return result;
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode, createResult());
        finish();
    }

    /** Reports failure in the result when Twitter's sign-in can't be reached. */
    private void fail(TwitterException e) {
        Log.e(TAG, "Twitter sign-in failed: " + e.getMessage(), e);
        Toast.makeText(this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
        // Called only from the sign-in steps, so isLoggedIn in this result is false.
        finishWithResult(RESULT_CANCELED);
    }

    private void onLoggedIn() {
        _isLoggedIn = true;
        if (_loginOnly) {
            finishWithResult(RESULT_OK);
        } else {
            // Refreshes the pending result now that isLoggedIn is true, so backing out of the
            // compose form still tells the caller that sign-in succeeded.
            setResult(RESULT_CANCELED, createResult());
            _progress.setVisibility(View.GONE);
            _webView.setVisibility(View.GONE);
            _composeView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void signIn() {
        // JavaScript is enabled for the sign-in pages loaded in this view.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The callback URL is consumed here instead of loaded, while every other URL, the
                // sign-in pages included, loads normally. With no callback URL, nothing is
                // intercepted.
                if (_callbackUrl != null && url.startsWith(_callbackUrl)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is a network call, so it runs off the UI thread; the view updates are
                    // posted back.
                    final RequestToken requestToken = _twitter.getOAuthRequestToken(_callbackUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _requestToken = requestToken;
                            _progress.setVisibility(View.GONE);
                            _webView.setVisibility(View.VISIBLE);
                            _webView.loadUrl(requestToken.getAuthenticationURL());
                        }
                    });
                } catch (final TwitterException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fail(e);
                        }
                    });
                }
            }
        }).start();
    }

    /** The sign-in page returns to the callback URL, with oauth_verifier unless the user declined. */
    private void onCallback(Uri uri) {
        final String verifier = uri.getQueryParameter("oauth_verifier");
        // A missing verifier means the user did not grant access, so the flow ends as cancelled.
        if (TextUtils.isEmpty(verifier) || _requestToken == null) {
            finishWithResult(RESULT_CANCELED);
            return;
        }
        _webView.setVisibility(View.GONE);
        _progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = _twitter.getOAuthAccessToken(_requestToken, verifier);
                    // Stored before onLoggedIn so the next launch skips the web sign-in; apply
                    // queues the write without blocking.
                    _preferences.edit()
                            .putString("token", accessToken.getToken())
                            .putString("secret", accessToken.getTokenSecret())
                            .apply();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoggedIn();
                        }
                    });
                } catch (final TwitterException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fail(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void post() {
        // Text that is only whitespace counts as empty, and the button then does nothing.
        final String text = _message.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        _composeView.setVisibility(View.GONE);
        _progress.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean posted;
                try {
                    StatusUpdate update = new StatusUpdate(text);
                    // Only a nonzero id makes the update a reply; a leading @name alone is just
                    // text.
                    if (_inReplyToStatusId != 0) {
                        update.setInReplyToStatusId(_inReplyToStatusId);
                    }
                    _twitter.updateStatus(update);
                    posted = true;
                } catch (TwitterException e) {
                    Log.e(TAG, "Tweet failed: " + e.getMessage(), e);
                    posted = false;
                }
                // Copied into a final local so the UI-thread runnable can read it.
                final boolean success = posted;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success ends the activity with RESULT_OK. Failure keeps it open with the
                        // text intact so the user can try again.
                        if (success) {
                            finishWithResult(RESULT_OK);
                        } else {
                            Toast.makeText(TwitterShareActivity.this, R.string.share_twitter_no_connection, Toast.LENGTH_LONG).show();
                            _progress.setVisibility(View.GONE);
                            _composeView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }
}
