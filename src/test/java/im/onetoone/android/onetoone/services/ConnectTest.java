/*
 * Follows the service from device boot through a network loss and back. A boot broadcast with no
 * stored phone number must start nothing; once a number is stored, the same broadcast connects. A
 * receiver records each status-and-reason pair from the status-changed broadcasts into states. The
 * test then removes the active network and cuts the server off, and expects an offline status with
 * the network-unavailable reason, friends reset to status 0 and a retry alarm. Firing that alarm
 * without a network only schedules another one; once the network and server are restored, the next
 * firing reconnects and leaves no alarm pending.
 */
package im.onetoone.android.onetoone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import im.onetoone.android.AppHost;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.settings.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void bootConnectsAndANetworkLossWaitsForTheNetwork() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();
        assertNull(host.service(OneToOneService.class));   // no stored number, no service

        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        new Prefs().setPhoneNumber("+79160000001");
        final List<int[]> states = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each status broadcast carries its data in a bundle under this key; every
                // broadcast is stored as a pair of status and reason.
                Bundle args = intent.getBundleExtra("im.onetoone.android.services.ARGS");
                states.add(new int[] {args.getInt(OneToOneServiceJabberHandler.EXTRA_STATUS), args.getInt(OneToOneServiceJabberHandler.EXTRA_REASON)});
            }
        }, new IntentFilter(OneToOneServiceJabberLevel.ACTION_STATUS_CHANGED));
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.until(() -> OneToOneService.getState() == OneToOneServiceJabberLevel.STATE_CONNECTED && host.server.online("m79160000001"));
        // The first recorded status must be connecting, so the service announces the attempt
        // before it reports connected.
        assertEquals(OneToOneServiceJabberLevel.STATE_CONNECTING, states.get(0)[0]);

        // the network goes: everyone is offline and the service waits for the network
        OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(host.app);
        // A friend is stored with status 1 so the test can see the network loss reset it to 0.
        db.createChat("m79160000002", "Ann");
        db.setFriendStatus("m79160000002", 1);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept so it can be restored later.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Clearing states makes states.get(0) the first broadcast sent after the loss.
        states.clear();
        host.server.cutOff();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // The scheduled alarm marks the point where the service has given up and is waiting to
        // retry.
        host.until(() -> alarms.peekNextScheduledAlarm() != null);
        assertEquals(OneToOneServiceJabberLevel.STATE_OFFLINE, states.get(0)[0]);
        assertEquals(OneToOneServiceJabberHandler.REASON_NETWORK_UNAVAILABLE, states.get(0)[1]);
        assertEquals(0, db.getUserStatus(db.getChatIdForFriend("m79160000002")));
        // Firing the alarm while there is still no network must leave another alarm scheduled
        // rather than a connection attempt.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.idle();
        assertNotNull(alarms.peekNextScheduledAlarm());   // still no network: still waiting

        // the network comes back: the service signs in again
        shadowOf(cm).setActiveNetworkInfo(network);
        // The server is restarted before the alarm fires, so the retry can sign in.
        host.server.start();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.until(() -> OneToOneService.getState() == OneToOneServiceJabberLevel.STATE_CONNECTED && host.server.online("m79160000001"));
        // After reconnecting, no alarm is left scheduled, so the retry was cancelled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
