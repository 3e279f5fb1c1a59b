/*
 * Reads phone-contact rows from the Android contacts provider. fields() is the projection a query
 * needs so that displayName and getPhone find their columns.
 */
package im.onetoone.android.onetoone.helpers.cursors;

import android.database.Cursor;
import android.provider.ContactsContract;

import im.onetoone.android.helpers.CursorHelper;

public class ContactCursor extends CursorHelper {

    public ContactCursor(Cursor a_cursor) {
        super(a_cursor);
    }

    public String displayName(){
        return getStringValue(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }

    public static String[] fields() {
        // Builds a new array on each call, so callers may alter it.
        return new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        };
    }

    public String getPhone() {
        return getStringValue(ContactsContract.CommonDataKinds.Phone.NUMBER);
    }
}
