package im.onetoone.android.onetoone.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Service {@link Intent} object operations description methods.
 * This class include methods for preparing and send intent objects 
 * regarding to android services standards.
 * For particular service methods see at {@link OneToOneServiceJabberHandler}
 */ 
public abstract class OneToOneServiceBaseLevel extends Service {

	/**
	 * Pending intent parameter name
	 */
	final private static String EXTRA_CALLBACK = "im.onetoone.android.services.1to1.EXTRA_CALLBACK";
	
	/**
	 * Extra parameter name to store service commands parameters in case of command message
	 */
	final protected static String EXTRA_PARAMS = "im.onetoone.android.services.1to1.EXTRA_PARAMS";
	
	/**
	 * Service intent action - accept command
	 */
	final protected static String SERVICE_COMMAND = "im.onetoone.android.services.1to1.COMMAND";
	
	/**
	 * Logging tag base string
	 */
	final protected static String LOG_TAG = "im.onetoone.android.services.1to1";	
	
	/**
	 * Service intent action - disconnect 
	 */
	final private static String SERVICE_STOP = "im.onetoone.android.services.1to1.STOP";
	
	/**
	 * Service intent action - reconnect 
	 */
	final private static String SERVICE_RESTART = "im.onetoone.android.services.1to1.RESTART";
	/**
	 * Service intent action - to connect to service
	 */
	final private static String SERVICE_START = "im.onetoone.android.services.1to1.START";
	/**
	 * Asynchronous service network check command
	 */
	final private static String SERVICE_CHECK = "im.onetoone.android.services.1to1.CHECK";
	/**
	 * Intent extra parameter to store user phone number
	 */
	final private static String EXTRA_PARAM_PHONE = "im.onetoone.android.services.1to1.EXTRA_PHONE";
	/**
	 * Service command - exit service
	 */
	final private static String SERVICE_EXIT = "im.onetoone.android.services.1to1.EXIT";
	
	
	
	/**
	 * The worker thread to process service request
	 */
	private OneToOneServiceThread mThread;

	/**
	 * Get current thread
	 * @return Current thread
	 */
	protected OneToOneServiceThread getThread() {
		return mThread;
	}


	/**
	 * Initialize the service and open worker thread to process requests
	 */
	public void onCreate() {
		super.onCreate();
		// The thread is started before its handler is created. Every call in onStartCommand relies
		// on mThread being set here.
		mThread = new OneToOneServiceThread(this);
		mThread.start();
		mThread.createHandler();
	}
	
	/**
	 * {@link Service} class mandatory method to process intent and songle start ids.
	 * @param a_intent Intent object
	 * @param a_flags Additional start flags
	 * @param a_startId The command sequential number
	 */
	public int onStartCommand(Intent a_intent, int a_flags, int a_startId)
	{
		// The callback is read for every action but used only by START.
		PendingIntent pi = null;
		if (a_intent != null) {
			try {
				if (a_intent.hasExtra(EXTRA_CALLBACK)) {
					pi = a_intent.getParcelableExtra(EXTRA_CALLBACK);
				}
				
				if (SERVICE_COMMAND.equals(a_intent.getAction())) {
					Bundle args = a_intent.getBundleExtra(EXTRA_PARAMS);
					// args may be null when the intent lacks EXTRA_PARAMS. It is passed on as is.
					mThread.queueRequest(args);
				} else if (SERVICE_STOP.equals(a_intent.getAction())) {
					mThread.disconnect();
				} else if (SERVICE_RESTART.equals(a_intent.getAction())) {
					mThread.reconnect();
				} else if (SERVICE_START.equals(a_intent.getAction())) {
					String phoneNumber = a_intent.getStringExtra(EXTRA_PARAM_PHONE);
					mThread.connect(phoneNumber, pi);
				} else if (SERVICE_CHECK.equals(a_intent.getAction())) {
					tryReconnect();
				} else if (SERVICE_EXIT.equals(a_intent.getAction())) {
					stopSelf();
				}
			} catch (NullPointerException e) {}
		} 
        // After the process is killed, the system recreates the service and may call this with a
        // null intent. The null check above handles that case.
        return START_STICKY;
	}
	
	/**
	 * Clear method to destroy Service
	 */
	public void onDestroy()
	{
		// The thread is quit before the field is cleared. Commands arriving after this point would
		// hit a null mThread.
		mThread.quit();
		mThread = null;
		super.onDestroy();
	}

	/**
	 * Send open connection request to 1to1 service
	 * @param a_phoneNumber The user phone number
	 * @param a_requestCode The action code to place into send and waits broadcast event
	 * @param a_activity The caller context
	 * @return Pending result. Already send and will be invoked on result recieve
	 */
	protected static PendingIntent start(String a_phoneNumber, int a_requestCode
			, Activity a_activity
			, Class<?> a_class) {
		Intent i = new Intent(a_activity.getApplicationContext(), a_class);
		PendingIntent pi = a_activity.createPendingResult(a_requestCode, i, 0);
		// The callback is stored under EXTRA_CALLBACK at the intent level. startWithCallback
		// instead puts it inside the parameter bundle.
		i.putExtra(EXTRA_CALLBACK, pi);
		i.putExtra(EXTRA_PARAM_PHONE, a_phoneNumber);
		i.setAction(SERVICE_START);
		a_activity.startService(i);
		return pi;
	}
	
