/*
 * Hosts feature content on a child fragment back stack and keeps a deque of display types, newest
 * first. Subclasses push one type per back stack entry they add, and goBack drops it when popping.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayDeque;

public abstract class FeatureContainerFragment extends Fragment {

    private ArrayDeque<Feature.DetailDisplayType> _displayDeque = new ArrayDeque<>();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType);

    public abstract int getContentAreaHeight();

    public boolean goBack() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            // removeFirst throws on an empty deque, so every back stack entry needs a pushed
            // display type.
            _displayDeque.removeFirst();
            return true;
        }
        return false;
    }

    public void clearBackStack() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // Popping inclusively to the first entry's id removes every entry.
            int id = manager.getBackStackEntryAt(0).getId();
            manager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        _displayDeque.clear();
    }

    protected void pushDisplayType(Feature.DetailDisplayType displayType) {
        _displayDeque.addFirst(displayType);
    }

    protected Feature.DetailDisplayType peekDisplayType() {
        // Returns null when nothing has been pushed.
        return _displayDeque.peekFirst();
    }
}
