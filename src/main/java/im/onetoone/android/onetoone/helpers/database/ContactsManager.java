/*
 * Links phone contacts to "1to1" IM identities through the Android contacts provider.
 * updateContacts matches each id from a server JSON reply to a local raw contact by phone number,
 * then updateIMContactField attaches an IM data row to that contact unless one already exists. The
 * two static queries read back the ids already attached: one returns them as a list, the other
 * returns the phone numbers that still have no such id. Every cursor opened here is closed before
 * its method returns.
 */
package im.onetoone.android.onetoone.helpers.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsManager {
	
	/**
	 * Only used to get the ContentResolver in updateContacts; the static methods take their own
	 * Context instead.
	 */
	Context mContext;
	
	public ContactsManager(Context context)
	{
		mContext = context;
	}
	
	private void updateIMContactField(ContentResolver cr,String localNumberId,String duduId)
	{
		// Looks for an existing IM row with this id under any contact, not just this one, so one
		// id is attached to at most one contact by this method.
		Cursor currentUsers = cr.query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID },
				Im.CUSTOM_PROTOCOL + " = ? AND " + Im.DATA1 +" = ?" , new String[] { "1to1",duduId}, null);
		
		boolean found = currentUsers.getCount()>0;
		currentUsers.close();
		if (found) return;
		
		ContentValues values =  new ContentValues();
		
		// The raw contact id must be decimal text, because Integer.parseInt throws on anything
		// else.
		values.put(Data.RAW_CONTACT_ID ,  Integer.parseInt(localNumberId));
		values.put(Data.MIMETYPE,Im.CONTENT_ITEM_TYPE);
		values.put(Im.TYPE, Im.TYPE_CUSTOM);
		values.put(Im.LABEL, "1to1");
		values.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
		values.put(Im.CUSTOM_PROTOCOL, "1to1");
		values.put(Im.DATA1, duduId);

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		ops.add(ContentProviderOperation.newInsert(
		Data.CONTENT_URI)
		.withValues(values)
		.build());

		

		// A failed insert is only printed, so the caller gets no signal that the contact was not
		// updated.
		try{
			  cr.applyBatch(ContactsContract.AUTHORITY, ops);
			  }
			 catch(Exception e)
			 {
				 e.printStackTrace();
			 }
	}
	
	/**
	 * Each element of the "users" array must have an "id" field, and users maps that id to the
	 * phone number it was derived from.
	 */
	public void updateContacts(JSONObject contactsObject,HashMap<String,String> users) throws JSONException
	{
		JSONArray users_ids = contactsObject.getJSONArray("users");
		if ((users_ids==null) || (users_ids.length()==0)) return;
		ContentResolver cr = mContext.getContentResolver();
		for (int i=0;i<users_ids.length();i++)
		{
			String duduId = users_ids.getJSONObject(i).getString("id");			
			String number = users.get(duduId);
			
			// Matches the number exactly as stored, so "+1 555 1234" in the map does not match a
			// stored "+15551234".
			Cursor contacts =
			cr.query(
			Phone.CONTENT_URI,
			new String[] { Phone.RAW_CONTACT_ID },
			Phone.NUMBER + " = ?" , new String[] { number}, null);
			
			// Only the first matching raw contact gets the IM row; other contacts with the same
			// number are left alone.
			contacts.moveToFirst();
			if (!contacts.isAfterLast())
			{
				String localId = contacts.getString(0);
				updateIMContactField(cr,localId,duduId);
				
			}
			contacts.close();
		}
		
	}
	
	/**
	 * DATA6 is the column behind Im.CUSTOM_PROTOCOL and DATA1 is the IM handle, so this returns
	 * every id attached with the "1to1" protocol, duplicates included.
	 */
	public static ArrayList<String> wellKnownUsers(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor currentUsers = cr.query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Im.DATA1},
						Im.DATA6 + " = ?"  , new String[] { "1to1"}, null);
		
		
		ArrayList<String> exists = new ArrayList<String>();
		while (currentUsers.moveToNext())
		{
			String existing = currentUsers.getString(1);
			exists.add(existing);
		}
		currentUsers.close();
		return exists;
	}
	
	/**
	 * Returns a map from derived id ("m" plus the digits) to the phone number as stored, for
	 * numbers whose id is not yet attached to any contact.
	 */
	public static HashMap<String,String> notReachedUsersMap(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		Cursor currentUsers = cr.query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Im.DATA1},
						Im.DATA6 + " = ?"  , new String[] { "1to1"}, null);
		
		
		ArrayList<String> exists = new ArrayList<String>();
	    String where = "(";
	    
		while(currentUsers.moveToNext()) {
			String existing = currentUsers.getString(1);
			exists.add(existing);
			
			// Turns an id back into a number by replacing every "m", e.g. "m15551234" becomes
			// "+15551234" for the NOT IN filter.
			String jid = existing.replace("m", "+");
			
			
			if (where.length() != 1) {
				where += ",";
			}
			
			// quotes are doubled so the number stays a single SQL literal
			where += "'" + jid.replace("'", "''") + "'";
		}
		where += ")";
		currentUsers.close();
		Cursor phones = cr.query(Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DATA6,ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME },
				ContactsContract.Data.MIMETYPE +"= ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " NOT IN "+where, new String[] {"vnd.android.cursor.item/phone_v2"}, null);
		HashMap<String,String>result = new HashMap<String,String>(phones.getCount());
		if (phones.getCount()>0)
		{
			int count = 0;
			while (phones.moveToNext()) {
				String sourceNumber = phones.getString(0);
				String number = sourceNumber;
				if (number!= null)
				 {
					// Strips formatting and prefixes "m": "+1 (555) 123-4567" becomes
					// "m15551234567"; the exists check catches numbers stored in a form the NOT IN
					// text did not match.
					number = number.replace("+", "").replace("-", "").replace(" ", "").replace(")", "").replace("(", "");
					count++;
					String duduId = "m"+number;
					// Two numbers that strip to the same id keep only the last one read, since put
					// replaces the earlier value.
					if (!exists.contains(duduId)) result.put(duduId, sourceNumber);
				 }
		     
			}	
		}
		phones.close();
		return result;
	}
	
	private String normalizeNumber(String numberToNormalize) 
    {
		numberToNormalize = numberToNormalize.replace("-", "").replace(" ", "").replace(")", "").replace("(", "");
        return numberToNormalize;
            }

}
