/*
 * Keeps one shared manager that stores chats, messages and media for a messaging client through a
 * database helper, and reports most changes to the rest of the app as broadcast intents. Data
 * comes in as JSON dialogs and contact lists from a server, or as single messages keyed by a
 * server-side message id. For each one the manager finds or creates the chat for the peer id,
 * skips a message whose id that chat already holds, links a media row when the text is a photo
 * link, and updates status or read state. Methods that return a cursor leave it to the caller to
 * close, while single-value lookups close their own cursors. Change broadcasts go only to this
 * app's package, and the unread-counter broadcast is sticky.
 */
package im.onetoone.android.onetoone.helpers.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;

import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.cursors.FriendCursor;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed only through getInstance, so the whole process shares one helper and one context.
 */
public class OneToOneDatabaseManager {
	
    /**
     * Created once in the constructor; every table read and write below goes through it, except
     * the contacts lookup in getNickName.
     */
    private OneToOneDatabaseHelper mHelper;
    /**
     * Set from getInstance, which always passes the application object, so the static instance
     * holds no activity.
     */
    private Context  mContext;
    
    /**
     * Broadcast actions sent by this class; any extras travel in a Bundle under the key "params".
     */
    public static final String ACTION_NEW_CHAT = "im.onetoone.action.NEW_CHAT";
    public static final String ACTION_NEW_MESSAGE = "im.onetoone.action.NEW_MESSAGE";
    public static final String ACTION_MESSAGE_UPDATED = "im.onetoone.action.MESSAGE_UPDATED";
    public static final String ACTION_CHAT_UPDATED = "im.onetoone.action.CHAT_UPDATED";
    public static final String ACTION_CHAT_REMOVED = "im.onetoone.action.CHAT_REMOVED";
    /**
     * Sent sticky and with no extras, so the last one stays available to receivers that register
     * after it was sent.
     */
    public static final String ACTION_UPDATE_UNREAD_COUNTERS = "im.onetoone.action.UPDATE_UNREAD_COUNTER";
    
    public Context getContext() {
		return mContext;
	}

	private OneToOneDatabaseManager(Context a_context) {
        mContext = a_context;
        mHelper = new OneToOneDatabaseHelper(mContext);
    }
    
    private static OneToOneDatabaseManager sInstance = null;
    
    /**
     * The argument is ignored: the first call builds the instance on the application object, and
     * later calls return that same instance.
     */
    public static OneToOneDatabaseManager getInstance(Context a_context) {
        if (sInstance == null) {
            sInstance = new OneToOneDatabaseManager(OneToOneApplication.getApplication());
        }

        return sInstance;
    }
    
    /**
     * Returns an open cursor that the caller must close.
     */
    public ChatCursor getChatList() {
        return mHelper.queryChats();
    }
    
    public MessagesCursor getMessagesForChat(long a_chatId) {
        return mHelper.queryMessagesForChat(a_chatId);
    }
    
    public MessagesCursor getNotReadedMessagesForChat(long a_chatId) {
        return mHelper.queryNotReadedMessagesForChat(a_chatId);
    }
    
    /**
     * Moves to the first row; an empty result is closed here and reported as null, so a non-null
     * return always has a current row and must be closed by the caller.
     */
    public ChatCursor getChat(long a_chatId) {
        ChatCursor chat = mHelper.getChatWithId(a_chatId);
        
        if (chat == null) {
            return null;
        }
        
        chat.moveToFirst();
        
        if (chat.isAfterLast()) {
            chat.close();
            return null;
        }
        return chat;
    }
    
    /**
     * Reads the recipient id and closes the cursor; gives null when the chat id matches no row.
     */
    public String getChatRecipient(long a_chatId) {
    	ChatCursor chat = getChat(a_chatId);
    	
    	if (chat == null) {
    		return null;
    	}
    	
    	String id = chat.getRecipientId();
    	chat.close();
    	
    	return id;
    }
    
