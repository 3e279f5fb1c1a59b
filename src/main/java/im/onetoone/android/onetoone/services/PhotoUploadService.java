/*
 * Uploads a new avatar on the IntentService worker thread and reports progress by broadcast. Each
 * intent first broadcasts a start. It then signs in for an access token if the API has none, and
 * an auth failure sends a finish broadcast and stops there. For ACTION_UPLOAD_AVATAR the image
 * file is read into memory, posted to a freshly requested upload URL with progress broadcasts, and
 * the returned photo id is applied as the avatar. The resulting URL is then fetched once. A finish
 * broadcast carries the URL and any exception under the intent's own action.
 */
package im.onetoone.android.onetoone.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.helpers.network.DuduIMApi;
import im.onetoone.android.onetoone.helpers.network.HttpFetcher;
import im.onetoone.android.settings.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadService extends IntentService {

	private static final String SERVICE_NAME = "PhotoUploadService";

    public static final String UPLOAD_PHOTO = "upload_photo";


	public static final String ACTION_UPLOAD_AVATAR               = "upload_avatar";
	public static final String ACTION_UPLOAD_AVATAR_FINISHED      = "im.onetoone.android.AVATAR_UPLOAD_FINISH";
	public static final String ACTION_UPLOAD_AVATAR_STARTED       = "im.onetoone.android.AVATAR_UPLOAD_START";
	public static final String ACTION_UPLOAD_AVATAR_RESULT         = "im.onetoone.android.AVATAR_UPLOAD_RESULT";
	public static final String ACTION_UPLOAD_AVATAR_EXCEPTION         = "upload_avatar_exception";
	public static final String ACTION_UPLOAD_AVATAR_PROGRESS      = "im.onetoone.android.AVATAR_UPLOAD_PROGRESS";


	public static final String EXTRA_PROGRESS = "extra_upload_progress";
	public static final String EXTRA_PATH   = "extra_path";



	private DuduIMApi mApi = new DuduIMApi();

	/**
	 * The name argument is ignored; both constructors name the worker thread SERVICE_NAME.
	 */
	public PhotoUploadService(String name) {
		super(SERVICE_NAME);
	}

	public PhotoUploadService() {
		this(SERVICE_NAME);
		mApi = new DuduIMApi();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Keeps its initial value unless applyNewAvatar returns a url, and is sent as the result
		// in every case.
		String avatarUrl = "";
		Exception exception = null;
		Prefs prefs = new Prefs();


		sendAvatarUploadStartedBroadcast();



		// On success the token is kept in mApi, so later intents on the same instance skip auth.
		if(!mApi.hasAccessToken()) {
			try {
				// Authenticate with the stored phone number.
                JSONObject result = mApi.auth(prefs.getPhoneNumber(),
                        OneToOneApplication.getApplication().getApplicationContext());
				String token = result.getString("access_token");
				mApi.setAccessToken(token);
			} catch(IOException e) {
				e.printStackTrace();
				// This is from auth.
				sendAvatarUploadFinishedBroadcast(intent.getAction(), avatarUrl, e);
				return;
			} catch(JSONException e) {
				e.printStackTrace();
				// This is from auth.
				sendAvatarUploadFinishedBroadcast(intent.getAction(), avatarUrl, e);
				return;
			}
		}



		// getAction() must be non-null here; intents with another action get only the start
		// broadcast.
		if(intent.getAction().equals(ACTION_UPLOAD_AVATAR)) {
			try {
				String path = intent.getStringExtra(EXTRA_PATH);

				File f = new File(path);
				FileInputStream is = new FileInputStream(f);

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The file is copied in 1024-byte chunks into memory, and the stream is closed
				// even if a read fails.
				byte[] b = new byte[1024];
				int bytesRead;
				try {
					while( (bytesRead = is.read(b)) != -1 ) {
						bos.write(b, 0, bytesRead);
					}
				} finally {
					is.close();
				}
				byte[] imageData = bos.toByteArray();

				URL url = uploadUrlForAvatar();
				JSONObject postResult = mApi.postUrlFileJSON(url, imageData, "image.jpg", new HttpFetcher.UploadProgressListener() {
					@Override
                    public void onProgressUpdate(int newProgress) {
						sendProgressUpdateBroadcast(newProgress);
					}
				});

				// The response must contain result.photos_ids with at least one entry; only the
				// first id is used, and an empty array throws JSONException.
				JSONObject result = postResult.getJSONObject("result");
				JSONArray photos = result.getJSONArray("photos_ids");
				String photoId = photos.getString(0);

				JSONObject applyResponse = mApi.applyNewAvatar(photoId);
				avatarUrl = applyResponse.getString("url");
				Log.d("DEBUG__", avatarUrl);
				// Request the new avatar once; the response is not used.
				URL dummy = new URL(avatarUrl);
				mApi.getUrlString(dummy);

				//Final progress bar ?
				sendProgressUpdateBroadcast(360);
    		}
			catch(IOException e) {
				// Both exception types are recorded so the finish broadcast can carry them; the
				// IOException is stored without being printed.
				exception = e;
			} catch(JSONException e) {
				e.printStackTrace();
				exception = e;
			}

			// Sent with the request's action, ACTION_UPLOAD_AVATAR, and with a null exception on
			// success.
			sendAvatarUploadFinishedBroadcast(intent.getAction(), avatarUrl, exception);
		}
	}

	private URL uploadUrlForAvatar() throws IOException, JSONException{
		// A new upload URL is requested for each upload from the "url" field of
		// getAvatarUploadUrl.
		String urlString =  mApi.getAvatarUploadUrl().getString("url");

		return new URL(urlString);
	}


	private void sendProgressUpdateBroadcast(int progress) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_UPLOAD_AVATAR_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PROGRESS, progress);

		sendBroadcast(broadcastIntent);
	}

	private void sendAvatarUploadStartedBroadcast() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_UPLOAD_AVATAR_STARTED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		sendBroadcast(broadcastIntent);
	}

	private void sendAvatarUploadFinishedBroadcast(String action, String avatarUrl, Exception exception) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The URL and the exception are keyed by the constants named ACTION_UPLOAD_AVATAR_RESULT
		// and ACTION_UPLOAD_AVATAR_EXCEPTION.
		broadcastIntent.putExtra(ACTION_UPLOAD_AVATAR_RESULT, avatarUrl);
		broadcastIntent.putExtra(ACTION_UPLOAD_AVATAR_EXCEPTION, exception);

		sendBroadcast(broadcastIntent);
	}

}
