// Host stand-in for the device's contacts provider (com.android.contacts), for the tests and the start.
package im.onetoone.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Host stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric lacks: one SQLite "data" table with the columns of ContactsContract.Data, on which
 * the app's own selections run. Tests and the start register it and add the contacts of the try.
 */
public class ContactsProviderStub extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " contact_id INTEGER, mimetype TEXT, display_name TEXT, photo_uri TEXT, data1 TEXT,"
                        + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds a phone contact as the device's contacts app would; returns its raw contact id. */
    public static long addPhoneContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DISPLAY_NAME, name);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        Uri row = context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        return Long.parseLong(row.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only a path with "phones" gets the Phone filter. Every other URI reads the whole data
        // table, whereas the real provider answers each URI from a view of its own.
        if (uri.getPathSegments().contains("phones")) {
            selection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    + (selection == null ? "" : " AND (" + selection + ")");
        }
        Cursor cursor = mHelper.getReadableDatabase().query("data", projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        // a new row of a contact takes the contact's name, as the real provider's joined view does;
        // one transaction, so that no reader sees the row without it
        db.beginTransaction();
        try {
            id = db.insert("data", null, values);
            // A row inserted without raw_contact_id becomes its own raw contact and contact here,
            // keyed by its _id. The real provider keeps raw contacts and contacts in tables of
            // their own.
            db.execSQL("UPDATE data SET raw_contact_id = coalesce(raw_contact_id, _id), contact_id = coalesce(raw_contact_id, _id),"
                    + " display_name = coalesce(display_name, (SELECT display_name FROM data d WHERE"
                    + " d.raw_contact_id = data.raw_contact_id AND d.display_name IS NOT NULL)) WHERE _id = ?",
                    new Object[] {id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("data", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("data", values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the real provider gives a MIME type for the
        // URIs it knows.
        return null;
    }
}
