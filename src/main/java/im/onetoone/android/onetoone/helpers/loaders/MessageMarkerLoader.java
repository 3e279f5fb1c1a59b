/*
 * Marks a friend's chat as read. It finds the chat for the friend id, collects the jabber ids of
 * that chat's unread messages and passes them to OneToOneService.messageReaded. loadCursor always
 * returns null, so this loader supplies no data to a UI.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;
import android.util.Log;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;

import java.util.ArrayList;

public class MessageMarkerLoader extends SQLiteCursorLoader<MessagesCursor> {
	private String mFriendId = null;
	private long mChatId = -1;
	
	public MessageMarkerLoader(Context context, String id) {
		super(context);
		
		mFriendId = id;
	}

	@Override
	protected MessagesCursor loadCursor() {
		
		OneToOneDatabaseManager dbManager = OneToOneDatabaseManager.getInstance(getContext());
		
		if(mChatId == -1) {
			// The chat id is kept after the first successful lookup; a -1 result is looked up
			// again on the next load.
			mChatId = dbManager.getChatIdForFriend(mFriendId);
		}
		
		if(mChatId != -1) {
			MessagesCursor cur = OneToOneDatabaseManager.getInstance(getContext()).getNotReadedMessagesForChat(mChatId);
			cur.getCount();
			
			cur.moveToFirst();
			
			ArrayList<String> ids = new ArrayList<String>(); 
			while(!cur.isAfterLast()) {
				Log.d("Messages:", "Unreaded message: "+cur.getJabberId());
				ids.add(cur.getJabberId());
				
				cur.moveToNext();
			}
			cur.close();
			
			OneToOneService.messageReaded(mFriendId, 
					ids, getContext());
			
		}
		return null;
	}

}
