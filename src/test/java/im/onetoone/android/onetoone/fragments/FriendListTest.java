/*
 * Checks the friends tab of the main screen before and after sign-in. Before sign-in the list
 * shows its empty view, whose invite button opens the contact invite screen. After sign-in, a
 * header row counts contacts not yet on the messenger, followed by the registered contacts. A chat
 * with a registered user who is not a contact adds no row. A search query then filters the
 * friends, and a later address-book sync that creates a chat must reload the list without dropping
 * that filter; clicking a friend opens a chat carrying that friend's id and name.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.ContactListActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.settings.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendListTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Takes the next activity the screen started and gives its class name; if none was started, it
     * fails on null.
     */
    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Reads the full-name text of a laid-out row by child index, where index 0 is the invite
     * header.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.friend_fullname)).getText().toString();
    }

    @Test
    public void friendsFromTheContactsWithSearchInviteHeaderAndEmptyView() throws Exception {
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        host.server.register("+79160000004", "Dan", "Poe", "d4");
        // Dan is registered and writes to the user but is not a phone contact, so he must not
        // appear among the friends.
        host.server.send("m79160000004", "m79160000001", "hi, it's Dan");   // a chat with someone not in the contacts
        ContactsProviderStub.addPhoneContact(host.app, "Bob Ray", "+79160000003");
        ContactsProviderStub.addPhoneContact(host.app, "Ann Lee", "+7 (916) 000-00-02");
        ContactsProviderStub.addPhoneContact(host.app, "Carl", "+79160000009");
        // Makes the main screen open on the tab at index 1, where this list lives.
        new Prefs().setLastTabIndex(1);
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ListView list = AppHost.fragment(main, FriendListFragment.class).getListView();
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        list.getEmptyView().findViewById(R.id.empty_invite_btn).performClick();
        assertEquals(ContactListActivity.class.getName(), opened(main));

        host.signIn("+79160000001");
        // Three rows: the header, whose count of 1 is Carl as the only contact not on the
        // messenger, then Ann and Bob. Ann is matched even though her number is stored formatted.
        host.until(() -> list.getChildCount() == 3 && "Invite friends (1)".equals(((TextView) list.getChildAt(0)).getText().toString()));
        assertEquals("Ann Lee", name(list, 1));
        assertEquals("Bob Ray", name(list, 2));
        ViewGroup frame = (ViewGroup) list.getParent();
        // Once friends are shown, every sibling of the list in its parent, the empty view among
        // them, is gone.
        for (int i = 0; i < frame.getChildCount(); i++) {
            assertEquals(frame.getChildAt(i) == list ? View.VISIBLE : View.GONE, frame.getChildAt(i).getVisibility());
        }
        list.getChildAt(0).performClick();
        assertEquals(ContactListActivity.class.getName(), opened(main));

        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("ra", false);
        // The query "ra" leaves the header and Bob, so both the adapter count and the laid-out
        // rows are 2.
        host.until(() -> list.getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Bob Ray", name(list, 1));
        host.server.register("+79160000005", "Eve", "Fox", "d5");   // a friend sync that adds a chat reloads the friends
        ContactsProviderStub.addPhoneContact(host.app, "Eve Fox", "+79160000005");
        OneToOneService.updateAddressBook(host.app);
        // A result of -1 means no chat exists for that friend yet, so this waits until the sync
        // has made Eve's chat.
        host.until(() -> OneToOneDatabaseManager.getInstance(host.app).getChatIdForFriend("m79160000005") != -1);
        // Nothing marks the end of the reload, so the loop gives it half a second of real time,
        // idling the looper between sleeps so posted work runs.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            host.idle();
        }
        // Eve Fox does not match "ra", so the count stays at 2 only if the reload kept the query.
        assertEquals(2, list.getCount());
        // Row 1 is Bob, since the header is row 0.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m79160000003", chat.getStringExtra("contactId"));
        assertEquals("Bob Ray", chat.getStringExtra("contactName"));
    }
}
