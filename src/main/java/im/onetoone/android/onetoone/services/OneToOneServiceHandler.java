package im.onetoone.android.onetoone.services;

import android.content.Context;
import android.os.Looper;

/**
 * Commands worker class using jabber connection methods
 */
public class OneToOneServiceHandler extends OneToOneServiceJabberHandler {

	/**
	 * Construct new 1to1 service command handler
	 */
	public OneToOneServiceHandler(final Context a_context, Looper a_looper) {
		// All command handling is inherited; this class adds only the constructor.
		super(a_context, a_looper);
	}
}
