/*
 * Holds the shared constants for talking to the messaging service: numeric message-delivery and
 * user-availability codes, a typing action, and the string keys under which values are passed.
 */
package im.onetoone.android.onetoone.services;

public class DuduServiceProtocol
{
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// C L A S S   D E F I N I T I O N S 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	// Defines outgoing message transmission status.
	public static final int STATUS_MESSAGE_SENDING = 1;
	public static final int STATUS_MESSAGE_SENT = 2;
	public static final int STATUS_MESSAGE_RECEIVED = 3;
	public static final int STATUS_MESSAGE_FAILED = 4;
	public static final int STATUS_MESSAGE_READED = 5;
	public static final int STATUS_MESSAGE_SENT_UNREAD = 6;

    public static final int STATUS_MESSAGE_PREPARING = 7;

    /**
     * Action string for typing notifications, kept separate from the numeric status codes above.
     */
    public static final String ACTION_USER_TYPING = "im.onetoone.1to1.ACTION_USER_TYPING";

    /**
     * OneToOneStatusListener passes USER_STATUS_UNAVAILABLE to mark every stored user offline
     * after a network loss.
     */
    public static final int USER_STATUS_UNAVAILABLE = 0;
    public static final int USER_STATUS_AVAILABLE = 1;

    // Tags for data transmission

	public static final String EXTRA_DOMAIN = "domain";
	
    /**
     * Keys from here on name the values passed with service requests, and both sides must use the
     * same string.
     */
    public static final String EXTRA_PARAMS = "params";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_JABBER_ID = "jabberId";
	public static final String EXTRA_IS_INCOM = "isIncom";
	public static final String EXTRA_MESSAGE_TO = "receiver";
	public static final String EXTRA_MESSAGE_TEXT = "text";
	public static final String EXTRA_MESSAGE_TYPING = "typing";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_KEY = "key";
    public static final String EXTRA_URL = "url";
}