    /*
     * Find the chat id with specified friend id
     */
    public long getChatIdForFriend(String a_friendId) {
        // -1 means "no chat" and is returned for a null friend id, a null cursor or an empty
        // result.
        long chatId = -1;
        
        if (a_friendId != null) {
            ChatCursor chat = mHelper.getChatForFriend(a_friendId);
            if (chat != null) {
                chat.moveToFirst();
                if (!chat.isAfterLast()) {
                    chatId = chat.getId();
                }
                chat.close();
            }
        }
        return chatId;
    }
    
    
    /**
     * Any result other than -1 counts as success and triggers a chat-list broadcast plus a refresh
     * of the sticky unread counter.
     */
    private long createNewChat(String a_recipient, String a_nickName, String a_duduId) {
    	long result = mHelper.createNewChat(a_recipient, a_nickName, a_duduId);
        
        if (result != -1) {
            sendNotification(ACTION_NEW_CHAT, null);
            sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
        }
        
        return result;
    }
    
    /**
     * Stores an outgoing text with a null sender and a null server id, creating the recipient's
     * chat first when none exists; the broadcast marks it as not incoming.
     */
    public long createMessage(String a_text, String a_recipient, String a_nickname, long a_time) {
        long chatId = getChatIdForFriend(a_recipient);
        if ( chatId == -1) {
            // The nickname is used only here, when the chat does not exist yet.
            chatId = createNewChat(a_recipient, a_nickname, null);
        }
        
        long newMessageId = mHelper.createMessage(a_text, chatId, null, a_time, null);
        if (newMessageId != -1) {
            Bundle params = new Bundle(); 
            params.putString("text", a_text); 
            params.putString("receiver", a_recipient);
            params.putLong("id", newMessageId);
            params.putBoolean("isIncom", false);
            
            sendNotification(ACTION_NEW_MESSAGE, params);
        }
        
        return newMessageId;
    }
    
    /**
     * Stores an outgoing media message whose text is the media source, then creates a media row
     * for that source and links it to the message.
     */
    public long createMediaMessage(String a_src, String a_recipient, long a_time, String a_jabberJd) {
        long chatId = getChatIdForFriend(a_recipient);
        if ( chatId == -1) {
            chatId = createNewChat(a_recipient, null, null);
        }
        
        long messageId = mHelper.createMessage(a_src, chatId, null, a_time, a_jabberJd);
        if (messageId != -1) {
            long mediaID = mHelper.createMedia(a_src);
            mHelper.setMessageMedia(messageId, mediaID);
            Bundle params = new Bundle(); 
            params.putString("text", a_src); 
            params.putString("receiver", a_recipient);
            params.putLong("id", messageId);
            // Only a message without a server id gets a status extra, the preparing status; a
            // message created with an id is broadcast with no status.
            if (a_jabberJd == null) {
                params.putInt("status", DuduServiceProtocol.STATUS_MESSAGE_PREPARING);
            }
            sendNotification(ACTION_NEW_MESSAGE, params);
        }

        return messageId;
    }
    
    /**
     * Rewrites the source and server id of an existing message, then broadcasts it again as a new
     * message rather than an update, with the same extras as createMediaMessage minus the status.
     */
    public void updateMediaId(long messageId, String a_src, String a_jabberJd, String recipient) {
        mHelper.updateMedia(messageId, a_src, a_jabberJd);
        Bundle params = new Bundle(); 
        params.putString("text", a_src); 
        params.putString("receiver", recipient);
        params.putLong("id", messageId);
        sendNotification(ACTION_NEW_MESSAGE, params);
    }
    
    /**
     * True only when the whole text is one http or https photo link on the fixed CDN host pattern,
     * ending in a size segment such as /w160h160.jpg; matches() needs the entire input, so a link
     * with words around it does not count.
     */
    private boolean isImage(String a_messageText) {
        String reg = "https?:\\/\\/cdn\\-[a-z0-9]{3,}\\.media\\.example\\/photo\\/[-_a-z0-9]+\\/\\d+\\/\\w\\d+h\\d+\\.\\w+";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(a_messageText);
        return m.matches(); 
    }
    
