// Small replacement for aSmack's XEP-0280 message carbon extension (urn:xmpp:carbons:2), which
// Smack 3.2.1 lacks: a received or sent wrapper around a forwarded packet. Only the called members.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class Carbon implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    public enum Direction { received, sent }

    /**
     * Nothing in this stub sets the direction or the forwarded packet, so both getters give null,
     * unlike aSmack's Carbon, which takes them in its constructor.
     */
    private Direction mDirection;
    private Forwarded mForwarded;

    public Direction getDirection() {
        return mDirection;
    }

    public Forwarded getForwarded() {
        return mForwarded;
    }

    public String getElementName() {
        return mDirection.name();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\"><forwarded xmlns=\"urn:xmpp:forward:0\">"
                + mForwarded.getForwardedPacket().toXML() + "</forwarded></" + getElementName() + ">";
    }

    /** The XEP-0297 wrapper of the copied packet. */
    public static class Forwarded {
        private Packet mPacket;

        public Packet getForwardedPacket() {
            return mPacket;
        }
    }
}
