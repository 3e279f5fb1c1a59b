/*
 * Bridges Parse push broadcasts into the app's own ordered broadcasts, and opens StartActivity
 * when a push notification is tapped. onReceive replaces the Parse base class's handling. It
 * copies the incoming extras onto a new intent scoped to this package, swaps the Parse action for
 * the matching XmppAndParsePushReceiver action and sends it ordered. The receiver registered with
 * that class's filter and priority can then handle the broadcast and abort it. Two private helpers
 * build single-slot notifications straight from the push JSON.
 */
package im.onetoone.android.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.StartActivity;
import im.onetoone.android.settings.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    /**
     * Same values as the PARSE_ACTION_ constants in XmppAndParsePushReceiver, matched against the
     * action field inside the push JSON.
     */
    public static final String ACTION_PRIVATE_MESSAGE = "im.onetoone.android.PRIVATE_MESSAGE";
    public static final String ACTION_NEW_PHOTO = "im.onetoone.android.NEW_PHOTO";
    public static final String ACTION_NEW_FRIEND = "im.onetoone.android.NEW_FRIEND";

    Prefs mPrefs;

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Opens StartActivity with every extra of the push intent. NEW_TASK is required because a
        // broadcast receiver's context is not an Activity.
        Intent i = new Intent(context, StartActivity.class);
        i.putExtras(intent.getExtras());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Re-broadcast Parse push intents under the app's own actions
        Intent broadcastIntent = new Intent();
        // Limiting the broadcast to this package keeps the push data from reaching receivers in
        // other apps.
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtras(intent.getExtras());

        if (action.equals("com.parse.push.intent.RECEIVE")) {
            broadcastIntent.setAction(XmppAndParsePushReceiver.ACTION_PUSH_RECEIVE);
        } else if (action.equals("com.parse.push.intent.OPEN")) {
            broadcastIntent.setAction(XmppAndParsePushReceiver.ACTION_PUSH_OPEN);
        } else if (action.equals("com.parse.push.intent.DELETE")) {
            broadcastIntent.setAction(XmppAndParsePushReceiver.ACTION_PUSH_DELETE);
        }
        // Sent as an ordered broadcast, so receivers run by priority and the app's receiver can
        // call abortBroadcast on it.
        context.sendOrderedBroadcast(broadcastIntent, null);
        Log.d("PARSE_PUSH_RECEIVER", "onReceive()!");
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return super.getLargeIcon(context, intent);
    }

    /**
     * Parse uses this as the activity to open for its own notifications.
     */
    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return StartActivity.class;
    }

    private void handleIncomingMessage(Context context, Intent intent) {

        // The payload is the JSON string under com.parse.Data. For example
        // {"author":"a","message":"hi"} gives the text "a: hi". A missing key becomes an empty
        // string through optString.
        String json = intent.getExtras().getString("com.parse.Data");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String id = jsonObject.optString("id");
            String author = jsonObject.optString("author");
            String message = jsonObject.optString("message");
            android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification notification = new NotificationCompat.Builder(context).setSmallIcon(
                    R.drawable.app_icon)
                    .setContentTitle(context.getString(R.string.notificaiton_new_message))
                    .setVibrate(new long[]{0, 300})
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sms))
                    .setContentText(author + ": " + message).build();
            // The fixed ID 1 means each new message notification replaces the previous one instead
            // of stacking.
            mNotificationManager.notify(1, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleNewFriend(Context context, Intent intent) {

        String json = intent.getExtras().getString("com.parse.Data");
        try {
            JSONObject jsonObject = new JSONObject(json);
            String id = jsonObject.optString("id");
            String author = jsonObject.optString("author");
            android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            android.app.Notification notification = new NotificationCompat.Builder(context).setSmallIcon(
                    R.drawable.app_icon)
                    .setContentTitle(context.getString(R.string.notificaiton_new_friend))
                    .build();
            // Shares ID 1 with the message notification, so a new-friend notice and a message
            // notice replace each other.
            mNotificationManager.notify(1, notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