    /**
     * Inserts a message the server already knows, unless this chat already holds one with the same
     * server id. In that case the existing row id is returned and nothing is written, not even the
     * status.
     */
    public long createMessage(String a_text,
                              long a_chatId, 
                              String a_sender, 
                              long a_time,
                              int a_status,
                              String a_jabberId) {
        long result = (getMessageFromChat(a_chatId, a_jabberId));
        if (result == -1) {
            result = mHelper.createMessage(a_text, a_chatId, a_sender, a_time, a_jabberId);
            if (result != -1) {
                long mediaId = -1;
                if (isImage(a_text)) { 
                    mediaId = mHelper.createMedia(a_text);
                }
                if (mediaId != -1) {
                    mHelper.setMessageMedia(result, mediaId);
                }
                sendNotification(ACTION_NEW_MESSAGE, null);
                sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
            }
            // Runs after the insert attempt even if the insert failed; setMessageStatus ignores a
            // null id and writes nothing when the status is already the same.
            setMessageStatus(a_jabberId, a_status);
        }

        return result;
    }
    
    /**
     * Turns one server message object into a call to the status-taking createMessage. A missing or
     * wrongly typed text, added, sender.id or jabber_id field throws JSONException, which is
     * caught and ignored, so that message is not stored.
     */
    public void createMessage(JSONObject a_message, long a_chatId, String a_myJID) {
        try {
            String mssgText = a_message.getString("text");
            long timeAdded = a_message.getLong("added");
            String sender = a_message.getJSONObject("sender").getString("id");
            
            boolean isIncoming = true;
            
            // Comparing the sender with the local user's id is what separates own messages from
            // incoming ones.
            if (sender.equals(a_myJID)) {
                isIncoming = false;
            }
            
            // An absent or null read field leaves 0, which the branches below treat as unread.
            long timeRead = 0;
            if (!a_message.isNull("read")) {
                timeRead = a_message.getLong("read");
            }
            
            // Status codes as set here: own message read 2, own unread 6, incoming read 5,
            // incoming unread 3. Own messages are stored with a null sender.
            int status = 0; 
            if (!isIncoming) {
                sender = null;
                if (timeRead > 0) {
                    status = DuduServiceProtocol.STATUS_MESSAGE_SENT;
                } else {
                    status = DuduServiceProtocol.STATUS_MESSAGE_SENT_UNREAD;
                }
            } else {
                if (timeRead > 0) {
                    status = DuduServiceProtocol.STATUS_MESSAGE_READED;
                } else {
                    status = DuduServiceProtocol.STATUS_MESSAGE_RECEIVED;
                }
            }
            
            String jabberId = a_message.getString("jabber_id");
            createMessage(mssgText, a_chatId, sender, timeAdded, status, jabberId);
        } catch (JSONException e) {
        }
    }
    
    
    /**
     * Stores an incoming message keyed by its server id. If any message already carries that id,
     * its text is overwritten first and an update is broadcast. A new row is then inserted only if
     * the sender's chat has no message with that id. So an edited message already in the same chat
     * returns its old row id, and no new row is added.
     */
    public long createMessage(String a_text, 
    		String a_sender, 
            long a_time,
            String a_duduId) {
        long chatId = getChatIdForFriend(a_sender);
        if (chatId == -1) {
            chatId = createNewChat(a_sender, null, null);
        }
        
        long oldMessageId = mHelper.getMessageId(a_duduId);
        if (oldMessageId != -1) {
            mHelper.updateMessage(oldMessageId, a_text, a_duduId);
            sendNotification(ACTION_MESSAGE_UPDATED, null);
        }
      
        long result = getMessageFromChat(chatId, a_duduId);
        if (result == -1) {
            result = mHelper.createMessage(a_text, chatId, a_sender, a_time, a_duduId);
            if (result != -1) {
                long mediaId = -1;
                if (isImage(a_text)) { 
                    mediaId = mHelper.createMedia(a_text);
                }
                if (mediaId != -1) {
                    mHelper.setMessageMedia(result, mediaId);
                }

                Bundle params = new Bundle(); 
                params.putString("text", a_text); 
                params.putString("receiver", a_sender);
                params.putString("jabberId", a_duduId);
                params.putLong("id", result);
                params.putBoolean("isIncom", true);
                sendNotification(ACTION_NEW_MESSAGE, params);
                sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
            }
        }
        
        return result;        
    }
    
