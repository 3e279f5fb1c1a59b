package im.onetoone.android.onetoone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.settings.Prefs;

/**
 * Broadcast receiver that starts the service for the stored phone number.
 */
public class StartupReceiver extends BroadcastReceiver {
	/**
	 * Runs the service only for a stored phone number.
	 */
	@Override
	public void onReceive(final Context a_context, Intent a_intent)
	{
		final Prefs l_prefs = new Prefs();

		// Start application service

		String l_phoneNumber = l_prefs.getPhoneNumber();
		
		// A null or empty stored number leaves the service unstarted.
		if (TextUtils.isEmpty(l_phoneNumber) == false)
		{
			OneToOneService.start(l_phoneNumber, a_context);
		}
	}
}
