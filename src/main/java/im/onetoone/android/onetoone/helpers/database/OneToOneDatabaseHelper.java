/*
 * Stores chats, their messages and attached media in one SQLite database and returns query results
 * wrapped in ChatCursor, MessagesCursor or ImagesCursor. Chats point at their newest message
 * through last_message, which two triggers keep current as messages are inserted and deleted, and
 * the chats_view joins each chat to that message for chat lists. Outgoing messages are those with
 * a null sender, incoming ones have a sender, and most status, text and translation updates find
 * messages by their jabberId rather than their row id. Message status moves through
 * DuduServiceProtocol constants via createMessage, updateMedia and the mark methods. onDowngrade
 * and clearAllData drop every table and view and rebuild an empty schema.
 */
package im.onetoone.android.onetoone.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

import java.util.ArrayList;

public class OneToOneDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "1to1.sqlite";
	/**
	 * Version 2 adds the delete trigger and chats_view; onUpgrade applies them when the stored
	 * database is at version 1.
	 */
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_CHATS = "chats";
	public static final String TABLE_CHATS_ID = "_id";
	public static final String TABLE_CHATS_RECIPIENT = "recipient";
	public static final String TABLE_CHATS_RECIPIENT_NICKNAME = "nickName";
	public static final String TABLE_CHATS_DUDU_ID = "duduId";
	public static final String TABLE_CHATS_AVATAR = "avatar";
	public static final String TABLE_CHATS_STATUS = "status";
	public static final String TABLE_CHATS_UNREAD_COUNT = "unread_count";
	/**
	 * Holds the _id of the chat's newest message by send date, or NULL once no messages remain.
	 */
	public static final String TABLE_CHATS_LAST_MESSAGE = "last_message";
	public static final String TABLE_CHATS_TRANSLATION_MODE = "translation_mode";
	public static final String VIEW_CHAT_LIST = "chats_view";
	
	            
	public static final String TABLE_MESSAGES = "messages";
	public static final String TABLE_MESSAGES_ID = "_id";
	public static final String TABLE_MESSAGES_TEXT = "msg";
	public static final String TABLE_MESSAGES_JABBER_ID = "jabberId";
	public static final String TABLE_MESSAGES_CHAT_ID = "chat_id";
	public static final String TABLE_MESSAGES_STATUS = "status";
	public static final String TABLE_MESSAGES_IS_INCOMING = "is_incoming";
	public static final String TABLE_MESSAGES_SEND_DATE = "date";
	public static final String TABLE_MESSAGES_MEDIA = "media";
	public static final String TABLE_MESSAGES_SENDER = "sender";
	/**
	 * Alias for the message status in chats_view, needed because chats also has a status column.
	 */
	public static final String VIEW_CHAT_LIST_MESSAGE_STATUS = "message_status";
	public static final String TABLE_MESSAGES_TRANSLATED_LANG = "langTr";
	public static final String TABLE_MESSAGES_TRANSLATION = "translation";

	
	public static final String TABLE_MEDIA = "media";
	public static final String TABLE_MEDIA_ID = "_id";
	public static final String TABLE_MEDIA_LOCAL_PATH = "local_path";
	public static final String TABLE_MEDIA_SOURCE_PATH = "source_path";
	
	public static final String VIEW_MEDIA = "media_view";
	
	public OneToOneDatabaseHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		

        // last_message references messages before that table is created; SQLite accepts this
        // because the reference is only resolved when rows are checked.
        String chats_table = "CREATE TABLE " +TABLE_CHATS+"("+
        		TABLE_CHATS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
        		TABLE_CHATS_RECIPIENT+" TEXT NOT NULL,"+
        		TABLE_CHATS_RECIPIENT_NICKNAME+" TEXT ,"+
        		TABLE_CHATS_DUDU_ID+" TEXT ,"+
        		TABLE_CHATS_AVATAR+" TEXT ,"+
        		TABLE_CHATS_STATUS+" INTEGER DEFAULT 0,"+
        		TABLE_CHATS_TRANSLATION_MODE+" BOOLEAN DEFAULT FALSE,"+
        		TABLE_CHATS_UNREAD_COUNT+" INTEGER DEFAULT 0,"+
        		TABLE_CHATS_LAST_MESSAGE+" INTEGER REFERENCES "+TABLE_MESSAGES+"("+TABLE_MESSAGES_ID+")"+
        		")";
        
        String messages_table = "CREATE TABLE " +TABLE_MESSAGES+"("+
        		TABLE_MESSAGES_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
        		TABLE_MESSAGES_JABBER_ID+" TEXT,"+
        		TABLE_MESSAGES_TEXT+" TEXT,"+
        		TABLE_MESSAGES_CHAT_ID+" INTEGER NOT NULL REFERENCES "+TABLE_CHATS+"("+TABLE_CHATS_ID+"),"+
        		TABLE_MESSAGES_SEND_DATE+" TIMESTAMP,"+
        		TABLE_MESSAGES_STATUS+" INTEGER,"+
        		TABLE_MESSAGES_MEDIA+" INTEGER REFERENCES "+TABLE_MEDIA+"("+TABLE_MEDIA_ID+"),"+
        		TABLE_MESSAGES_IS_INCOMING+" BOOLEAN,"+
        		TABLE_MESSAGES_SENDER+" TEXT,"+
        		TABLE_MESSAGES_TRANSLATED_LANG+" TEXT,"+
        		TABLE_MESSAGES_TRANSLATION+" TEXT"+
        		")";
        
        
        
        
        
        String media_table = "CREATE TABLE " +TABLE_MEDIA+"("+
        		TABLE_MEDIA_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
        		TABLE_MEDIA_LOCAL_PATH+" TEXT,"+
        		TABLE_MEDIA_SOURCE_PATH+" TEXT NOT NULL"+
        		")";
        
        // Inner join, so media rows that no message points at never appear in the view; each row
        // carries the owning message's chat_id and date.
        String media_view = "CREATE VIEW "+VIEW_MEDIA+" AS "+"SELECT "+TABLE_MEDIA+".*,"+TABLE_MESSAGES+"."+TABLE_MESSAGES_CHAT_ID +","+TABLE_MESSAGES+"."+TABLE_MESSAGES_SEND_DATE+
        		" FROM "+TABLE_MEDIA+
        		" INNER JOIN "+TABLE_MESSAGES+" ON "+TABLE_MESSAGES+"."+TABLE_MESSAGES_MEDIA+"="+TABLE_MEDIA+"."+TABLE_MEDIA_ID;
        
        
        db.execSQL(chats_table);
        db.execSQL(messages_table);
        db.execSQL(media_table);
        
        db.execSQL(media_view);
        
        // After each insert, the new message becomes the chat's last_message unless the chat
        // already has one with a strictly later date. Example: with dates 100 and 200 in a chat,
        // inserting 150 changes nothing, while 200 or 250 takes over, since an equal date is not
        // later.
        String trigger_req = "CREATE TRIGGER last_message_trigger " +
        	"AFTER INSERT ON "+TABLE_MESSAGES+" WHEN NOT EXISTS (SELECT "+TABLE_MESSAGES_ID+" FROM "+TABLE_MESSAGES+
        	" WHERE ("+TABLE_MESSAGES_CHAT_ID+" = NEW."+TABLE_MESSAGES_CHAT_ID+") AND ("+TABLE_MESSAGES_SEND_DATE+" > NEW."+TABLE_MESSAGES_SEND_DATE+") ) " +
        	" BEGIN " +
        	" UPDATE "+TABLE_CHATS+" SET "+ TABLE_CHATS_LAST_MESSAGE+"  = NEW."+TABLE_MESSAGES_ID +
        	" WHERE ("+TABLE_CHATS+"."+TABLE_CHATS_ID+" = NEW."+TABLE_MESSAGES_CHAT_ID+"); END";
        
        db.execSQL(trigger_req);
        
        // A fresh database gets the version 2 objects the same way an upgraded one does.
        to2Version(db);
        
	}
	
	private void to2Version(SQLiteDatabase db)
	{
		
		// After each delete, recomputes last_message as the newest remaining message of that chat;
		// when none remain the subquery is empty and last_message becomes NULL.
		String trigger_req = "CREATE TRIGGER last_message_trigger_clean " +
			"AFTER DELETE ON "+TABLE_MESSAGES +
			" BEGIN " +
			" UPDATE "+TABLE_CHATS+" SET "+ TABLE_CHATS_LAST_MESSAGE+" = " +
			" (SELECT "+TABLE_MESSAGES_ID+" FROM "+TABLE_MESSAGES+" WHERE "+TABLE_MESSAGES_CHAT_ID+" = OLD."+TABLE_MESSAGES_CHAT_ID +
			"  ORDER BY "+TABLE_MESSAGES_SEND_DATE+" DESC LIMIT 1 ) "+
			" WHERE "+TABLE_CHATS_ID+" = OLD."+TABLE_MESSAGES_CHAT_ID+"; END ";
			db.execSQL(trigger_req);
		    
		// Dropping first lets the CREATE VIEW below succeed whether or not the view already
		// exists.
		db.execSQL("DROP VIEW IF EXISTS "+VIEW_CHAT_LIST);

	    
	    
        // Gives one row per chat with a non-null last_message, joined to that message's text,
        // media, sender, status and date. Chats with no messages are left out because the WHERE
        // clause rejects a NULL last_message, even though the join condition would accept it.
        String chats_view = "CREATE VIEW "+VIEW_CHAT_LIST+" AS "+"SELECT "+TABLE_CHATS+"."+TABLE_CHATS_ID+","+
        		TABLE_CHATS+"."+TABLE_CHATS_LAST_MESSAGE+","+
        		TABLE_CHATS_RECIPIENT+","+
        		TABLE_CHATS+"."+TABLE_CHATS_STATUS+","+
        		TABLE_CHATS_DUDU_ID+","+
        		TABLE_CHATS_AVATAR+","+
        		TABLE_CHATS_TRANSLATION_MODE+","+
        		TABLE_CHATS_RECIPIENT_NICKNAME+","+
        		TABLE_MESSAGES_TEXT+","+
        		TABLE_MESSAGES_MEDIA+","+
        		TABLE_CHATS_UNREAD_COUNT+","+
        		TABLE_MESSAGES_SENDER+","+
        		TABLE_MESSAGES+"."+TABLE_MESSAGES_STATUS+" AS "+VIEW_CHAT_LIST_MESSAGE_STATUS+","+
        		TABLE_MESSAGES_SEND_DATE+
        		" FROM "+TABLE_CHATS+
        		" INNER JOIN "+TABLE_MESSAGES+" ON ("+TABLE_CHATS+"."+TABLE_CHATS_LAST_MESSAGE + " IS NULL ) OR ("+TABLE_CHATS+"."+TABLE_CHATS_LAST_MESSAGE+"="+TABLE_MESSAGES+"."+TABLE_MESSAGES_ID+")"+
        		" WHERE "+
        		TABLE_CHATS+"."+TABLE_CHATS_LAST_MESSAGE + " IS NOT NULL"+
        		" GROUP BY "+TABLE_CHATS+"."+TABLE_CHATS_ID;
        
        db.execSQL(chats_view);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only an old version of 1 is handled; any other old version leaves the schema as it is.
		switch(oldVersion)
		{
			case 1:
				to2Version(db);
				break;
		}
		
		
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{

		// Views are dropped before the tables they read from, and all stored chats, messages and
		// media are lost before onCreate rebuilds them.
		db.execSQL("DROP VIEW IF EXISTS "+VIEW_MEDIA);
		db.execSQL("DROP VIEW IF EXISTS "+VIEW_CHAT_LIST);
		
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MEDIA);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHATS);

		onCreate(db);

	}

	public ChatCursor queryChats(){
		// Newest conversation first, ordered by the date of each chat's last message.
		Cursor wrapped = getReadableDatabase().query(VIEW_CHAT_LIST, null, null, null, null, null, TABLE_MESSAGES_SEND_DATE+" DESC");
		return new ChatCursor(wrapped);
	}
	public ChatCursor getChatWithId(long chatId)
	{
		// Reads the table rather than the view, so it also finds chats that have no messages yet.
		Cursor wrapped = getReadableDatabase().query(TABLE_CHATS, null, TABLE_CHATS_ID+" = ?", 
			new String[] { String.valueOf(chatId) }, null, null, null, "1");

		return new ChatCursor(wrapped);		
	}
	
	public ChatCursor getChatWithDuduId(String duduId)
	{
		// Uses the view, so a chat with no messages is not found. The returned cursor is already
		// on its first row, or the method returns null and no cursor is left open.
		Cursor wrapped = getReadableDatabase().query(VIEW_CHAT_LIST, null, TABLE_CHATS_DUDU_ID+" = ?", 
			new String[] { String.valueOf(duduId) }, null, null, null, "1");

		ChatCursor c = new ChatCursor(wrapped);
		c.moveToFirst();

		if (c.isAfterLast()) { c.close(); c = null; }
		return c;		
	}
	
	public MessagesCursor queryMessagesForChat(long chatId)
	{
		// All messages of the chat, oldest first.
		Cursor wrapped = getReadableDatabase().query(TABLE_MESSAGES, null, TABLE_MESSAGES_CHAT_ID+" = ?", 
			new String[] { String.valueOf(chatId) }, null, null, TABLE_MESSAGES_SEND_DATE);

	    return new MessagesCursor(wrapped);
	}
	
	public MessagesCursor queryNotReadedMessagesForChat(long chatId)
	{
		// Only jabberId is selected, for incoming messages still in the received state.
		Cursor wrapped = getReadableDatabase().query(TABLE_MESSAGES, 
				
				new String[]{TABLE_MESSAGES_JABBER_ID},
				"("+TABLE_MESSAGES_CHAT_ID+" = ? ) AND ("+TABLE_MESSAGES_STATUS+" = ? )", 
			new String[] { String.valueOf(chatId),String.valueOf(DuduServiceProtocol.STATUS_MESSAGE_RECEIVED)}, null, null, null);

	    return new MessagesCursor(wrapped);
	}
	
	public MessagesCursor queryMessageFromChat(long chatId,String duduId)
	{
		Cursor wrapped = getReadableDatabase().query(TABLE_MESSAGES, 
				null,TABLE_MESSAGES_JABBER_ID+" = ? AND "+TABLE_MESSAGES_CHAT_ID+" = ? ", 
				new String[]{duduId,String.valueOf(chatId)}, null, null, TABLE_MESSAGES_SEND_DATE,"1");
		
		return new MessagesCursor(wrapped);
	}
	
	public int unreadedDialogsCount()
	{

		// Counts rows of chats_view, so a chat with a nonzero unread_count but no last message is
		// not counted.
		Cursor unreadedDialogsCursor = getReadableDatabase().query(VIEW_CHAT_LIST,null, TABLE_CHATS_UNREAD_COUNT+" > 0", null, null, null, null);

		
		int unreadedDialogsCount = 0;
		 if (unreadedDialogsCursor != null)
		 { unreadedDialogsCount = unreadedDialogsCursor.getCount(); }
		
		 if ((unreadedDialogsCursor!=null) &&(!unreadedDialogsCursor.isClosed())) 
		  unreadedDialogsCursor.close();
		 
		return unreadedDialogsCount;
	}
	
	public ChatCursor getChatForFriend(String recipient)
	{
		Cursor wrapped = getReadableDatabase().query(TABLE_CHATS, null, TABLE_CHATS_RECIPIENT+" = ?", 
			new String[] { recipient }, null, null, null, "1");

		return new ChatCursor(wrapped);
	}
	
	public long createNewChat(String recipient,String nickName,String duduId)
	{
		// Returns -1 without inserting when there is no recipient, the same value insert returns
		// when it fails.
		if (recipient == null) return -1;
		ContentValues cv = new ContentValues();
		
		cv.put(TABLE_CHATS_RECIPIENT, recipient);
		cv.put(TABLE_CHATS_DUDU_ID, duduId);
		
		if (nickName!=null)
			cv.put(TABLE_CHATS_RECIPIENT_NICKNAME, nickName);
		
		long chatId = getWritableDatabase().insert(TABLE_CHATS, null, cv);
		
		return chatId;
	}
	
	public long createMessage(String msg,long chatId,String sender,long date,String jabberId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_CHAT_ID, chatId);
		cv.put(TABLE_MESSAGES_TEXT, msg);
		if (jabberId!=null)
			cv.put(TABLE_MESSAGES_JABBER_ID, jabberId);
		
		
		// A non-null sender marks the message as incoming and received; a null sender marks it as
		// outgoing and sending.
		if (sender!=null)
		{
			cv.put(TABLE_MESSAGES_SENDER, sender);
			cv.put(TABLE_MESSAGES_SEND_DATE, date);
			cv.put(TABLE_MESSAGES_IS_INCOMING, true);
			cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_RECEIVED);
		}
		else 
		{
			cv.put(TABLE_MESSAGES_SEND_DATE, date);
			cv.put(TABLE_MESSAGES_IS_INCOMING, false);
			cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_SENDING);
		}
	
		
		
		
		// Without a jabberId the status becomes preparing, overriding the choice above for either
		// direction.
		if (jabberId == null)
		{
			cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_PREPARING);
		}		
		
		// The insert fires last_message_trigger, which may update the chat's last_message.
		return getWritableDatabase().insert(TABLE_MESSAGES, null, cv);
	}
	
	public long getMessageId(String jabberId)
	{
		
		// Returns the first matching row's id, or -1 when no message has this jabberId.
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES,new String[]{TABLE_MESSAGES_ID}, "jabberId = ?", 
				new String[]{jabberId}, null, null, null,"1");

		MessagesCursor c = new MessagesCursor(cursor);
		c.moveToFirst();
		long id = -1;
		if (!c.isAfterLast()) id = c.getId();
		c.close();
		
		return id;
	}
	
	public String getMessageText(String jabberId)
	{
		
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES,new String[]{TABLE_MESSAGES_TEXT}, "jabberId = ?", 
				new String[]{jabberId}, null, null, null,"1");

		MessagesCursor c = new MessagesCursor(cursor);
		c.moveToFirst();
		String msg =null;
		// Null when no message has this jabberId.
		if (!c.isAfterLast()) msg = c.messageText();
		c.close();
		return msg;
		
	}
	
	public void updateMessage(long messageId,String msg,String messageHistoryId)
	{
		ContentValues cv = new ContentValues();
		// Writing _id with its current value leaves the row id as it is; only the text and
		// jabberId change.
		cv.put(TABLE_MESSAGES_ID,messageId);
		cv.put(TABLE_MESSAGES_TEXT, msg);
		cv.put(TABLE_MESSAGES_JABBER_ID, messageHistoryId);
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_ID +" = ?",new String[]{String.valueOf(messageId)});	
		
	}
	
	public void setMessageJabberIdWithId(long messageId,String id)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_ID,messageId);
		cv.put(TABLE_MESSAGES_JABBER_ID, id);
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_ID +" = ?",new String[]{String.valueOf(messageId)});			
	}
	
	public void changeMessageJabberIdWithId(String oldId,String duduId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_JABBER_ID, duduId);
		// Rewrites every message carrying oldId, not just the first.
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_JABBER_ID+" = ?",new String[]{String.valueOf(oldId)});		
		
	}
	
	public void changeMessageStatus(String jabberId,int status)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_STATUS, status);
		// Applies to all messages with this jabberId; none are changed if it matches nothing.
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_JABBER_ID+" = ?",new String[]{String.valueOf(jabberId)});		
	}
	
	
	public void setChatStatus(long chatId,int status)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_STATUS, status);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ?",new String[]{String.valueOf(chatId)});		
	}
	
	public long createMedia(String sourcePath)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MEDIA_SOURCE_PATH, sourcePath);
		// The returned row id is what setMessageMedia stores on a message, and source_path must
		// not be null.
		return getWritableDatabase().insert(TABLE_MEDIA, null, cv);		
	}
	
	public void setMessageMedia(long msgId,long mediaId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_MEDIA, mediaId);
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_ID+" = ?",new String[]{String.valueOf(msgId)});				
	}
	
	public void updateMedia(long messageId,String url,String jabberId)
	{

		int mediaId = -1;
		// Finds the media row through the message's media column; if the message does not exist,
		// nothing is updated.
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[] {TABLE_MESSAGES_MEDIA},TABLE_MESSAGES_ID+" = ?",
				new String[] {String.valueOf(messageId)}, null,null, null,"1");

		cursor.moveToFirst();
		if (!cursor.isAfterLast())
		  mediaId = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGES_MEDIA));
		cursor.close();

		if (mediaId == -1) return;
				
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MEDIA_SOURCE_PATH, url);
		
		// The new url replaces the media source path and also becomes the message text, and the
		// message gets the new jabberId and moves to sending.
		getWritableDatabase().update(TABLE_MEDIA, cv, TABLE_MEDIA_ID+" = ?",new String[]{String.valueOf(mediaId)});		

		
		ContentValues cv1 = new ContentValues();
		cv1.put(TABLE_MESSAGES_JABBER_ID, jabberId);
		cv1.put(TABLE_MESSAGES_TEXT, url);
		cv1.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_SENDING);
		getWritableDatabase().update(TABLE_MESSAGES, cv1, TABLE_MESSAGES_ID+" = ?",new String[]{String.valueOf(messageId)});				
		
		
	}
	
	public int getMessageStatus(String jabberId)
	{
		// Returns -1 when no message has this jabberId.
		int status = -1;
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[] {TABLE_MESSAGES_STATUS},TABLE_MESSAGES_JABBER_ID+" = ?",
				new String[] {jabberId}, null,null, null,"1");
		
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
		  status = cursor.getInt(cursor.getColumnIndex(TABLE_MESSAGES_STATUS));
		cursor.close();
		
		return status;
	}
	
	public String getMessageSender(String jabberId)
	{
		// Null both when no message matches and when the matching message is outgoing.
		String sender = null;
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, new String[] {TABLE_MESSAGES_SENDER},TABLE_MESSAGES_JABBER_ID+" = ?",
				new String[] {jabberId}, null,null, null,"1");
		cursor.moveToFirst();
		if (!cursor.isAfterLast())
		  sender = cursor.getString(cursor.getColumnIndex(TABLE_MESSAGES_SENDER));
		cursor.close();
		
		return sender;
	}
	
	public ImagesCursor getImagesForChat(long chatId)
	{
		// Reads media_view, so only media attached to a message of this chat are returned, oldest
		// first.
		Cursor cursor = getReadableDatabase().query(VIEW_MEDIA, null,TABLE_MESSAGES_CHAT_ID+" = ?",
				new String[]{String.valueOf(chatId)}, null, null, TABLE_MESSAGES_SEND_DATE);
		// runs the query right away
		cursor.getCount();
		
		return new ImagesCursor(cursor);
	}
	
	public void setChatUnreadCount(long chatId,int newMessageCount)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_UNREAD_COUNT, newMessageCount);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ?",new String[]{String.valueOf(chatId)});			
	}
	
	public void setChatAvatar(long chatId,String avatar)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_AVATAR, avatar);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ?",new String[]{String.valueOf(chatId)});					
	}
	
	public void setChatJabberId(long chatId,String jabberId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_DUDU_ID, jabberId);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ?",new String[]{String.valueOf(chatId)});				
	}
	
	public MessagesCursor getMessagesForTranslate(long chatId,String destLang)
	{
		
		// Incoming messages not yet translated into destLang. The separate IS NULL test is needed
		// because "langTr <> ?" is neither true nor false for a NULL langTr, so untranslated
		// messages would be skipped.
		Cursor cursor = getReadableDatabase().query(TABLE_MESSAGES, 
				null,
				
				
				"("+TABLE_MESSAGES_CHAT_ID+" = ? )  AND "
				+"(("+TABLE_MESSAGES_TRANSLATED_LANG+" <>  ?) OR ("+TABLE_MESSAGES_TRANSLATED_LANG+" IS NULL)) AND ("+TABLE_MESSAGES_SENDER+" IS NOT NULL)",
				new String[]{String.valueOf(chatId),destLang}, null, null, null);
		
		return new MessagesCursor(cursor);
	}
	
	public void setChatTranslationMode(long chatId,boolean enabled)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_TRANSLATION_MODE,enabled);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ?",new String[]{String.valueOf(chatId)});				
	}
	
	public void setMessageTranslation(String jabberId,String translationText,String language)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_TRANSLATION, translationText);
		cv.put(TABLE_MESSAGES_TRANSLATED_LANG,language);
		// Updates every message with this jabberId; a later translation into another language
		// overwrites the earlier one.
		getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_JABBER_ID+" = ?",new String[]{String.valueOf(jabberId)});					
	}

	public void setStatusToAll(int status)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_CHATS_STATUS, status);
		// A null where clause updates every chat row.
		getWritableDatabase().update(TABLE_CHATS, cv, null,null);
	}

	
	/**
	 * Each deleted message fires the delete trigger, so the chat's last_message ends up NULL. An
	 * exception is printed and the count stays 0.
	 */
	private void removeMessagesForDialog(long dialogId)
	{
		int nm = 0;
		try{
		nm = getWritableDatabase().delete(OneToOneDatabaseHelper.TABLE_MESSAGES, OneToOneDatabaseHelper.TABLE_MESSAGES_CHAT_ID+" = ?", new String[] {String.valueOf(dialogId)});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Log.d("___", "deleted messages = "+nm);
	}
	
	public void removeMessages(ArrayList<String>jabberIds)
	{
		ArrayList<String> quotedList = new ArrayList<String>();
		for (String id:jabberIds)
		{
			// quotes are doubled so the id stays a single SQL literal
			quotedList.add("'"+String.valueOf(id).replace("'", "''")+"'");
		}
		String[] list = new String[quotedList.size()];
		list = quotedList.toArray(list);
		String sqlList = TextUtils.join(",", list);
		
		
		
		String req = String.format("DELETE FROM %s WHERE %s IN (%s);",TABLE_MESSAGES,TABLE_MESSAGES_JABBER_ID,sqlList);
		
		Log.d("onetoone", req);
		
		getWritableDatabase().execSQL(req);
	}
	
	public void removeDialog(long dialogId)
	{
		// The chat row is kept but, with last_message NULL, it drops out of chats_view and
		// queryChats.
		removeMessagesForDialog(dialogId);
		ContentValues cv = new ContentValues();
		cv.putNull(TABLE_CHATS_LAST_MESSAGE);
		getWritableDatabase().update(TABLE_CHATS, cv, TABLE_CHATS_ID+" = ? ",new String[]{String.valueOf(dialogId)});

	}
	
	public int markAsRead(long chatId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_READED);
		// Sets every incoming message of the chat to read, whatever its current status, and
		// returns how many rows changed.
		return getWritableDatabase().update(TABLE_MESSAGES, cv, TABLE_MESSAGES_CHAT_ID+" = ? AND "+TABLE_MESSAGES_SENDER +" IS NOT NULL", new String[]{String.valueOf(chatId)});	
	}
	
	public int markIncomingAsRead(long chatId)
	{
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_READED);
		// Unlike markAsRead, only incoming messages still in the received state are changed.
		return getWritableDatabase().update(
				TABLE_MESSAGES, 
				cv, TABLE_MESSAGES_CHAT_ID+" = ? AND "+TABLE_MESSAGES_SENDER +" IS NOT NULL AND "+TABLE_MESSAGES_STATUS+" = ? ", 
				new String[]{String.valueOf(chatId),String.valueOf(DuduServiceProtocol.STATUS_MESSAGE_RECEIVED)});	
	}
	
	public int markOutgoingAsRead(long chatId)
	{
		
		ContentValues cv = new ContentValues();
		cv.put(TABLE_MESSAGES_STATUS, DuduServiceProtocol.STATUS_MESSAGE_SENT);
		// Outgoing messages still sending or sent-unread become sent; messages in other states,
		// such as preparing, are left as they are.
		return getWritableDatabase().update(
				TABLE_MESSAGES, 
				cv, 
				TABLE_MESSAGES_CHAT_ID+" = ? AND "+
						TABLE_MESSAGES_SENDER +" IS NULL "+
						"AND ("+TABLE_MESSAGES_STATUS+" = ?  OR "+TABLE_MESSAGES_STATUS+" = ? )", 
				new String[]{String.valueOf(chatId),String.valueOf(DuduServiceProtocol.STATUS_MESSAGE_SENDING),
						String.valueOf(DuduServiceProtocol.STATUS_MESSAGE_SENT_UNREAD)});	
	}
	
	public void clearAllData()
	{
		SQLiteDatabase db = null;
		// Same drop-and-rebuild as onDowngrade; an SQLiteException part way through is printed and
		// may leave the schema partly removed.
		try{db = getWritableDatabase();
		
		db.execSQL("DROP VIEW IF EXISTS "+VIEW_MEDIA);
		db.execSQL("DROP VIEW IF EXISTS "+VIEW_CHAT_LIST);
		
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MEDIA);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_MESSAGES);
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_CHATS);
		
		
		onCreate(db);
		}
		catch (SQLiteException e)
			{
				e.printStackTrace();
			}
		

	}
	
	
}
