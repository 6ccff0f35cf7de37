package com.jacobsmedia.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

public class RichTextUtils {
    private RichTextUtils() {
    }

    /**
     * The whole text in one colour.
     */
    public static CharSequence stringWithColor(String text, int color) {
        SpannableString s = new SpannableString(text);
        // The span runs from 0 to length. For empty text it covers nothing.
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Drops leading and trailing whitespace and keeps the spans, e.g. the trailing newlines of
     * Html.fromHtml.
     */
    public static CharSequence trim(CharSequence text) {
        if (text == null) return null;
        int start = 0;
        // Text that is all whitespace ends with start == end and gives an empty sequence.
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        // A Spanned input keeps its spans, clipped to the kept range.
        return text.subSequence(start, end);
    }

    /**
     * A link span whose click goes to a listener with the url instead of opening a browser.
     */
    public static class CustomUrlSpan extends ClickableSpan {
        public interface OnCustomUrlSpanClickListener {
            void onClick(View widget, String url);
        }

        private final String _url;
        private final OnCustomUrlSpanClickListener _listener;

        /**
         * Both url and listener may be null. The url is passed on exactly as given.
         */
        public CustomUrlSpan(String url, OnCustomUrlSpanClickListener listener) {
            _url = url;
            _listener = listener;
        }

        @Override
        public void onClick(View widget) {
            // Without a listener, a click does nothing.
            if (_listener != null) {
                _listener.onClick(widget, _url);
            }
        }
    }
}
