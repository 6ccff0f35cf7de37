/*
 * Shows a list dialog whose title, items, checked states and cancelability all live in the
 * fragment arguments. The presence of the CHECKED array decides the mode. Without it, a tap
 * reports a single index at once. With it, the checks are edited in place and collected into a
 * list of indices when OK is pressed. Results go to the listener set on the fragment or, when none
 * is set, to a parent fragment or activity that implements the matching interface.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of choices: tapping one reports its index, or, in the multi-choice form, the checked
 * items are reported when OK is pressed.
 */
public class ListDialogFragment extends DialogFragment {
    private static final String TITLE = "com.jacobsmedia.view.ListDialogFragment.TITLE";
    private static final String ITEMS = "com.jacobsmedia.view.ListDialogFragment.ITEMS";
    private static final String CHECKED = "com.jacobsmedia.view.ListDialogFragment.CHECKED";
    private static final String CANCELABLE = "com.jacobsmedia.view.ListDialogFragment.CANCELABLE";

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment fragment, int index);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemsSelected(ListDialogFragment fragment, List<Integer> selected);
    }

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;

    /**
     * @param title string resource of the title, or 0 for none.
     */
    public static ListDialogFragment newInstance(@StringRes int title, String[] items, boolean cancelable) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle(4);
        // A value of 0 is stored as is and later means no title.
        args.putInt(TITLE, title);
        args.putStringArray(ITEMS, items);
        args.putBoolean(CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    public static ListDialogFragment newMultiChoiceInstance(@StringRes int title, String[] items, boolean[] checked,
                                                            boolean cancelable) {
        ListDialogFragment fragment = newInstance(title, items, cancelable);
        // The clone leaves the caller's array untouched while the dialog flips checks; only the
        // copy in the arguments is edited.
        fragment.getArguments().putBooleanArray(CHECKED, checked.clone());
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Defaults to cancelable if the flag is missing.
        setCancelable(args.getBoolean(CANCELABLE, true));
        String[] items = args.getStringArray(ITEMS);
        final boolean[] checked = args.getBooleanArray(CHECKED);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // A title of 0 leaves the dialog untitled.
        if (args.getInt(TITLE) != 0) {
            builder.setTitle(args.getInt(TITLE));
        }

        // Without the checked array the dialog runs in single-choice mode.
        if (checked == null) {
            builder.setItems(items, (dialog, which) -> {
                // The field wins. Otherwise the host is looked up at click time, which covers a
                // re-created fragment whose field is empty.
                ListDialogFragmentListener listener = _listener != null ? _listener : findHost(ListDialogFragmentListener.class);
                if (listener != null) {
                    listener.onListItemSelected(this, which);
                }
            });
        } else {
            // The array lives in the arguments, so the checks survive a re-creation.
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                ListDialogFragmentMultiChoiceListener listener = _multiChoiceListener != null ? _multiChoiceListener
                        : findHost(ListDialogFragmentMultiChoiceListener.class);
                if (listener != null) {
                    List<Integer> selected = new ArrayList<>();
                    // Collects indices in order: checked {true, false, true} gives [0, 2]. With
                    // nothing checked the empty list is still delivered.
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selected.add(i);
                        }
                    }
                    listener.onListItemsSelected(this, selected);
                }
            });
            // A null listener only dismisses the dialog and reports nothing.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    /**
     * After a re-creation the listener set by the caller is gone; the parent fragment or activity
     * takes its place when it implements the interface.
     */
    private <T> T findHost(Class<T> type) {
        // The parent fragment is checked before the activity, so a nested dialog reports to its
        // parent even when the activity also implements the interface. If neither matches, the
        // result is null and the selection is dropped.
        if (type.isInstance(getParentFragment())) {
            return type.cast(getParentFragment());
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }
}
