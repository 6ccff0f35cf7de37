package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test (surefire runs it only when named: -Dtest=StartApp).
 * Robolectric, as the host, creates the manifest's application; this starts the launcher activity
 * from the launch intent, as Android would, lets the config arrive from the stand-in server,
 * prints the screen's texts and the menu, and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The config and the home screen's feeds arrive on Volley's threads, the main looper hands them on.
        View progress = activity.findViewById(R.id.mainProgress);
        // At least 40 rounds run, which is about 2 s of real sleep plus 2 s of looper time, so
        // late answers still land after the spinner is gone. After that the loop stops once the
        // progress view is no longer visible. It never runs more than 100 rounds, about 5 s.
        for (int i = 0; i < 100 && (i < 40 || progress.getVisibility() == View.VISIBLE); i++) {
            // The real sleep gives Volley's threads time to answer. idleFor then runs what they
            // posted and advances the looper's clock, so delayed callbacks fire as well.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View decor = activity.getWindow().getDecorView();
        ListView menu = activity.findViewById(R.id.mainMenu);
        System.out.println("Screen:");
        // The menu is skipped here because its rows are printed from the adapter below and would
        // otherwise appear twice.
        printTexts(activity.findViewById(android.R.id.content), menu);
        System.out.println("Menu:");
        ListAdapter items = menu.getAdapter();
        for (int i = 0; items != null && i < items.getCount(); i++) {
            System.out.println("  " + items.getItem(i));
        }

        // The size comes from the laid-out decor view under the w360dp-h640dp qualifiers. If the
        // width or height were 0, createBitmap would throw.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printTexts(View view, View skip) {
        // isShown is false when this view or any ancestor is not visible, so a hidden group's
        // whole subtree is left out.
        if (view == skip || !view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), skip);
            }
        }
    }
}
