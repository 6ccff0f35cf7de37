/*
 * Recolors a SwitchCompat's track and thumb by wrapping each drawable and giving it a tint list
 * with disabled, checked and default entries. Colors come from a FeatureColors set or from three
 * ints. Track shades are made by scaling the alpha of the foreground or highlight color, while the
 * disabled thumb uses the theme's disabledAlpha.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableSwitch extends SwitchCompat {
    /**
     * A single lookup buffer reused by every call and every instance, so its contents are only
     * meaningful right after resolveAttribute fills it.
     */
    private final static TypedValue TYPED_VALUE = new TypedValue();

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(FeatureColors colors) {
        setColors(colors.getForeground(), colors.getButtonNormal(), colors.getHighlight());
    }

    public void setColors(int foreground, int thumb, int highlight) {
        // Wrapping lets a tint list be set on any API level, and the wrapped drawable must be set
        // back on the switch before it has any effect.
        Drawable wrappedTrack = DrawableCompat.wrap(getTrackDrawable());
        DrawableCompat.setTintList(wrappedTrack, createSwitchTrackColorStateList(foreground, highlight));
        setTrackDrawable(wrappedTrack);

        Drawable wrappedThumb = DrawableCompat.wrap(getThumbDrawable());
        DrawableCompat.setTintList(wrappedThumb, createSwitchThumbColorStateList(getContext(), thumb, highlight));
        // Unlike the track, the thumb's tint multiplies the drawable's own pixels.
        DrawableCompat.setTintMode(wrappedThumb, PorterDuff.Mode.MULTIPLY);
        setThumbDrawable(wrappedThumb);
    }

    /**
     * Resolves android:disabledAlpha from the current theme and uses it as a factor on the color's
     * own alpha.
     */
    private static int getDisabledColor(Context context, int color) {
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, TYPED_VALUE, true);
        return applyAlphaToColor(color, TYPED_VALUE.getFloat());
    }

    /**
     * Multiplies the alpha rather than replacing it: opaque 0xFF336699 with 0.3 gives round(255 ×
     * 0.3) = 77, so 0x4D336699, and a fully transparent color stays transparent.
     */
    private static int applyAlphaToColor(int color, float alpha) {
        return (color & 0x00FFFFFF) |
                (Math.round(Color.alpha(color) * alpha) << 24);
    }

    private static ColorStateList createSwitchThumbColorStateList(Context context, int thumbColor, int highlightColor) {
        int[][] states = new int[3][];
        int[] colors = new int[3];
        // Disabled state
        states[0] = new int[]{-android.R.attr.state_enabled};
        colors[0] = getDisabledColor(context, thumbColor);
        // Checked state
        states[1] = new int[]{android.R.attr.state_checked};
        colors[1] = highlightColor;
        // Default enabled state
        states[2] = new int[0];
        colors[2] = thumbColor;
        return new ColorStateList(states, colors);
    }

    private static ColorStateList createSwitchTrackColorStateList(int foreground, int highlight) {
        int[][] states = new int[3][];
        int[] colors = new int[3];
        // Disabled state
        states[0] = new int[]{-android.R.attr.state_enabled};
        colors[0] = applyAlphaToColor(foreground, 0.1f);
        // Checked state
        states[1] = new int[]{android.R.attr.state_checked};
        colors[1] = applyAlphaToColor(highlight, 0.3f);
        // Default enabled state
        states[2] = new int[0];
        colors[2] = applyAlphaToColor(foreground, 0.3f);
        return new ColorStateList(states, colors);
    }
}
