/*
 * Builds a simple alert dialog from arguments stored by one of the newInstance overloads, so the
 * dialog can be rebuilt from them when the fragment is re-created. The title and message are kept
 * under the same keys, either as strings or as string resource ids, and onCreateDialog resolves
 * both through getText. Button presses go to a listener held in a plain field. That field is not
 * part of the arguments, so the listener must be set again after re-creation.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A plain alert: an optional title, a message, an OK button and, when asked for, a Cancel button.
 * The listener hears which button was pressed.
 */
public class AlertDialogFragment extends DialogFragment {
    private static final String TITLE = "com.jacobsmedia.view.AlertDialogFragment.TITLE";
    private static final String MESSAGE = "com.jacobsmedia.view.AlertDialogFragment.MESSAGE";
    private static final String WITH_CANCEL = "com.jacobsmedia.view.AlertDialogFragment.WITH_CANCEL";

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment);

        void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment);
    }

    private AlertDialogFragmentListener _listener;

    public static AlertDialogFragment newInstance(String title, String message, boolean withCancel) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // Capacity hint for the three arguments.
        Bundle args = new Bundle(3);
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putBoolean(WITH_CANCEL, withCancel);
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String message, boolean withCancel) {
        return newInstance(null, message, withCancel);
    }

    /**
     * Resource ids are kept as ids and resolved when the dialog is built.
     */
    public static AlertDialogFragment newInstance(int titleResId, int messageResId, boolean withCancel) {
        // The null strings written here are overwritten by the int ids under the same keys, and
        // getText tells the two apart by type.
        AlertDialogFragment fragment = newInstance(null, null, withCancel);
        fragment.getArguments().putInt(TITLE, titleResId);
        fragment.getArguments().putInt(MESSAGE, messageResId);
        return fragment;
    }

    public static AlertDialogFragment newInstance(int messageResId, boolean withCancel) {
        // A title id of 0 makes getText return null, so no title is set.
        return newInstance(0, messageResId, withCancel);
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String title = getText(args, TITLE);
        // Covers both null and an empty string, leaving the dialog without a title.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(getText(args, MESSAGE));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogPositiveButton(this);
            }
        });
        // When the flag is false no negative button is added; dismissing the dialog with back
        // reaches neither listener method.
        if (args.getBoolean(WITH_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton(this);
                }
            });
        }
        return builder.create();
    }

    private String getText(Bundle args, String key) {
        Object value = args.get(key);
        if (value instanceof Integer) {
            // An id of 0 stands for no text; any other int is loaded as a string resource.
            return (Integer) value == 0 ? null : getString((Integer) value);
        }
        return (String) value;
    }
}
