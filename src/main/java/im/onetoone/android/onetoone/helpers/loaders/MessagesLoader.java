/*
 * Loads the messages of one chat, given either its chat id or a friend id that
 * OneToOneDatabaseManager resolves to a chat.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

public class MessagesLoader extends SQLiteCursorLoader<MessagesCursor> {
	private String mFriendId;
	private long mChatId = -1;
	
	public MessagesLoader(Context context, String id) {
		super(context);
		
		mFriendId = id;
	}
	
	public MessagesLoader(Context context, long id) {
		super(context);
		
		mChatId = id;
	}

	@Override
	protected MessagesCursor loadCursor() {
		OneToOneDatabaseManager dbManager = OneToOneDatabaseManager.getInstance(getContext());
		
		// A loader built with a friend id resolves the chat once and keeps it. If no chat exists
		// yet, -1 stays, this load returns null, and the next load tries again.
		if(mChatId == -1) {
			mChatId = dbManager.getChatIdForFriend(mFriendId);
		}
		
		if(mChatId != -1) {
			return OneToOneDatabaseManager.getInstance(getContext()).getMessagesForChat(mChatId);
		}
		
		return null;
	}
	
}
