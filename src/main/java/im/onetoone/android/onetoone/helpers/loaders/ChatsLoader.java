/*
 * Loads chats from OneToOneDatabaseManager: a single chat when built with an id, otherwise the
 * full chat list.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

public class ChatsLoader extends SQLiteCursorLoader<ChatCursor> {
	/**
	 * Package-private. -1 makes loadCursor call getChatList, and any other value goes to getChat,
	 * so a real chat id of -1 could not be loaded on its own.
	 */
	long mChatId = -1;

	public ChatsLoader(Context context) {
		super(context);
	}
	
	public ChatsLoader(Context context, long id) {
		super(context);
		
		mChatId = id;
	}

	@Override
	protected ChatCursor loadCursor() {
		if(mChatId != -1) {
			return OneToOneDatabaseManager.getInstance(getContext()).getChat(mChatId);
		} else {
			return OneToOneDatabaseManager.getInstance(getContext()).getChatList();
		}
	}

}
