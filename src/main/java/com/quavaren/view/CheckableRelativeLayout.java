/*
 * Lets a RelativeLayout act as a Checkable row by keeping the checked flag in the view's selected
 * state, so checking, unchecking and toggling all read and write isSelected instead of separate
 * state.
 */
package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }
}
