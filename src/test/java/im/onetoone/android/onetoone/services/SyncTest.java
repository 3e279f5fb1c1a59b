/*
 * Checks what the service brings in when a user signs in: the dialog sync filling the chat list,
 * the contacts sync tagging address-book entries and befriending their owners, presence in the
 * chat list and in an open chat, and a one-time hello. Each test seeds the server and the phone
 * contacts before host.signIn, then polls the screen or the database with host.until. chatList
 * opens a new main activity and returns the list of its ChatListFragment. text and dot read views
 * from rows that the adapter builds on demand, so every poll sees current data.
 */
package im.onetoone.android.onetoone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.host.MessengerServer;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.fragments.ChatListFragment;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.xmpp.OneToOneConnection;
import im.onetoone.android.settings.Prefs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * These are the server user ids of the three numbers registered in the tests.
     */
    private static final String ME = "m79160000001", ANN = "m79160000002", BOB = "m79160000003";
    private final AppHost host = new AppHost();
    private final OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(host.app);

    @After
    public void tearDown() {
        host.shutdown();
    }

    private ListView chatList() {
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        return AppHost.fragment(main, ChatListFragment.class).getListView();
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden view yields null, so an assertion can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int dot(ListView list, int position) {
        // Passing no convertView makes the adapter inflate a fresh row on each call, so repeated
        // polling reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.marker_online).getVisibility();
    }

    @Test
    public void dialogSyncFillsTheChatListNewestFirst() throws Exception {
        // Only this user gets an avatar link on the server; Bob has none, which the last check
        // relies on.
        host.server.register("+79160000002", "Ann", "Lee", "d2").avatar = "http://cdn-abc.media.example/photo/m79160000002/1/w160h160.jpg";
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        for (int i = 1; i <= 99; i++) host.server.send(ANN, ME, "hello " + i);
        // Sleeping more than a second gives Bob's message a later stamp than all of Ann's, so
        // Bob's chat must be first in the newest-first list.
        Thread.sleep(1100);   // the server stamps messages in whole seconds
        // Bob's only message is a photo link, which the row is expected to show as "Photo".
        host.server.send(BOB, ME, "http://cdn-abc.media.example/photo/m79160000003/7/w640h640.jpg");
        host.signIn("+79160000001");
        ListView list = chatList();
        host.until(() -> list.getCount() == 2);
        View bob = list.getAdapter().getView(0, null, list), ann = list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("Bob Ray", "Photo", "1", "just now"), Arrays.asList(text(bob, R.id.friend_fullname),
                text(bob, R.id.friend_lastMessage), text(bob, R.id.tv_unread_counter), text(bob, R.id.last_message_date)));
        // Ann has 99 unread messages, and the row is expected to show them as "99+"; her date is
        // not checked.
        assertEquals(Arrays.asList("Ann Lee", "hello 99", "99+"), Arrays.asList(text(ann, R.id.friend_fullname),
                text(ann, R.id.friend_lastMessage), text(ann, R.id.tv_unread_counter)));
        // The avatar is taken from the server only for users who have one, so Bob's stays null.
        assertEquals("http://cdn-abc.media.example/photo/m79160000002/1/w160h160.jpg", db.getAvatarForUser(ANN));
        assertNull(db.getAvatarForUser(BOB));
    }

    @Test
    public void friendSyncTagsContactsOnTheMessengerAndBefriendsThem() {
        host.server.register("+79160000002", "Ann", "Lee", "d2").avatar = "http://cdn-abc.media.example/photo/m79160000002/1/w160h160.jpg";
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        // Ann's number is formatted with spaces, brackets and dashes but must still match her
        // account; Carl's number has no account and must stay untagged.
        long ann = ContactsProviderStub.addPhoneContact(host.app, "Ann", "+7 (916) 000-00-02");
        long bob = ContactsProviderStub.addPhoneContact(host.app, "Bob", "+79160000003");
        ContactsProviderStub.addPhoneContact(host.app, "Carl", "+79160000009");
        // A one-element array lets the anonymous receiver set a flag the test can read.
        final boolean[] changed = {false};
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed[0] = true;
            }
        }, new IntentFilter(OneToOneServiceJabberLevel.ACTION_CONTACTS_CHANGED));
        MessengerServer.User me = host.signIn("+79160000001");
        host.until(() -> changed[0]);
        HashSet<String> tagged = new HashSet<>();
        // Selects IM data rows whose data6 is '1to1' and keys each as raw contact id and data1, so
        // only the two contacts with accounts should appear, each with its messenger id.
        try (Cursor c = host.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"raw_contact_id", "data1"}, "mimetype = ? AND data6 = '1to1'",
                new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null)) {
            while (c.moveToNext()) tagged.add(c.getLong(0) + ":" + c.getString(1));
        }
        assertEquals(new HashSet<>(Arrays.asList(ann + ":" + ANN, bob + ":" + BOB)), tagged);
        // Both matched contacts become friends on the server, and the friendship goes both ways.
        assertEquals(new HashSet<>(Arrays.asList(ANN, BOB)), me.friends);
        assertTrue(host.server.user(ANN).friends.contains(ME));
        assertEquals("http://cdn-abc.media.example/photo/m79160000002/1/w160h160.jpg", db.getAvatarForUser(ANN));
        // A chat row is created for Bob even though he sent no messages.
        assertTrue(db.getChatIdForFriend(BOB) != -1);
    }

    private OneToOneConnection client(String userId) throws Exception {
        // Opens a separate connection signed in as another user with that user's server key, so
        // its presence reaches the app as a real peer's would.
        OneToOneConnection connection = OneToOneConnection.newInstance();
        connection.connect();
        connection.signIn(userId + "@" + MessengerServer.DOMAIN, host.server.jabberKey(userId));
        return connection;
    }

    @Test
    public void presenceShowsInTheChatListAndTheOpenChat() throws Exception {
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        host.server.register("+79160000003", "Bob", "Ray", "d3");
        host.server.send(ANN, ME, "hello");
        host.server.send(BOB, ME, "hi");
        host.signIn("+79160000001");
        ListView list = chatList();
        host.until(() -> list.getCount() == 2);
        // The chat is opened by its database id for Ann, so its subtitle follows Ann's presence
        // only.
        Activity chat = host.open(ChatActivity.class, new Intent(host.app, ChatActivity.class).putExtra("chat", db.getChatIdForFriend(ANN)));
        assertEquals("offline", chat.getActionBar().getSubtitle().toString());
        client(BOB);
        // Bob's row at position 0 shows the online marker once his connection comes up.
        host.until(() -> dot(list, 0) == View.VISIBLE);
        assertEquals("offline", chat.getActionBar().getSubtitle().toString());   // Bob's status is not Ann's
        OneToOneConnection ann = client(ANN);
        host.until(() -> dot(list, 1) == View.VISIBLE);
        assertEquals("online", chat.getActionBar().getSubtitle().toString());
        // Closing Ann's connection must hide her marker again and set the subtitle back to
        // offline.
        ann.stopConnection();
        host.until(() -> dot(list, 1) == View.GONE);
        assertEquals("offline", chat.getActionBar().getSubtitle().toString());
    }

    @Test
    public void helloGoesOnceToTheFriendsKnownFromTheContacts() {
        MessengerServer.User ann = host.server.register("+79160000002", "Ann", "Lee", "d2");
        MessengerServer.User bob = host.server.register("+79160000003", "Bob", "Ray", "d3");
        ContactsProviderStub.addPhoneContact(host.app, "Ann", "+79160000002");
        Prefs prefs = new Prefs();
        prefs.setShouldSendHello(true);   // as a new registration leaves it
        host.signIn("+79160000001");
        // Ann becomes a friend through the contacts sync before the hello step runs.
        host.until(() -> ann.friends.contains(ME));
        // Opening the main activity is what sends the hellos; the stored flag is then cleared.
        host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        host.until(() -> !prefs.shouldSendHelloToFriends());
        // Ann, the only friend known from the contacts, holds just this user as a hello sender,
        // and Bob, who is not in the contacts, got none.
        assertEquals(Collections.singleton(ME), ann.hellosFrom);
        assertTrue(bob.hellosFrom.isEmpty());
    }
}
