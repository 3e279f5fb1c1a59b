// Host stand-in for the device's media store (authority media), for the tests and the start.
package im.onetoone.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for the device's media store (authority media), which Robolectric lacks. On SDK 35
 * an image-capture intent's file EXTRA_OUTPUT is turned into a content URI through
 * MediaStore.scanFile when the activity starts; this provider answers that scan call with a content
 * URI for the file, and a query of that URI with the file's path (the DATA column), where the
 * camera app of a try writes the photo.
 */
public class MediaStoreStub extends ContentProvider {
    private final List<String> mScanned = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        // Only the scan call is answered here. The real media store serves other call methods, and
        // those throw in this stub.
        if (!"scan_file".equals(method)) throw new UnsupportedOperationException(method);
        int id = mScanned.indexOf(path);
        if (id < 0) {
            mScanned.add(path);
            id = mScanned.size() - 1;
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", id + 1));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        // Every query gives one row that holds only the scanned path, whatever the projection or
        // selection. The real store filters by both.
        cursor.addRow(new Object[] {mScanned.get((int) ContentUris.parseId(uri) - 1)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
