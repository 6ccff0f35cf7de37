package com.quavaren.view;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavaren.wallaby.R;

import java.util.Locale;

/**
 * Drives a ring-shaped progress view and its label inside one container, e.g. a download's
 * percentage. The progress view is a ProgressBar that gets the ring drawable here; a tap on the
 * container goes to the OnClickListener (to cancel the download).
 */
public class ProgressRingController {

    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    private final View _container;
    private final ProgressBar _progressBar;
    private final TextView _label;
    private final boolean _showPercent;
    private Object _tag;

    /**
     * With showPercent the label reads the progress as a percentage of max, e.g. "42%".
     */
    public ProgressRingController(View container, int progressViewId, int labelViewId, boolean showPercent) {
        _container = container;
        _progressBar = (ProgressBar) container.findViewById(progressViewId);
        _label = (TextView) container.findViewById(labelViewId);
        _showPercent = showPercent;

        // Determinate, so the ring shows the fill set by setProgress rather than spinning.
        _progressBar.setIndeterminate(false);
        _progressBar.setProgressDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.progress_ring));
        // Labels the current progress at once instead of leaving the layout's text.
        updateLabel();
    }

    /**
     * A new max changes the percentage, so the label is redone.
     */
    public void setMax(int max) {
        _progressBar.setMax(max);
        updateLabel();
    }

    public void setProgress(int progress) {
        _progressBar.setProgress(progress);
        updateLabel();
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    /**
     * A null colour keeps the ring's own colour for that part.
     */
    public void setProgressColors(Integer progressColor, Integer backgroundColor) {
        if (progressColor != null) {
            _progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        }
        if (backgroundColor != null) {
            _progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
        }
    }

    /**
     * Null clears the container's handler. The listener gets this controller, so one listener can
     * serve several rings told apart by getTag.
     */
    public void setOnClickListener(final OnClickListener listener) {
        if (listener == null) {
            _container.setOnClickListener(null);
        } else {
            _container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(ProgressRingController.this);
                }
            });
        }
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }

    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
    }

    private void updateLabel() {
        if (_showPercent) {
            // A max of 0 counts as 1, so the division never fails. Progress is then 0 and the
            // label reads "0%".
            int max = Math.max(_progressBar.getMax(), 1);
            // Integer division truncates: 42 of 200 reads "21%", and 199 of 200 reads "99%".
            _label.setText(String.format(Locale.getDefault(), "%d%%", _progressBar.getProgress() * 100 / max));
        } else {
            _label.setText(String.valueOf(_progressBar.getProgress()));
        }
    }
}
