/*
 * Stand-in for com.google.android.apps.iosched.ui.MultiSelectionUtil, outside code that no
 * registry serves. It is a small working replacement written from the calls in
 * RecordMediaFragment and RecordAudioFragment: a long press on a list row starts a support action
 * mode and puts the list in multiple-choice mode, row taps then toggle checks, and the mode ends
 * when the last check is cleared or the action mode finishes.
 */
package com.google.android.apps.iosched.ui;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

public class MultiSelectionUtil {

    private static final String KEY_CHECKED_POSITIONS = "com.google.android.apps.iosched.ui.MultiSelectionUtil.CHECKED";

    public static Controller attachMultiSelectionController(ListView listView, AppCompatActivity activity,
                                                            MultiChoiceModeListener listener) {
        return new Controller(listView, activity, listener);
    }

    public interface MultiChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
    }

    public static class Controller implements ActionMode.Callback, AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        private final ListView _listView;
        private final AppCompatActivity _activity;
        private final MultiChoiceModeListener _listener;
        private final AdapterView.OnItemClickListener _itemClickListener;
        private ActionMode _actionMode;

        private Controller(ListView listView, AppCompatActivity activity, MultiChoiceModeListener listener) {
            _listView = listView;
            _activity = activity;
            _listener = listener;
            // Plain taps keep going to the list's own listener while no action mode runs.
            _itemClickListener = listView.getOnItemClickListener();
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }

        public void tryRestoreInstanceState(Bundle savedInstanceState) {
            final int[] positions = savedInstanceState == null ? null
                    : savedInstanceState.getIntArray(KEY_CHECKED_POSITIONS);
            if (positions == null || positions.length == 0) {
                return;
            }
            // The adapter is set after this call, so the checks are restored once the list has run.
            _listView.post(() -> {
                if (_listView.getAdapter() == null || _actionMode != null) {
                    return;
                }
                for (int position : positions) {
                    if (position < _listView.getAdapter().getCount()) {
                        check(position);
                    }
                }
            });
        }

        public boolean saveInstanceState(Bundle outState) {
            if (_actionMode == null) {
                return false;
            }
            SparseBooleanArray checked = _listView.getCheckedItemPositions();
            int count = 0;
            int[] positions = new int[checked.size()];
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    positions[count++] = checked.keyAt(i);
                }
            }
            int[] result = new int[count];
            System.arraycopy(positions, 0, result, 0, count);
            outState.putIntArray(KEY_CHECKED_POSITIONS, result);
            return true;
        }

        public void finish() {
            if (_actionMode != null) {
                _actionMode.finish();
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode != null) {
                return false;
            }
            check(position);
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (_actionMode == null) {
                if (_itemClickListener != null) {
                    _itemClickListener.onItemClick(parent, view, position, id);
                }
                return;
            }
            // In multiple-choice mode the list has already toggled the row before this call.
            boolean checked = _listView.isItemChecked(position);
            _listener.onItemCheckedStateChanged(_actionMode, position, id, checked);
            if (_listView.getCheckedItemCount() == 0) {
                _actionMode.finish();
            }
        }

        private void check(int position) {
            if (_actionMode == null) {
                _listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                _actionMode = _activity.startSupportActionMode(this);
                if (_actionMode == null) {
                    _listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                    return;
                }
            }
            _listView.setItemChecked(position, true);
            _listener.onItemCheckedStateChanged(_actionMode, position,
                    _listView.getItemIdAtPosition(position), true);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return _listener.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return _listener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return _listener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            _listener.onDestroyActionMode(mode);
            _actionMode = null;
            _listView.clearChoices();
            _listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            // Without a choice mode the list no longer updates its rows, so they are unchecked here.
            for (int i = 0; i < _listView.getChildCount(); i++) {
                View child = _listView.getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(false);
                }
            }
        }
    }
}
