/*
 * Static helpers that pack a request into a Bundle, under the keys the Jabber handler reads, and
 * queue it with a request code through send. The class also defines the status broadcast actions
 * and the three service states. StatusListener is a receiver that keeps the last state seen in a
 * status broadcast.
 */
package im.onetoone.android.onetoone.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class OneToOneServiceJabberLevel extends OneToOneServiceApiLevel {

	//Broadcast actions
	public static final String ACTION_STATUS_CHANGED =
		"im.onetoone.android.onetoone.services.1to1.STATUS_CHANGED";
	public static final String ACTION_CONTACTS_CHANGED =
		"im.onetoone.android.onetoone.services.1to1.CONTACTS_CHANGED";

	//Service states
	public static final int STATE_OFFLINE = 0;
	/**
	 * These values are stored by the handler's setState and carried in EXTRA_STATUS.
	 */
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * Queues a private message for sending.
	 *
	 * @param a_id The local id of the message.
	 * @param a_text The message to send.
	 * @param a_to The recipient.
	 */
	protected static void sendMessage(
		long a_id, String a_text, String a_to, Context a_context, Class<?> a_class
	) {
        Log.e("###################################","ServiceJabberLevel: sendMessage()");
		// These keys match the ones sendJabberMessage reads; the recipient is a bare contact id,
		// and the handler appends the domain.
		Bundle args = new Bundle();
		args.putString(OneToOneServiceJabberHandler.EXTRA_TEXT, a_text);
		args.putLong("im.onetoone.android.services.1to1.ID", a_id);
		args.putString("im.onetoone.android.services.1to1.RECIPIENT", a_to);
		send(a_context, OneToOneServiceJabberHandler.MESSAGE_SEND_MESSAGE, args, a_class);
	}

    protected static void sendTyping(String a_contactId, boolean a_start, Context a_context, Class<?> a_class)
    {
        // a_start is sent as EXTRA_TYPING and passed on to the connection as is.
        Bundle args = new Bundle();
        args.putString("im.onetoone.android.services.1to1.RECIPIENT", a_contactId);
        args.putBoolean(OneToOneServiceJabberHandler.EXTRA_TYPING, a_start);
        send(a_context, OneToOneServiceJabberHandler.MESSAGE_SEND_TYPING, args, a_class);
    }

    /**
     * Queues an image, given as raw data, for sending.
     */
    protected static void sendImage(String contactId, byte[] a_imageData, Context a_context, Class<?> a_class) {
        // The image bytes travel inside the Bundle; this request code is defined by
        // OneToOneServiceApiHandler, so the Jabber handler passes it to its parent.
        Bundle args = new Bundle();
        args.putString("im.onetoone.android.services.1to1.RECIPIENT", contactId);
        args.putByteArray("im.onetoone.android.services.1to1.IMAGE", a_imageData);
        send(a_context, OneToOneServiceApiHandler.MESSAGE_SEND_IMAGE, args, a_class);
    }

    /**
     * Queues an image, given as a file name, for sending.
     */
    protected static void sendImage(String contactId, String fileName, Context a_context, Class<?> a_class) {
        // This version sends only the file name under its own key and uses the file request code.
        Bundle args = new Bundle();
        args.putString("im.onetoone.android.services.1to1.RECIPIENT", contactId);
        args.putString("im.onetoone.android.services.1to1.IMAGE_FILENAME", fileName);
        send(a_context, OneToOneServiceApiHandler.MESSAGE_SEND_IMAGE_FILE, args, a_class);
    }


    public static class StatusListener extends BroadcastReceiver {
        /**
         * Reports OFFLINE until a status broadcast arrives.
         */
        private int mState = STATE_OFFLINE;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // If the ARGS bundle is missing, the NullPointerException is swallowed and the
                // previous state is kept; a bundle without a status yields OFFLINE.
                mState = intent.getBundleExtra("im.onetoone.android.services.ARGS").getInt(
                        OneToOneServiceJabberHandler.EXTRA_STATUS, STATE_OFFLINE);
            } catch (NullPointerException ignored) {
            }
        }

        public int getState() {
            return mState;
        }
    }

}
