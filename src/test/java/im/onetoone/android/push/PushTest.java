/*
 * Robolectric tests of how Parse pushes become notifications, and of how that changes while one of
 * the app's screens is in front. A push goes in as the broadcast the Parse library delivers, and
 * the host is then idled. The results are read from the NotificationManager shadow, the host's
 * in-memory messenger server and the screen's list. A notification is looked up by the sender's id
 * as its tag and a number that differs by kind: 2 for a message, 3 for a photo, 4 for a new
 * friend.
 */
package im.onetoone.android.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.fragments.FriendListFragment;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.services.OneToOneServiceJabberLevel;
import im.onetoone.android.settings.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHost host = new AppHost();
    private final Prefs prefs = new Prefs();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** A push as the Parse library hands it to the app. */
    private void push(String data) {
        // setPackage limits the broadcast to this app's receivers. idle() then lets the receiver,
        // and whatever it posts, run before the caller checks anything.
        host.app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(host.app.getPackageName())
                .putExtra("com.parse.Data", data));
        host.idle();
    }

    private Uri sound(int raw) {
        // This is the android.resource form of a raw resource by its id, which is the form
        // Notification.sound is compared with below.
        return Uri.parse("android.resource://" + host.app.getPackageName() + "/" + raw);
    }

    @Test
    public void pushesShowNotificationsThatOpenTheChat() {
        prefs.setSoundEnabled(true);
        prefs.setVibrationEnabled(false);
        push("not json");
        push("{\"action\":\"im.onetoone.android.PRIVATE_MESSAGE\",\"id\":\"m79160000002\",\"author\":\"Ann\",\"message\":\"hi\"}");
        push("{\"action\":\"im.onetoone.android.NEW_PHOTO\",\"id\":\"m79160000003\",\"author\":\"Bob\"}");
        push("{\"action\":\"im.onetoone.android.NEW_FRIEND\",\"id\":\"m79160000004\",\"author\":\"Cid\"}");
        assertEquals(3, notifications.size());

        Notification message = notifications.getNotification("m79160000002", 2);
        assertEquals("Ann", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sound(R.raw.virtual_break), message.sound);
        // Vibration is off, so the pattern is no wait and no vibration. Compare {0, 400} in the
        // XMPP test, where vibration was not switched off.
        assertArrayEquals(new long[] {0, 0}, message.vibrate);
        assertEquals(host.app.getString(R.string.notificaiton_new_photo),
                notifications.getNotification("m79160000003", 3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(host.app.getString(R.string.notificaiton_new_friend),
                notifications.getNotification("m79160000004", 4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // These are the PendingIntent's saved intents. When there are several, the last one is
        // started on top; here that is the chat.
        Intent[] tap = shadowOf(message.contentIntent).getSavedIntents();
        Intent chat = tap[tap.length - 1];
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("m79160000002", chat.getStringExtra("contactId"));
        // The tap also relies on a chat row for the sender in the local database. This check takes
        // -1 to mean that there is none.
        assertNotEquals(-1, OneToOneDatabaseManager.getInstance(host.app).getChatIdForFriend("m79160000002"));
    }

    @Test
    public void xmppMessageWhileAScreenIsInFrontIsShownByTheScreen() {
        // A server id is "m" plus the number without "+", so +79160000002 becomes m79160000002,
        // the id that the pushes and send() use. Ann is registered on a device other than the
        // app's.
        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        host.server.register("+79160000002", "Ann", "Lee", "other-device");
        prefs.setPhoneNumber("+79160000001");
        prefs.setSoundEnabled(true);
        OneToOneService.start("+79160000001", host.app);
        host.until(() -> OneToOneService.getState() == 2);
        host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));

        // a push while the screen is in front is left to the messages that XMPP brings
        push("{\"action\":\"im.onetoone.android.PRIVATE_MESSAGE\",\"id\":\"m79160000002\",\"author\":\"Ann\",\"message\":\"hi\"}");
        assertEquals(0, notifications.size());

        // The message is stored on the server and delivered over XMPP from Ann to Ivan, unlike the
        // push above, which showed nothing. Its notification carries a different sound from a
        // push's.
        host.server.send("m79160000002", "m79160000001", "hello over xmpp");
        host.until(() -> notifications.size() == 1);
        Notification shown = notifications.getNotification("m79160000002", 2);
        assertEquals("hello over xmpp", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(sound(R.raw.taptaptap), shown.sound);
        assertArrayEquals(new long[] {0, 400}, shown.vibrate);
    }

    @Test
    public void newFriendPushWhileAScreenIsInFrontBringsTheFriendIntoTheList() {
        ContactsProviderStub.addPhoneContact(host.app, "Ann Lee", "+79160000002");
        final int[] synced = {0};
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0]++;
            }
        }, new IntentFilter(OneToOneServiceJabberLevel.ACTION_CONTACTS_CHANGED));
        host.signIn("+79160000001");
        prefs.setLastTabIndex(1);
        OneToOneActivity main = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        ListView friends = AppHost.fragment(main, FriendListFragment.class).getListView();
        host.until(() -> synced[0] == 1);
        assertEquals(1, friends.getCount());   // the invite header alone: Ann is not on the messenger yet

        // Ann joins the messenger only now. The NEW_FRIEND push then has to bring her in as the
        // second row, after the header, and without a notification.
        host.server.register("+79160000002", "Ann", "Lee", "d2");
        push("{\"action\":\"im.onetoone.android.NEW_FRIEND\",\"id\":\"m79160000002\",\"author\":\"Ann\"}");
        // getChildCount counts only the rows laid out on screen, so this waits until Ann's row is
        // drawn and getChildAt(1) can be read.
        host.until(() -> friends.getChildCount() == 2);
        assertEquals("Ann Lee", ((TextView) friends.getChildAt(1).findViewById(R.id.friend_fullname)).getText().toString());
        assertEquals(0, notifications.size());
    }
}
