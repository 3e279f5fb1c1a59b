/*
 * Tests the chat list on the main screen and the friend picker behind its add item. It also checks
 * how the last-message bubble is drawn and one case of date formatting. The tests seed the server
 * and the phone contacts before signing in, so the app's first sync already sees them. They then
 * poll with host.until until the list has the expected rows.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.activities.SelectFriendActivity;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Shadow broadcasts are kept, not consumed, so this count only grows. A sync is detected by
     * comparing a count taken before it with one taken after.
     */
    private int contactsChanges() {
        int count = 0;
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            if ("im.onetoone.android.onetoone.services.1to1.CONTACTS_CHANGED".equals(broadcast.getAction())) count++;
        }
        return count;
    }

    @Test
    public void tapOpensLongPressDeletesNewConversationPicksAFriend() throws Exception {
        // The first registered user has written but is not a phone contact. The second is both
        // registered and a phone contact, and the extra phone contact is not registered.
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        ContactsProviderStub.addPhoneContact(host.app, "Bob Ray", "+79160000003");
        ContactsProviderStub.addPhoneContact(host.app, "Carl", "+79160000009");   // not on the messenger
        host.server.send("m79160000002", "m79160000001", "hello from Ann");
        host.signIn("+79160000001");
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ListView list = AppHost.fragment(main, ChatListFragment.class).getListView();
        // Only the sender of the one message has a conversation, so the list shows one row.
        host.until(() -> list.getChildCount() == 1);

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // The extra must hold the local database chat id for the sender. The -1 default makes a
        // missing extra fail the check.
        assertEquals(OneToOneDatabaseManager.getInstance(host.app).getChatIdForFriend("m79160000002"), opened.getLongExtra("chat", -1));
        assertEquals("Ann Lee", opened.getStringExtra("contactName"));

        // A long press opens a dialog whose first entry deletes the conversation.
        list.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Delete", menu.getAdapter().getItem(0).toString());
        // Choosing position 0 with no view triggers the delete. The list must then empty, and the
        // conversation must also be gone on the server.
        menu.performItemClick(null, 0, 0);
        host.until(() -> list.getCount() == 0);
        assertTrue(host.server.messages("m79160000001", "m79160000002").isEmpty());

        Menu options = shadowOf(main).getOptionsMenu();
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, options.findItem(R.id.menu_item_add_item));
        // peek leaves the intent in the queue for follow to consume. The intent is kept so the
        // picker's result can later be delivered against the request the main screen made.
        Intent pick = shadowOf(main).peekNextStartedActivity();
        SelectFriendActivity select = host.follow(main, SelectFriendActivity.class);
        ListView friends = AppHost.fragment(select, SelectFriendFragment.class).getListView();
        // Only one friend is listed, the one that is both registered and in the phone contacts;
        // its chat opens at the end.
        host.until(() -> friends.getChildCount() == 1);
        // The baseline is taken before the sync so that only broadcasts from this sync are waited
        // for.
        int syncs = contactsChanges();   // the picker shows no invite header, even after a friend sync
        OneToOneService.updateAddressBook(host.app);
        host.until(() -> contactsChanges() > syncs);
        // Ten rounds of 50 ms, each followed by idling, give a late header insertion after the
        // sync time to show before zero headers are asserted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            host.idle();
        }
        assertEquals(0, friends.getHeaderViewsCount());
        friends.performItemClick(friends.getChildAt(0), 0, friends.getItemIdAtPosition(0));
        // Picking a friend finishes the picker at once.
        assertTrue(select.isFinishing());
        // The picker's result is delivered by hand with the saved request, so the main screen's
        // result handling starts the chat.
        shadowOf(main).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ChatActivity chat = host.follow(main, ChatActivity.class);
        // The chat title is the name from the phone contacts.
        assertEquals("Bob Ray", chat.getActionBar().getTitle().toString());
    }

    @Test
    public void anIncomingLastMessageIsDrawnUnreadUntilItIsRead() {
        // This builds three conversations: an incoming one left unread, an incoming one the user
        // has read, and one whose last message the user sent.
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        host.server.send("m79160000002", "m79160000001", "not read yet");
        host.server.send("m79160000003", "m79160000001", "read");
        host.server.markRead("m79160000001", "m79160000003");
        host.server.register("+79160000004", "Cid", "Fox", "d4");
        host.server.send("m79160000001", "m79160000004", "mine");
        host.signIn("+79160000001");
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ListView list = AppHost.fragment(main, ChatListFragment.class).getListView();
        // getCount counts adapter rows whether or not they have been laid out as children.
        host.until(() -> list.getCount() == 3);
        View unreadRow = null;
        int outgoing = -1;
        for (int i = 0; i < 3; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each check sees one
            // binding only.
            View row = list.getAdapter().getView(i, null, list);
            TextView last = (TextView) row.findViewById(R.id.friend_lastMessage);
            if ("mine".equals(last.getText().toString())) {
                outgoing = i;
                continue;
            }
            boolean unread = "not read yet".equals(last.getText().toString());
            if (unread) unreadRow = row;
            // The background's resource id tells the unread bubble from the read one; incoming
            // rows need one of the two.
            assertEquals(unread ? R.drawable.chats_bubble_unread_msg : R.drawable.chats_bubble_read_msg,
                    shadowOf(last.getBackground()).getCreatedFromResId());
        }
        // a recycled unread row bound to an outgoing last message loses the bubble and its white text
        TextView last = (TextView) list.getAdapter().getView(outgoing, unreadRow, list).findViewById(R.id.friend_lastMessage);
        // Passing the unread row as convertView reuses it. Binding must clear both the background
        // and the white text colour, not only set the text.
        assertEquals("mine", last.getText().toString());
        assertNull(last.getBackground());
        assertNotEquals(host.app.getResources().getColor(R.color.white), last.getCurrentTextColor());
    }

    @Test
    public void aDateFromTheSameDayOfAnEarlierYearShowsDayAndMonth() {
        // Same calendar day one year back. The expected text uses the default locale's "d MMM",
        // and getFormattedDate takes seconds, hence the division by 1000.
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("d MMM").format(yearAgo.getTime()),
                DateUtil.getFormattedDate(yearAgo.getTimeInMillis() / 1000));
    }
}