	/**
	 * Send intent to service with specified request type. Waits for responce.
	 * @param a_args The request parameter collection
	 * @param a_requestCode The request code. Will be placed in result send and waits broadcast intent
	 * @param a_fragment The caller activity class
	 * @param a_msg The command to send
	 * @return pending result. Already send and will be invoked on result recieve
	 */
	protected static PendingIntent startWithCallback(Bundle a_args, int a_requestCode, Fragment a_fragment
			, int a_msg, Class<?> a_class) {
		Activity activity = a_fragment.getActivity();
		Intent i = new Intent(activity, a_class);
		PendingIntent pi = activity.createPendingResult(a_requestCode, i, 0);
		if (a_args == null) a_args = new Bundle();
		// The caller's bundle is modified in place: the command code and the callback are added to
		// it.
		a_args.putInt(OneToOneServiceBaseHandler.EXTRA_ARG_MSG, a_msg);
		a_args.putParcelable(OneToOneServiceBaseHandler.EXTRA_ARG_CALLBACK, pi);
		i.putExtra(EXTRA_PARAMS, a_args);
		i.setAction(SERVICE_COMMAND);
		activity.startService(i);
		return pi;
	}

	/**
	 * Method to send standard open 1to1 connection request
	 * @param a_phoneNumber User phone number
	 * @param a_context The parent application context
	 * @param a_class The target service class
	 */
	protected static void start(String a_phoneNumber, Context a_context
			, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.putExtra(EXTRA_PARAM_PHONE, a_phoneNumber);
		i.setAction(SERVICE_START);
		a_context.startService(i);
	}
	
	/**
	 * Send request command to the service to reconnect 1to1 connection
	 * @param a_context The parent context
	 * @param a_class The target service class  
	 */
	protected static void restart(Context a_context
			, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.setAction(SERVICE_RESTART);
		a_context.startService(i);
	}
	
	/**
	 * Disconnect from 1to1
	 * @param a_context The parent context
	 * @param a_class The target service class
	 */
	protected static void stop(Context a_context
			, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.setAction(SERVICE_STOP);
		a_context.startService(i);
	}
	
	/**
	 * Stop service
	 * @param a_context The parent application context to initialize Intent
	 * @param a_class The target service class
	 */
	static void exit(Context a_context, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.setAction(SERVICE_EXIT);
		a_context.startService(i);
	}

	/**
	 * Send request command to the 1to1 service
	 * @param a_context The parent application context to initialize Intent
	 * @param a_msg The command to send
	 * @param a_arg The parameters to send
	 * @param a_class The target service class
	 */
	protected static void send(Context a_context, int a_msg, Bundle a_arg
			, Class<?> a_class) {
		try {
			Intent i = new Intent(a_context.getApplicationContext(), a_class);
			i.setAction(SERVICE_COMMAND);
			// A null argument bundle is replaced, so the command code is always carried.
			if (a_arg == null) a_arg = new Bundle();
			a_arg.putInt(OneToOneServiceBaseHandler.EXTRA_ARG_MSG, a_msg);
			i.putExtra(EXTRA_PARAMS, a_arg);
			a_context.startService(i);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send check Intent to service to check network availability afte timer delay
	 * @param a_timer The delay time interval
	 * @param a_context The parent context
	 * @param a_class The target service class
	 */
	protected static void waitForNetwork(int a_timer, Context a_context
			, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.setAction(SERVICE_CHECK);
		PendingIntent pi = PendingIntent.getService(a_context.getApplicationContext()
				, 0, i, 0);
		AlarmManager alarmManager = 
				(AlarmManager)a_context.getSystemService(Context.ALARM_SERVICE);
		// The first check fires immediately, then repeats every a_timer milliseconds. RTC alarms
		// do not wake a sleeping device.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), a_timer, pi);
	}
	
	/**
	 * Stop waiting service for network, if it was started
	 * @param a_context The parent application context
	 * @param a_class The target service class
	 */
	protected static void stopWaitingNetwork(Context a_context
			, Class<?> a_class) {
		Intent i = new Intent(a_context.getApplicationContext(), a_class);
		i.setAction(SERVICE_CHECK);
		PendingIntent pi = PendingIntent.getService(a_context.getApplicationContext()
				, 0, i, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager alarmManager = (AlarmManager)a_context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pi);
			// Canceling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
			pi.cancel();
		}
	}

	/**
	 * Try to reconnect to 1to1 network
	 */
	private void tryReconnect() {
		Log.d(LOG_TAG, "Checking network availability");
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		// Both background data and an active network are required. Otherwise nothing happens, and
		// the repeating alarm tries again.
		boolean isConnected = cm.getBackgroundDataSetting() 
				&& cm.getActiveNetworkInfo() != null;
		if (isConnected) {
			onNetworkAvailable();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported
		return null;
	}
	
	/**
	 * Action to process on network availability
	 */
	abstract protected void onNetworkAvailable();
}
