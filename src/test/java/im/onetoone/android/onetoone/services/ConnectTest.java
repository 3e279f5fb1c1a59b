package im.onetoone.android.onetoone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import im.onetoone.android.AppHost;
import im.onetoone.android.settings.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void connectsAndSignsInOverXmpp() {
        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        new Prefs().setPhoneNumber("+79160000001");
        final List<Integer> states = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getBundleExtra("im.onetoone.android.services.ARGS").getInt(OneToOneServiceJabberHandler.EXTRA_STATUS));
            }
        }, new IntentFilter(OneToOneServiceJabberLevel.ACTION_STATUS_CHANGED));
        OneToOneService.start("+79160000001", host.app);
        host.until(() -> OneToOneService.getState() == OneToOneServiceJabberLevel.STATE_CONNECTED);
        assertEquals(1, (int) states.get(0));
        assertTrue(host.server.online("m79160000001"));
    }
}
