package im.onetoone.android.onetoone.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import im.onetoone.android.onetoone.helpers.database.ContactsManager;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primitive methods to process commands. 
 * But it does not include method to work with {@link Message} object.
 */
public abstract class OneToOneServiceBaseHandler extends Handler {
	/**
	 * Extra parameter for pending intent value
	 */
	static public final String EXTRA_ARG_CALLBACK = "im.onetoone.android.services.CALLBACK";
	/**
	 * Service queue invocation helper parameter
	 */
	static public final String EXTRA_ARG_MSG = "im.onetoone.android.services.ARGS";
	/**
	 * Intent extra parameter to store user phone number
	 */
	static public final String EXTRA_ARG_PHONE = "im.onetoone.android.services.PHONE";
	
	/**
	 * Base logging tag
	 */
	final static protected String LOG_TAG = "im.onetoone.android.services.1to1";
	/**
	 * Second level offset for message constants
	 */
	final static protected int MESSAGE_BASE_LAST = 3;
	/**
	 * Close service command
	 */
	final static public int MESSAGE_CLOSE = 1;
	/**
	 * Open and connect to jabber service command
	 */
	final static public int MESSAGE_OPEN = 2;

	/**
	 * The application context to work 
	 */
	private Context mContext;
	/**
	 * User phone number
	 */
	private String mUserPhoneNumber;
	
	/**
	 * One database manager is obtained through getInstance in the constructor. The contacts
	 * manager is created per handler.
	 */
	private OneToOneDatabaseManager mDBManager;
	private ContactsManager mContactsManager;

