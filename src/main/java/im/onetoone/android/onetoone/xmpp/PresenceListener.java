/*
 * Turns incoming XMPP presence packets into a friend's stored online status. The filter from
 * filter() is meant to be registered together with this listener, so processPacket sees presence
 * packets. Each packet that has a type is reduced to available or unavailable and written to the
 * database under the sender's ID.
 */
package im.onetoone.android.onetoone.xmpp;

import android.content.Context;
import android.util.Log;

import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class PresenceListener implements PacketListener {

    private static final String LOG_TAG = "Presences";

    /**
     * Used only to reach the database manager singleton.
     */
    private Context mContext;


    public PresenceListener(Context a_context) {
        mContext = a_context;
    }


    public static PacketFilter filter() {
        return new PacketTypeFilter(Presence.class);
    }


    @Override
    public void processPacket(Packet a_packet) {
        Log.d(LOG_TAG, "Presence received: " + a_packet.toXML());
        if (a_packet instanceof Presence) {
            Presence presence = (Presence) a_packet;

            Presence.Type presenceType = presence.getType();

            // Packets with no type are ignored and leave the stored status as it was.
            if (presenceType != null) {
                // Every type other than available, such as unavailable or subscribe, falls through
                // the switch and keeps this default.
                int friendStatus = DuduServiceProtocol.USER_STATUS_UNAVAILABLE;
                switch (presenceType) {
                    case available:
                        friendStatus = DuduServiceProtocol.USER_STATUS_AVAILABLE;
                        break;
                    default:
                        break;

                }

                // The sender address goes through MessagesListener.getJabberID, and the result is
                // the key whose status is overwritten.
                String from = MessagesListener.getJabberID(presence.getFrom());
                OneToOneDatabaseManager.getInstance(mContext).setFriendStatus(from, friendStatus);
            }
        }
    }

}
