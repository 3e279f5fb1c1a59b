/*
 * Maps a second set of upload broadcasts, keyed by literal action strings, onto the same
 * UploadResultListener callbacks as UploadAvatarReceiver. Unlike that receiver, it can pass on an
 * exception taken from the intent.
 */
package im.onetoone.android.onetoone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadPhotoReceiver extends BroadcastReceiver {

    private final UploadResultListener listener;

    public UploadPhotoReceiver(UploadResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("upload_photo".equals(action)) {
            // A photo-upload broadcast is accepted but produces no callback.
            return;
        }

        if ("upload_avatar".equals(action)) {
            String result = intent.getStringExtra("im.onetoone.android.AVATAR_UPLOAD_RESULT");
            Exception exception = (Exception) intent.getSerializableExtra("upload_avatar_exception");
            listener.onAvatarUploadResult(result, exception);
        } else if ("im.onetoone.android.AVATAR_UPLOAD_PROGRESS".equals(action)) {
            int progress = intent.getIntExtra("extra_upload_progress", 0);
            listener.onAvatarUploadProgressUpdate(progress);
        } else if ("im.onetoone.android.AVATAR_UPLOAD_START".equals(action)) {
            // These broadcasts carry no file name, so an empty string is passed.
            listener.onAvatarUploadStarted("");
        }
    }
}
