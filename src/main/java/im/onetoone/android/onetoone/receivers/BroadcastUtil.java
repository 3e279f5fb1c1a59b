/*
 * Builds and sends the implicit broadcasts that report an avatar upload's start, progress, error
 * and final URL, plus a profile-updated notice. The action and extra keys come from
 * UploadAvatarReceiver, so a receiver registered for those actions maps each one back onto an
 * UploadResultListener callback. Each upload intent carries the default category and one extra.
 */
package im.onetoone.android.onetoone.receivers;

import android.content.Context;
import android.content.Intent;

public class BroadcastUtil {
    public static void sendAvatarUploadStartedBroadcast(Context c, String localFileName) {
        Intent intent = new Intent();
        intent.setAction(UploadAvatarReceiver.ACTION_UPLOAD_AVATAR_STARTED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(UploadAvatarReceiver.EXTRA_AVATAR_UPLOAD_FILE_NAME, localFileName);
        c.sendBroadcast(intent);
    }

    public static void sendAvatarUploadProgressBroadcast(Context c, int progress) {
        Intent intent = new Intent();
        intent.setAction(UploadAvatarReceiver.ACTION_UPLOAD_AVATAR_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Progress is sent as an int, and UploadAvatarReceiver reads it back with 0 as the default
        // when it is missing.
        intent.putExtra(UploadAvatarReceiver.EXTRA_AVATAR_UPLOAD_PROGRESS, progress);
        c.sendBroadcast(intent);
    }

    public static void sendAvatarUploadErrorBroadcast(Context c, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(UploadAvatarReceiver.ACTION_UPLOAD_AVATAR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(UploadAvatarReceiver.EXTRA_AVATAR_UPLOAD_ERROR, errorMessage);
        c.sendBroadcast(intent);
    }

    public static void sendAvatarUploadFinishedBroadcast(Context c, String url, Exception e) {
        Intent intent = new Intent();
        intent.setAction(UploadAvatarReceiver.ACTION_UPLOAD_AVATAR_RESULT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(UploadAvatarReceiver.EXTRA_AVATAR_UPLOAD_RESULT, url);
        c.sendBroadcast(intent);
    }



    public static void sendProfileUpdatedBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("action_profile_info_updated");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent sticky, so the system keeps the last profile-updated intent and a receiver
        // registered later for this action gets it at registration.
        context.sendStickyBroadcast(intent);
    }
}
