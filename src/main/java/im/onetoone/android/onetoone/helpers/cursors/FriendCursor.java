/*
 * Wraps contacts-provider data rows for app friends, where data1 holds the friend id. Some getters
 * read only the row. displayName falls back to the app's chat caption, and getStatus and getAvatar
 * consult OneToOneDatabaseManager. getNameByJid runs a separate one-off query that matches data6 =
 * "1to1" and data1 = jid.
 */
package im.onetoone.android.onetoone.helpers.cursors;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import im.onetoone.android.helpers.CursorHelper;
import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

public class FriendCursor extends CursorHelper {
    public FriendCursor(Cursor a_cursor) {
        super(a_cursor);
    }

    public String displayName() {
        String name = getStringValue(ContactsContract.Data.DISPLAY_NAME);
        // When the contact name is empty, the name comes from the caption of the friend's chat.
        // getCaption uses getDisplayName rather than this method, so the fallback does not
        // recurse.
        if (name == null || name.isEmpty()) {
            OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(OneToOneApplication.getApplication());
            if (db != null) {
                long chatId = db.getChatIdForFriend(friendId());
                ChatCursor cursor = db.getChat(chatId);
                if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
                    name = cursor.getCaption(db.getContext());
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    public String friendId() {
        // In ContactsContract, Phone.NUMBER is the data1 column, so friendId and getPhone read the
        // same value.
        return getStringValue("data1");
    }

    public static String[] fields() {
        return new String[]{ContactsContract.Data._ID ,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
    }

    public int getStatus() {
        // Returns 0 when no database manager instance is available.
        int status = 0;
        OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(null);
        if (db != null) {
            status= db.getUserStatus(db.getChatIdForFriend(friendId()));
        }
        return status;
    }

    public String getAvatar(){
        String avatar = null;
        OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(null);
        if (db != null) {
            avatar= db.getAvatarForUser(friendId());
        }
        // The avatar stored in the app database takes precedence; the contact's photo URI is used
        // only when that avatar is null or empty.
        if (avatar == null || avatar.isEmpty()) {
            avatar = getStringValue(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
        }
        return avatar;
    }

    public String getPhone() {
        String phone = getStringValue(ContactsContract.CommonDataKinds.Phone.NUMBER);
        // Every 'm' becomes '+', e.g. "m15551234" becomes "+15551234". A null or empty value gives
        // "".
        return TextUtils.isEmpty(phone) ? "" : phone.replace("m", "+");
    }

    public String getDisplayName() {
        return getStringValue(ContactsContract.Data.DISPLAY_NAME);
    }

    @Override
    public void close(){
        super.close();
    }

    public static String getNameByJid(Context a_context, String a_jid) {
        String[] fields = FriendCursor.fields();
        Cursor cursor = a_context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, fields,
                "data6 = ? AND data1 = ? ",
                new String[]{
                        "1to1",
                        a_jid
                }, null);
        // The jid is the fallback name when the cursor is null, has no match, or the name is
        // empty. The cursor is closed on each non-null path.
        String name = a_jid;
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            cursor.close();
            if (TextUtils.isEmpty(name)) {
                name = a_jid;
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return name;
    }
}
