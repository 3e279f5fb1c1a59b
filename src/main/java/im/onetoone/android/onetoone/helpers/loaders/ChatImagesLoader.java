/*
 * Loads the image rows of one chat from OneToOneDatabaseManager as an ImagesCursor positioned on
 * its first row; a loader built without a chat id keeps the -1 value and loads nothing.
 */
package im.onetoone.android.onetoone.helpers.loaders;

import android.content.Context;

import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

public class ChatImagesLoader extends SQLiteCursorLoader<ImagesCursor>{
	/**
	 * -1 means no chat was given, and loadCursor then returns null without querying.
	 */
	private long mChatId = -1;
	
	public ChatImagesLoader(Context context) {
		super(context);
	}

	public ChatImagesLoader(Context context, long id) {
		super(context);
		
		mChatId = id;
	}

	@Override
	protected ImagesCursor loadCursor() {
		if(mChatId == -1) {
			return null;
		}
		
		ImagesCursor c = OneToOneDatabaseManager.getInstance(getContext()).imagesForChat(mChatId);
		c.moveToFirst();
		
		return c;
	}

}
