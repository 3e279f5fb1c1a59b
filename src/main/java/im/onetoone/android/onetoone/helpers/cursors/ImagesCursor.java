package im.onetoone.android.onetoone.helpers.cursors;

import android.database.Cursor;

import im.onetoone.android.helpers.CursorHelper;

/**
 * Wraps an image row, exposing its id and source_path columns.
 */
public class ImagesCursor extends CursorHelper {

    public ImagesCursor(Cursor a_cursor) {
        super(a_cursor);
    }

    public String sourcePath() {return getStringValue("source_path");}

    public long getId() {
        return this.getLongValue("_id");
    }
}
