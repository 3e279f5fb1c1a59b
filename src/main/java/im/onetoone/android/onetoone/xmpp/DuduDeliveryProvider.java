/*
 * Parses incoming lastread elements into DuduDeliveryExtension objects and builds outgoing
 * receipts for a message id.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DuduDeliveryProvider implements PacketExtensionProvider {

	private static final String NAME = "lastread";
	private static final String XMLNS = "urn:xmpp:lastread:tmp";

	@Override
	public PacketExtension parseExtension(XmlPullParser xmlPullParser)
			throws Exception {
		// Only the id attribute is read; the element name comes from the parser's current tag.
		String id = xmlPullParser.getAttributeValue(null, "id");
		return new DuduDeliveryExtension(xmlPullParser.getName(), id, XMLNS);
	}

	/**
	 * Used by OneToOneConnection.messageReaded to acknowledge a message by its session id.
	 */
	public static PacketExtension extension(String id) {
		return new DuduDeliveryExtension(NAME, id, XMLNS);
	}

}
