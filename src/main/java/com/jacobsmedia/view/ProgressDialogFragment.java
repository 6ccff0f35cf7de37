/*
 * Wraps a ProgressDialog in a DialogFragment so that its message resource and indeterminate flag,
 * both held in the arguments, survive re-creation. setIndeterminate writes the flag to the
 * arguments and also updates a dialog that is already showing.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * A progress dialog showing a message, indeterminate when asked.
 */
public class ProgressDialogFragment extends DialogFragment {
    private static final String MESSAGE = "com.jacobsmedia.view.ProgressDialogFragment.MESSAGE";
    private static final String INDETERMINATE = "com.jacobsmedia.view.ProgressDialogFragment.INDETERMINATE";

    public static ProgressDialogFragment newInstance(int messageResId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle(2);
        args.putInt(MESSAGE, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setIndeterminate(boolean indeterminate) {
        // Needs the arguments from newInstance; requireArguments throws if the fragment was made
        // any other way.
        requireArguments().putBoolean(INDETERMINATE, indeterminate);
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setIndeterminate(indeterminate);
        }
    }

    @SuppressWarnings("deprecation")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        ProgressDialog dialog = new ProgressDialog(requireContext());
        // A message id of 0 means no message.
        if (args.getInt(MESSAGE) != 0) {
            dialog.setMessage(getString(args.getInt(MESSAGE)));
        }
        // A missing flag reads as false, so the dialog is determinate until setIndeterminate(true)
        // is called.
        dialog.setIndeterminate(args.getBoolean(INDETERMINATE));
        return dialog;
    }
}
