/*
 * Runs TwitterShareActivity's sign-in under Robolectric, with PanelsHost serving canned OAuth
 * replies. One test serves both token paths, fakes the callback in the WebView and checks the
 * result intent and the saved token pair. The other test serves nothing and checks for a cancelled
 * result with no token. Each test starts the host through signIn and closes it in tearDown.
 */
package com.jacobsmedia.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.quavaren.wallaby.PanelsHost;
import com.quavaren.wallaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {
    /**
     * The activity must hand this extra back unchanged in its result, so both tests check that 42
     * returns.
     */
    private static final String STATUS_ID = "com.quavaren.wallaby.TwitterPostListFragment.STATUS_ID";
    private final PanelsHost _host = new PanelsHost();

    @Before
    public void pointTwitterHere() {
        // Runs before each test, so it is in effect before signIn builds the activity.
        PanelsHost.pointTwitterHere();
    }

    @After
    public void tearDown() {
        _host.close();
    }

    private Activity signIn() throws Exception {
        _host.start();
        Intent intent = new Intent()
                .putExtra("_consumerKey", "key")
                .putExtra("_consumerSecret", "secret")
                .putExtra("callbackUrl", "wallaby://twitter")
                .putExtra("loginOnly", true)
                .putExtra(STATUS_ID, 42L);
        // setup() takes the activity through create, start and resume, so its sign-in is already
        // under way when this returns.
        return Robolectric.buildActivity(TwitterShareActivity.class, intent).setup().get();
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void signInSavesUsersTokenAndReportsLoggedIn() throws Exception {
        _host.serve("/oauth/request_token", "oauth_token=request&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
        _host.serve("/oauth/access_token", "oauth_token=user-token&oauth_token_secret=user-secret&user_id=7&screen_name=wallabyradio");
        Activity activity = signIn();
        WebView webView = activity.findViewById(R.id.twitterShareWebView);
        // Waits until the WebView has loaded a page, so the faked callback below comes after the
        // activity's own first load.
        PanelsHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);

        // Fakes the browser reaching the callback URL with the request token and a verifier; the
        // activity must then fetch the token pair served at /oauth/access_token and store it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "wallaby://twitter?oauth_token=request&oauth_verifier=yes");
        PanelsHost.waitFor(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("isLoggedIn", false));
        assertEquals(42L, shadow.getResultIntent().getLongExtra(STATUS_ID, 0));
        assertEquals("user-token", preferences(activity).getString("token", null));
        assertEquals("user-secret", preferences(activity).getString("secret", null));
    }

    @Test
    public void unreachableSignInReportsFailureWithoutToken() throws Exception {
        // No path is served here, so the sign-in fails and the activity has to finish on its own.
        Activity activity = signIn();
        PanelsHost.waitFor(activity::isFinishing);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(shadow.getResultIntent().getBooleanExtra("isLoggedIn", true));
        assertEquals(42L, shadow.getResultIntent().getLongExtra(STATUS_ID, 0));
        assertNull(preferences(activity).getString("token", null));
    }
}
