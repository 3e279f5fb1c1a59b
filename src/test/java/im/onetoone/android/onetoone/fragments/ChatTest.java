/*
 * Drives the chat screen end to end. setUp registers both users and creates the peer's connection
 * without connecting it. Each test seeds the server first, then calls connect(), which starts the
 * app's service, waits for the synced chat and signs the peer in. From then on every message sent
 * to the peer is recorded in toPeer. The helpers read rows through the list's adapter instead of
 * laid-out children, and they wait with host.until or later, where later also moves the main
 * looper clock. tearDown shuts the host down before disconnecting the peer.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.FeatherActivity;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.ImageGalleryActivity;
import im.onetoone.android.onetoone.activities.ProfileActivity;
import im.onetoone.android.onetoone.helpers.adapters.MessagesAdapter;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.util.NotificationUtil;
import im.onetoone.android.onetoone.xmpp.OneToOneConnection;
import im.onetoone.android.settings.Prefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The chat screen against the server replacement, with a second user signed in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * ME and PEER are the m-prefixed user ids; appending DOMAIN gives their full chat addresses.
     */
    private static final String ME = "m79160000001", PEER = "m79160000002", DOMAIN = "@messenger.example";
    private final AppHost host = new AppHost();
    /**
     * The packet listener adds to this list from the connection's own thread while the test thread
     * iterates it, hence a copy-on-write list.
     */
    private final List<Message> toPeer = new CopyOnWriteArrayList<>();
    /**
     * Created in setUp but connected only in connect(), after the app's user is online.
     */
    private OneToOneConnection peer;

    @Before
    public void setUp() throws Exception {
        // The app's own user is registered under AppHost.DEVICE_ID and the peer under a separate
        // device id.
        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        host.server.register("+79160000002", "Anna", "Smirnova", "peer-device");
        peer = OneToOneConnection.newInstance();
    }

    @After
    public void tearDown() {
        // the server goes first: Smack 3.2.1's disconnect can wait forever on its reader unless the
        // server has closed the stream (its writer may miss the wake-up that ends the stream)
        host.shutdown();
        peer.disconnect();
    }

    /**
     * Signs the app's user in through the service (the dialog sync makes the chat with the peer,
     * so the peer must have written first), then the peer, whose presence the chat then shows.
     */
    private long connect() throws Exception {
        // The phone number is stored before the service starts.
        new Prefs().setPhoneNumber("+79160000001");
        OneToOneService.start("+79160000001", host.app);
        // Both conditions are needed: the chat id is read on the next line and must already exist.
        host.until(() -> OneToOneService.getState() == 2 && db().getChatIdForFriend(PEER) != -1);
        long chatId = db().getChatIdForFriend(PEER);
        peer.connect();
        // The listener is added before sign-in, so no message sent to the peer after sign-in is
        // missed.
        peer.addPacketListener(p -> toPeer.add((Message) p), new PacketTypeFilter(Message.class));
        // Signs in with the key the server issued for PEER; failure stops the test here.
        assertTrue(peer.signIn(PEER + DOMAIN, host.server.jabberKey(PEER)));
        // Chat status 1 is what the chat later shows as available, so this waits until the app has
        // seen the peer's presence.
        host.until(() -> db().getUserStatus(chatId) == 1);
        return chatId;
    }

    /** As host.until, letting the clock run too (Picasso hands its results over after a delay). */
    private void later(Callable<Boolean> condition) {
        host.until(() -> {
            // Each poll advances the main looper clock by 100 ms, so work posted with a delay gets
            // to run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** A small picture file, as a camera or a gallery gives one. */
    private static File picture(String format) throws IOException {
        File file = File.createTempFile("picture", "." + format);
        // A 16 by 12 black image. The format name is used both as the ImageIO writer and as the
        // file suffix.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }

    /** Whether the view shows a loaded picture rather than its placeholder. */
    private static boolean loaded(ImageView view) {
        // Placeholders come from resources. A drawable that was not created from a resource
        // reports -1, so that value marks a loaded picture.
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() == -1;
    }

    private OneToOneDatabaseManager db() {
        return OneToOneDatabaseManager.getInstance(host.app);
    }

    private ChatActivity open(Intent intent) {
        return host.open(ChatActivity.class, intent.setClass(host.app, ChatActivity.class));
    }

    private static ChatFragment fragment(Activity chat) {
        return (ChatFragment) chat.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A message's row as the list shows it. */
    private static View rowView(Activity chat, int position) {
        ListView list = fragment(chat).getListView();
        // A null convertView gives a freshly bound row each time, independent of what the list has
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> texts(Activity chat) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on every round, so before it is set the result is an empty list.
        for (int i = 0; fragment(chat).getListAdapter() != null && i <= last(chat); i++) {
            out.add(((TextView) rowView(chat, i).findViewById(R.id.message_text)).getText().toString());
        }
        return out;
    }

    private List<String> peerExtensions(String element) {
        List<String> out = new ArrayList<>();
        for (Message m : toPeer) {
            // Collects the XML of every extension with that element name, across all messages the
            // peer got so far.
            for (PacketExtension e : m.getExtensions()) if (e.getElementName().equals(element)) out.add(e.toXML());
        }
        return out;
    }

    private static MessagesCursor row(Activity chat, int position) {
        return (MessagesCursor) fragment(chat).getListAdapter().getItem(position);
    }

    private static int last(Activity chat) {
        // Gives -1 for an empty adapter.
        return fragment(chat).getListAdapter().getCount() - 1;
    }

    /** The colour of a message's bubble as the list draws it. */
    private static int bubble(Activity chat, int position) {
        return color(rowView(chat, position).findViewById(R.id.message_container).getBackground());
    }

    private static int color(Drawable d) {
        // Any drawable other than a ColorDrawable is cast to GradientDrawable, so another type
        // makes this throw.
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : ((GradientDrawable) d).getColor().getDefaultColor();
    }

    private Message message(String text) {
        // Addressed to the app's user; it is sent over the peer's connection, so it arrives from
        // PEER.
        Message m = new Message(ME + DOMAIN, Message.Type.chat);
        m.setBody(text);
        return m;
    }

    /**
     * The user's pull to refresh. It ends in the layout calling its listener once its spinner
     * animation ends, which Robolectric's view animations never report to the view: called here as
     * the layout would.
     */
    private static SwipeRefreshLayout pull(Activity chat) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) chat.findViewById(R.id.sl_swipe_layout);
        // mListener is private, so it is read through reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        return swipe;
    }

    /** Gives the activity that the chat started last for a result this result. */
    private static void answer(Activity chat, int code, Intent data) {
        // getNextStartedActivityForResult removes the request from the queue, so each call answers
        // the oldest request not yet answered.
        Intent started = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(started, code, data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until end of stream.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toByteArray();
    }

    /** The photo that the gallery's page at this position shows. */
    private static String page(Activity gallery, int position) {
        // The tag is the one FragmentPagerAdapter gives its pages. If the page at that position
        // has not been created, findFragmentByTag returns null and the next line throws.
        Fragment page = AppHost.fragment(gallery, ImageGalleryFragment.class).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.galleryPager + ":" + position);
        return page.getArguments().getString("source");
    }

    @Test
    public void opensByChatIdAndByContactId() throws Exception {
        // The peer's avatar is a local PNG file given as a file URI.
        host.server.user(PEER).avatar = picture("png").toURI().toString();
        for (String text : new String[] {"one", "two", "three"}) {
            host.server.send(PEER, ME, text);
            Thread.sleep(1100);   // the server stamps messages in seconds
        }
        long chatId = connect();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted under the peer's tag and id so that opening the chat can be
        // seen to cancel it.
        nm.notify(NotificationUtil.getNotificationTag(PEER), NotificationUtil.getNotificationId(PEER), new Notification());

        // Opening by chat id and opening by contact id must give the same screen.
        for (Intent intent : new Intent[] {new Intent().putExtra("chat", chatId), new Intent().putExtra("contactId", PEER)}) {
            ChatActivity chat = open(intent);
            host.until(() -> texts(chat).size() == 3);
            assertEquals(Arrays.asList("one", "two", "three"), texts(chat));
            // The list is scrolled to the newest of the three messages.
            assertEquals(2, fragment(chat).getListView().getLastVisiblePosition());
            assertEquals("Anna Smirnova", chat.getActionBar().getTitle());
            assertEquals(chat.getString(R.string.status_available), chat.getActionBar().getSubtitle());
            View avatarView = shadowOf(chat).getOptionsMenu().findItem(R.id.menu_item_actionbar_avatar).getActionView();
            assertEquals(View.VISIBLE, avatarView.findViewById(R.id.contact_status).getVisibility());
            later(() -> loaded((ImageView) avatarView.findViewById(R.id.actionbar_avatar)));
            // Opening the chat cancels the peer's notification.
            assertNull(shadowOf(nm).getNotification(PEER, NotificationUtil.getNotificationId(PEER)));
        }
        // Every message in the conversation carries a non-null read value on the server after the
        // chat has been shown.
        for (JSONObject m : host.server.messages(ME, PEER)) assertTrue(m.toString(), m.has("read") && !m.isNull("read"));
        // The peer is told how far the user has read.
        host.until(() -> peerExtensions("lastread").size() > 0);
    }

    @Test
    public void sendsText() throws Exception {
        host.server.send(ME, PEER, "hi");   // last message outgoing: the chat marks no sent message read
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        EditText edit = (EditText) chat.findViewById(R.id.et_message_text);
        View send = chat.findViewById(R.id.btn_message_send);
        // The send button is disabled while the text is empty and enabled once text is typed.
        assertFalse(send.isEnabled());
        edit.setText("Hello there");
        assertTrue(send.isEnabled());
        send.performClick();
        // Row 1 because the seeded message is row 0. Status 6 is the state a sent message reaches
        // here, drawn with the sent-unread bubble.
        host.until(() -> last(chat) == 1 && row(chat, 1).messageStatus() == 6);
        assertEquals("", edit.getText().toString());
        assertFalse(send.isEnabled());
        JSONObject stored = host.server.messages(ME, PEER).get(1);
        assertEquals("Hello there", stored.getString("text"));
        // The local row and the server record share one jabber id, and the peer's read receipt
        // below refers to that id.
        assertEquals(stored.getString("jabber_id"), row(chat, 1).getJabberId());
        host.until(() -> toPeer.stream().anyMatch(m -> "Hello there".equals(m.getBody())));
        assertEquals(color(chat.getDrawable(R.drawable.message_sent_unread)), bubble(chat, 1));

        // The peer's read receipt for that id moves the row to status 2, drawn with the sent-read
        // bubble.
        peer.messageReaded(ME + DOMAIN, stored.getString("jabber_id"));
        host.until(() -> row(chat, 1).messageStatus() == 2);
        assertEquals(color(chat.getDrawable(R.drawable.message_sent_read)), bubble(chat, 1));
    }

    @Test
    public void receivesText() throws Exception {
        // A third user, so that a second chat exists to open while the first is stopped.
        host.server.register("+79160000003", "Oleg", "Ivanov", "third-device");
        host.server.send(PEER, ME, "hi");
        host.server.send("m79160000003", ME, "hey");
        connect();
        host.until(() -> db().getChatIdForFriend("m79160000003") != -1);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built through a controller instead of host.open, so the activity can be paused and
        // stopped later.
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class,
                new Intent(host.app, ChatActivity.class).putExtra("contactId", PEER)).setup();
        ChatActivity chat = open.get();
        host.until(() -> last(chat) == 0);
        peer.sendPacket(message("how are you"));
        // A message received while the chat is shown arrives with status 5.
        host.until(() -> last(chat) == 1 && row(chat, 1).messageStatus() == 5);
        assertEquals("how are you", texts(chat).get(1));
        String id = row(chat, 1).getJabberId();
        assertTrue(row(chat, 1).isIncoming());
        // Receiving it while the chat is visible sends the peer a lastread naming that message's
        // id.
        host.until(() -> peerExtensions("lastread").stream().anyMatch(x -> x.contains("\"" + id + "\"")));
        assertTrue(host.server.messages(ME, PEER).stream().noneMatch(m -> m.isNull("read")));
        // No notification is shown while that chat is visible.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // Once the peer's chat is stopped, a new message from the peer must notify.
        open.pause().stop();
        ChatActivity other = open(new Intent().putExtra("contactId", "m79160000003"));
        peer.sendPacket(message("are you there"));
        host.until(() -> shadowOf(nm).getNotification(PEER, NotificationUtil.getNotificationId(PEER)) != null);
        Notification n = shadowOf(nm).getNotification(PEER, NotificationUtil.getNotificationId(PEER));
        assertEquals("are you there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MessagesCursor stored = db().getMessagesForChat(db().getChatIdForFriend(PEER));
        stored.moveToLast();
        assertEquals("are you there", stored.messageText());
        // A message received while its chat is not shown is stored with status 3.
        assertEquals(3, stored.messageStatus());
        stored.close();
        // The other chat lists only its own conversation.
        assertEquals(1, texts(other).size());
    }

    @Test
    public void typing() throws Exception {
        host.server.send(PEER, ME, "hi");
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        ((EditText) chat.findViewById(R.id.et_message_text)).setText("H");
        // One character sends a single composing notice at once. The paused notice comes only
        // after a delay, hence later.
        host.until(() -> peerExtensions("composing").size() == 1);
        assertTrue(peerExtensions("paused").isEmpty());
        later(() -> peerExtensions("paused").size() == 1);

        peer.sendTyping(true, ME + DOMAIN);
        // The peer's typing state replaces the subtitle and then switches back to available.
        host.until(() -> chat.getString(R.string.typing).equals(chat.getActionBar().getSubtitle()));
        peer.sendTyping(false, ME + DOMAIN);
        host.until(() -> chat.getString(R.string.status_available).equals(chat.getActionBar().getSubtitle()));
    }

    @Test
    public void pullLoadsOlderMessages() throws Exception {
        // 24 messages alternate direction, odd numbers from ME; one more follows, 25 in all.
        for (int i = 1; i <= 24; i++) host.server.send(i % 2 == 1 ? ME : PEER, i % 2 == 1 ? PEER : ME, "message " + i);
        Thread.sleep(1100);
        host.server.send(ME, PEER, "unread by the peer");   // the last, so nothing makes earlier ones read
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        // Index 20 means the first load shows the newest 21 rows.
        host.until(() -> last(chat) == 20);
        SwipeRefreshLayout swipe = pull(chat);
        assertTrue(swipe.isRefreshing());
        // After the pull all 25 rows are loaded and the spinner has stopped.
        host.until(() -> last(chat) == 24 && !swipe.isRefreshing());
        for (int i = 0; i <= last(chat); i++) {
            // Loading older messages must not mark any outgoing message as read.
            if (!row(chat, i).isIncoming()) assertEquals(6, row(chat, i).messageStatus());
        }
    }

    @Test
    public void translates() throws Exception {
        // With the language set, the server's translation gives the words in reverse order behind
        // a language tag, as the expected text shows.
        new Prefs().setLanguage("rus");
        host.server.send(PEER, ME, "good morning friend");
        long chatId = connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        host.until(() -> "[rus] friend morning good".equals(row(chat, 0).getTranslation()));
        View shown = rowView(chat, 0);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.message_text_translated).getVisibility());
        assertEquals("[rus] friend morning good", ((TextView) shown.findViewById(R.id.message_text_translated)).getText().toString());
        assertEquals(color(chat.getDrawable(R.drawable.message_received_translated)), bubble(chat, 0));

        // The first click turns translation off for this chat, which is stored in the database.
        shadowOf(chat).clickMenuItem(R.id.menu_item_translate);
        assertFalse(db().getChatTranslation(chatId));
        peer.sendPacket(message("see you later"));
        host.until(() -> last(chat) == 1 && row(chat, 1).messageStatus() == 5);
        SwipeRefreshLayout swipe = pull(chat);   // older messages, loaded while translation is off
        host.until(() -> !swipe.isRefreshing());
        ((EditText) chat.findViewById(R.id.et_message_text)).setText("o");   // queued behind any translation
        // The paused notice shows that work queued after any translation has run, so the missing
        // translation checked next is not just late.
        later(() -> peerExtensions("paused").size() == 1);
        assertNull(row(chat, 1).getTranslation());
        assertEquals(View.GONE, rowView(chat, 1).findViewById(R.id.message_text_translated).getVisibility());

        shadowOf(chat).clickMenuItem(R.id.menu_item_translate);
        assertTrue(db().getChatTranslation(chatId));
        host.until(() -> "[rus] later you see".equals(row(chat, 1).getTranslation()));

        new Prefs().setLanguage("xx");   // the translation endpoint refuses it
        // Off and then on again, which asks for translations in the refused language.
        shadowOf(chat).clickMenuItem(R.id.menu_item_translate);
        shadowOf(chat).clickMenuItem(R.id.menu_item_translate);
        // After the refusal both rows lose their language, and row 1 uses the translation-error
        // bubble with the translated text hidden.
        host.until(() -> row(chat, 0).getTranslationLanguage() == null && row(chat, 1).getTranslationLanguage() == null);
        assertEquals(color(chat.getDrawable(R.drawable.message_received_translation_error)), bubble(chat, 1));
        assertEquals(View.GONE, rowView(chat, 1).findViewById(R.id.message_text_translated).getVisibility());
    }

    @Test
    public void deletesMessage() throws Exception {
        host.server.send(PEER, ME, "keep this");
        Thread.sleep(1100);
        host.server.send(PEER, ME, "delete this");
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        host.until(() -> last(chat) == 1);
        ListView list = fragment(chat).getListView();
        // getChildAt needs the rows laid out, and performLongClick returns true only if the long
        // press was handled.
        assertTrue(list.getChildAt(1).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.delete), menu.getListView().getAdapter().getItem(0).toString());
        // The first entry is delete; the row must go from the screen and from the server, leaving
        // only the other message.
        shadowOf(menu.getListView()).performItemClick(0);
        host.until(() -> last(chat) == 0);
        assertEquals(Arrays.asList("keep this"), texts(chat));
        assertEquals(1, host.server.messages(ME, PEER).size());
        assertEquals("keep this", host.server.messages(ME, PEER).get(0).getString("text"));
    }

    @Test
    public void sendsPhoto() throws Exception {
        host.server.send(ME, PEER, "hi");   // last message outgoing: the chat marks no sent message read
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        host.until(() -> last(chat) == 0);
        File photo = picture("jpg");

        chat.findViewById(R.id.btn_attach_photo).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);   // camera
        Intent camera = shadowOf(chat).peekNextStartedActivityForResult().intent;
        // Idling after the camera starts must not show a crouton, so starting the camera raised no
        // error message.
        host.idle();
        assertFalse(AppHost.showsCrouton(chat));
        // The file the host gives for this camera intent; the editor below must be started on that
        // path.
        File taken = host.cameraOutput(camera);
        // RESULT_OK with no data, the answer of a camera that has written to a given file.
        answer(chat, Activity.RESULT_OK, null);
        assertEquals(taken.getPath(), shadowOf(chat).getNextStartedActivityForResult().intent.getData().getPath());   // the editor, left

        chat.findViewById(R.id.btn_attach_photo).performClick();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(source.getListView()).performItemClick(1);   // gallery
        // peek leaves the pick request queued for answer to consume.
        assertEquals(Intent.ACTION_PICK, shadowOf(chat).peekNextStartedActivityForResult().intent.getAction());
        answer(chat, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built for real so that its own result code and intent are passed back.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        synchronized (host.server) {   // holds the server's answers: the photo waits for its upload
            answer(chat, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            host.until(() -> last(chat) == 1);
            // While the server is held, the row shows the local file path with the sending-image
            // view type.
            assertEquals(MessagesAdapter.VIEW_TYPE_SENDING_IMAGE, fragment(chat).getListAdapter().getItemViewType(1));
            assertEquals(photo.getPath(), row(chat, 1).messageText());
        }
        host.until(() -> row(chat, 1).messageStatus() == 6);
        String url = row(chat, 1).messageText();
        // Once uploaded, the row's text becomes the media URL under ME's path, and the view type
        // becomes sent image.
        assertTrue(url, url.matches("http://cdn-abc\\.media\\.example/photo/" + ME + "/\\d+/w640h640\\.jpg"));
        assertEquals(MessagesAdapter.VIEW_TYPE_SENT_IMAGE, fragment(chat).getListAdapter().getItemViewType(1));
        host.until(() -> toPeer.stream().anyMatch(m -> url.equals(m.getBody())));
        JSONObject stored = host.server.messages(PEER, ME).get(1);
        assertEquals(url, stored.getString("text"));
        assertEquals(stored.getString("jabber_id"), row(chat, 1).getJabberId());
        assertEquals(2, host.server.messages(PEER, ME).size());
        // The peer receives the photo message exactly once.
        assertEquals(1, toPeer.stream().filter(m -> url.equals(m.getBody())).count());
        // The bytes served at the URL equal the picked file, so the upload keeps the file
        // unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), readAll(new URL(url).openStream()));
    }

    @Test
    public void photoGallery() throws Exception {
        String first = "http://cdn-abc.media.example/photo/" + PEER + "/7/w640h640.jpg";
        String second = "http://cdn-abc.media.example/photo/" + PEER + "/9/w640h640.jpg";
        host.server.send(PEER, ME, first);
        Thread.sleep(1100);
        host.server.send(PEER, ME, second);
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        host.until(() -> last(chat) == 1);
        assertEquals(MessagesAdapter.VIEW_TYPE_RECEIVED_IMAGE, fragment(chat).getListAdapter().getItemViewType(0));
        ListView list = fragment(chat).getListView();
        // Tapping the second image opens the gallery on that image.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Activity gallery = host.follow(chat, ImageGalleryActivity.class);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.galleryPager);
        host.until(() -> pager.getAdapter() != null);
        // The gallery holds both images and starts on the tapped one, position 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(second, page(gallery, 1));
        pager.setCurrentItem(0);
        host.idle();
        assertEquals(first, page(gallery, 0));
        PagerAdapter shown = pager.getAdapter();   // a new load keeps the page that is shown
        // onContentChanged forces the loader to run again, which later replaces the adapter.
        AppHost.fragment(gallery, ImageGalleryFragment.class).getLoaderManager().getLoader(0).onContentChanged();
        host.until(() -> pager.getAdapter() != shown);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void contactProfile() throws Exception {
        host.server.user(PEER).avatar = picture("png").toURI().toString();
        host.server.send(PEER, ME, "hi");
        connect();
        ChatActivity chat = open(new Intent().putExtra("contactId", PEER));
        // Tapping the action bar avatar opens the contact's profile.
        shadowOf(chat).getOptionsMenu().findItem(R.id.menu_item_actionbar_avatar).getActionView().performClick();

        Activity profile = host.follow(chat, ProfileActivity.class);
        assertEquals("Anna Smirnova", ((TextView) profile.findViewById(R.id.tv_fullname)).getText().toString());
        TextView number = (TextView) profile.findViewById(R.id.tv_phone_number);
        assertEquals("+79160000002", number.getText().toString());
        later(() -> loaded((ImageView) profile.findViewById(R.id.iv_avatar)));
        // Tapping the number starts a call intent with a tel URI of that number.
        number.performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79160000002", call.getDataString());

        // Tapping the main area does not finish the profile at once; it finishes only after the
        // clock has moved on.
        profile.findViewById(R.id.profile_main).performClick();
        assertFalse(profile.isFinishing());
        later(profile::isFinishing);
    }
}
