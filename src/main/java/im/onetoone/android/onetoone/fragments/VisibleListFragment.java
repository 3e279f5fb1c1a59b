/*
 * The same visibility signal as VisibleFragment, for list fragments. While started, it cancels the
 * result of the SHOW_NOTIFICATION broadcast, so an ordered-broadcast sender can tell that this
 * screen is showing.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class VisibleListFragment extends ListFragment{

    public static final String LOG_TAG = "VisibleFragment";

    private BroadcastReceiver mOnShowNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // signals that the notification should not be shown while this fragment is visible
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("im.onetoone.android.onetoone.xmpp.SHOW_NOTIFICATION");
        // Registered on the host activity, so that activity must still be attached when onStop
        // unregisters it.
        getActivity().registerReceiver(mOnShowNotification, filter);
    }

    @Override
    public void onStop() {

        // Unregistered before super.onStop, which mirrors the registration after super.onStart.
        getActivity().unregisterReceiver(mOnShowNotification);
        super.onStop();
    }
}
