/*
 * Tints an image button with a multiply color filter that follows its enabled, pressed and
 * selected state. Colors come from setColors, given directly or taken from a FeatureColors set.
 * Every state setter then re-runs one method that picks the color for the current state and
 * applies it.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableImageButton extends ImageButton {
    /**
     * Any of these may be null; when the active state's color is null, the filter already on the
     * button stays.
     */
    private Integer _defaultColor, _disabledColor, _pressedColor, _selectedColor;

    public ColorableImageButton(Context context) {
        super(context);
    }

    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        setColors(colors.getButtonNormal(), colors.getButtonDisabled(), colors.getButtonPressed(),
                colors.getButtonSelected());
    }

    public void setColors(Integer defaultColor, Integer disabledColor, Integer pressedColor,
                          Integer selectedColor) {
        _defaultColor = defaultColor;
        _disabledColor = disabledColor;
        _pressedColor = pressedColor;
        _selectedColor = selectedColor;
        onStateChanged();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        onStateChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onStateChanged();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        onStateChanged();
    }

    /**
     * Checks disabled first, then pressed, then selected, then default, so a disabled button that
     * is also selected gets the disabled color. Until setColors runs, all four colors are null and
     * this changes nothing.
     */
    private void onStateChanged() {
        int color;
        if (!isEnabled()) {
            if (_disabledColor == null) { return; }
            color = _disabledColor;
        } else if (isPressed()) {
            if (_pressedColor == null) { return; }
            color = _pressedColor;
        } else if (isSelected()) {
            if (_selectedColor == null) { return; }
            color = _selectedColor;
        } else {
            if (_defaultColor == null) { return; }
            color = _defaultColor;
        }
        // MULTIPLY scales each pixel by the color, so white parts of the image take the color
        // exactly and black parts stay black.
        setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }
}
