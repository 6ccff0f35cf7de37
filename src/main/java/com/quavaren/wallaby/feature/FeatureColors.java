/*
 * Turns a section's JSON color settings into ints and state lists, with a fallback color for each
 * missing or unparsable key, and carries them between components as a Parcelable. The JSON
 * constructor and the parcel constructor fill the same fields. The parcel one must read them in
 * exactly the order writeToParcel writes them, with nullable ints framed by writeInteger and
 * readInteger. A background state drawable is built lazily from the button colors and cached.
 * Static helpers build tints, state lists, translucent hint and border colors, and inset dividers
 * for views.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.StateSet;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

/**
 * Represents a color scheme for a specific app section
 * as specified in the app's config data.
 */

public class FeatureColors implements Parcelable {

    /**
     * Integer fields allow null, but parseColor always returns its int default, so instances built
     * from JSON hold no null colors. A parcel round trip restores whatever was written, null
     * included.
     */
    private final Integer _foreground;
    private final Integer _background;
    private final Boolean _isLight;
    private final Integer _highlight;
    private final Integer _header;
    private final Integer _headerButtons;
    private final Integer _buttonNormal;
    private final Integer _buttonPressed;
    private final Integer _buttonSelected;
    private final Integer _buttonDisabled;
    private final ColorStateList _buttonText;
    private final ColorStateList _buttonBackground;
    /**
     * Not final and not parcelled: it is built on the first call to getButtonBackgroundDrawable
     * and built again after unparcelling.
     */
    private StateListDrawable _buttonBackgroundDrawable;

    private static final String TAG = FeatureColors.class.getSimpleName();

    /**
     * Unboxes a nullable color, returning defaultColor for null; for example,
     * getColorOrDefault(null, Color.WHITE) gives white.
     */
    public static int getColorOrDefault(Integer color, int defaultColor) {
        return (color == null) ? defaultColor : color;
    }

