/*
 * Sends each message that getMessagesForTranslate returns for the friend's chat and target
 * language to OneToOneService.translateMessage, one call per message with its text and jabber id.
 * loadCursor returns null, so these calls are its only effect.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;

public class MessageTranslator extends SQLiteCursorLoader<MessagesCursor> {

	private String mFriendId;
	private String mLangTo;

	public MessageTranslator(Context context, String id, String langTo) {
		super(context);
		
		mFriendId = id;
		mLangTo = langTo;
	}

	@Override
	protected MessagesCursor loadCursor() {
		OneToOneDatabaseManager dbManager = OneToOneDatabaseManager.getInstance(getContext());
		
		// The chat id is looked up again on every load and is not stored.
		long chatId = dbManager.getChatIdForFriend(mFriendId);
		
		MessagesCursor cur = dbManager.getMessagesForTranslate(chatId, mLangTo);
		
		cur.moveToFirst();

		while(!cur.isAfterLast()) {
			String msg = cur.messageText();
			String jabberId = cur.getJabberId();

			OneToOneService.translateMessage(msg, mLangTo, jabberId, getContext());

			cur.moveToNext();
		}
		
		cur.close();
		
		return null;
	}
	
}
