/*
 * Before the app's own startup runs, this resets Parse's plugin registry and sets chosen static
 * fields of app classes back to fresh values through reflection. It then hands over to the real
 * onCreate.
 */
package im.onetoone.android.onetoone;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.helpers.network.BaseDuduFetcher;
import im.onetoone.android.onetoone.services.OneToOneService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The host's part: Robolectric makes a new application for each test in one process, where a
 * device starts a new process. The process-wide state of the app and of Parse is cleared first, as
 * a new process has it.
 */
public class TestOneToOneApplication extends OneToOneApplication {
    @Override
    public void onCreate() {
        try {
            // ParsePlugins.reset is not public, so it is called through reflection. Any missing
            // class, method or field becomes a RuntimeException, and the application fails to
            // start instead of running with stale state.
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
            clear(OneToOneDatabaseManager.class, "sInstance", null);
            clear(BaseDuduFetcher.class, "mAccessToken", null);
            // The listener gets a new instance instead of null, so code that reads it after
            // startup still finds one.
            clear(OneToOneService.class, "mStatusListener", new OneToOneService.OneToOneStatusListener());
            setLastChatFriendId(null);
            // croutons queued by the last test's screens would wait for timers that went with it
            Crouton.cancelAllCroutons();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // super.onCreate runs last, so the app's startup sees the cleared values and not those of
        // the previous test.
        super.onCreate();
    }

    /**
     * field.set with a null target works only for static fields; an instance field here would
     * throw.
     */
    private static void clear(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
