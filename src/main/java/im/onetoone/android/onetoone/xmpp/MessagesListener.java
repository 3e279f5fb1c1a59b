/*
 * Handles every incoming XMPP message. A chat message with a body is stored and announced by
 * broadcast. A chat message without a body is read for typing and receipt extensions. An error
 * message marks the bounced outgoing message as failed or unread. Results go to
 * OneToOneDatabaseManager or out as broadcasts, never straight to the UI. Message ids come from
 * the history and lastread extensions that OneToOneConnection registers providers for.
 */
package im.onetoone.android.onetoone.xmpp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.helpers.cursors.FriendCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;
import im.onetoone.android.onetoone.util.NotificationUtil;

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.carbons.CarbonManager;

public class MessagesListener implements PacketListener {

	public static final String ONE_TO_ONE_PERMISSION_PRIVATE = "im.onetoone.android.onetoone.xmpp.PRIVATE";
	public static final String ACTION_SHOW_NOTIFICATON = "im.onetoone.android.onetoone.xmpp.SHOW_NOTIFICATION";

	private Context mContext;

	public MessagesListener(Context context) {
		mContext = context;
	}

	/**
	 * Meant to be registered with this listener so only Message packets reach processPacket.
	 */
	public static PacketTypeFilter filter() {
		return new PacketTypeFilter(Message.class);
	}

	@Override
	public void processPacket(Packet packet) {
		if (!(packet instanceof Message)) {
			return;
		}
		Message pMessage = (Message) packet;

		// Only chat and error types are handled; normal, groupchat and headline messages are just
		// logged.
		switch (pMessage.getType()) {
			case chat:
				processMessage(pMessage);
				break;
			case error:
				processError(pMessage);
				break;
			default:
				Log.d("1to1", "Unknown message type: " + pMessage.getType());
		}
	}

	/**
	 * Returns the first extension whose element name matches, ignoring case, or null when none
	 * does.
	 */
	private PacketExtension getExtension(String name, Message message) {
		PacketExtension result = null;
		Collection<PacketExtension> extensions = message.getExtensions();
		for (PacketExtension extension : extensions) {
			if (extension.getElementName().equalsIgnoreCase(name)) {
				result = extension;
				break;
			}
		}
		return result;
	}

	private String getMessageDuduId(Message pMessage) {
		String result = null;
		// The cast below relies on history elements being parsed by DuduHistoryProvider, which
		// OneToOneConnection registers.
		PacketExtension pExtension = getExtension("history", pMessage);

		if (pExtension != null) {
			if (pExtension.getElementName().equalsIgnoreCase("history")) {
				DuduHistoryExtension duduExt = (DuduHistoryExtension) pExtension;
				result = duduExt.getDuduId();
			}
		}
		return result;
	}

	private boolean processTyping(Message pMessage) {
		boolean result = false;

		final String jid = pMessage.getFrom();
		final String from = jid == null ? null : getJabberID(jid);

		// composing is checked first, so a message carrying both states reports typing.
		PacketExtension pExtension = getExtension("composing", pMessage);
		if (pExtension != null) {
			onUserTyping(from, true);
			result = true;
		} else if ((pExtension = getExtension("paused", pMessage)) != null) {
			onUserTyping(from, false);
			result = true;
		}

		return result;
	}

	private boolean processHistory(Message pMessage) {
		boolean result = false;
		// A lastread receipt takes precedence; a history element is looked at only when no receipt
		// is present.
		PacketExtension pExtension = getExtension("lastread", pMessage);

		if (pExtension != null) {
			updateMessageStatus(pMessage, pExtension);
			result = true;
		} else {
			pExtension = getExtension("history", pMessage);
			if (pExtension != null) {
				String messageId = getMessageDuduId(pMessage);
				if (messageId != null) {
					final String jid = pMessage.getFrom();
					final String from = jid == null ? null : getJabberID(jid);
					// only history updates coming from the server itself
					if ("messenger.example".equalsIgnoreCase(from)) {
						updateMessageStatus(pMessage, pExtension);
						result = true;
					}
				}
			}
		}

		return result;
	}

	private void processExtensions(Message pMessage) {
		// Both handlers run, so one bodiless message may update typing state and a message status
		// together.
		processTyping(pMessage);
		processHistory(pMessage);
	}

	private String getMessageBody(Message pMessage) {
		String chatMessage = pMessage.getBody();
		Carbon carbon = CarbonManager.getCarbon(pMessage);

		// For a carbon copy in either direction, the text is read from the forwarded inner message
		// rather than the wrapper.
		if (carbon != null && carbon.getDirection() == Carbon.Direction.received) {
			Message fwdMessage = (Message) carbon.getForwarded().getForwardedPacket();
			chatMessage = fwdMessage.getBody();
		} else if (carbon != null && carbon.getDirection() == Carbon.Direction.sent) {
			Message fwdMessage = (Message) carbon.getForwarded().getForwardedPacket();
			chatMessage = fwdMessage.getBody();
		}
		return chatMessage;
	}

