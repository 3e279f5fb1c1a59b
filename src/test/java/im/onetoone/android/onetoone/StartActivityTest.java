/*
 * Checks StartActivity's routing. Each stored registration status leads to one screen, and a
 * launch intent with data on a fully registered install leads to the chat, which carries the same
 * data. routeFor is the shared step: it creates and shuts down a host, writes the status, launches
 * StartActivity and returns the intent it started.
 */
package im.onetoone.android.onetoone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import im.onetoone.android.AppHost;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.InputPhoneActivity;
import im.onetoone.android.onetoone.activities.InputRegistrationInfoActivity;
import im.onetoone.android.onetoone.activities.InputSmsConfimationActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.activities.StartActivity;
import im.onetoone.android.onetoone.dictionaries.Settings;
import im.onetoone.android.settings.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Intent routeFor(int status, Intent launch) {
        // The host is created and shut down before the status is written, so nothing it sets up or
        // tears down can overwrite that status.
        new AppHost().shutdown();
        // Written before the activity is built, because the routing happens inside setup().
        new Prefs().setRegistrationStatus(status);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void routesByRegistrationStatus() {
        // Statuses 0 to 3 lead, in that order, to phone input, SMS confirmation, registration info
        // and the main screen.
        assertEquals(InputPhoneActivity.class.getName(), routeFor(0, null).getComponent().getClassName());
        assertEquals(InputSmsConfimationActivity.class.getName(), routeFor(1, null).getComponent().getClassName());
        assertEquals(InputRegistrationInfoActivity.class.getName(), routeFor(2, null).getComponent().getClassName());
        assertEquals(OneToOneActivity.class.getName(), routeFor(3, null).getComponent().getClassName());
        // a fresh install translates into the device's language
        assertEquals(Settings.LANGUAGES.ENGLISH, new Prefs().getLanguage());
    }

    @Test
    public void launchWithDataOpensTheChat() {
        // Passed as the launch intent with status 3, so the data case is checked on an install
        // that would otherwise go to the main screen.
        Intent launch = new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://1to1/m79160000001"));
        Intent next = routeFor(3, launch);
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The data string must reach the chat unchanged.
        assertEquals("imto://1to1/m79160000001", next.getDataString());
    }
}
