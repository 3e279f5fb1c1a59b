/*
 * Runs the service's XMPP requests on the handler's looper. handleMessage sends chat messages and
 * typing notices through the single connection and passes every other request code to the parent
 * handler. awake picks the phone number to log in with, opens and signs in the connection or
 * reuses a live one, and reports each step through setState. setState stores the state and
 * broadcasts it with a reason code. The connection listener callbacks send the same broadcasts
 * when the connection closes or reconnects. Recipients are addressed as the contact id plus "@"
 * and the domain.
 */
package im.onetoone.android.onetoone.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import im.onetoone.android.onetoone.xmpp.MessagesListener;
import im.onetoone.android.onetoone.xmpp.OneToOneConnection;
import im.onetoone.android.onetoone.xmpp.PresenceListener;
import im.onetoone.android.settings.Prefs;

import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;

/**
 * The server XMPP interface
 *
 */

public class OneToOneServiceJabberHandler extends OneToOneServiceApiHandler
	implements ConnectionListener  {

	/**
	 * Reason codes sent next to each state in the status broadcast under EXTRA_REASON.
	 */
	public static final int REASON_NO_REASON = 0;
	public static final int REASON_SERVICE_BUSY = 1;
	public static final int REASON_NETWORK_UNAVAILABLE = 2;
	public static final int REASON_INVALID_ARGUMENTS = 3;

	public static final String EXTRA_STATUS = "im.onetoone.android.services.1to1.STATUS";
	public static final String EXTRA_REASON = "im.onetoone.android.services.1to1.REASON";
	public static final String EXTRA_TEXT = "im.onetoone.android.services.1to1.TEXT";
    public static final String EXTRA_TYPING = "im.onetoone.android.services.1to1.TYPING";

	public static final int MESSAGE_SEND_MESSAGE = 26;
    public static final int MESSAGE_SEND_TYPING = 27;

	/**
	 * One above the two request codes this class handles (26 and 27).
	 */
	protected static final int MESSAGE_JABBER_LAST = 28;

    /**
     * The one connection that every method here reads and drives; it is created together with the
     * handler.
     */
    private OneToOneConnection mConnection = OneToOneConnection.newInstance();
	/**
	 * The last state given to setState, one of the STATE_ values in OneToOneServiceJabberLevel.
	 */
	private int mState;

	public OneToOneServiceJabberHandler(Context a_context, Looper a_looper) {
		super(a_context, a_looper);
	}

	@Override
	public void handleMessage(Message msg) {
		// Requests are expected to carry a Bundle as msg.obj, as queueRequest sends it.
		Bundle args = (Bundle) msg.obj;
		try {
			switch (msg.what) {

			case MESSAGE_SEND_MESSAGE:
				sendJabberMessage(args);
				break;
            case MESSAGE_SEND_TYPING:
                sendTyping(args);
                break;
			default:
				super.handleMessage(msg);
			}
		}
		catch(Exception e) {
			// Any exception from a request is logged here and does not propagate out of
			// handleMessage.
			Log.e("im.onetoone.android.services.1to1", "Internal service error ");
			e.printStackTrace();
		}
	}


    private void sendTyping(Bundle a_args)
    {
        // When not online the notice is dropped, not queued.
        if(isConnected())
        {
            boolean typing = a_args.getBoolean(EXTRA_TYPING);

            String to = a_args.getString("im.onetoone.android.services.1to1.RECIPIENT");
            String recipient = to+"@"+ getDomain();
            mConnection.sendTyping(typing, recipient);
        }
    }

	/**
	 * Sends a chat message to the recipient and stores the
	 * Jabber id returned for it.
	 * @param a_args
	 * */
	private void sendJabberMessage(Bundle a_args) {
		if(isConnected()) {
			String to = a_args.getString("im.onetoone.android.services.1to1.RECIPIENT");
			String recipient = to + "@" + getDomain();
			// The local id is reused twice: as the key for the stored Jabber id and, as text, as
			// the id the message is sent with.
			long id = a_args.getLong("im.onetoone.android.services.1to1.ID");
			String text = a_args.getString(EXTRA_TEXT);
			// Links the local message id with the temporary id the connection sends it under. It is
			// stored first: the server's echo, which replaces it, may arrive before the send returns.
			updateMessageJabberId(id, "temp_id_" + id);
			mConnection.sendMessage(
				text, recipient, String.valueOf(id)
			);
		}
	}


	/**
	 * Connects the user when the service starts up.
	 *
	 * @param a_args The {@code Bundle} that may contain the phone
	 * number to log in with. If missing, the last login or
	 * {@link Prefs#getPhoneNumber()} is used and stored in it.
	 */
	@Override
	protected boolean awake( Bundle a_args ) throws Exception {
		boolean connected = false;
		String phoneNumber = a_args.getString("im.onetoone.android.services.PHONE");
		// The number comes from the request, then the "lastLogin" preference, then Prefs; it is
		// written back into a_args so super.awake sees the same number.
		if(phoneNumber == null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String phone = prefs.getString("lastLogin", null);
			if (phone == null) {
				Prefs apppref = new Prefs();
				phoneNumber = apppref.getPhoneNumber();

			} else {
				phoneNumber = phone;
			}
			a_args.putString("im.onetoone.android.services.PHONE", phoneNumber);
		}

		if(isConnected()) {
			// If already online, this succeeds only for the same user; another number returns
			// false and leaves the live session open.
			connected = getUserPhoneNumber().equals(phoneNumber);
			if(connected) updateFriends();
		}
		else {
			// CONNECTING is broadcast before the parent's awake runs, so listeners see progress
			// during a slow connect.
			setState(OneToOneServiceJabberLevel.STATE_CONNECTING, REASON_NO_REASON);
			try {
				// Connect to server or throw exception if cannot.
				if(!super.awake(a_args)) {
	                Log.d("=+++++++++=====++++++++++++", "1. REASON_INVALID_ARGUMENTS");
					setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_INVALID_ARGUMENTS);
				}
				else {
					// phoneNumber is null here only if every source gave none; reconnect then
					// opens the socket but never calls signIn.
					if(phoneNumber == null)
						connected = reconnect();
					else
						connected = connect();
					if(connected) {
						setState(OneToOneServiceJabberLevel.STATE_CONNECTED, REASON_NO_REASON);
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
						// Stored only after a successful connect, so a later awake without a
						// number logs in as this user; commit writes synchronously.
						prefs.edit().putString("lastLogin",phoneNumber).commit();
					}
					else {

                        Log.d("=+++++++++=====++++++++++++", "2. REASON_INVALID_ARGUMENTS");
						setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_INVALID_ARGUMENTS);
					}
				}
			}
			catch(IOException e) {
				// A network failure ends as OFFLINE and returns false instead of throwing.
				setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_NETWORK_UNAVAILABLE);

				// Abort this login attempt.
				e.printStackTrace();
			}
			catch(Exception e) {
				// Other failures are broadcast as OFFLINE, then rethrown.
				setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_INVALID_ARGUMENTS);
				e.printStackTrace();
				throw e;
			}
		}

		return connected;
	}

	/**
	 * @throws XMPPException, IOException, JSONException
	 */
	private boolean connect()
		throws XMPPException, IOException, JSONException {

		// Stays true when already online; otherwise it becomes the result of signIn.
		boolean connected = true;

		if(!mConnection.isOnline()) {
			if(!mConnection.isConnected()) {
				// Listeners are registered once, right after the connection is opened.
				mConnection.connect();
				mConnection.addConnectionListener(this);
				mConnection.addPacketListener(
					new MessagesListener(getContext()),
					MessagesListener.filter()
				);
				mConnection.addPacketListener(
					new PresenceListener(getContext()),
					PresenceListener.filter()
				);
			}

			// On a connection that was signed in before, connect() signs it in again by itself.
			if(!mConnection.isOnline()) connected = mConnection.signIn(
				getJabberLogin(), getJabberPassword()
			);
		}

		return connected;
	}

	/**
	 * @throws XMPPException, IOException, JSONException
	 */
	private boolean reconnect()
		throws XMPPException, IOException, JSONException {

		// Never signs in; it reports whether opening the connection made it online.
		boolean connected = true;

		if(!mConnection.isOnline()) {
			if(!mConnection.isConnected()) {
				mConnection.connect();
			}

			connected = mConnection.isOnline();
		}

		return connected;
	}

	public boolean isConnected() {
		return mConnection.isOnline();
	}

	@Override
	protected void sleep() {
		// The connection is stopped only while online; the parent's sleep runs in either case.
		if(isConnected()) mConnection.stopConnection();
		super.sleep();
	}

	@Override
	public void connectionClosed() {
		// A normal close reports REASON_NO_REASON, while an error close reports
		// REASON_NETWORK_UNAVAILABLE.
		setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_NO_REASON);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_NETWORK_UNAVAILABLE);
	}

	@Override
	public void reconnectingIn(int seconds) {
		// The delay is ignored; the state alone is broadcast.
		setState(OneToOneServiceJabberLevel.STATE_CONNECTING, REASON_NO_REASON);
	}

	@Override
	public void reconnectionSuccessful() {
		setState(OneToOneServiceJabberLevel.STATE_CONNECTED, REASON_NO_REASON);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		setState(OneToOneServiceJabberLevel.STATE_OFFLINE, REASON_NETWORK_UNAVAILABLE);
	}

	public int getState() { return mState; }

	public void setState(int a_state, int a_reason) {
		// The state is stored before the broadcast, so getState already matches what receivers are
		// told.
		mState = a_state;

		Bundle b = new Bundle();
		b.putInt(EXTRA_STATUS, mState);
		b.putInt(EXTRA_REASON, a_reason);

		sendBroadcast(
			OneToOneServiceJabberLevel.ACTION_STATUS_CHANGED, b
		);
	}

	/**
	 * Marks the messages as read.
	 * @param a_args
	 * @throws IOException, JSONException
	 */
	@Override
	protected void markMessagesAsRead(Bundle a_args)
		throws IOException, JSONException {

		// A single ID takes precedence over the IDS list.
		String id = a_args.getString("im.onetoone.android.services.1to1.ID");
		ArrayList<String> ids;
		if(id != null) {
			ids = new ArrayList<String>();
			ids.add(id);
		}
		else {
			ids = a_args.getStringArrayList("im.onetoone.android.services.1to1.IDS");
		}

		// A null or empty list sends nothing and also skips the parent's handling.
		if(ids != null && ids.size() > 0)
		{
			String to = a_args.getString("im.onetoone.android.services.1to1.RECIPIENT");
			String recipient = to + "@" + getDomain();
			for(String to_id: ids)
			{
				// Sends one read notice per id, all to the same recipient.
				mConnection.messageReaded(recipient, to_id);
			}
			super.markMessagesAsRead(a_args);
		}
	}
}
