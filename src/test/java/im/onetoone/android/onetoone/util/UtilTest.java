/*
 * Robolectric tests of two helpers in this package. Each status crouton that CroutonUtil makes
 * must show its own string in the activity's window. ObjectPool must make a new object while the
 * first is still out, give a released object back, and reject an object it did not hand out.
 */
package im.onetoone.android.onetoone.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void statusCroutonsShowTheirTexts() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Crouton[] croutons = {CroutonUtil.makeConnectingCrouton(activity), CroutonUtil.makeConnectedCrouton(activity),
                CroutonUtil.makeNoInternetCrouton(activity)};
        int[] texts = {R.string.status_connecting, R.string.status_connected, R.string.status_no_internet_connection};
        for (int i = 0; i < croutons.length; i++) {
            croutons[i].show();
            // show() only queues the crouton on Crouton's main-thread handler, so the main looper
            // is idled to add it to the window before the check.
            ShadowLooper.idleMainLooper();
            assertTrue(AppHost.shows(activity.getWindow().getDecorView(), activity.getString(texts[i])));
            // Croutons are shown one at a time, so the one just checked is cancelled before the
            // next one is shown.
            Crouton.cancelAllCroutons();
        }
    }

    @Test
    public void poolReusesReleasedObjectsAndRefusesForeignOnes() {
        ObjectPool<StringBuilder> pool = new ObjectPool<>(StringBuilder::new);
        StringBuilder first = pool.get();
        assertNotSame(first, pool.get());   // a busy object is not handed out twice
        pool.release(first);
        assertSame(first, pool.get());
        try {
            pool.release(new StringBuilder());
            fail("a foreign object was taken back");
        } catch (IllegalArgumentException expected) {
        }
    }
}
