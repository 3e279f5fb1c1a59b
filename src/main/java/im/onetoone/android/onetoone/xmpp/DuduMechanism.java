/*
 * Smack calls authenticate once to start the exchange and challengeReceived for each server
 * challenge. Both send through the SASLAuthentication the mechanism was built with.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL mechanism "DUDU". The initial response is Base64 of the user id (the login's part before
 * "@"), a NUL and the jabber key that user.auth.jabber issued. A challenge gets an empty response.
 */
public class DuduMechanism extends SASLMechanism {

	public DuduMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return "DUDU";
	}

	@Override
	public void authenticate(String username, String host, String password) {
		// For login 42@host and key k, the encoded text is 42, then a NUL, then k.
		String response = StringUtils.parseName(username) + "\0" + password;
		getSASLAuthentication().send(new AuthMechanism(getName(), StringUtils.encodeBase64(response)));
	}

	@Override
	public void challengeReceived(String challenge) {
		// The challenge's content is not read.
		getSASLAuthentication().send(new Response());
	}
}
