// Small replacement for aSmack's XEP-0199 PingProvider, which Smack 3.2.1 lacks: parses
// <ping xmlns="urn:xmpp:ping"/> into an IQ that goes to the connection's packet listeners.
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // Gives an anonymous IQ, not aSmack's Ping packet type.
        return new IQ() {
            @Override
            public String getChildElementXML() {
                return "<ping xmlns=\"urn:xmpp:ping\"/>";
            }
        };
    }
}
