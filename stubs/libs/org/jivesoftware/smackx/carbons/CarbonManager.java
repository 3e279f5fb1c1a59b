// Small replacement for aSmack's XEP-0280 CarbonManager, which Smack 3.2.1 lacks: only the
// called member. The app never enables carbons, so a message carries a Carbon only when a
// provider for urn:xmpp:carbons:2 has put one there.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

public class CarbonManager {

    /** The message's received or sent carbon, or null when it has none. */
    public static Carbon getCarbon(Message msg) {
        for (Carbon.Direction direction : Carbon.Direction.values()) {
            PacketExtension extension = msg.getExtension(direction.name(), Carbon.NAMESPACE);
            if (extension instanceof Carbon) {
                return (Carbon) extension;
            }
        }
        return null;
    }
}
