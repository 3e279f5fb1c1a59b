package im.onetoone.android.onetoone.services;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Commands description methods.
 * This class include methods for preparing parameters and sending commands to {@link OneToOneService}
 */
public abstract class OneToOneServiceApiLevel extends OneToOneServiceBaseLevel {
	
	public static final String ACTION_AVATAR_CHANGED = "im.onetoone.android.services.1to1.AVATAR_CHANGED";
	/**
	 * Update dialog info command. It is used to update dialogs information
	 * @param a_context Parent context
	 * @param a_class The target service class
	 */
	protected static void updateDialogs(Context a_context
			, Class<?> a_class) {
		// MESSAGE_UPDATE_DIALOGS takes no arguments; send supplies an empty Bundle that carries only the
		// command code.
		send(a_context, OneToOneServiceApiHandler.MESSAGE_UPDATE_DIALOGS, null
				, a_class);
	}
	
	/**
	 * Command to add message recepient to list of mesages already read
	 * @param a_jabberId Id of message on server
	 */
	protected static void messageReaded(String a_recipient, String a_jabberId, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		// The single-id form stores the id under ID, while the list form below uses IDS. Both send
		// command 9, so the receiver must check which key is present.
		args.putString("im.onetoone.android.services.1to1.ID", a_jabberId);
		args.putString("im.onetoone.android.services.1to1.RECIPIENT", a_recipient);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MARK_MESSAGES
				, args, a_class);
	}
	

	/**
	 * Command to add message recepient to list of mesages already read
	 * @param a_recipient The recepient number of messages
	 * @param a_ids The list of message ids
	 */
	protected static void messageReaded(String a_recipient, ArrayList<String> a_ids, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		// The list is put into the Bundle as given. A null or empty list is not rejected here.
		args.putStringArrayList("im.onetoone.android.services.1to1.IDS", a_ids);
		args.putString("im.onetoone.android.services.1to1.RECIPIENT", a_recipient);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MARK_MESSAGES, args, a_class);
	}
	
	protected static void updateFriendList(Context context, Class<?> a_class) {
		send(context, OneToOneServiceApiHandler.MESSAGE_UPDATE_FRIENDS, null, a_class);
	}
	
	protected static PendingIntent getOldMessages(String a_recipient, int a_requestCode, int a_offset
			, Fragment a_fragment, Class<?> a_class) {
		Bundle args = new Bundle();
		// The offset is passed through unchecked; no range is enforced on this side.
		args.putInt("im.onetoone.android.services.1to1.OFFSET", a_offset);
		args.putString("im.onetoone.android.services.1to1.RECIPIENT", a_recipient);
		// The result comes back to the fragment's activity through onActivityResult with
		// a_requestCode, not to the fragment itself.
		return startWithCallback(args, a_requestCode, a_fragment, OneToOneServiceApiHandler.MESSAGE_UPDATE_DIALOG
				, a_class);
	}
	
	protected static void translateMessage(String a_text, String a_lang, String a_duduId
			, Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		// The ID key has no fixed meaning: here it holds a message id, elsewhere a dialog, user or
		// installation id. Only the command code tells the receiver how to read it.
		args.putString("im.onetoone.android.services.1to1.ID", a_duduId);
		args.putString("im.onetoone.android.services.1to1.TEXT", a_text);
		args.putString("im.onetoone.android.services.1to1.LANG", a_lang);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_TRANSLATE, args, a_class);
	}
	
	protected static void setMyAvatar(byte[] a_imageData, Context a_context, Class<OneToOneService> a_class) {
		Bundle args = new Bundle();
		// MESSAGE_SET_AVATAR puts the raw image bytes inside the intent extras.
		args.putByteArray("im.onetoone.android.services.1to1.IMAGE", a_imageData);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_SET_AVATAR, args, a_class);
	}
	protected static void setMyAvatar(Context context
			, Class<OneToOneService> a_class, String fileName) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.IMAGE_FILENAME", fileName);
		// MESSAGE_SET_AVATAR_FILE passes only a file name, so the image bytes stay out of the intent.
		send(context, OneToOneServiceApiHandler.MESSAGE_SET_AVATAR_FILE, args, a_class);
	}
	protected static PendingIntent setMyNames(String a_firstName, String a_lastName
			, int a_requestCode, Fragment a_fragment, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.FIRST_NAME", a_firstName);
		args.putString("im.onetoone.android.services.1to1.LAST_NAME", a_lastName);
		// Like getOldMessages, the outcome reaches the calling activity with a_requestCode.
		return startWithCallback(args, a_requestCode, a_fragment, 
				OneToOneServiceApiHandler.MESSAGE_SET_NAMES, a_class);
	}
	
	/**
	 * Send command to delete dialog with specified id
	 * @param a_dialogId The dialog id
	 */
	protected static void removeDialog(String a_dialogId, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		// removeDialog and removeDialogByUserId fill the same ID key and differ only in the code.
		args.putString("im.onetoone.android.services.1to1.ID", a_dialogId);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_DELETE_DIALOG_BY_ID, args, a_class);
	}
	
	protected static void removeDialogByUserId(String a_userId, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", a_userId);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_DELETE_DIALOG_BY_USER_ID
				, args, a_class);
	}
	
	/**
	 * Send command to mark dialog with specified recepient of messages as read.
	 * @param a_userId The recepient id
	 */
	protected static void readDialog(String a_userId, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", a_userId);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_READ_DIALOG_BY_ID, args, a_class);
	}
	
	/**
	 * Prepares parameters to delete message with specified id. The command is not sent.
	 * @param a_messageId The message id
	 */
	protected static void removeMessage(String a_messageId
			, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", a_messageId);
	}
	

	/**
	 * Send command to delete message with specified ids
	 * @param a_messageIds The list of message ids to delet
	 */
	protected static void removeMessages(ArrayList<String> a_messageIds
			, Context a_context
			, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putStringArrayList("im.onetoone.android.services.1to1.IDS", a_messageIds);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_DELETE_MESSAGES, args, a_class);
	}
	
	protected static void makeLove(ArrayList<String> a_userIds
			, Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putStringArrayList("im.onetoone.android.services.1to1.IDS", a_userIds);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MAKE_LOVE, args, a_class);
	}
	
	protected static void getMyProfileInfo(Context context, Class<?> a_class) {
		Bundle args = new Bundle();
		// An empty Bundle behaves the same as passing null, because send creates one anyway.
		send(context, OneToOneServiceApiHandler.MESSAGE_GET_MY_PROFILE, args, a_class);	
	}
	
	protected static void saveParseInstallationId(String installationId, Context context, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", installationId);
		send(context, OneToOneServiceApiHandler.PARSE_COM_SAVE_INSTALLATION, args, a_class);
	}
	
	protected static void markOutgoingMessagesReadInDatabase(String recipientId, Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", recipientId);
		// The three read marks carry one id under ID and differ only in their code.
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MARK_AS_READ_OUTGOUING, args, a_class);
	}
	
	protected static void markIncomingMessagesReadInDatabase(String recipientId, Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", recipientId);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MARK_AS_READ_INCOMING, args, a_class);
	}
	
	protected static void apiMarkChatAsRead(String recipientId, Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		args.putString("im.onetoone.android.services.1to1.ID", recipientId);
		send(a_context, OneToOneServiceApiHandler.MESSAGE_MARK_CHAT_AS_READ, args, a_class);		
	}
	
	protected static void updateAddressBook(Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		send(a_context, OneToOneServiceApiHandler.MESSAGE_UPDATE_ADDRESS_BOOK, args, a_class);				
	}
	
	protected static void sendHelloToFriends(Context a_context, Class<?> a_class) {
		Bundle args = new Bundle();
		send(a_context, OneToOneServiceApiHandler.MESSAGE_SEND_HELLO_PUSH_TO_FRIENDS, args, a_class);				
	}
}
