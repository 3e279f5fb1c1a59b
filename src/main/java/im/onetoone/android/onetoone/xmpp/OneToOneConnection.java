/*
 * Creates and drives the app's XMPP connection. The configuration requires TLS, verified
 * certificates and the custom DUDU SASL mechanism. Callers then sign in, send chat messages,
 * typing states and read receipts, and finally stop. A static block registers the history and
 * lastread providers, so incoming extensions reach MessagesListener as Dudu extension objects.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.provider.PingProvider;

public class OneToOneConnection extends XMPPConnection {

	static {
		// This runs once at class load, before any connection parses packets. ProviderManager is
		// global, so the mapping applies to every connection in the process.
		ProviderManager pm = ProviderManager.getInstance();
		pm.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
		pm.addExtensionProvider("history",
				"x:dudu:history", new DuduHistoryProvider());
		pm.addExtensionProvider("lastread",
				"urn:xmpp:lastread:tmp", new DuduDeliveryProvider());
	}

	private static final String SERVER = "xmpp.messenger.example";
	private static final int PORT = 5222;

	private Presence mPresence;

	public OneToOneConnection(
			ConnectionConfiguration connectionConfiguration) {
		super(connectionConfiguration);
	}

	public static OneToOneConnection newInstance() {
		AndroidConnectionConfiguration config;

		// The service name "messenger.example" is the domain that MessagesListener compares
		// against to accept server history updates.
		config = new AndroidConnectionConfiguration(
				SERVER, PORT, "messenger.example");


		config.setDebuggerEnabled(false);
		config.setReconnectionAllowed(true);
		config.setSendPresence(true);
		config.setCompressionEnabled(false);
		// no stream without TLS: authentication and messages never go in clear text
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setSASLAuthenticationEnabled(true);

		// Registration is global to SASLAuthentication, and index 0 puts DUDU first in the
		// preference order.
		SASLAuthentication.registerSASLMechanism("DUDU", DuduMechanism.class);
		SASLAuthentication.supportSASLMechanism("DUDU", 0);

		/* server certificates must chain to a trusted root and be valid */
		config.setVerifyChainEnabled(true);
		config.setVerifyRootCAEnabled(true);
		config.setExpiredCertificatesCheckEnabled(true);
		config.setSelfSignedCertificateEnabled(false);

		return new OneToOneConnection(config);
	}

	public boolean signIn(String userName, String password)
            throws XMPPException {
		// A failed login throws XMPPException, so no presence is sent and mPresence stays as it
		// was.
		login(userName, password);
		// The presence is kept so stopConnection can send it with the disconnect.
		mPresence = new Presence(Presence.Type.available);
		sendPacket(mPresence);

		return isOnline();
	}

	public void stopConnection() {
		disconnect(mPresence);
		disconnect();
		mPresence = null;
	}

	public boolean isOnline() {
		return isConnected() && isAuthenticated();
	}

	public String sendMessage(String message, String to, String messageId) {
		Message newMessage = new Message(to, Message.Type.chat);
		// Example: messageId "42" gives packet id "temp_id_42". MessagesListener later swaps it
		// for the id carried in a server history echo.
		String id = "temp_id_" + messageId;
		newMessage.setPacketID(id);
		newMessage.setBody(message);
		newMessage.addExtension(DuduHistoryProvider.extension());
		sendPacket(newMessage);
		return id;
	}

	public void sendTyping(boolean typing, String to) {
		// No body is set, so a receiving MessagesListener sends this message to its extension
		// handling.
		Message newMessage = new Message(to, Message.Type.chat);
		newMessage.addExtension(DuduTypingProvider.extension(typing));

		sendPacket(newMessage);
	}

	public void messageReaded(String messageFrom, String session) {
		Message newMessage = new Message(messageFrom, Message.Type.chat);
		// Tells the sender that the message with this session id was read; the receiver marks it
		// sent.
		newMessage.addExtension(DuduDeliveryProvider.extension(session));
		sendPacket(newMessage);
	}
}
