/*
 * The last delivered cursor is kept in mCursor, and the loader owns it. A cursor is closed when a
 * newer one replaces it, when its load is cancelled, when it arrives after reset, and on reset
 * itself. On start the cached cursor is delivered again at once. A fresh load runs only if content
 * changed in the meantime or nothing is cached.
 */
package im.onetoone.android.helpers;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

/**
 * Framework loader around loadCursor(), run off the main thread. The observer reloads when a
 * cursor registered with it changes. A null cursor is a valid result.
 */
public abstract class SQLiteCursorLoader<T extends Cursor> extends AsyncTaskLoader<T> {
    // posts to the main thread, since loadCursor registers it from a background thread
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloads at once if the loader is started; otherwise it marks the change, so the next
            // onStartLoading reloads.
            onContentChanged();
        }
    };
    private T mCursor;

    public SQLiteCursorLoader(Context context) {
        super(context);
    }

    protected abstract T loadCursor();

    protected ContentObserver getObserver() {
        return mObserver;
    }

    @Override
    public T loadInBackground() {
        T cursor = loadCursor();
        if (cursor != null) {
            // fills the cursor window here rather than on the main thread
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(T cursor) {
        if (isReset()) {
            if (cursor != null) cursor.close();
            return;
        }
        T old = mCursor;
        mCursor = cursor;
        if (isStarted()) super.deliverResult(cursor);
        // The old cursor is closed only after the new one has been delivered, so the consumer has
        // already switched before the old cursor closes. The same cursor delivered twice is kept
        // open.
        if (old != null && old != cursor && !old.isClosed()) old.close();
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) deliverResult(mCursor);
        if (takeContentChanged() || mCursor == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T cursor) {
        if (cursor != null && !cursor.isClosed()) cursor.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) mCursor.close();
        mCursor = null;
    }
}
