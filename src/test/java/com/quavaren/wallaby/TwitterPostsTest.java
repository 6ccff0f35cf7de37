/*
 * Robolectric tests of the Twitter posts list, with each served response imitating a Twitter
 * endpoint on the PanelsHost. Assertions read both the list adapter and _host.requests, the
 * request paths the host received. launch serves an app token, a three-tweet user timeline and a
 * one-tweet search result, then starts the feature with the given handles and a limit of 2. The
 * consumer key and secret come from APIS; passing "[]" instead leaves the feature without them.
 * pointTwitterHere runs before each test, and the request assertions depend on those calls
 * reaching the host.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.jacobsmedia.view.TwitterShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
public class TwitterPostsTest {
    /**
     * One API entry. Its consumer key "key" later appears in the reply intent's _consumerKey
     * extra.
     */
    private static final String APIS = "[{\"type\": 1, \"consumer_key\": \"key\", \"consumer_secret\": \"secret\","
            + " \"callback_url\": \"wallaby://twitter\"}]";
    private final PanelsHost _host = new PanelsHost();

    @Before
    public void pointTwitterHere() {
        PanelsHost.pointTwitterHere();
    }

    @After
    public void tearDown() {
        _host.close();
    }

    /**
     * The id is also the last digit of the creation second, so ids must stay within 0..9, and a
     * higher id is also a later tweet. For example, id 3 gives 10:00:03.
     */
    private static String tweet(long id, String text) {
        return "{\"id\": " + id + ", \"created_at\": \"Mon Dec 01 10:00:0" + id + " +0000 2025\", \"full_text\": \""
                + text + "\", \"user\": {\"id\": 7, \"name\": \"Wallaby Radio\", \"screen_name\": \"wallabyradio\"}}";
    }

    private TwitterPostListFragment launch(String handles, String apis) throws Exception {
        _host.serve("/oauth2/token", "{\"token_type\": \"bearer\", \"access_token\": \"app-token\"}");
        // Served newest first, three tweets against a limit of 2, so the list shows whether the
        // cut keeps the newest ones.
        _host.serve("/1.1/statuses/user_timeline.json", "[" + tweet(3, "Third") + ", " + tweet(2, "Second") + ", "
                + tweet(1, "First") + "]");
        _host.serve("/1.1/search/tweets.json", "{\"statuses\": [" + tweet(4, "Tagged") + "], \"search_metadata\": {}}");
        MainActivity activity = _host.launch(15, "{\"handles\": " + handles + ", \"limit\": 2}", apis);
        TwitterPostListFragment fragment = (TwitterPostListFragment) PanelsHost.content(activity);
        // The adapter can still be null right after launch, hence the null check before isEmpty.
        PanelsHost.waitFor(() -> fragment.getListAdapter() != null && !fragment.getListAdapter().isEmpty());
        return fragment;
    }

    private static String text(ListAdapter adapter, int position) {
        return ((Status) adapter.getItem(position)).getText();
    }

    @Test
    public void handleTimelineIsListedNewestFirstAndCutAtLimit() throws Exception {
        ListAdapter adapter = launch("[\"wallabyradio\"]", APIS).getListAdapter();

        // The server always returns all three tweets, so a count of 2 shows the limit is applied
        // to the result, not only sent as count=2.
        assertEquals(2, adapter.getCount());
        assertEquals("Third", text(adapter, 0));
        assertEquals("Second", text(adapter, 1));
        // The request list is passed as the assertion message, so a failure prints every path the
        // host saw.
        assertTrue(_host.requests.toString(), _host.requests.stream().anyMatch(r -> r.startsWith("/1.1/statuses/user_timeline.json")
                && r.contains("screen_name=wallabyradio") && r.contains("count=2")));
    }

    @Test
    public void hashtagEntryRunsSearch() throws Exception {
        // A leading # makes the entry a search instead of a timeline, so only the search tweet
        // "Tagged" is listed.
        ListAdapter adapter = launch("[\"#wallaby\"]", APIS).getListAdapter();

        assertEquals(1, adapter.getCount());
        assertEquals("Tagged", text(adapter, 0));
        assertTrue(_host.requests.toString(), _host.requests.stream().anyMatch(r -> r.startsWith("/1.1/search/tweets.json?q=#wallaby")));
    }

    @Test
    public void missingTwitterApiShowsEmptyState() throws Exception {
        // No API entry is given, so the feature has no credentials. The checks run right after
        // launch with no wait because nothing is loaded.
        MainActivity activity = _host.launch(15, "{\"handles\": [\"wallabyradio\"], \"posting\": true}", "[]");
        TwitterPostListFragment fragment = (TwitterPostListFragment) PanelsHost.content(activity);

        TextView empty = fragment.getView().findViewById(android.R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.twitter_empty), empty.getText().toString());
        assertEquals(0, fragment.getListAdapter().getCount());
        // nothing to post with
        assertFalse(fragment.getView().findViewById(R.id.twitterPostsButton).isShown());
    }

    @Test
    public void replyStartsShareActivityWithTweetsScreenNameAndId() throws Exception {
        TwitterPostListFragment fragment = launch("[\"wallabyradio\"]", APIS);
        ListView list = fragment.getListView();

        // Newest first, row 0 is tweet 3, which gives the expected status id of 3.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.twitterItemReplyButton).performClick();

        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("wallabyradio", intent.getStringExtra("inReplyToScreenName"));
        assertEquals(3L, intent.getLongExtra("inReplyToStatusId", 0));
        assertEquals("key", intent.getStringExtra("_consumerKey"));
    }

    @Test
    public void retweetFailingAfterTheAppClosedShowsNothing() throws Exception {
        // Saves a user token and secret under twitter_share_settings before launch. This is the
        // state in which the retweet below gets as far as sending its request.
        RuntimeEnvironment.getApplication().getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).edit()
                .putString("token", "user-token").putString("secret", "user-secret").commit();
        TwitterPostListFragment fragment = launch("[\"wallabyradio\"]", APIS);
        ListView list = fragment.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.twitterItemRetweetButton).performClick();
        // The retweet tap first shows a confirmation dialog under the "alert" tag.
        PanelsHost.waitFor(() -> fragment.getChildFragmentManager().findFragmentByTag("alert") != null);
        List<Runnable> retweets = new ArrayList<>(); // held until the app is closed
        // From here on, AsyncTasks are queued into retweets instead of run, so the retweet's work
        // waits while the activity is torn down.
        ShadowPausedAsyncTask.overrideExecutor(retweets::add);
        DialogFragment confirm = (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("alert");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work of the confirmation click, which hands the retweet task to the
        // held executor.
        shadowOf(Looper.getMainLooper()).idle();

        // The host's private controller is destroyed directly, closing the app mid-retweet. It is
        // then cleared so _host no longer refers to the destroyed activity.
        ReflectionHelpers.<ActivityController<?>>getField(_host, "_controller").pause().stop().destroy();
        ReflectionHelpers.setField(_host, "_controller", null);
        // The queued retweet runs only now, with no activity left. The test passes if the retweet
        // request went out and idling the main looper afterwards throws nothing.
        retweets.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(_host.requests.toString(), _host.requests.stream().anyMatch(r -> r.startsWith("/1.1/statuses/retweet/3.json")));
    }
}
