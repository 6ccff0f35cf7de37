package com.jacobsmedia.util;

import android.view.View;

public class ViewUtils {
    private ViewUtils() {
    }

    /**
     * An id for a view made in code that clashes with no aapt-generated id.
     */
    public static int generateViewId() {
        // View.generateViewId is available from API level 17 on.
        return View.generateViewId();
    }
}
