/*
 * Loads phone contacts that are not yet friends on the given protocol, optionally narrowed by a
 * name prefix. It first reads DATA1 of the Data rows whose DATA6 equals the protocol and
 * normalizes those values. Then it scans every phone row and collects the raw numbers whose
 * normalized form is in that set. A final query returns the phone rows whose number is NOT IN that
 * list, sorted by display name and wrapped in a ContactCursor on its first row.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.ContactCursor;

import java.util.ArrayList;

public class ContactsLoader extends SQLiteCursorLoader<ContactCursor> {
	private String mProtocol;
	private String mSearch;

	public ContactsLoader(Context context, String protocol, Bundle args) {
		super(context);

		mProtocol = protocol;
		
		if(args != null) {
			// Only the searchString key is read; a null bundle or a missing key leaves mSearch
			// null, which turns the name filter off.
			mSearch = args.getString("searchString", null);
		}
	}
	
	/**
	 * Both sides of the match pass through here, so formatting does not matter: '+1 (555)
	 * 123-4567' loses its spaces, parentheses and dash, and '+' becomes 'm', giving
	 * 'm15551234567'.
	 */
	private String normalizeNumber(String number) {
		return number.replace(" ", "")
				.replace("(", "")
				.replace(")", "")
				.replace(" ", "")
				.replace("+", "m")
				.replace("-", "");
	}

	@Override
	protected ContactCursor loadCursor() {
		Cursor c = getContext().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { 
						ContactsContract.CommonDataKinds.StructuredName._ID,
						ContactsContract.CommonDataKinds.StructuredName.DATA1 
				},
				ContactsContract.Data.DATA6 + " = ?",
				new String[] { mProtocol }, null
			);
		
		ArrayList<String> ids = new ArrayList<String>();

		while (c.moveToNext()) {
			String otoId = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
			String phoneNumber = normalizeNumber(otoId);

			ids.add(phoneNumber);
		}
		
		c.close();
		
		
		String id = "";
		for(String idx: ids) {
			id = id + idx + ",";
		}
		
		//Get all contacts
		String [] fields = ContactCursor.fields();
		Cursor cur = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, fields, ContactsContract.Data.MIMETYPE + " = ?", new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		cur.moveToFirst();
		
		
		String friendNumbers = "(";
		while (cur.isAfterLast() == false) {
			String number = cur.getString(cur
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			number = normalizeNumber(number);
			int index = ids.indexOf(number);
			if(index != -1) {
				if(friendNumbers.length() != 1) {
					friendNumbers +=",";
				}
				
				// The raw number is quoted, not the normalized one, because the NOT IN test
				// compares against the NUMBER column as it is stored; with no matches the list
				// stays '()'.
				friendNumbers+="'"+cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))+"'";
			}
			cur.moveToNext();
		}
		cur.close();
		
		friendNumbers += ")";
		
		String whereClause = "";
		String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		if(mSearch != null) {
			whereClause = " AND (display_name LIKE ?)";
			selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mSearch + "%" };
		}
		
		Cursor cur2 = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				fields, ContactsContract.Data.MIMETYPE + 
				" = ? AND "+
				ContactsContract.CommonDataKinds.Phone.NUMBER+" NOT IN " +
				friendNumbers+ whereClause, 
				selectionArgs, 
				ContactsContract.Data.DISPLAY_NAME + " ASC");
		
		cur2.moveToFirst();
		
		return new ContactCursor(cur2);
	}
}
