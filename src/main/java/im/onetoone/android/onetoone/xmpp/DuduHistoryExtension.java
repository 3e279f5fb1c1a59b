/*
 * Carries a message id from a history element in the x:dudu:history namespace, so MessagesListener
 * can match server echoes and bounced messages.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

public class DuduHistoryExtension implements PacketExtension {

	private String mElementName;
	private String mDuduId;
	private String mNamespace;

	public DuduHistoryExtension(String elementName, String duduId,
								String namespace) {
		mElementName = elementName;
		mDuduId = duduId;
		mNamespace = namespace;
	}

	@Override
	public String getElementName() {
		return mElementName;
	}

	@Override
	public String getNamespace() {
		return mNamespace;
	}

	@Override
	public String toXML() {
		// Serialises as an empty history element without the id attribute, which is what outgoing
		// messages attach.
		return "<history xmlns=\"" + "x:dudu:history" + "\"/>";
	}

	public String getDuduId() {
		return mDuduId;
	}
}
