/*
 * Replaces the typeface of a Material text input with fonts loaded from app assets, chosen by the
 * style of the typeface being set. Subclasses supply the asset paths, and only the normal path is
 * required. A missing bold, italic or bold-italic path falls back to the normal font. Loaded fonts
 * sit in a static map, so all instances of one subclass share the same four Typeface objects.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import com.google.android.material.textfield.TextInputEditText;

public abstract class CustomFontTextInputEditText extends TextInputEditText {
    // Cache fonts by Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, and Typeface.BOLD_ITALIC,
    // for each subclass, as each supplies its own font paths
    private static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();

    public CustomFontTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Sets the requested typeface first so that getTypeface then reports its style; the
        // replacement below goes through super and does not re-enter this override.
        super.setTypeface(tf, style);

        initializeCustomFontEditText();
    }

    private void initializeCustomFontEditText() {
        // Don't render custom font in design tools
        if (isInEditMode()) {
            return;
        }

        // Select the typeface based on style (bold, italic, etc.)
        Typeface[] typefaces = getTypefaces();
        // A null typeface is treated as NORMAL.
        Typeface typeface = getTypeface();
        int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
        // The style constants 0 to 3 double as indexes into the four-slot array, and NORMAL or any
        // other value takes the default branch.
        switch (style) {
            case Typeface.BOLD:
                if (typefaces[Typeface.BOLD] == null) {
                    String fontPathName = getBoldFontPathName();
                    // With no bold path, the normal font is stored in the bold slot, so the
                    // fallback is cached too and the subclass is not asked again.
                    typefaces[Typeface.BOLD] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[Typeface.BOLD], Typeface.BOLD);
                break;
            case Typeface.ITALIC:
                if (typefaces[Typeface.ITALIC] == null) {
                    String fontPathName = getItalicFontPathName();
                    typefaces[Typeface.ITALIC] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[Typeface.ITALIC], Typeface.ITALIC);
                break;
            case Typeface.BOLD_ITALIC:
                if (typefaces[Typeface.BOLD_ITALIC] == null) {
                    String fontPathName = getBoldItalicFontPathName();
                    typefaces[Typeface.BOLD_ITALIC] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                break;
            default:
                // The normal font is applied with the incoming style value, not a fixed NORMAL.
                super.setTypeface(getNormalTypeface(), style);
        }
    }

    /**
     * The normal path is required, and its font is loaded from assets only once per subclass.
     */
    private Typeface getNormalTypeface() {
        Typeface[] typefaces = getTypefaces();
        if (typefaces[Typeface.NORMAL] == null) {
            String fontPathName = getFontPathName();
            typefaces[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), fontPathName);
        }
        return typefaces[Typeface.NORMAL];
    }

    private Typeface[] getTypefaces() {
        // getClass gives the runtime class, so the key is the concrete subclass even though this
        // code lives in the base.
        Typeface[] typefaces = _typefacesByClass.get(getClass());
        if (typefaces == null) {
            typefaces = new Typeface[] { null, null, null, null };
            _typefacesByClass.put(getClass(), typefaces);
        }
        return typefaces;
    }

    protected abstract String getFontPathName();
    protected String getBoldFontPathName() { return null; }
    protected String getItalicFontPathName() { return null; }
    protected String getBoldItalicFontPathName() { return null; }
}
