package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;

/**
 * Implemented by the host activity: starts the resolution of a Play services exception so that
 * its result reaches the given fragment's onActivityResult with requestCode.
 */
public interface PlayServicesSupportProvider {
    /**
     * Throws when the resolution intent can no longer be started, so the caller must handle that
     * case.
     */
    void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException;
}
