/*
 * Opens the system share chooser with a plain-text message for a Shareable item, using the held
 * activity both for the builder and for string resources.
 */
package com.quavaren.wallaby.util;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.Shareable;

public class ShareUtil {
    private final FragmentActivity _activity;

    public ShareUtil(FragmentActivity activity) {
        _activity = activity;
    }

    public void shareItem(Shareable shareable) {
        ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(_activity);

        intentBuilder.setChooserTitle(R.string.share_chooser);
        intentBuilder.setType("text/plain");

        // share_text_format gets its arguments in this order: app name, full message, link.
        intentBuilder.setText(_activity.getString(
                R.string.share_text_format,
                _activity.getString(R.string.app_name),
                shareable.getFullMessage(),
                shareable.getLink()
        ));

        // When the item gives no subject, a default one is built from the app name; getSubject is
        // called twice.
        intentBuilder.setSubject(
            shareable.getSubject() != null ? shareable.getSubject() :
                _activity.getString(
                    R.string.share_email_subject_format,
                    _activity.getString(R.string.app_name)
                )
        );

        intentBuilder.startChooser();
    }
}
