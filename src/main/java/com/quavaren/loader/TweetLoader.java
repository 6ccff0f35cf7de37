/*
 * Loads tweets in the background for a list of handles and hashtags and merges them into one
 * sorted list. Authentication comes from the shared preferences: a stored user token and secret
 * when both exist, otherwise application-only authentication with a bearer token that is cached
 * back after it is first obtained. isLoggedIn turns true once a load applies the user token and
 * false when a load throws a TwitterException.
 */
package com.quavaren.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuth2Token;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TweetLoader extends CompleteAsyncTaskLoader<List<Status>> {
    private static final String TAG = TweetLoader.class.getSimpleName();
    private final List<String> _handles;
    private final String _consumerKey;
    private final String _consumerSecret;
    private final int _limit;
    private final boolean  _includeReplies;
    private final SharedPreferences _preferences;
    private boolean _isLoggedIn = false;

    public TweetLoader(Context context, List<String> handles, String consumerKey, String consumerSecret, boolean includeReplies, int limit) {
        super(context);
        _handles = handles;
        _consumerKey = consumerKey;
        _consumerSecret = consumerSecret;
        _includeReplies = includeReplies;
        // A limit of 0 falls back to 20; any other value, negative included, is passed on
        // unchanged as the per-handle count.
        _limit = (limit != 0) ? limit : 20;
        _preferences = context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
    }

    @Override
    public List<Status> loadInBackground() {
        List<Status> statusList = new ArrayList<>();
        String token = _preferences.getString("token", null);
        String secret = _preferences.getString("secret", null);
        // Application-only mode is chosen when either the token or the secret is null or empty, so
        // a half-stored pair counts as anonymous.
        boolean anonymous = TextUtils.isEmpty(token) || TextUtils.isEmpty(secret);

        ConfigurationBuilder builder = new ConfigurationBuilder();
        if (anonymous) {
            builder.setApplicationOnlyAuthEnabled(true);
        }
        Configuration configuration = builder.build();

        Twitter twitter = new TwitterFactory(configuration).getInstance();
        twitter.setOAuthConsumer(_consumerKey, _consumerSecret);

        try {
            if (!anonymous) {
                Log.d(TAG, "Using user access token.");
                twitter.setOAuthAccessToken(new AccessToken(token, secret));
                _isLoggedIn = true;
            } else {
                String bearerType = _preferences.getString("bearer_type", null);
                String bearerAccessToken = _preferences.getString("bearer_token", null);
                // Both bearer parts must be present for the cached token to be reused; otherwise a
                // new one is requested and stored.
                if (!TextUtils.isEmpty(bearerType) && !TextUtils.isEmpty(bearerAccessToken)) {
                    Log.d(TAG, "Using cached application only authentication.");
                    twitter.setOAuth2Token(new OAuth2Token(bearerType, bearerAccessToken));
                } else {
                    Log.d(TAG, "Using application only authentication.");
                    OAuth2Token bearer = twitter.getOAuth2Token();
                    if (bearer != null) {
                        // Caching the type and value lets later loads take the branch above
                        // instead of requesting a new token.
                        _preferences.edit()
                                .putString("bearer_type", bearer.getTokenType())
                                .putString("bearer_token", bearer.getAccessToken())
                                .apply();
                    }
                }
            }
            Paging paging = new Paging();
            // The same Paging serves every user timeline, so each handle returns at most _limit
            // statuses; with limit 0 and three handles that is up to 60.
            paging.setCount(_limit);
            for (String item : _handles) {
                if (item.startsWith("#")) {
                    Query query = new Query(item);
                    query.setCount(_limit);
                    QueryResult result = twitter.search(query);
                    statusList.addAll(result.getTweets());
                } else {
                    for (Status status : twitter.getUserTimeline(item, paging)) {
                        // A status is kept when replies are allowed, when it has no reply target,
                        // or when it is a retweet, so filtering can leave fewer than _limit per
                        // handle.
                        if (_includeReplies || TextUtils.isEmpty(status.getInReplyToScreenName()) || status.isRetweet()) {
                            statusList.add(status);
                        }
                    }
                }
            }
        } catch (TwitterException e) {
            // One failing request ends the whole loop, but statuses already gathered from earlier
            // handles are still sorted and returned.
            Log.e(TAG, "TwitterException: " + e.getMessage(), e);
            _isLoggedIn = false;
        }
        // Reverses Status's natural order so results from every handle form one list instead of
        // staying grouped by source.
        Collections.sort(statusList, Collections.<Status>reverseOrder());
        return statusList;
    }

    public boolean isLoggedIn() {
        return _isLoggedIn;
    }
}
