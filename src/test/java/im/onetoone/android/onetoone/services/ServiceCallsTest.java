/*
 * Calls OneToOneService's static entry points one by one and waits for each effect on the server
 * replacement, the database or Prefs. signIn registers this user and a peer and stores the number.
 * It registers a recording receiver for each requested action before starting the service, then
 * waits for the connected state. All receivers append to broadcasts, which count scans by action.
 * unread, counter and media each open a database cursor, read one number from it and close it.
 */
package im.onetoone.android.onetoone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import im.onetoone.android.AppHost;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.cursors.ImagesCursor;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.settings.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's public calls that no screen makes, each through the service to the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallsTest {
    /**
     * These are the server user ids of the two numbers registered in signIn.
     */
    private static final String ME = "m79160000001", PEER = "m79160000002";
    private final AppHost host = new AppHost();
    private final Prefs prefs = new Prefs();
    private final OneToOneDatabaseManager db = OneToOneDatabaseManager.getInstance(host.app);
    /**
     * Holds every recorded broadcast in arrival order, shared by all receivers registered in
     * signIn.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void signIn(String... actions) {
        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        host.server.register("+79160000002", "Ann", "Lee", "other-device");
        prefs.setPhoneNumber("+79160000001");
        // Receivers go up before the service starts, because the sync on connect already
        // broadcasts and would otherwise be missed.
        for (String action : actions) {
            host.app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, new IntentFilter(action));
        }
        OneToOneService.start("+79160000001", host.app);
        // This only waits for the connected state; later sync or presence may still be in flight,
        // so each test waits on its own effect.
        host.until(() -> OneToOneService.getState() == OneToOneServiceJabberLevel.STATE_CONNECTED);
    }

    /**
     * Counts matching intents across the whole list; it returns 0 when nothing has arrived.
     */
    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) n++;
        return n;
    }

    @Test
    public void profileAndFriendCalls() throws Exception {
        signIn(OneToOneServiceJabberLevel.ACTION_CONTACTS_CHANGED, OneToOneServiceApiLevel.ACTION_AVATAR_CHANGED);
        host.until(() -> count(OneToOneServiceJabberLevel.ACTION_CONTACTS_CHANGED) == 1);   // the sync on connect

        // Befriending the peer must add each user to the other's friend list on the server.
        OneToOneService.makeLove(new ArrayList<>(Arrays.asList(PEER)), host.app);
        host.until(() -> host.server.user(ME).friends.contains(PEER));
        assertTrue(host.server.user(PEER).friends.contains(ME));

        // A third account is added both on the server and as a phone contact with a spaced and
        // dashed number; updateAddressBook must match it, befriend it and send a second
        // contacts-changed broadcast.
        host.server.register("+79160000003", "Cid", "Moss", "third-device");
        ContactsProviderStub.addPhoneContact(host.app, "Cid", "+7 916 000-00-03");
        OneToOneService.updateAddressBook(host.app);
        host.until(() -> count(OneToOneServiceJabberLevel.ACTION_CONTACTS_CHANGED) == 2);
        assertTrue(host.server.user(ME).friends.contains("m79160000003"));

        // Only the server copy changes, so getMyProfileInfo must pull the new last name into
        // Prefs.
        host.server.user(ME).lastName = "Smirnov";
        OneToOneService.getMyProfileInfo(host.app);
        host.until(() -> "Smirnov".equals(prefs.getLastName()));

        // Once the avatar-changed broadcast arrives, the link the server stored must match both
        // Prefs and the link carried in the broadcast.
        OneToOneService.setMyAvatar(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3}, host.app);
        host.until(() -> count(OneToOneServiceApiLevel.ACTION_AVATAR_CHANGED) == 1);
        String link = host.server.user(ME).avatar;
        assertEquals(link, prefs.getAvatar());
        assertEquals(link, broadcasts.get(broadcasts.size() - 1).getBundleExtra("im.onetoone.android.services.ARGS")
                .getString(OneToOneServiceApiHandler.EXTRA_AVATAR_LINK));
    }

    @Test
    public void chatCalls() throws Exception {
        host.server.send(PEER, ME, "hi");   // while signed out: the dialog sync brings it
        signIn();
        // -1 means no chat exists yet; the wait ends when the synced chat exists and holds one
        // unread message.
        host.until(() -> db.getChatIdForFriend(PEER) != -1 && unread(db.getChatIdForFriend(PEER)) == 1);
        final long chat = db.getChatIdForFriend(PEER);

        // This call is local only: the database count drops to 0, but the server message still has
        // a null "read" field.
        OneToOneService.markIncomingMessagesReadInDatabase(PEER, host.app);
        host.until(() -> unread(chat) == 0);
        assertTrue(host.server.messages(ME, PEER).get(0).isNull("read"));

        // The API call sets the server's read field, and the chat row's own counter then drops to
        // 0.
        OneToOneService.apiMarkChatAsRead(PEER, host.app);
        host.until(() -> !host.server.messages(ME, PEER).get(0).isNull("read"));
        host.until(() -> counter(chat) == 0);

        // Sending an image must add one media message whose stored source path points to the
        // server's photo location for this user.
        OneToOneService.sendImage(PEER, new byte[] {(byte) 0xff, (byte) 0xd8, 4, 5, 6}, host.app);
        host.until(() -> media(chat) == 1);
        ImagesCursor photo = db.imagesForChat(chat);
        photo.moveToFirst();
        assertTrue(photo.sourcePath().startsWith("http://cdn-abc.media.example/photo/" + ME + "/"));
        photo.close();

        OneToOneService.removeMessage("1", host.app);   // documented as not sent
        // No started service means this call sent nothing.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Removing the dialog must empty the local chat list and delete the messages on the
        // server.
        OneToOneService.removeDialogById(PEER, host.app);
        host.until(() -> db.getChatList().getCount() == 0);
        assertTrue(host.server.messages(ME, PEER).isEmpty());
    }

    @Test
    public void stopDisconnectsAndTheStateFollows() {
        signIn();
        host.until(() -> host.server.online(ME));   // its presence may reach the server after "connected"
        OneToOneService.stop(host.app);
        host.until(() -> !host.server.online(ME));
        // After the disconnect the service's own state must follow and report offline.
        host.until(() -> OneToOneService.getState() == OneToOneServiceJabberLevel.STATE_OFFLINE);
    }

    private int unread(long chat) {
        // Counts the chat's messages not yet marked read in the database.
        MessagesCursor c = db.getNotReadedMessagesForChat(chat);
        int n = c.getCount();
        c.close();
        return n;
    }

    private int counter(long chat) {
        // This is the counter stored on the chat row, separate from the per-message read flags
        // checked by unread.
        ChatCursor c = db.getChat(chat);
        int n = c.getUnreadCounter();
        c.close();
        return n;
    }

    private int media(long chat) {
        MessagesCursor c = db.getMessagesForChat(chat);
        int n = 0;
        while (c.moveToNext()) if (c.isMedia()) n++;
        c.close();
        return n;
    }
}