	/**
	 * Stores user phone number from the parameters bundle.
	 * @param a_bundle Parameters bundle 
	 * @return True if phone number is available and matches the stored one
	 */
	protected boolean awake(Bundle a_bundle) throws Exception {
		// The rules: with no number in the bundle, the result is true only if a non-empty number
		// was stored earlier. With a number, the first one seen is kept. A later different number
		// returns false and leaves the stored one unchanged, e.g. stored "A", bundle "B" gives
		// false and "A" stays.
		boolean result = false;
		String phoneNumber = a_bundle.getString(EXTRA_ARG_PHONE);
		if (phoneNumber == null) {
			result = hasPhoneNumber();
		} else {
			if (mUserPhoneNumber == null) {
				mUserPhoneNumber = phoneNumber;
			} else if (!mUserPhoneNumber.equals(phoneNumber)) {
				return result;
			}
			// This is always true at this point, because the field was just set or equals the
			// non-null bundle value. An empty string is accepted here, although hasPhoneNumber
			// later reports it as missing.
			if (mUserPhoneNumber != null) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Send exit command to the service.
	 */
	protected void sleep() {
		OneToOneService.exit(mContext, OneToOneService.class);
	}
	
	/**
	 * Constructs handler object
	 * @param a_context Parent context 
	 * @param a_looper Thread looper object
	 */
	public OneToOneServiceBaseHandler(final Context a_context, Looper a_looper) {
		super(a_looper);
		mContext = a_context;
		mDBManager = OneToOneDatabaseManager.getInstance(mContext);
		mContactsManager = new ContactsManager(mContext);
	}
	
	/**
	 * Main service entry point. Process incoming commands.
	 * @param msg Command message with parameters bundle if exists
	 */
	public void handleMessage(Message msg) {
		// Only close and open are handled here. Every other code falls through to
		// Handler.handleMessage, so a subclass handling more codes must override this method.
		try {
			switch (msg.what) {
			case OneToOneServiceBaseHandler.MESSAGE_CLOSE :
				sleep();
				return;
	
			case OneToOneServiceBaseHandler.MESSAGE_OPEN :
				// msg.obj must be a Bundle. A null obj throws inside awake and lands in the catch
				// below, so no callback is sent and no exit follows.
				if (!awake((Bundle)msg.obj)) {
					// The caller is told about the failure before the exit command is queued.
					processCallback(Activity.RESULT_CANCELED, (Bundle)msg.obj, msg.what);
					sleep();
					return;
				} else {
					processCallback(Activity.RESULT_OK, (Bundle)msg.obj, msg.what);
				}
				return;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Internal service error");
			e.printStackTrace();
		}
		// This is reached for unhandled codes and after any caught exception.
		super.handleMessage(msg);
	}

	/**
	 * Prepare intent before sending to pending intent activity
	 * @param a_intent The intent object
	 * @param a_message The corresponding operation code
	 */
	protected void prepareCallback(Intent a_intent, int a_message) {
	}

	/**
	 * Send result to the pending intent after service operation complete
	 * @param a_code Complete code - ok or cancel
	 * @param a_obj The operation parameters
	 * @param a_message The corresponding operation code
	 */
	protected void processCallback(int a_code, Bundle a_obj, int a_message) {
		try {
			// A null a_obj throws here and is swallowed by the catch, so no callback is sent.
			PendingIntent pi = a_obj.getParcelable(EXTRA_ARG_CALLBACK);
			if (pi != null) {
				Intent i = new Intent();
				if (a_obj != null) {
					// The whole parameter bundle, including the callback itself, is copied into
					// the result intent, so the caller gets its own arguments back.
					i.putExtras(a_obj);
				}
				prepareCallback(i, a_message);
				// Failures to deliver, such as a canceled pending result, end in the catch and are
				// only logged.
				pi.send(mContext, a_code, i);
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "Pending result was canceled");
		}
	}
	
	/**
	 * Gets current context
	 * @return Current context object 
	 */
	protected Context getContext() {
		return mContext;
	}
	
	/**
	 * Get user phone number
	 * @return User phone number
	 */
	protected String getUserPhoneNumber() {
		return mUserPhoneNumber;
	}
	
	/**
	 * Check that user phone number is available
	 * @return True - user phone number exists, false - phone number is empty
	 */
	protected boolean hasPhoneNumber() {
		// An empty string counts as no phone number.
		return !TextUtils.isEmpty(mUserPhoneNumber);
	}
	
	/**
	 * Send Activity Service Handler broadcast event after service operation complete
	 * @param a_action The action to send broadcast to
	 * @param a_params The intent extra parameters
	 */
	protected void sendBroadcast(String a_action, Bundle a_params) {
		Intent broadcast = new Intent(a_action);
		if (a_params != null) {
			// Parameters are nested as one Bundle under EXTRA_ARG_MSG, not merged into the intent.
			// Receivers must read them back with getBundleExtra.
			broadcast.putExtra(EXTRA_ARG_MSG, a_params);
		}
		mContext.sendBroadcast(broadcast);
	}
	
	/**
	 * Send Activity Service Handler sticky broadcast event after service operation complete
	 * @param a_action The action to send broadcast to
	 * @param a_params The intent extra parameters
	 */
	protected void sendStickyBroadcast(String a_action, Bundle a_params) {
		Intent broadcast = new Intent(a_action);
		if (a_params != null) {
			broadcast.putExtra(EXTRA_ARG_MSG, a_params);
		}
		// A sticky broadcast keeps the latest intent for this action, so receivers registered
		// later still get it.
		mContext.sendStickyBroadcast(broadcast);
	}
	
	/**
	 * Add dialogs to database
	 * @param dialogsJson Object with dialog collection
	 * @param myUserId Current user id
	 */
	protected void addDialogs(JSONObject dialogsJson, String myUserId) throws JSONException {
		// getJSONArray throws JSONException when "dialogs" is missing, and that exception
		// propagates to the caller.
		JSONArray dialogs = dialogsJson.getJSONArray("dialogs");
		if (dialogs != null && dialogs.length() > 0) {
			for (int i = 0; i < dialogs.length(); i++) {
				JSONObject dialog = dialogs.getJSONObject(i);
				mDBManager.createChat(dialog, myUserId);
			}
		}
	}
	
	/**
	 * Add messages to database
	 * @param a_dialog Dialog object with message collection
	 * @param a_myUserId Current user id
	 * @param a_recipient Message recepient id
	 */
	protected void addMessages(JSONObject a_dialog, String a_myUserId, String a_recipient) throws JSONException {
		JSONArray messages = a_dialog.getJSONArray("messages");
		if (messages != null && messages.length() > 0) {
			// The chat id is looked up once, so every message in the array is stored under the
			// same chat.
			long chatId = mDBManager.getChatIdForFriend(a_recipient);
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				mDBManager.createMessage(message, chatId, a_myUserId);
			}
		}
	}
	
	/**
	 * Update JabberId of history record
	 * @param a_messageId The database id of text message
	 * @param a_historyId The jabber history id of text message
	 */
	protected void updateMessageJabberId(long a_messageId, String a_historyId) {
		mDBManager.setMessageJabberId(a_messageId, a_historyId);
	}
	
	/**
	 * Add media message to database
	 * @param a_src The file name or full path to file
	 * @param a_recipient The message recepient number
	 * @param a_time Message sent time
	 * @param jabberId Server message id
	 */
	protected long addMediaMessage(String a_src, String a_recipient, long a_time, String jabberId) {
		return mDBManager.createMediaMessage(a_src, a_recipient, a_time, jabberId);
	}
	
	/**
	 * Update media message
	 * @param a_id Media message id in database
	 * @param a_src Updated file name or path
	 * @param jabberId Server media id
	 * @param a_recipient Media message recipient
	 */
	protected void updateMediaMessage(long a_id, String a_src, String jabberId, String a_recipient) {
		mDBManager.updateMediaId(a_id, a_src, jabberId, a_recipient);
	}
	
	/**
	 * Get collection of contacts that does not use 1to1 system but are subscribed
	 * @return Collection of users that doesn't use 1to1 system
	 */
	protected HashMap<String, String> notReachedUsersMap() {
		return ContactsManager.notReachedUsersMap(mContext);
	}
	
	/**
	 * Get list of contacts subscribed on already 1to1 users, but got separate contact record
	 */
	protected ArrayList<String> wellKnownUsers() {
		return ContactsManager.wellKnownUsers(mContext);
	}
	
	/**
	 * Add friends to database
	 * @param friendsJson Friends collection
	 * @param map Users that not use 1to1 system but they in address book
	 * @throws JSONException 
	 */
	protected void addFriends(JSONObject friendsJson
			, HashMap<String, String> map) throws JSONException {
		mContactsManager.updateContacts(friendsJson, map);
	}
	
	/**
	 * Update friends information in database. 
	 * @param friendsJson Friends collection
	 */
	protected void updateFriends(JSONObject friendsJson) throws JSONException {
		mDBManager.updateContacts(friendsJson);
	}
	
	/**
	 * Mark database message records as read by user
	 * @param ids Message server ids
	 */
	protected void messageReaded(ArrayList<String> ids) {
		// Every id gets the same status. An empty list does nothing, and a null list throws.
		for (String id : ids) {
			mDBManager.setMessageStatus(id
					, DuduServiceProtocol.STATUS_MESSAGE_READED);
		}
	}
	
	/**
	 * Remove dialog record from database
	 * @param a_id The dialog to delete
	 */
	protected void dialogRemoved(String a_id) {
		mDBManager.removeDialog(a_id);
	}
	
	/**
	 * Mark dialog with user as read by userId
	 */
	protected void dialogReadByUserId(String a_userId) {
		mDBManager.readDialogByUserId(a_userId);
	}
	
	/**
	 * Remove message records from database
	 * @param messages The message collection to delete
	 */
	protected void messagesRemoved(ArrayList<String> messages) {
		mDBManager.removeMessages(messages);
	}
	
	/**
	 * Save message translation to database. 
	 * @param a_duduId Message abstract 1to1 system identifier
	 * @param a_translation Message translation
	 */
	protected void addMessageTranslation(String a_duduId, String a_translation, String a_lang) {
		mDBManager.setMessageTranslation(a_duduId, a_translation, a_lang);
	}
	
	protected void readIncoming(String a_recipientId) {
		mDBManager.markIncomingMessagesAsReaded(a_recipientId);
	}
	
	protected void readOutgouing(String a_recipientId) {
		mDBManager.markOutgouingMessagesAsReaded(a_recipientId);
	}
}