	private void processMessage(Message pMessage) {
		final String messageBody = getMessageBody(pMessage);
		// No body means a control message, such as a typing state or receipt, so nothing is
		// stored.
		if (messageBody == null) {
			processExtensions(pMessage);
		} else {
			final String jid = pMessage.getFrom();
			// Only the lowercased local part of the sender is kept; it is the contact key used for
			// storage and notifications.
			final String from = jid == null ? null : getJabberID(jid);

			String duduId = getMessageDuduId(pMessage);
			onMessageReceived(messageBody, from, duduId);
		}
	}

	private void processError(Message pMessage) {
		// Bounced messages without a history id cannot be matched to a stored message and are
		// ignored.
		final String duduId = getMessageDuduId(pMessage);
		if (duduId != null) {
			int status = DuduServiceProtocol.STATUS_MESSAGE_FAILED;
			// A 503 error code marks the message as sent but unread. Every other error marks it
			// as failed.
			if (pMessage.getError().getCode() == 503) {
				status = DuduServiceProtocol.STATUS_MESSAGE_SENT_UNREAD;
			}
            onMessageNotSent(duduId, status);
		}
	}

	private void onMessageNotSent(String session, int status) {
		OneToOneDatabaseManager.getInstance(mContext).setMessageStatus(session,
                status);
	}


	private void updateMessageStatus(Message message, PacketExtension extension) {
		// A lastread receipt carries the id of the message the peer has read, which is marked
		// sent.
		if (extension instanceof DuduDeliveryExtension) {
			DuduDeliveryExtension duduDelivery = (DuduDeliveryExtension) extension;
			String session = duduDelivery.getDuduId();
			OneToOneDatabaseManager.getInstance(mContext).setMessageStatus(
					session, DuduServiceProtocol.STATUS_MESSAGE_SENT);

		} else if (extension instanceof DuduHistoryExtension) {
			DuduHistoryExtension duduHistory = (DuduHistoryExtension) extension;
			String duduId = duduHistory.getDuduId();
			// The packet id is the local id that sendMessage set, such as "temp_id_42". The
			// history id is the one the server reports.
			String pId = message.getPacketID();
			if (!pId.equals(duduId)) {
				// replace the temporary packet id with the server-assigned one
				OneToOneDatabaseManager.getInstance(mContext).changeMessageJabberId(
						pId, duduId);
                OneToOneDatabaseManager.getInstance(mContext).setMessageStatus(
					duduId, DuduServiceProtocol.STATUS_MESSAGE_SENT_UNREAD);
			}
		}
	}

	private void onMessageReceived(String message, String jid, String duduId) {
        // The receive time is stored in Unix seconds, the unit DateUtil.getFormattedDate expects.
        OneToOneDatabaseManager.getInstance(mContext).createMessage(message, jid,
                new Date().getTime() / 1000, duduId);

		// No notification when this contact's chat is the last one opened; the message was still
		// stored above.
		if (jid != null && jid.equals(OneToOneApplication.getLastChatId())) {
			return;
		}
		// Used as the PendingIntent request code, so each contact gets its own pending intent, and
		// FLAG_UPDATE_CURRENT refreshes its extras on later messages. Contacts whose ids give 0
		// share one request code.
		int notificationId = NotificationUtil.getNotificationId(jid);
        
		Intent chatActivityIntent = new Intent(mContext, ChatActivity.class);
        chatActivityIntent.putExtra("contactId", jid);
 
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Adds ChatActivity's declared parent activities under it, so Back from the notification
        // leads into the app rather than out of it.
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(chatActivityIntent);
        
        PendingIntent pIntent = stackBuilder.getPendingIntent(notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT);

		String name = FriendCursor.getNameByJid(mContext, jid);

		Notification notification = new NotificationCompat.Builder(mContext)
	        .setSmallIcon(R.drawable.notification_new_chat_message)
	        .setContentTitle(name)
	        .setContentText(message)
	        .setTicker(name + ":\n" + message)
	        .setContentIntent(pIntent)
			.setAutoCancel(true)
	        .build();

		// The notification is not posted here; it travels in the broadcast, with the contact id
		// under "notification_id".
		Intent notificationIntent = new Intent("im.onetoone.android.push.intent.XMPP_MESSAGE");
		notificationIntent.putExtra("notification", notification);
		notificationIntent.putExtra("notification_id", jid);
		
		// Sent as an ordered broadcast so receivers run one at a time by priority and one can stop
		// the rest; only receivers that hold the app's permission get the message.
		mContext.sendOrderedBroadcast(notificationIntent, OneToOneApplication.PERMISSION_MESSAGES);
	}

	private void showBackgroundNotification(int requestCode, Notification notification) {

		Intent intent = new Intent(ACTION_SHOW_NOTIFICATON);
		intent.putExtra("REQUEST_CODE", requestCode);
		intent.putExtra("NOTIFICATION", notification);

		mContext.sendOrderedBroadcast(intent, OneToOneApplication.PERMISSION_MESSAGES);
	}


	private void onUserTyping(String from, boolean isTyping) {
		// An unordered broadcast carrying the sender's local part and true for composing or false
		// for paused.
		Intent typingIntent = new Intent("im.onetoone.1to1.ACTION_USER_TYPING");
		typingIntent.putExtra("receiver", from);
		typingIntent.putExtra("typing", isTyping);
		mContext.sendBroadcast(typingIntent);
	}


	public static String getJabberID(String from) {
		String[] res = from.split("/");
		String[] jid = res[0].split("@");
		return jid[0].toLowerCase();
	}
}
