/*
 * Runs the main activity end to end against a local HTTP server that serves a fixed config, and
 * checks how the registration feature shapes the menu and the loyalty screens. Each test gets a
 * fresh server from startServer, then calls launch, which starts the launcher activity and idles
 * the main looper until the progress view hides, so the config has been read by then. The helpers
 * menu and openClub read the main menu and open its first row. tearDown stops the activity before
 * it stops the server.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Two features. The second carries user_level "member", and the tests expect it in the menu
     * only when a member ID is stored, so a signed-out menu is just "Club".
     */
    private static final String CONFIG = "{\"status\": 1, \"features\": ["
            + " {\"id\": 1, \"type\": 9, \"name\": \"Club\", \"display_type\": 1, \"order\": 1,"
            + "  \"settings\": {\"reason_text\": \"Win prizes\"}},"
            + " {\"id\": 2, \"type\": 16, \"name\": \"Members\", \"display_type\": 1, \"order\": 2,"
            + "  \"user_level\": \"member\", \"settings\": {\"url\": \"http://127.0.0.1/\"}}],"
            + " \"apis\": [{\"type\": 3, \"partner_name\": \"station\", \"site_id\": \"7\", \"secret\": \"s\","
            + "  \"show_on_launch\": false}]}";

    private HttpServer _server;
    /**
     * Set by launch and read by tearDown, which skips the activity shutdown when a test never
     * launched.
     */
    private ActivityController<MainActivity> _controller;

    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server must listen on the port that the app's config URL names, since the app
        // fetches its config from there.
        int port = Uri.parse(app.getString(R.string.settings_config_url)).getPort();
        // Other test runs on this machine may hold the config port for a while.
        for (int i = 0; _server == null; i++) {
            // Binding is retried every 200 ms. Once i reaches 600, about two minutes in, the
            // BindException is rethrown and the test fails.
            try {
                _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Answers every request under /config.json with the same UTF-8 JSON body and an exact
        // Content-Length.
        _server.createContext("/config.json", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
    }

    @After
    public void tearDown() {
        if (_controller != null) {
            // Runs the activity down through its lifecycle before the server goes away.
            _controller.pause().stop().destroy();
        }
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        _server.stop(0);
    }

    private MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the package's launcher intent, so the activity starts with the same intent a normal
        // launch gives it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        _controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = _controller.get();
        View progress = activity.findViewById(R.id.mainProgress);
        // Sleeping in real time lets the config fetch off the main thread progress, and each idle
        // advances the looper 25 ms to run what it posts. After 200 rounds, about 5 s of sleep,
        // the loop gives up and the tests' own asserts report the failure.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            idle(25);
        }
        // Runs any tasks already due once the loading view is gone.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task due by
        // then; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> menu(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // The cast assumes the menu adapter's items are the feature names as strings.
            names.add((String) menu.getAdapter().getItem(i));
        }
        return names;
    }

    private static TritonLoyaltyFragment openClub(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        // Clicks row 0 with no view and id 0, which is "Club" in both menus the config can
        // produce.
        menu.performItemClick(null, 0, 0);
        idle(0);
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // Fails the test if row 0 did not put a loyalty fragment into the main content area.
        assertTrue(content instanceof TritonLoyaltyFragment);
        return (TritonLoyaltyFragment) content;
    }

    @Test
    public void registrationApiGivesTritonClientThatHidesMemberFeaturesWhenSignedOut() throws Exception {
        MainActivity activity = launch();

        assertTrue(activity.getRegistrationClient() instanceof TritonClient);
        assertEquals(Arrays.asList("Club"), menu(activity));
    }

    @Test
    public void storedMemberIdShowsMemberFeatures() throws Exception {
        // commit writes synchronously, so the stored ID is in place before the activity reads it
        // at launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("TritonPrefs", Context.MODE_PRIVATE)
                .edit().putString("MemberID", "1234").commit();

        MainActivity activity = launch();

        assertTrue(activity.getRegistrationClient().isLoggedIn());
        assertEquals(Arrays.asList("Club", "Members"), menu(activity));
    }

    @Test
    public void registrationFeatureShowsLoyaltyScreen() throws Exception {
        MainActivity activity = launch();

        TritonLoyaltyFragment loyalty = openClub(activity);

        TextView status = loyalty.getView().findViewById(R.id.tritonLoyaltyStatus);
        // Signed out, the loyalty screen is expected to show the logged-out text and a visible
        // login button.
        assertEquals(activity.getString(R.string.triton_logged_out), status.getText().toString());
        assertEquals(View.VISIBLE, loyalty.getView().findViewById(R.id.tritonLoyaltyLogin).getVisibility());
    }

    @Test
    public void loginRejectsMalformedEmail() throws Exception {
        MainActivity activity = launch();
        TritonLoyaltyFragment loyalty = openClub(activity);
        loyalty.getView().findViewById(R.id.tritonLoyaltyLogin).performClick();
        idle(0);

        // The login button puts a login fragment into a container inside the loyalty screen, found
        // here by that container's ID.
        TritonLoginFragment login = (TritonLoginFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.tritonLoyaltyLoginContainer);
        ((EditText) login.getView().findViewById(R.id.tritonLoginEmail)).setText("listener@example");
        ((EditText) login.getView().findViewById(R.id.tritonLoginPassword)).setText("secret");
        // "listener@example" has no dot after the @, and the test expects the login to be refused
        // with the invalid-email message.
        login.getView().findViewById(R.id.tritonLoginSubmit).performClick();
        idle(0);

        // The error appears as a dialog fragment tagged "alert" in the login fragment's own child
        // fragment manager.
        DialogFragment alert = (DialogFragment) login.getChildFragmentManager().findFragmentByTag("alert");
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.triton_login_invalid_email), message.getText().toString());
    }
}
