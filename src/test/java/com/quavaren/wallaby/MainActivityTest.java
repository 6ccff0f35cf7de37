/*
 * Tests MainActivity's startup against a local HTTP server bound to the port of the config URL
 * resource, which answers /config.json with CONFIG. Each test starts the server if it needs one,
 * launches the activity from the launcher intent, and waits in waitForConfig until the progress
 * view hides. It then reads the menu, the main content fragment, alert dialogs or the toolbar
 * colour from the activity. Every launched controller goes into _started, so tearDown destroys it
 * before the server stops. One test checks that a second launch with the server down shows the
 * config the first launch fetched.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
public class MainActivityTest {
    /**
     * Features are listed as 4, 1, 2, 3, while the menu is expected in order 1 to 4; feature 2 has
     * feature 1 as parent and still appears in the menu.
     */
    private static final String CONFIG = "{\"status\": 1,"
            + " \"settings\": {\"header\": \"CC3300\", \"main_text\": \"FFFFFF\"},"
            + " \"features\": ["
            + "  {\"id\": 4, \"type\": 12, \"name\": \"Text us\", \"display_type\": 1, \"order\": 4,"
            + "   \"settings\": {\"number\": \"5550100\", \"message\": \"Hi\"}},"
            + "  {\"id\": 1, \"type\": 4, \"name\": \"Home\", \"display_type\": 0, \"order\": 1,"
            + "   \"settings\": {\"list_view\": {\"title_place\": \"left\"}}},"
            + "  {\"id\": 2, \"type\": 13, \"name\": \"Studio\", \"display_type\": 1, \"order\": 2, \"parent\": 1,"
            + "   \"settings\": {}},"
            + "  {\"id\": 3, \"type\": 5, \"name\": \"Call us\", \"display_type\": 1, \"order\": 3,"
            + "   \"settings\": {\"number\": \"5550100\"}}"
            + " ],"
            + " \"apis\": []}";

    private HttpServer _server;
    /**
     * Holds every controller built by launch; the cached-config test launches twice, and both
     * activities must be destroyed.
     */
    private final List<ActivityController<MainActivity>> _started = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : _started) {
            controller.pause().stop().destroy();
        }
        stopServer();
    }

    private void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port = Uri.parse(app.getString(R.string.settings_config_url)).getPort();
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Only /config.json is served; the JDK server answers 404 for paths that no context
        // matches.
        _server.createContext("/config.json", exchange -> {
            byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length is sent before the body, so it is taken from the UTF-8 bytes rather than
            // from the string.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
    }

    private void stopServer() {
        if (_server != null) {
            _server.stop(0);
            // Cleared, so a later stopServer from tearDown does nothing after a test has already
            // stopped the server.
            _server = null;
        }
    }

    /**
     * Starts the launcher as Android does and waits until the config has arrived or failed.
     */
    private MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Recorded before waiting, so tearDown destroys the activity even if a later step fails.
        _started.add(controller);
        MainActivity activity = controller.get();
        waitForConfig(activity);
        return activity;
    }

    private static void waitForConfig(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.mainProgress);
        // Up to 200 rounds of 25 ms, about 5 s. The sleep gives the network thread real time, and
        // idleFor runs the main looper's posted work with the clock moved on. On timeout it
        // returns without failing, leaving the assertions to catch it.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> menu(MainActivity activity) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        List<String> names = new ArrayList<>();
        // Empty while the menu has no adapter, as after a failed load; items are cast to strings.
        for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++) {
            names.add((String) menu.getAdapter().getItem(i));
        }
        return names;
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    private static void select(MainActivity activity, String name) {
        ListView menu = activity.findViewById(R.id.mainMenu);
        // A name not in the menu gives position -1.
        int position = menu(activity).indexOf(name);
        menu.performItemClick(null, position, position);
        // Idles so the chosen feature's fragment or dialog is in place before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configGivesHomeFeatureAndMenuInOrder() throws Exception {
        startServer();
        MainActivity activity = launch();

        // Sorted by order, not by the config's listing.
        assertEquals(Arrays.asList("Home", "Studio", "Call us", "Text us"), menu(activity));
        assertEquals(ButtonContainerFragment.class, content(activity).getClass());
        assertEquals(View.VISIBLE, content(activity).getView().getVisibility());
    }

    @Test
    public void choosingMenuItemOpensItsFeature() throws Exception {
        startServer();
        MainActivity activity = launch();

        select(activity, "Studio");

        assertEquals(StaticImageFragment.class, content(activity).getClass());
    }

    @Test
    public void callAndSmsWithoutAppShowTheirAlert() throws Exception {
        startServer();
        MainActivity activity = launch();

        select(activity, "Call us");
        assertAlert(activity, R.string.feature_call_phone_number_no_dial);

        select(activity, "Text us");
        assertAlert(activity, R.string.feature_sms_phone_number_no_activity);
    }

    private static void assertAlert(MainActivity activity, int messageId) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog feature");
        assertNotNull(dialog);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(messageId), message.getText().toString());
        // The dialog is looked up by its tag, so dismissing it and idling lets the next choice's
        // dialog be found rather than this one.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondStartWithServerDownShowsCachedConfig() throws Exception {
        startServer();
        launch();
        // The first launch fetched the config; with the server gone, the second launch can only
        // show what that launch stored.
        stopServer();

        MainActivity activity = launch();

        assertEquals(Arrays.asList("Home", "Studio", "Call us", "Text us"), menu(activity));
        assertEquals(ButtonContainerFragment.class, content(activity).getClass());
    }

    @Test
    public void noServerAndNoCacheShowsErrorWithRetry() throws Exception {
        // No server is listening, so the config request fails on this first launch.
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainError).getVisibility());
        assertTrue(menu(activity).isEmpty());

        startServer();
        // Retry repeats the request, which the server now answers.
        activity.findViewById(R.id.mainRetry).performClick();
        waitForConfig(activity);

        assertEquals(View.GONE, activity.findViewById(R.id.mainError).getVisibility());
        assertEquals(4, menu(activity).size());
    }

    @Test
    public void containersStartTheirFragmentWhenGivenNoArguments() {
        Application app = RuntimeEnvironment.getApplication();
        // Each activity gets a plain Fragment class name and null arguments, and must still add
        // that fragment; the fullscreen one adds it into android.R.id.content.
        ActivityController<FragmentContainerActivity> container = Robolectric.buildActivity(FragmentContainerActivity.class,
                FragmentContainerActivity.createIntent(app, Fragment.class.getName(), null)).setup();
        ActivityController<FullscreenFragmentContainerActivity> fullscreen = Robolectric.buildActivity(FullscreenFragmentContainerActivity.class,
                FullscreenFragmentContainerActivity.createIntent(app, Fragment.class.getName(), null)).setup();

        assertNotNull(container.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainerContainer));
        assertNotNull(fullscreen.get().getSupportFragmentManager().findFragmentById(android.R.id.content));
        // These controllers are not in _started, so they are destroyed here.
        container.pause().stop().destroy();
        fullscreen.pause().stop().destroy();
    }

    @Test
    public void toolbarTakesConfigHeaderColour() throws Exception {
        startServer();
        MainActivity activity = launch();

        View toolbar = activity.findViewById(R.id.toolbar);
        // The six-digit header colour gains full alpha: CC3300 becomes 0xFFCC3300.
        assertEquals(0xFFCC3300, ((ColorDrawable) toolbar.getBackground()).getColor());
    }
}
