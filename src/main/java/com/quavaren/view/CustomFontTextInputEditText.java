package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Subclasses supply asset font paths; this replaces whatever typeface is set with the matching
 * cached custom face.
 */
public abstract class CustomFontTextInputEditText extends TextInputEditText {
    // Cache fonts by Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, and Typeface.BOLD_ITALIC,
    // for each subclass, as each supplies its own font paths
    private static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();

    public CustomFontTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // The base call must run first so getTypeface() below reports the requested style.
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
        Typeface typeface = getTypeface();
        // A null typeface counts as normal style.
        int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
        switch (style) {
            case Typeface.BOLD:
                if (typefaces[1] == null) {
                    String fontPathName = getBoldFontPathName();
                    // With no bold font path, the normal face is cached and passed with BOLD, so
                    // the platform may fake the bold.
                    typefaces[1] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[1], Typeface.BOLD);
                break;
            case Typeface.ITALIC:
                if (typefaces[2] == null) {
                    String fontPathName = getItalicFontPathName();
                    typefaces[2] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[2], Typeface.ITALIC);
                break;
            case Typeface.BOLD_ITALIC:
                if (typefaces[3] == null) {
                    String fontPathName = getBoldItalicFontPathName();
                    typefaces[3] = fontPathName != null ? Typeface.createFromAsset(getContext().getAssets(), fontPathName) : getNormalTypeface();
                }
                super.setTypeface(typefaces[3], Typeface.BOLD_ITALIC);
                break;
            default:
                // Plain style is not cached by slot here but getNormalTypeface() caches it in slot
                // 0.
                super.setTypeface(getNormalTypeface(), style);
        }
    }

    private Typeface getNormalTypeface() {
        Typeface[] typefaces = getTypefaces();
        if (typefaces[0] == null) {
            String fontPathName = getFontPathName();
            // getFontPathName() must return a valid asset path or createFromAsset throws.
            typefaces[0] = Typeface.createFromAsset(getContext().getAssets(), fontPathName);
        }
        return typefaces[0];
    }

    private Typeface[] getTypefaces() {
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
