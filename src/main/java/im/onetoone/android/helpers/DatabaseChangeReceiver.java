/*
 * Every intent received is passed, unfiltered, to the subclass; which broadcasts arrive depends on
 * the filter the receiver is registered with.
 */
package im.onetoone.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the database manager's change broadcasts and hands each to onDatabaseChanged.
 */
public abstract class DatabaseChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onDatabaseChanged(intent);
    }

    protected abstract void onDatabaseChanged(Intent intent);
}