    /**
     * Setting the package keeps the intent inside this app; extras, when given, go under "params".
     */
    private void sendNotification(String a_notify, Bundle a_params) {
        Intent intent = new Intent(a_notify);
        intent.setPackage(mContext.getPackageName());
        if (a_params != null) {
            intent.putExtra("params", a_params);
        }
        
        mContext.sendBroadcast(intent);
    }
    
    /**
     * The system keeps the latest sticky intent, so a receiver that registers later gets it at
     * once.
     */
    private void sendStickyNotification(String a_notify) {
        Intent intent = new Intent(a_notify);
        
        mContext.sendStickyBroadcast(intent);
    }
    
    /**
     * Imports one dialog: finds or creates the recipient's chat, stores the dialog id as the
     * chat's server id, the unread counter and the avatar link, broadcasts, then stores the
     * embedded message. A missing required field stops the rest of these steps and only prints the
     * stack trace; steps already done stay written.
     */
    public void createChat(JSONObject a_dialog, String a_myJID) {
        try {
            JSONObject owner = a_dialog.getJSONObject("recipient");

            String ownerId = owner.getString("id");
            long chatId = -1;
            
            ChatCursor cursor = mHelper.getChatForFriend(ownerId);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                chatId = cursor.getId();
            }
            cursor.close();
            
            String jabberId = a_dialog.getString("id");
            
            // A new chat takes its name from fullname, or from the device contacts when fullname
            // is null.
            if (chatId == -1 ) {
                chatId = createNewChat(ownerId, 
                                owner.isNull("fullname")? 
                                        getNickName(ownerId) : owner.getString("fullname"),
                                jabberId);
            } else {
                mHelper.setChatJabberId(chatId, jabberId);
            }
            
            int unreadCount = a_dialog.getInt("counter_unread");
            mHelper.setChatUnreadCount(chatId, unreadCount);
            
            JSONObject jObj = null;
            JSONObject avatar = null;
            String avatarString = null;
            // The link is read from avatar.w160h160.link; a null at any level leaves avatarString
            // null, and that null is still passed to setChatAvatar.
            if (!owner.isNull("avatar")) {
                avatar = owner.getJSONObject("avatar");

                if ((avatar != null) && (!avatar.isNull("w160h160"))) { 
                    jObj = avatar.getJSONObject("w160h160");
                    if ((jObj != null) && (!jObj.isNull("link"))) {
                        avatarString = jObj.getString("link");
                    }
                } 
            } 
            mHelper.setChatAvatar(chatId, avatarString);
            sendNotification(ACTION_CHAT_UPDATED, null);
            sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
            JSONObject message = a_dialog.getJSONObject("message");
            // The JSON createMessage decides whether the message is own or incoming by comparing
            // its sender with a_myJID.
            createMessage(message, chatId, a_myJID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Finds a device contact data row whose DATA6 is "1to1" and whose phone number field equals
     * the given id, and returns the first match's display name, or null when there is none.
     */
    public String getNickName(String ownerId) {
        // Универсальная колонка, которая всегда будет именем                                                               	
    	Cursor cursor=mContext.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI, 
                new String[] {Contacts.DISPLAY_NAME},
                Data.DATA6 + " = ? AND " + Phone.NUMBER + " = ? ", 
                new String[] {"1to1", ownerId}, 
                null);
    	
    	FriendCursor f = new FriendCursor(cursor);
    	f.moveToFirst();
    	String result = null;
    	if (!f.isAfterLast()) {
    		result = f.displayName();
    	}
    	
    	f.close();
    	return result;
    }
    
    /**
     * Returns the row id of the message in this chat with this server id, or -1; the cursor is
     * closed here.
     */
    private long getMessageFromChat(long a_chatId, String a_jabberId) {
        MessagesCursor cur = mHelper.queryMessageFromChat(a_chatId, a_jabberId);
        
        cur.moveToFirst();
        long result = -1;
        if (!cur.isAfterLast()) {
            result = cur.getId();
        }
        cur.close();
        
        return result;
    }
    
    /**
     * Gives a server id to a message found by its local row id.
     */
    public void setMessageJabberId(long a_messageId, String a_historyId) {
        mHelper.setMessageJabberIdWithId(a_messageId, a_historyId);
        sendNotification(ACTION_MESSAGE_UPDATED, null);
    }
    
    /**
     * Moves the message that carries the old server id over to the new one.
     */
    public void changeMessageJabberId(String a_oldId, String a_historyId) {
        mHelper.changeMessageJabberIdWithId(a_oldId, a_historyId);
        sendNotification(ACTION_MESSAGE_UPDATED, null);
    }
    
    /**
     * The broadcast carries the server id, the new status and, as "receiver", the sender the
     * helper has stored for that message.
     */
    public void setMessageStatus(String a_duduId, int a_status) {
        if (a_duduId == null) {
            Log.e("OneToOne", "Invalid message id");
            return;
        }

        int status = mHelper.getMessageStatus(a_duduId);
        // An unchanged status writes nothing and sends no broadcast.
        if (status == a_status) {
            return;
        }
        
        mHelper.changeMessageStatus(a_duduId, a_status);
        String sender = mHelper.getMessageSender(a_duduId);

        Bundle params = new Bundle();
        params.putString("id", a_duduId);
        params.putInt("status", a_status);
        params.putString("receiver", sender);
        sendNotification(ACTION_MESSAGE_UPDATED, params);
    }
    
    /**
     * Looks the chat up by using the given id as a friend id, and deletes it when the cursor's id
     * is non-zero. The chat-list and counter broadcasts are sent whether or not anything was
     * removed.
     */
    public void removeDialog(String a_dlgId) {
        ChatCursor c = mHelper.getChatForFriend(a_dlgId);
        long chatId = c.getId();
        if ( chatId != 0) {
            mHelper.removeDialog(chatId);
        }
        c.close();
        sendNotification(ACTION_NEW_CHAT, null);
        sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
    }
    
    /**
     * For a positive chat id this marks the chat's messages read and sets its stored unread
     * counter to 0; both broadcasts are sent in every case.
     */
    public void readDialogByUserId(String userId) {
        ChatCursor c = mHelper.getChatForFriend(userId);
        
        long chatId = c.getId();
        if (chatId > 0) {
            mHelper.markAsRead(chatId);
            mHelper.setChatUnreadCount(chatId, 0);
        }
        
        c.close();
        
        sendNotification(ACTION_MESSAGE_UPDATED, null);
        sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
    }
    
    /**
     * Only an existing chat is updated; a chat update carrying the status and friend id is
     * followed by a chat-list broadcast.
     */
    public void setFriendStatus(String a_friendId, int a_status) {
        long chatId = getChatIdForFriend(a_friendId);
        if (chatId != -1) {
            mHelper.setChatStatus(chatId, a_status);
            Bundle params = new Bundle();
            params.putInt("status", a_status);
            params.putString("receiver", a_friendId);
            sendNotification(ACTION_CHAT_UPDATED, params);
            sendNotification(ACTION_NEW_CHAT, null);
        }
    }
    
    /**
     * Gives -1 when the chat does not exist.
     */
    public int getUserStatus(long a_chatId) {
        int status = -1;
        ChatCursor cur = getChat(a_chatId);
        if (cur == null) {
            return status;
        }
        
        status = cur.getStatus();
        cur.close();
        return status;
    }
    
    /**
     * An unknown chat gives an empty string, not null; otherwise the caption comes from the cursor
     * using the application context.
     */
    public String getUserName(long chatId) {
        ChatCursor cur = getChat(chatId);
        if (cur == null) {
            return "";
        }
        
        String result = cur.getCaption(OneToOneApplication.getApplication());
        cur.close();
        return result;
    }
    
    /**
     * An unknown user gives chat id -1, which is passed straight on to the lookup by chat id.
     */
    public String getUserName(String userId) {
        long chatId = getChatIdForFriend(userId);
        return getUserName(chatId);
    }
    
    /**
     * Gives null when the friend has no chat or the chat row cannot be read.
     */
    public String getAvatarForUser(String a_friendId) {
        long chatId = getChatIdForFriend(a_friendId);
        if (chatId == -1) {
            return null;
        }
        
        
        String result = null;
        ChatCursor c = getChat(chatId);
        if (c == null) {
            return result;
        }
        
        c.moveToFirst();
        if (!c.isAfterLast()) {
            result = c.getAvatarFromBase();
        }
        c.close();
        
        return result;
    }
    
    /**
     * A chat id of -1 and an empty result both give null; a non-null cursor is already on its
     * first row and must be closed by the caller.
     */
    public ImagesCursor imagesForChat(long a_chatId) {
        if (a_chatId == -1) {
            return null;
        }
        
        ImagesCursor c = mHelper.getImagesForChat(a_chatId); 
        c.moveToFirst();
        if (c.isAfterLast()) {
            c.close();
            return null;
        }
        
        return c;
    }
    
    /**
     * Gives null when the chat is missing, otherwise whatever server id the chat row holds.
     */
    public String getChatJabberId(long a_chatId) {
    	ChatCursor chat = getChat(a_chatId);
        if (chat == null) {
            return null;
        }
        
        String result = null;
        
        chat.moveToFirst();
        if (!chat.isAfterLast()) {
            result = chat.getJabberId();
        }
        chat.close();
        
        return result;
    }
    
    /**
     * Gives false both for an unknown chat and for a chat with translation turned off.
     */
    public boolean getChatTranslation(long a_chatId) {
    	ChatCursor chat = getChat(a_chatId);
        if (chat == null) {
            return false;
        }
        
        boolean result = false;
        
        chat.moveToFirst();
        if (!chat.isAfterLast()) {
            result = chat.getTranslationMode();
        }
        chat.close();
        
        return result;
    }
    
    /**
     * Returns an open cursor that the caller must close.
     */
    public MessagesCursor getMessagesForTranslate(long a_chatId, String a_langTo) {
    	return mHelper.getMessagesForTranslate(a_chatId, a_langTo);
    }
    
    public void setChatTranslationMode(String a_contactId, boolean a_translationEnabled) {
        long chatId = getChatIdForFriend(a_contactId);
        mHelper.setChatTranslationMode(chatId, a_translationEnabled);
    }
    
    /**
     * The translation is keyed by the message's server id and stored with its language, followed
     * by a general update broadcast with no extras.
     */
    public void setMessageTranslation(String a_duduId, String a_translation, String a_lang) {
        mHelper.setMessageTranslation(a_duduId, a_translation, a_lang);
        sendNotification(ACTION_MESSAGE_UPDATED,null);
        
    }
    
    /**
     * Receivers of both message updates and chat-list changes are notified after the removal.
     */
    public void removeMessages(ArrayList<String> items) {
        mHelper.removeMessages(items);
        sendNotification(ACTION_MESSAGE_UPDATED, null);
        sendNotification(ACTION_NEW_CHAT, null);
    }
    
    public String getMessageText(String a_jabberId) {       
        return mHelper.getMessageText(a_jabberId);
    }
    
    /**
     * Sends no broadcast, so receivers see the new status only when they query again.
     */
    public void setOfflineStatusToAll(int a_status) {
        mHelper.setStatusToAll(a_status);
    }
    
    public int unreadedDialogs() {
        return mHelper.unreadedDialogsCount();
    }
    
    /**
     * Creates or updates a chat for each user in the "users" array and stores its avatar link.
     * Only a missing or non-array "users" field makes this method throw.
     */
    public void updateContacts(JSONObject friendsJson) throws JSONException {
        JSONArray friends = friendsJson.getJSONArray("users");
        String ownerId;
        long chatId;
        // An empty array returns before any broadcast is sent.
        if ((friends == null) || (friends.length() == 0)) {
            return;
        }
        
        for (int i = 0; i < friends.length(); i++) {
            // Each entry has its own try, so a malformed entry is skipped and the rest are still
            // processed.
            try {
                JSONObject owner = friends.getJSONObject(i);
                ownerId = owner.getString("id");
                
                ChatCursor cursor = mHelper.getChatForFriend(ownerId);
                cursor.moveToFirst();
                chatId = -1;
                if (!cursor.isAfterLast()) {
                    chatId = cursor.getId();
                }
                cursor.close();

                if (chatId == -1 ) {
                    
                    // The owner id also becomes the new chat's server id, the same value the else
                    // branch writes into an existing chat.
                    chatId = createNewChat(ownerId, 
                                    (owner.isNull("fullname")?
                                            getNickName(ownerId) : owner.getString("fullname")), ownerId);
                } else {
                    // contact is already present - set chat jabber id as owner id
                    mHelper.setChatJabberId(chatId, ownerId);
                }

                JSONObject jObj = null;
                JSONObject avatar = null;
                String avatarString = null;
                if (owner.isNull("avatar")) {
                    avatar =  null;
                } else {
                    avatar = owner.getJSONObject("avatar");
                }
                
                if ((avatar != null) && (!avatar.isNull("w160h160"))) { 
                    jObj = avatar.getJSONObject("w160h160");
                    if ((jObj != null) && (!jObj.isNull("link"))) {
                        avatarString = jObj.getString("link");
                    }
                } 

                mHelper.setChatAvatar(chatId, avatarString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // A single chat-update broadcast is sent after the loop, even if every entry failed.
        sendNotification(ACTION_CHAT_UPDATED, null);
    }
  
    /**
     * A check of <= 0 also covers the -1 "no chat" result; broadcasts go out only when at least
     * one row changed.
     */
    public void markIncomingMessagesAsReaded(String recipientId) {
        long chatId = getChatIdForFriend(recipientId);
        
        if (chatId <= 0) {
            return;
        }
        
        long rowsUpdated = mHelper.markIncomingAsRead(chatId);
        if (rowsUpdated > 0) {
            sendNotification(ACTION_MESSAGE_UPDATED, null);
            sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
        }
    }
    
    /**
     * Same flow as markIncomingMessagesAsReaded, applied through the helper's outgoing variant.
     */
    public void markOutgouingMessagesAsReaded(String recipientId) {
        long chatId = getChatIdForFriend(recipientId);
        
        if (chatId <= 0) {
            return;
        }
        
        long rowsUpdated = mHelper.markOutgoingAsRead(chatId);
        if (rowsUpdated > 0) {
            sendNotification(ACTION_MESSAGE_UPDATED, null);
            sendStickyNotification(ACTION_UPDATE_UNREAD_COUNTERS);
        }
    }
    
    /**
     * Sends no broadcast.
     */
    public void clearDatabase() {
        mHelper.clearAllData();
    }
    
    /**
     * Creates the chat only if the user has none, using the user id as its server id; an existing
     * chat keeps its name.
     */
    public void createChat(String a_userId, String a_userName) {
        long chatId = getChatIdForFriend(a_userId);
        if (chatId == -1) {
            createNewChat(a_userId, a_userName, a_userId);
        }
    }
}
