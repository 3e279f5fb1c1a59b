/*
 * Loads friends, meaning contact Data rows whose DATA6 equals the protocol, as a FriendCursor
 * sorted by display name. Without a search string, one query returns all of them. With a search
 * string, all rows are read, names are matched word by word in Java, and a second query fetches
 * only the matching _id values. Each result cursor is filled and gets the loader's observer before
 * it is wrapped.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.FriendCursor;

import java.util.ArrayList;

public class FriendsLoader extends SQLiteCursorLoader<FriendCursor> {
	private String mProtocol;
	private String mSearch;

	public FriendsLoader(Context context, String protocol) {
		super(context);

		mProtocol = protocol;
	}
	
	public FriendsLoader(Context context, String protocol, String search) {
		super(context);
		
		mProtocol = protocol;
		mSearch = search;
	}
	
	/**
	 * Public lookup of a single friend: DATA6 must equal the protocol and DATA1 must equal duduId;
	 * mSearch plays no part here.
	 */
	public FriendCursor loadCursor(String duduId) {
		String [] fields = FriendCursor.fields();
		Cursor c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				fields, 
				ContactsContract.Data.DATA6+" = ? AND "+ContactsContract.Data.DATA1+" = ? ",
				new String[] { mProtocol,duduId }, 
				null);		

		if(c != null) {
			c.moveToFirst();
			// Calling getCount runs the query and fills the cursor window now, on the loading
			// thread, rather than later on the caller's.
			c.getCount();
			// This lets the loader's observer hear of changes to the contacts data behind the
			// cursor.
			c.registerContentObserver(getObserver());
		}
		
		return new FriendCursor(c);
	}

	@Override
	protected FriendCursor loadCursor() {
		Cursor c = null;
		//Если не передается параметр строки для поиска, то выдаем полный список имен друзей 
		if (TextUtils.isEmpty(mSearch)==true){
			String [] fields = FriendCursor.fields();
			c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					fields, 
					ContactsContract.Data.DATA6+" = ? ", 
					new String[] { mProtocol }, 
					 ContactsContract.Data.DISPLAY_NAME + " ASC");	
		}
		else{
			//если необходимо оставить только те имена в списке, которые начинаются с введеной с клавиатуры строки mSearch, то сначала выбираем все записи
			String [] fields = FriendCursor.fields();
			c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					fields, 
					ContactsContract.Data.DATA6+" = ? ", 
					new String[] { mProtocol }, 
					 ContactsContract.Data.DISPLAY_NAME + " ASC");
			
			// анализируем список и находим строки которые подходят под строку mSearch 
			//ищем нужные строки и сохраняем их (точнее их ._ID) в arrayList  
			ArrayList<Integer> arrayList = new ArrayList<Integer>();
			int CursorIndex = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int CursorIndexID = c.getColumnIndex("_id");
			while (c.moveToNext()==true){
				String name_in_Lis = c.getString(CursorIndex).toLowerCase().trim();
				//каждое Имя в списке разбиваем на слова разделенные пробелами
				String[] currentWords = name_in_Lis.split(" ");
				//каждое слово в Имени сравниваем с искомой строкой и если она подходит, то сохраняем этого остудника списка в ArrayList 
				for (int i = 0; i < currentWords.length; i++) {
					// A name matches when any space-separated word starts with the lowercased
					// search text. For 'pe', 'Anna Petrova' matches through 'petrova' and 'Ivan
					// Ope' does not. The break stops one row being added twice.
					if (currentWords[i].startsWith(mSearch.toLowerCase())==true) {
		                int id = c.getInt(CursorIndexID);
		                arrayList.add(id);
		                break;
		            }
				}
			}
			//формируем условие запроса для найденных записей зная из ._ID
			String conditionWhereIn="";
			// Joins the ids with a comma after every id but the last, so [4, 9, 12] gives
			// '4,9,12'; with no matches the clause becomes 'IN ()'.
			for(int i =0; i<arrayList.size(); i++){
				if(i==arrayList.size()-1){
					conditionWhereIn=conditionWhereIn.concat(String.valueOf(arrayList.get(i)));
				}
				else{
					conditionWhereIn=conditionWhereIn.concat(String.valueOf(arrayList.get(i))+",");
				}
			}
			//получаем из записей для таблицы, в базе в переменную с - список контactов с отфильтрованными именами
			c.close();
			c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
					fields, 
					ContactsContract.Data.DATA6+" = ? AND "+ContactsContract.Data._ID+" IN (" + conditionWhereIn+") ",
					new String[] { mProtocol }, 
					 ContactsContract.Data.DISPLAY_NAME + " ASC");		
	
		}
		if(c != null) {
			c.moveToFirst();
			c.getCount();
			c.registerContentObserver(getObserver());
		}
		
		return new FriendCursor(c);
	}
}