    public FeatureColors(JsonObject colors) {
        _foreground = parseColor("section_text", colors, Color.BLACK);
        _background = parseColor("section_color", colors, Color.WHITE);
        // A missing section_light key makes the scheme light (TRUE).
        JsonElement isLight = colors.get("section_light");
        _isLight = (isLight == null) ? Boolean.TRUE : isLight.getAsBoolean();
        _highlight = parseColor("highlight_color", colors, Color.BLACK);
        _header = parseColor("section_header", colors, Color.WHITE);
        _headerButtons = parseColor("section_header_buttons", colors, Color.BLACK);
        _buttonNormal = parseColor("button_normal", colors, Color.BLACK);
        _buttonPressed = parseColor("button_pressed", colors, Color.BLACK);
        _buttonSelected = parseColor("button_selected", colors, Color.BLACK);
        _buttonDisabled = parseColor("button_disabled", colors, Color.BLACK);
        // The button_ prefix reads button_normal, button_pressed and so on, the same keys parsed
        // one by one above. Either list is null when its normal key is absent or invalid.
        _buttonText = getColorStateList("button_text_", colors);
        _buttonBackground = getColorStateList("button_", colors);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; any reordering in one method must
     * be mirrored in the other, or every later field is misread.
     */
    private FeatureColors(Parcel source) {
        _foreground = readInteger(source);
        _background = readInteger(source);
        _isLight = (source.readInt() != 0);
        _highlight = readInteger(source);
        _header = readInteger(source);
        _headerButtons = readInteger(source);
        _buttonNormal = readInteger(source);
        _buttonPressed = readInteger(source);
        _buttonSelected = readInteger(source);
        _buttonDisabled = readInteger(source);
        _buttonText = source.readParcelable(ColorStateList.class.getClassLoader());
        _buttonBackground = source.readParcelable(ColorStateList.class.getClassLoader());
    }

    public Integer getForeground() {
        return _foreground;
    }

    public Integer getBackground() {
        return _background;
    }

    public Integer getHighlight() {
        return _highlight;
    }

    public Integer getHeader() {
        return _header;
    }

    public Integer getButtonNormal() {
        return _buttonNormal;
    }

    public Integer getButtonPressed() {
        return _buttonPressed;
    }

    public Integer getButtonSelected() {
        return _buttonSelected;
    }

    public Integer getButtonDisabled() {
        return _buttonDisabled;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    public ColorStateList getButtonBackground() {
        return _buttonBackground;
    }

    /**
     * Returns null only when there is no normal color. StateListDrawable uses the first entry
     * whose states match, so disabled, pressed and selected come before the wildcard normal color.
     * For example, an enabled button that is both pressed and selected shows the pressed color.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        if (_buttonBackgroundDrawable == null) {
            if (_buttonNormal == null) { return null; }
            StateListDrawable drawable = new StateListDrawable();
            if (_buttonDisabled != null) {
                drawable.addState(new int[] { -android.R.attr.state_enabled },
                        new ColorDrawable(_buttonDisabled));
            }
            if (_buttonPressed != null) {
                drawable.addState(new int[] { android.R.attr.state_pressed },
                        new ColorDrawable(_buttonPressed));
            }
            if (_buttonSelected != null) {
                drawable.addState(new int[] { android.R.attr.state_selected },
                        new ColorDrawable(_buttonSelected));
            }
            drawable.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));
            _buttonBackgroundDrawable = drawable;
        }
        // Each caller gets a fresh drawable from the shared constant state, so each view holding
        // one tracks its own pressed or enabled state rather than sharing one instance.
        return (StateListDrawable) _buttonBackgroundDrawable.getConstantState().newDrawable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeInteger(_foreground, dest);
        writeInteger(_background, dest);
        // _isLight is set by both constructors, written as 1 or 0 and read back by a non-zero
        // test.
        dest.writeInt((_isLight) ? 1 : 0);
        writeInteger(_highlight, dest);
        writeInteger(_header, dest);
        writeInteger(_headerButtons, dest);
        writeInteger(_buttonNormal, dest);
        writeInteger(_buttonPressed, dest);
        writeInteger(_buttonSelected, dest);
        writeInteger(_buttonDisabled, dest);
        // ColorStateList is Parcelable; a null list is written and read back as null.
        dest.writeParcelable(_buttonText, flags);
        dest.writeParcelable(_buttonBackground, flags);
    }

    /**
     * The config stores hex digits without the hash, so "#" is prepended: "FF0000" becomes
     * "#FF0000", opaque red. A bad string makes Color.parseColor throw; the warning is logged and
     * def is kept, so the result is never null.
     */
    private static Integer parseColor(String colorName, JsonObject json, int def) {
        Integer result = def;
        String colorString = getString(colorName, json);
        if (colorString != null) {
            try {
                result = Color.parseColor("#" + colorString);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + colorString);
            }
        }
        return result;
    }


    /**
     * States are checked in array order, so disabled wins over pressed, and pressed over selected.
     * The empty set comes last, matches any state and supplies normal. A disabled button that is
     * also pressed therefore shows the disabled color.
     */
    public static ColorStateList createColorStateList(int normal, int disabled, int pressed, int selected) {
        int[][] states = new int[4][];
        int[] colors = new int[4];

        states[0] = new int[] { -android.R.attr.state_enabled } ;
        colors[0] = disabled;

        states[1] = new int[] { android.R.attr.state_pressed };
        colors[1] = pressed;

        states[2] = new int[] { android.R.attr.state_selected };
        colors[2] = selected;

        states[3] = new int[] { };
        colors[3] = normal;

        return new ColorStateList(states, colors);
    }

    @ColorInt
    public static int createHintColor(@ColorInt int textColor) {
        // Keeps the text's RGB with alpha 85 of 255, about a third opaque.
        return Color.argb(85, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    @ColorInt
    public static int createBorderColor(@ColorInt int textColor) {
        // Same RGB as the text with alpha 26 of 255, about a tenth opaque.
        return Color.argb(26, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public enum ImagePosition { NONE, LEFT, RIGHT }

    /**
     * Insets the border-colored line by the list divider padding on both sides for NONE, only on
     * the right for LEFT, and only on the left for RIGHT; default matches NONE.
     */
    public static Drawable createDividerDrawable(Resources resources, @ColorInt int textColor,
                                                 ImagePosition imagePosition) {
        ColorDrawable border = new ColorDrawable(createBorderColor(textColor));
        int dividerPadding = resources.getDimensionPixelSize(R.dimen.list_divider_horizontal_padding);
        switch (imagePosition) {
            case NONE:
                return new InsetDrawable(border, dividerPadding, 0, dividerPadding, 0);
            case LEFT:
                return new InsetDrawable(border, 0, 0, dividerPadding, 0);
            case RIGHT:
                return new InsetDrawable(border, dividerPadding, 0, 0, 0);
            default:
                return new InsetDrawable(border, dividerPadding, 0, dividerPadding, 0);
        }
    }

    /**
     * Optionally sets the text color, then tints all four compound drawables (left, top, right,
     * bottom) and sets them back with their intrinsic bounds. Empty slots stay empty because
     * drawableWithColor returns null for null.
     */
    public static void setButtonColor(TextView button, @ColorInt int color, boolean setText) {
        if (setText) {
            button.setTextColor(color);
        }

        Drawable[] drawables = button.getCompoundDrawables();
        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableWithColor(drawables[0], color),
                drawableWithColor(drawables[1], color),
                drawableWithColor(drawables[2], color),
                drawableWithColor(drawables[3], color)
        );
    }

    public static Drawable drawableWithColor(Drawable drawable, @ColorInt int color) {
        if (drawable == null) { return null; }
        // The wrapped drawable may be a different object from the one passed in, so callers must
        // use the return value.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        // SRC_IN keeps the drawable's alpha shape and replaces its color with the tint.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Same as above, but with a state-dependent tint, so the icon color follows the view's
     * pressed, selected or enabled state.
     */
    public static Drawable drawableWithColor(Drawable drawable, ColorStateList color) {
        if (drawable == null) { return null; }
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, color);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Returns null when prefix + normal is missing or unparsable, so no list is built without a
     * fallback color. The other three keys are optional; an invalid one is logged and skipped.
     */
    private static ColorStateList getColorStateList(String prefix, JsonObject colors) {
        // Null marks a state that is not set, so every int, 80000000 too, stays a color.
        Integer normal;
        Integer pressed = null;
        Integer disabled = null;
        Integer selected = null;

        String normalString = getString(prefix + "normal", colors);
        if (normalString != null) {
            try {
                normal = Color.parseColor("#" + normalString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid normal color: " + normalString);
                return null;
            }
        } else {
            return null;
        }

        // count starts at 1 for the normal color and grows with each parsed optional color, so the
        // arrays hold exactly the entries filled below. Example: if only normal and pressed parse,
        // count is 2 and the list is {pressed}, then {} for normal.
        int count = 1;

        String disabledColor = getString(prefix + "disabled", colors);
        if (disabledColor != null) {
            try {
                disabled = Color.parseColor("#" + disabledColor);
                count++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + disabledColor);
            }
        }

        String pressedColor = getString(prefix + "pressed", colors);
        if (pressedColor != null) {
            try {
                pressed = Color.parseColor("#" + pressedColor);
                count++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + pressedColor);
            }
        }

        String selectedColor = getString(prefix + "selected", colors);
        if (selectedColor != null) {
            try {
                selected = Color.parseColor("#" + selectedColor);
                count++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + selectedColor);
            }
        }

        int i = 0;
        int[][] states = new int[count][];
        int[] stateColors = new int[count];

        // the normal color should not have any states
        // otherwise the color will not be used, so it must be last in
        // the list

        if (disabled != null) {
            states[i] = new int[] { -android.R.attr.state_enabled } ;
            stateColors[i++] = disabled;
        }

        if (pressed != null) {
            states[i] = new int[] { android.R.attr.state_pressed };
            stateColors[i++] = pressed;
        }

        if (selected != null) {
            states[i] = new int[] { android.R.attr.state_selected };
            stateColors[i++] = selected;
        }

        if (normal != null) {
            states[i] = new int[] { };
            stateColors[i] = normal;
        }

        return new ColorStateList(states, stateColors);
    }

    /**
     * Returns null for an absent key, which callers treat as not configured.
     */
    private static String getString(String key, JsonObject json) {
        JsonElement element = json.get(key);
        return element != null ? element.getAsString() : null;
    }

    /**
     * Writes a presence flag, then the value only when present: null takes one int, a color takes
     * two.
     */
    private static void writeInteger(Integer i, Parcel dest) {
        if (i == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(i);
        }
    }

    /**
     * Reads the flag first; the value int is read only when the flag is non-zero, matching
     * writeInteger.
     */
    private static Integer readInteger(Parcel in) {
        return (in.readInt() != 0) ? in.readInt() : null;
    }

    /**
     * Parcelable factory the platform uses to rebuild instances through the private parcel
     * constructor.
     */
    public static final Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel source) {
            return new FeatureColors(source);
        }

        @Override
        public FeatureColors[] newArray(int size) {
            return new FeatureColors[size];
        }
    };
}
