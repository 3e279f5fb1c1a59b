/*
 * Opens the main activity on its share-and-rate tab and clicks each of the list's six rows in two
 * setups. First, with activity checking on, no intent resolves, so rows 1 to 5 must each show
 * their error crouton. Then checking is off and a Facebook share activity is registered, so the
 * test inspects the intent each row starts. The click helper performs the item click, drains the
 * looper and returns the next started activity, which is why every row is checked right after its
 * own click.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.ContactListActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.settings.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRateTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private Intent click(Activity activity, ListView list, int position) {
        // No row view is passed; the position doubles as the item id.
        list.performItemClick(null, position, position);
        // The click handler must run before the started activity is read, or the shadow would
        // still hold nothing.
        host.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRowStartsItsIntentOrShowsItsError() {
        // Tab index 3 makes the activity open on the share-and-rate tab.
        new Prefs().setLastTabIndex(3);
        OneToOneActivity activity = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ListView list = (ListView) activity.findViewById(R.id.lv_share_and_rate);
        String text = activity.getString(R.string.join_1to1_and_chat_with_me);

        shadowOf(host.app).checkActivities(true);   // no app takes a share, no Facebook app
        // Indexed by row minus one; rows 1 and 4 both expect the missing e-mail client message, so
        // the general share on row 4 reports that same error.
        int[] errors = {R.string.error_no_email_client, R.string.error_facebook_is_not_installed,
                R.string.error_no_twitter_client, R.string.error_no_email_client, R.string.error_no_play_market};
        for (int row = 1; row <= 5; row++) {
            click(activity, list, row);
            assertTrue("row " + row, AppHost.shows(activity.getWindow().getDecorView(), activity.getString(errors[row - 1])));
            // Cancelling the croutons keeps the next row's check from matching the previous row's
            // message still on screen.
            Crouton.cancelAllCroutons();
        }

        // With checking off, startActivity records every intent whether or not something resolves
        // it.
        shadowOf(host.app).checkActivities(false);
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
        // Registers Facebook's app as a handler for a plain-text ACTION_SEND aimed at its package,
        // so the app's lookup for it now finds an activity.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana").setType("text/plain"), facebook);

        // Row 0 opens the contact list inside the app instead of sharing.
        assertEquals(ContactListActivity.class.getName(), click(activity, list, 0).getComponent().getClassName());
        Intent mail = click(activity, list, 1);
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.share_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent post = click(activity, list, 2);
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals(text, post.getStringExtra(Intent.EXTRA_TEXT));
        // The Twitter row builds its URI by appending the invitation text to the post prefix as it
        // stands.
        assertEquals("twitter://post?message=" + text, click(activity, list, 3).getDataString());
        // The general share row wraps a plain-text send in a chooser, so the inner intent is read
        // from EXTRA_INTENT.
        Intent chooser = click(activity, list, 4);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=im.onetoone.android", click(activity, list, 5).getDataString());
    }
}
