/*
 * Turns the four avatar-upload broadcasts sent by BroadcastUtil back into calls on the
 * UploadResultListener given at construction. onReceive compares the intent action against the
 * action constants and hands the intent to one private helper, which reads the matching extra and
 * forwards it. Actions not in the list are ignored. The action and extra strings here are the
 * shared contract with the sender, so changing one side alone breaks delivery.
 */
package im.onetoone.android.onetoone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadAvatarReceiver extends BroadcastReceiver {
    public static final String ACTION_UPLOAD_AVATAR_STARTED = "start_upload_avatar";
    public static final String ACTION_UPLOAD_AVATAR_PROGRESS = "upload_avatar_progress";
    public static final String ACTION_UPLOAD_AVATAR_ERROR = "upload_avatar_error";
    public static final String ACTION_UPLOAD_AVATAR_RESULT = "upload_avatar_result";
    public static final String EXTRA_AVATAR_UPLOAD_FILE_NAME = "extra_avatar_file_name";
    public static final String EXTRA_AVATAR_UPLOAD_PROGRESS = "extra_avatar_upload_progress";
    public static final String EXTRA_AVATAR_UPLOAD_ERROR = "extra_avatar_upload_error";
    public static final String EXTRA_AVATAR_UPLOAD_RESULT = "extra_avatar_upload_result";

    /**
     * Every callback goes to this listener, which stays fixed for the receiver's lifetime.
     */
    private final UploadResultListener listener;

    public UploadAvatarReceiver(UploadResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ACTION_UPLOAD_AVATAR_STARTED)) {
            avatarUploadStarted(intent);
        } else if (action.equals(ACTION_UPLOAD_AVATAR_PROGRESS)) {
            avatarUploadProgressUpdate(intent);
        } else if (action.equals(ACTION_UPLOAD_AVATAR_ERROR)) {
            avatarUploadError(intent);
        } else if (action.equals(ACTION_UPLOAD_AVATAR_RESULT)) {
            avatarUploadResult(intent);
        }
    }

    private void avatarUploadStarted(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AVATAR_UPLOAD_FILE_NAME);
        listener.onAvatarUploadStarted(fileName);
    }

    private void avatarUploadProgressUpdate(Intent intent) {
        // A missing progress extra reads as 0.
        int progress = intent.getIntExtra(EXTRA_AVATAR_UPLOAD_PROGRESS, 0);
        listener.onAvatarUploadProgressUpdate(progress);
    }

    private void avatarUploadError(Intent intent) {
        intent.getStringExtra(EXTRA_AVATAR_UPLOAD_ERROR);
        listener.onAvatarUploadError();
    }

    private void avatarUploadResult(Intent intent) {
        String result = intent.getStringExtra(EXTRA_AVATAR_UPLOAD_RESULT);
        // The result URL is forwarded with a null exception, since these broadcasts carry no
        // exception.
        listener.onAvatarUploadResult(result, null);
    }
}
