/*
 * Callbacks the upload receivers use to report avatar upload start, progress, error and result.
 */
package im.onetoone.android.onetoone.receivers;

public interface UploadResultListener {

    void onAvatarUploadError();

    void onAvatarUploadStarted(String fileName);

    void onAvatarUploadProgressUpdate(int progress);

    void onAvatarUploadResult(String response, Exception exception);
}
