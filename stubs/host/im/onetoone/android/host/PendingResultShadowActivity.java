// Host stand-in (Robolectric shadow) for the tests and the start: makes Activity.createPendingResult work.
package im.onetoone.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in (tests and the start): Robolectric's part, not the app's. Stock Robolectric
 * returns null from Activity.createPendingResult (its IActivityManager is a null proxy). This
 * shadow returns a Robolectric broadcast PendingIntent whose send(context, code, fillIn) ends up
 * in activity.onActivityResult(requestCode, code, data) on the main looper. It is registered for
 * every test in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class PendingResultShadowActivity extends ShadowActivity {
    private static final String ACTION_PREFIX = "robolectric.test.PENDING_RESULT.";
    // one receiver per request code, as a device gives one pending result per request code
    private final Set<Integer> registered = new HashSet<>();

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        final Activity activity = realActivity;
        final String baseAction = data.getAction();
        String action = ACTION_PREFIX + System.identityHashCode(activity) + "." + requestCode;
        if (registered.add(requestCode)) activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent result = new Intent(intent).setAction(baseAction);
                // same path as ActivityThread uses for results of the activity itself (who == null)
                shadowOf(activity).internalCallDispatchActivityResult(null, requestCode, getResultCode(), result);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // Unlike on a device, where the result goes straight to the activity, this returns a
        // broadcast on a private action keyed by activity and request code; the receiver restores
        // the original action before dispatching.
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(data).setAction(action), flags);
    }
}
