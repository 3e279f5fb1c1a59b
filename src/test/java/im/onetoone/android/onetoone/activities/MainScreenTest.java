/*
 * A single scenario on the main screen. It stores last tab index 2 and opens OneToOneActivity,
 * then checks that the action bar tabs and the pager follow the saved index. A tab change must
 * move the pager and write the new index back. It then waits for the Parse installation to be
 * saved and linked to the signed-in user. Last, it has the server deliver a message and waits for
 * the notification.
 */
package im.onetoone.android.onetoone.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.parse.ParseInstallation;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.MessengerServer;
import im.onetoone.android.settings.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void tabsLastTabPushIdAndMessageNotifications() {
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        // The returned user is kept so that its server record can be compared with the
        // installation id later.
        MessengerServer.User me = host.signIn("+79160000001");
        Prefs prefs = new Prefs();
        // Set before the activity is opened, because the saved index is applied when the screen is
        // created.
        prefs.setLastTabIndex(2);
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ActionBar bar = main.getActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, bar.getTabCount());
        assertEquals("Share", bar.getTabAt(3).getText().toString());
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertEquals(2, pager.getCurrentItem());
        // Selecting tab 1 must move the pager to page 1 and also store 1 in Prefs.
        bar.setSelectedNavigationItem(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, prefs.getLastTabIndex());

        // The installation is saved in the background. The server-side id is checked only after
        // Prefs records that the save is done.
        host.until(prefs::isParseInstallationSaved);
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), me.parseObjectId);

        // Sender and receiver are given as the m-prefixed ids, not as the phone numbers that
        // register takes.
        host.server.send("m79160000002", "m79160000001", "are you there?");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification, so a second one for the same message would keep the
        // wait going.
        host.until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("are you there?", shadowOf(shown).getContentText().toString());
    }
}
