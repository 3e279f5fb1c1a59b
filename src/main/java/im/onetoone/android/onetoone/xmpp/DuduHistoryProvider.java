/*
 * Parses history elements into DuduHistoryExtension objects that keep the id attribute, and builds
 * the id-less marker for outgoing messages.
 */
package im.onetoone.android.onetoone.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DuduHistoryProvider implements PacketExtensionProvider {

    private static final String NAME = "history";
    private static final String XMLNS = "x:dudu:history";

    public DuduHistoryProvider() {

    }

    @Override
    public PacketExtension parseExtension(XmlPullParser xmlPullParser) throws Exception {
        // The id is null when the element has no id attribute; MessagesListener then treats the
        // message as having no dudu id.
        String id = xmlPullParser.getAttributeValue(null, "id");
        return new DuduHistoryExtension(xmlPullParser.getName(), id, XMLNS);
    }

    public static PacketExtension extension() {
        // Added by OneToOneConnection.sendMessage to every outgoing chat message.
        return new DuduHistoryExtension(NAME, null, XMLNS);
    }

}
