/*
 * Holds a last-read receipt for the message with the given id, sent and received in the
 * urn:xmpp:lastread:tmp namespace.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

public class DuduDeliveryExtension implements PacketExtension {

	private String mElementName;
	private String mDuduId;
	private String mNamespace;

	public DuduDeliveryExtension(String elementName, String duduId,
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
		// The output always uses the lastread element and fixed namespace, whatever element name
		// and namespace were passed in, and carries only the id attribute.
		return "<lastread xmlns=\"urn:xmpp:lastread:tmp\" id=\"" + mDuduId
				+ "\"/>";
	}

	public String getDuduId() {
		return mDuduId;
	}
}
