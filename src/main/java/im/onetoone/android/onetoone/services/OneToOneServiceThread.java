package im.onetoone.android.onetoone.services;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The {@link ServiceHandlerThread} implementation that runs a
 * {@link OneToOneServiceHandler}.
 */
public class OneToOneServiceThread
		extends ServiceHandlerThread<Bundle> {

	private static final String
		SERVICE_NAME = "im.onetoone.android.services.OneToOneServiceThread";

	private OneToOneServiceHandler mHandler;
	private Context mContext;
	
	public OneToOneServiceThread(Context a_context) {
		super(SERVICE_NAME);
		mContext = a_context;
	}

	@Override
	protected synchronized Handler createHandler() {
		// Called by the service's onCreate and by onLooperPrepared: only the first call makes the
		// handler, so every request reaches the one handler that holds the connection.
		if (mHandler == null) {
			mHandler = new OneToOneServiceHandler(mContext, getLooper());
			super.setHandler(mHandler);
		}
		return mHandler;
	}

	@Override
	protected int getMessageFor(Bundle a_arg) {
		// The int stored under ARGS becomes the message code; it is -1 when absent.
		return a_arg.getInt("im.onetoone.android.services.ARGS", -1);
	}

	public void disconnect() {
		Bundle b = new Bundle();
		b.putInt("im.onetoone.android.services.ARGS", OneToOneServiceBaseHandler.MESSAGE_CLOSE);
		queueRequest(b);
	}

	/**
	 * @param a_phoneNumber The confirmed phone number {@code String}.
	 */
	public void connect(String a_phoneNumber, PendingIntent a_pendingIntent) {
		Bundle b = new Bundle();
		b.putInt("im.onetoone.android.services.ARGS", OneToOneServiceBaseHandler.MESSAGE_OPEN);
		b.putString("im.onetoone.android.services.PHONE", a_phoneNumber);
        b.putParcelable("im.onetoone.android.services.CALLBACK", a_pendingIntent);
		queueRequest(b);
	}

	public void reconnect() {
		Bundle b = new Bundle();
		// Uses the same code as connect() but leaves out PHONE and CALLBACK.
		b.putInt("im.onetoone.android.services.ARGS", OneToOneServiceBaseHandler.MESSAGE_OPEN);
		queueRequest(b);
	}

	public OneToOneServiceHandler getHandler() { return mHandler; }
}
