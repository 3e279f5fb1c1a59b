package im.onetoone.android.onetoone.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * A {@code HandlerThread} that dispatches queued requests
 * to a {@code Handler} running on its looper.
 */
public abstract class ServiceHandlerThread<D> extends HandlerThread {

	/**
	 * Set through setHandler from createHandler; it is null until the looper is prepared.
	 */
	volatile Handler mHandler;
	
	public ServiceHandlerThread(String name) {
		super(name);
	}

	protected void setHandler(Handler a_handler) {
		mHandler = a_handler;
	}
	
	/************
	 * Overrides
	 ************/
	
	@Override
	protected void onLooperPrepared() {
		createHandler();
	}

	public void queueRequest(D a_arg) {
		// Requests made before the looper starts are logged and dropped, not kept for later.
		if(mHandler == null) {
			Log.e("im.onetoone.android.services", "Service thread handler not ready");
		}
		else {
			int what = getMessageFor(a_arg);
			// a_arg becomes msg.obj, and getMessageFor supplies msg.what.
			mHandler.obtainMessage(what, a_arg).sendToTarget();
		}
	}
	
	/******************
	 * Abstract methods
	 ******************/
	
	/**
	 * Called by {@code onLooperPrepared()}.
	 * @return An instance of {@code Handler} to be related
	 * to the thread that the {@code HandlerThread} was 
	 * instantiated on.
	 */
	protected abstract Handler createHandler();

	/**
	 * Called by {@code queueRequest()}.
	 * @param a_arg The argument passed to 
	 * {@code queueRequest()}. 
	 * @return The {@code what} to be used by the 
	 * {@code Handler}.
	 */
	protected abstract int getMessageFor(D a_arg);
}
