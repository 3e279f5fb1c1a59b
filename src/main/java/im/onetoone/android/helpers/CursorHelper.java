/*
 * Subclasses read named columns through one lookup. That lookup first moves a cursor that has not
 * been moved onto its first row. It then maps a missing column, or no current row, to index -1,
 * which each getter turns into its own empty value.
 */
package im.onetoone.android.helpers;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * Base of the row accessors: reads a named column of the current row. A column missing from the
 * projection, or a cursor on no row, gives null, 0 or false. A cursor not yet moved is read at its
 * first row, so a single-row query can be read right after it runs.
 */
public class CursorHelper extends CursorWrapper {

    public CursorHelper(Cursor a_cursor) {
        super(a_cursor);
    }

    private int column(String a_name) {
        if (isBeforeFirst()) {
            moveToFirst();
        }
        // On an empty cursor moveToFirst fails and leaves the cursor after-last, so an empty
        // result also gives -1.
        return isAfterLast() ? -1 : getColumnIndex(a_name);
    }

    protected String getStringValue(String a_name) {
        int index = column(a_name);
        return index == -1 ? null : getString(index);
    }

    protected long getLongValue(String a_name) {
        int index = column(a_name);
        return index == -1 ? 0 : getLong(index);
    }

    protected int getIntValue(String a_name) {
        int index = column(a_name);
        return index == -1 ? 0 : getInt(index);
    }

    protected boolean getBooleanValue(String a_name) {
        // Any nonzero stored value reads as true, 2 as well as 1.
        return getIntValue(a_name) != 0;
    }
}
