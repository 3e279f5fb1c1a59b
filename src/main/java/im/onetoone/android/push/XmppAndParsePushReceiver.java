/*
 * Receives the app's ordered push and XMPP broadcasts and turns them into Android notifications or
 * address-book updates, in one of two modes fixed at construction. In standalone mode (the
 * no-argument constructor) only push-receive broadcasts are acted on. There, private-message,
 * photo and new-friend pushes each get a notification that opens ChatActivity for the sender's ID.
 * In non-standalone mode an XMPP broadcast carries a ready-made Notification whose sound and
 * vibration are reset from preferences, while a new-friend push only refreshes the address book.
 * In both modes onReceive first reloads preferences and sound URIs, then aborts the broadcast so
 * lower-priority receivers never get it.
 */
package im.onetoone.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.util.NotificationUtil;
import im.onetoone.android.settings.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class XmppAndParsePushReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_RECEIVE = "im.onetoone.android.push.intent.RECEIVE";
    public static final String ACTION_PUSH_DELETE = "im.onetoone.android.push.intent.DELETE";
    public static final String ACTION_PUSH_OPEN = "im.onetoone.android.push.intent.OPEN";
    public static final String ACTION_XMPP_MESSAGE = "im.onetoone.android.push.intent.XMPP_MESSAGE";
    /**
     * Extra holding the push's JSON payload, the same key ParsePushReceiver copies across.
     */
    public static final String KEY_PUSH_DATA = "com.parse.Data";
    public static final String KEY_PUSH_CHANNEL = "com.parse.Channel";

    public static final String PARSE_ACTION_PRIVATE_MESSAGE = "im.onetoone.android.PRIVATE_MESSAGE";
    public static final String PARSE_ACTION_NEW_PHOTO = "im.onetoone.android.NEW_PHOTO";
    public static final String PARSE_ACTION_NEW_FRIEND = "im.onetoone.android.NEW_FRIEND";

    /**
     * Extras of an ACTION_XMPP_MESSAGE broadcast: a string unique ID and the Notification to post
     * for it.
     */
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_NOTIFICATION = "notification";

    private static final String TAG = "onetoone.PushReceiver";

    /**
     * Chooses which broadcasts and push actions are handled; see onReceive and
     * handleParsePushReceiveIntent.
     */
    private boolean mIsStandalone = true;
    /**
     * Set on every onReceive. processNewFriend, though public, needs an earlier onReceive to have
     * set this.
     */
    private Context mContext;
    private android.app.NotificationManager mNotificationManager;
    private Prefs mPrefs = new Prefs();

    private boolean mIsSoundEnabled = false;
    private boolean mIsVibratorEnabled = false;

    private Uri mPushSoundUri;
    private Uri mXmppSoundUri;

    public XmppAndParsePushReceiver() {
        mIsStandalone = true;
    }

    public XmppAndParsePushReceiver(boolean aIsStandalone) {
        mIsStandalone = aIsStandalone;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        mContext = aContext;
        mNotificationManager = (android.app.NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Preferences are read per broadcast, so a change in settings applies to the next
        // notification without recreating the receiver.
        mIsVibratorEnabled = mPrefs.isVibrationEnabled();
        mIsSoundEnabled = mPrefs.isSoundEnabled();

        mXmppSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.taptaptap);
        mPushSoundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.virtual_break);
        String action = aIntent.getAction();
        if (mIsStandalone) {
            if (ACTION_PUSH_RECEIVE.equals(action)) {
                handleParsePushReceiveIntent(aIntent);
            }
            // Every matching broadcast is aborted here, handled or not, so receivers of lower
            // priority never see it. This only takes effect on ordered broadcasts.
            abortBroadcast();
        } else {
            if (ACTION_XMPP_MESSAGE.equals(action)) {
                handleXmppMessageIntent(aIntent);
            } else if (ACTION_PUSH_RECEIVE.equals(action)) {
                handleParsePushReceiveIntent(aIntent);
            }
            abortBroadcast();
        }
    }

    private void handleXmppMessageIntent(Intent aIntent) {
        if (!mIsStandalone) {
            Notification notification = aIntent.getParcelableExtra(KEY_NOTIFICATION);
            // The sender's vibration and sound are replaced by current settings. {0, 0} means no
            // delay and a zero-length vibration, while a null sound is silent. The broadcast must
            // carry a Notification under KEY_NOTIFICATION.
            notification.vibrate = mIsVibratorEnabled ? new long[]{0, 400} : new long[]{0, 0};
            notification.sound = mIsSoundEnabled ? mXmppSoundUri : null;
            String notificationUniqueId = aIntent.getStringExtra(KEY_NOTIFICATION_ID);
            // Both the notification number and the tag come from the same unique ID through
            // NotificationUtil.
            int nId = NotificationUtil.getNotificationId(notificationUniqueId);
            String nTag = NotificationUtil.getNotificationTag(notificationUniqueId);
            mNotificationManager.notify(nTag, nId, notification);
        }
    }

    private void handleParsePushReceiveIntent(Intent aIntent) {
        String parseData = aIntent.getStringExtra(KEY_PUSH_DATA);
        JSONObject json = null;
        try {
            // On malformed JSON the code logs an error and returns without showing any
            // notification.
            json = new JSONObject(parseData);
        } catch (JSONException e) {
            Log.e("E_PARSE_DATA", "wrong json came from parse");
            e.printStackTrace();
            return;
        }
        // optString yields an empty string for a missing action. That matches none of the branches
        // below, so nothing happens.
        String parseAction = json.optString("action");

        if (mIsStandalone) {
            if (PARSE_ACTION_PRIVATE_MESSAGE.equals(parseAction)) {
                showMessageNotification(json);
            } else if (PARSE_ACTION_NEW_PHOTO.equals(parseAction)) {
                showPhotoNotification(json);
            } else if (PARSE_ACTION_NEW_FRIEND.equals(parseAction)) {
                showNewFriendNotification(json);
            }
        } else {
            // Only new-friend pushes are handled in this mode; message and photo pushes are
            // ignored.
            if (PARSE_ACTION_NEW_FRIEND.equals(parseAction)) {
                String id = json.optString("id");
                String author = json.optString("author");
                processNewFriend(id, author);
            }
        }
    }

    public void processNewFriend(String aId, String aAuthor) {
        // The ID and author are accepted, but the address book is refreshed as a whole.
        OneToOneService.updateAddressBook(mContext);
    }

    public static IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PUSH_RECEIVE);
        intentFilter.addAction(ACTION_PUSH_DELETE);
        intentFilter.addAction(ACTION_PUSH_OPEN);
        intentFilter.addAction(ACTION_XMPP_MESSAGE);
        // Priority 100 runs this receiver before lower-priority ones for an ordered broadcast,
        // which is what lets its abortBroadcast calls stop them.
        intentFilter.setPriority(100);
        return intentFilter;
    }

    /**
     * The title is the author and the text is the message. For example, author "a" and message
     * "hi" give the ticker "a:\nhi". AutoCancel removes the notification when it is tapped.
     */
    private void showMessageNotification(JSONObject aJson) {

        String id = aJson.optString("id");
        String author = aJson.optString("author");
        String message = aJson.optString("message");
        int nId = NotificationUtil.getNotificationId(id);
        String nTag = NotificationUtil.getNotificationTag(id);
        String nContentText = message;
        String nContentTitle = author;

        android.app.Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_new_chat_message)
                .setContentTitle(nContentTitle).setContentText(nContentText).setTicker(author + ":\n" + message)
                .setContentIntent(getChatPendingIntent(id)).setAutoCancel(true)
                .setVibrate(mIsVibratorEnabled ? new long[]{0, 400} : new long[]{0, 0})
                .setSound(mIsSoundEnabled ? mPushSoundUri : null).build();
        mNotificationManager.notify(nTag, nId, notification);
    }

    /**
     * Same layout as the message notification, but the text is a fixed new-photo string. The tag
     * and number come from the sender ID through the same NotificationUtil calls.
     */
    private void showPhotoNotification(JSONObject aJson) {

        String id = aJson.optString("id");
        String author = aJson.optString("author");
        String message = mContext.getString(R.string.notificaiton_new_photo);
        int nId = NotificationUtil.getNotificationId(id);
        String nTag = NotificationUtil.getNotificationTag(id);
        String nContentText = message;
        String nContentTitle = author;

        android.app.Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_new_chat_message)
                .setContentTitle(nContentTitle).setContentText(nContentText).setTicker(author + ":\n" + message)
                .setContentIntent(getChatPendingIntent(id)).setAutoCancel(true)
                .setVibrate(mIsVibratorEnabled ? new long[]{0, 400} : new long[]{0, 0})
                .setSound(mIsSoundEnabled ? mPushSoundUri : null).build();

        mNotificationManager.notify(nTag, nId, notification);
    }

    /**
     * Also opens the chat for the pushing user's ID, which getChatPendingIntent first asks the
     * database to create.
     */
    private void showNewFriendNotification(JSONObject aJson) {

        String id = aJson.optString("id");
        String author = aJson.optString("author");
        String message = mContext.getString(R.string.notificaiton_new_friend);
        int nId = NotificationUtil.getNotificationId(id);
        String nTag = NotificationUtil.getNotificationTag(id);
        String nContentText = message;
        String nContentTitle = author;

        android.app.Notification notification = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_new_chat_message)
                .setContentTitle(nContentTitle).setContentText(nContentText).setTicker(author + ":\n" + message)
                .setContentIntent(getChatPendingIntent(id)).setAutoCancel(true)
                .setVibrate(mIsVibratorEnabled ? new long[]{0, 400} : new long[]{0, 0})
                .setSound(mIsSoundEnabled ? mPushSoundUri : null).build();
        mNotificationManager.notify(nTag, nId, notification);
    }


    private PendingIntent getChatPendingIntent(String aId) {

        try {
            // Asks the database to create a chat for the ID before ChatActivity opens it. Any
            // exception is printed and the pending intent is still built.
            OneToOneDatabaseManager.getInstance(mContext).createChat(aId, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("contactId", aId);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(mContext);
        // Adds ChatActivity's declared parent activities beneath it, so Back from a chat opened by
        // a notification goes to the parent instead of leaving the app.
        taskStackBuilder.addParentStack(ChatActivity.class);
        taskStackBuilder.addNextIntent(intent);

        // The request code is the notification number, so different numbers keep their
        // PendingIntents apart. FLAG_UPDATE_CURRENT refreshes the contactId extra of one that
        // already exists.
        return taskStackBuilder.getPendingIntent(NotificationUtil.getNotificationId(aId),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
