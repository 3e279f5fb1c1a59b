/*
 * Builds outgoing chat-state elements for typing notifications, in the namespace of the XMPP chat
 * states standard.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DuduTypingProvider implements PacketExtensionProvider {

	public DuduTypingProvider() {

	}

	@Override
	public PacketExtension parseExtension(XmlPullParser xmlPullParser)
			throws Exception {
		return null;
	}

	public static PacketExtension extension(boolean isTyping) {
		// true gives composing and false gives paused. MessagesListener checks for exactly these
		// two element names on incoming messages.
		final String name = isTyping ? "composing" : "paused";
		return new PacketExtension() {
			@Override
			public String getElementName() {
				return name;
			}

			@Override
			public String getNamespace() {
				return "http://jabber.org/protocol/chatstates";
			}

			@Override
			public String toXML() {
				return "<" + name
						+ " xmlns=\"http://jabber.org/protocol/chatstates\"></"
						+ name + ">";
			}
		};

	}
}
