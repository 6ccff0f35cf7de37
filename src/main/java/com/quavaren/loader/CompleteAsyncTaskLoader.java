package com.quavaren.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader with the full lifecycle: it keeps the last result, delivers it again on
 * start, loads when started without one or after a content change, and drops it on reset.
 * Subclasses only write loadInBackground.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        // A result that arrives after a reset is dropped.
        if (isReset()) {
            _data = null;
            return;
        }

        _data = data;

        // A stopped loader keeps the result and hands it over on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }

        // A null result counts as none, so a load that yields null runs again on every start.
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any load still running before the cached result is cleared.
        onStopLoading();
        _data = null;
    }
}
