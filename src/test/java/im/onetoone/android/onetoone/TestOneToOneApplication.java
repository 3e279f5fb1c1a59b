package im.onetoone.android.onetoone;

import java.lang.reflect.Method;

/**
 * The host's part: Robolectric makes a new application for each test in one process, where a
 * device starts a new process. Parse's process-wide state is cleared first, as a new process has it.
 */
public class TestOneToOneApplication extends OneToOneApplication {
    @Override
    public void onCreate() {
        try {
            Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
            reset.setAccessible(true);
            reset.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
