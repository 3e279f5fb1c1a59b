/*
 * Checks the invite screen for phone contacts who are not on the messenger, run against the
 * in-process host. Server users and phone contacts are set up first, the user signs in, and the
 * screen is opened only after the server reports the one matching friend. The same activity, list,
 * title and menu item are then reused through a chain of steps: untick one row, untick all, tick
 * all, filter by search, then invite with no SMS handler. Each step starts from the selection the
 * previous step left, so their order matters. Sent invites are read back from the sms: intent the
 * activity tries to start.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.onetoone.activities.ContactListActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    /**
     * A fresh host per test instance; tearDown shuts it down so the server and services of one
     * test do not carry over into the next.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Depth-first walk of the view tree that returns true at the first TextView whose whole text
     * equals the given string; a partial match does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The position is a child index among the rows now laid out, not an adapter position, so it
     * matches the adapter only while every row fits on screen and the list is not scrolled.
     */
    private static boolean checked(ListView list, int position) {
        return ((CheckBox) list.getChildAt(position).findViewById(R.id.checkbox)).isChecked();
    }

    @Test
    public void invitesTheSelectedContactsNotOnTheMessengerBySms() {
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        ContactsProviderStub.addPhoneContact(host.app, "Ann Lee", "+79160000002");
        ContactsProviderStub.addPhoneContact(host.app, "Dora Diaz", "+7 916 000-00-10");
        ContactsProviderStub.addPhoneContact(host.app, "Carl Diaz", "+7 (916) 000-00-09");
        host.signIn("+79160000001");
        // Waiting for Ann to become a friend means the contact sync has run, so the list opened
        // below can leave her out.
        host.until(() -> host.server.user("m79160000001").friends.size() == 1);
        ContactListActivity invite = host.open(ContactListActivity.class, new Intent(host.app, ContactListActivity.class));
        ListView list = AppHost.fragment(invite, ContactListFragment.class).getListView();
        TextView title = (TextView) invite.getActionBar().getCustomView().findViewById(R.id.title_invite_friends);
        CheckBox all = (CheckBox) invite.findViewById(R.id.cb_select_all);
        MenuItem inviteItem = shadowOf(invite).getOptionsMenu().findItem(R.id.menu_item_invite_friends);
        // Only Carl and Dora are expected, since Ann is already on the messenger; both rows start
        // ticked, which gives the count of 2 in the title.
        host.until(() -> list.getChildCount() == 2);
        assertEquals("Carl Diaz", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        assertTrue(checked(list, 0) && checked(list, 1));
        assertEquals("Invite friends (2)", title.getText().toString());

        // Unticks Carl, leaving Dora as the only selection.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("Invite friends (1)", title.getText().toString());
        invite.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, inviteItem);
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        // Dora's number arrives with its spaces and dashes stripped and a semicolon after it, so
        // one selected number gives "+79160000010;".
        assertEquals("+79160000010;", sms.getData().getSchemeSpecificPart());

        all.performClick();   // select none
        assertEquals("Invite friends (0)", title.getText().toString());
        invite.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, inviteItem);
        // With nothing selected, the invite item starts no activity.
        assertNull(shadowOf(invite).getNextStartedActivity());
        all.performClick();   // select all
        // Lets the list rebind its rows so the checkboxes show the new selection before they are
        // read.
        host.idle();
        assertTrue(checked(list, 0) && checked(list, 1));
        assertEquals("Invite friends (2)", title.getText().toString());

        ((EditText) invite.findViewById(R.id.contact_search)).setText("do");
        // Typing "do" in the search field leaves only Dora in the list, while Carl stays selected
        // though hidden.
        host.until(() -> list.getCount() == 1);
        assertEquals("Dora Diaz", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
        invite.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, inviteItem);
        // The limit of -1 keeps the empty string after the trailing semicolon, so two numbers
        // split into three parts. Sets are compared because the test does not fix the order of the
        // numbers.
        String[] numbers = shadowOf(invite).getNextStartedActivity().getData().getSchemeSpecificPart().split(";", -1);
        assertEquals(new HashSet<>(Arrays.asList("+79160000009", "+79160000010", "")), new HashSet<>(Arrays.asList(numbers)));
        assertEquals(3, numbers.length);

        // With activity checks on, starting an intent that no activity handles fails, and the
        // screen answers with its own message.
        shadowOf(host.app).checkActivities(true);   // no SMS app
        invite.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, inviteItem);
        host.idle();
        assertTrue(shows(invite.getWindow().getDecorView(), "No SMS app found"));
    }
}
