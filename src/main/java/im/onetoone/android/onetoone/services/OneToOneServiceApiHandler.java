/*
 * Runs the server API side of a messaging service on a looper thread: each incoming Message code
 * is sent to one method that reads its Bundle, calls the DuduIMApi client and hands the result to
 * the base handler's storage and callback hooks (addDialogs, addMessages, processCallback,
 * broadcasts). The handler caches session identity (user id, domain, chat key) and the user's own
 * profile, both filled lazily from the server. awake must succeed before requests, since it makes
 * sure the API client has an access token. Any exception escaping a request is logged and dropped,
 * so one failing request never stops the loop.
 */
package im.onetoone.android.onetoone.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import im.onetoone.android.imaging.PictureUtils;
import im.onetoone.android.onetoone.helpers.network.DuduIMApi;
import im.onetoone.android.onetoone.receivers.BroadcastUtil;
import im.onetoone.android.onetoone.services.exceptions.DuduApiException;
import im.onetoone.android.settings.Prefs;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OneToOneServiceApiHandler extends OneToOneServiceBaseHandler {
	public static final int MESSAGE_UPDATE_DIALOGS = 3;
	public static final int MESSAGE_DELETE_DIALOG_BY_ID = 4;
	public static final int MESSAGE_DELETE_DIALOG_BY_USER_ID = 5;
	public static final int MESSAGE_READ_DIALOG_BY_ID = 6;
	public static final int MESSAGE_UPDATE_DIALOG_BY_ID = 7;
	public static final int MESSAGE_DELETE_MESSAGES = 8;
	public static final int MESSAGE_MARK_MESSAGES = 9;
	public static final int MESSAGE_MAKE_LOVE = 10;
	public static final int MESSAGE_SEND_IMAGE = 11;
	public static final int MESSAGE_SEND_IMAGE_FILE = 12;
	public static final int MESSAGE_UPDATE_FRIENDS = 13;
	public static final int MESSAGE_UPDATE_DIALOG = 14;
	public static final int MESSAGE_TRANSLATE = 15;
	public static final int MESSAGE_SET_AVATAR = 16;
	public static final int MESSAGE_SET_AVATAR_FILE = 17;
	public static final int MESSAGE_SET_NAMES = 18;
	public static final int MESSAGE_GET_MY_PROFILE = 19;
	public static final int PARSE_COM_SAVE_INSTALLATION = 20;
	public static final int MESSAGE_MARK_AS_READ_OUTGOUING = 21;
	public static final int MESSAGE_MARK_AS_READ_INCOMING = 22;
	public static final int MESSAGE_MARK_CHAT_AS_READ = 23;
	public static final int MESSAGE_UPDATE_ADDRESS_BOOK = 24;
	public static final int MESSAGE_SEND_HELLO_PUSH_TO_FRIENDS = 25;

	/**
	 * Codes from this value upward do not clash with the codes defined above, which end at 25.
	 */
	protected static final int MESSAGE_API_LAST = 26;

	// Extras
	public static final String EXTRA_ID = "im.onetoone.android.services.1to1.ID";
	/**
	 * Carries an ArrayList<String> of ids, unlike EXTRA_ID, which carries a single id.
	 */
	public static final String EXTRA_IDS = "im.onetoone.android.services.1to1.IDS";
	public static final String EXTRA_OFFSET = "im.onetoone.android.services.1to1.OFFSET";
	public static final String EXTRA_TEXT = "im.onetoone.android.services.1to1.TEXT";
	public static final String EXTRA_IMAGE_DATA = "im.onetoone.android.services.1to1.IMAGE";
	public static final String EXTRA_IMAGE_FILE_NAME = "im.onetoone.android.services.1to1.IMAGE_FILENAME";
	public static final String EXTRA_RECIPIENT = "im.onetoone.android.services.1to1.RECIPIENT";
	public static final String EXTRA_DEST_LANG = "im.onetoone.android.services.1to1.LANG";
	public static final String EXTRA_FIRST_NAME = "im.onetoone.android.services.1to1.FIRST_NAME";
	public static final String EXTRA_LAST_NAME = "im.onetoone.android.services.1to1.LAST_NAME";
	public static final String EXTRA_AVATAR_LINK = "im.onetoone.android.services.1to1.AVATAR";
	public static final String EXTRA_ERROR_MESSAGE = "im.onetoone.android.services.1to1.ERROR_MESSAGE";

	/**
	 * These three are set together by requestJabberLogin and stay null until it has run.
	 */
	private String mUserId;
	private String mDomain;
	private String mJabberToken;

	/**
	 * The cached own profile is filled only by requestMyInfo, and any of these may be null when
	 * the server omits the field.
	 */
	private String mFirstName;
	private String mLastName;
	private String mAvatar;

	/**
	 * The API client also holds the access token, so hasToken and requestToken both work through
	 * this single instance.
	 */
	private DuduIMApi mApi; 

	public String getUserId() {
		return mUserId;
	}

	public String getDomain() {
		return mDomain;
	}

	public OneToOneServiceApiHandler(Context a_context, Looper a_looper) {
		super(a_context, a_looper);
		mApi = new DuduIMApi();
	}

	@Override
	public void handleMessage(Message msg) {
		// Everything is caught here so the looper thread survives a failing request; a failed
		// request gets no callback unless its own method sends one.
		try {
			// Codes that take no arguments ignore args; a non-Bundle obj throws
			// ClassCastException, which the catch below logs.
			Bundle args = (Bundle) msg.obj;
			switch (msg.what) {
			case MESSAGE_UPDATE_DIALOGS:
				updateDialogs();
				break;
			case MESSAGE_DELETE_DIALOG_BY_ID:
				deleteDialogById(args);
				break;
			case MESSAGE_DELETE_DIALOG_BY_USER_ID:
				deleteDialogByUserId(args);
				break;
			case MESSAGE_READ_DIALOG_BY_ID:
				markDialogAsReadByUserId(args);
				break;
			case MESSAGE_UPDATE_DIALOG_BY_ID:
				updateDialogById(args);
				break;
			case MESSAGE_DELETE_MESSAGES:
				deleteMessages(args);
				break;
			case MESSAGE_MARK_MESSAGES:
				markMessagesAsRead(args);
				break;
			case MESSAGE_MAKE_LOVE:
				sendFriendCreate(args);
				break;
			case MESSAGE_SEND_IMAGE:
				sendImage(args);
				break;
			case MESSAGE_SEND_IMAGE_FILE:
				sendImageFile(args);
				break;
			case MESSAGE_UPDATE_FRIENDS:
				updateFriends();
				break;
			case MESSAGE_UPDATE_DIALOG:
				updateDialog(args);
				break;
			case MESSAGE_TRANSLATE:
				translate(args);
				break;
			case MESSAGE_SET_AVATAR:
				uploadNewAvatar(args);
				break;
			case MESSAGE_SET_AVATAR_FILE:
				uploadNewAvatarFile(args);
				break;
			case MESSAGE_SET_NAMES:
				setNames(args);
				break;
			case MESSAGE_GET_MY_PROFILE:
				requestMyInfo();
				break;
			case PARSE_COM_SAVE_INSTALLATION:
				saveParseInstallation(args);
				break;
			case MESSAGE_MARK_AS_READ_OUTGOUING:
				readOutgouing(args);
				break;
			case MESSAGE_MARK_AS_READ_INCOMING:
				readIncoming(args);
				break;
			// Handled the same way as MESSAGE_READ_DIALOG_BY_ID.
			case MESSAGE_MARK_CHAT_AS_READ:
				markDialogAsReadByUserId(args);
				break;
			// The address book refresh reuses the full friends refresh.
			case MESSAGE_UPDATE_ADDRESS_BOOK:
				updateFriends();
				break;
			case MESSAGE_SEND_HELLO_PUSH_TO_FRIENDS:
				sendHelloToFriends();
				break;
			// Codes not known here go to the base handler.
			default:
				super.handleMessage(msg);
				break;
			}
		} catch (Exception a_exception) {
			Log.e("im.onetoone.android.services.1to1", "Internal service error ");
			a_exception.printStackTrace();
		}
	}

	
	/**
	 * The saved flag follows the server's "success" value; if the key is missing, getBoolean
	 * throws JSONException and the stored flag is left as it was.
	 */
	protected void saveParseInstallation(Bundle args) throws IOException, JSONException {
		boolean saved;
		Prefs p = new Prefs();
		String installationId = args.getString(EXTRA_ID);
		saved = mApi.saveParseToken(installationId).getBoolean("success");
		if(saved) {
			p.setParseInstallationSaved(true);
		} else {
			p.setParseInstallationSaved(false);
		}
	}


	/**
	 * A single EXTRA_ID wins over EXTRA_IDS: with both present, only that one id is marked. A null
	 * or empty list sends no request, and local messages are marked read only after the server
	 * reports success.
	 */
	protected void markMessagesAsRead(Bundle a_args) throws IOException, JSONException {
		ArrayList<String> msgIds;
		String msgId;
		msgId = a_args.getString(EXTRA_ID);
		if(msgId != null) {
			msgIds = new ArrayList<String>();
			msgIds.add(msgId);
		} else {
			msgIds = a_args.getStringArrayList(EXTRA_IDS);
		}
		if (null != msgIds && msgIds.size() > 0) {
			if (mApi.markMessages(msgIds).getBoolean("success")) {
				messageReaded(msgIds);
			}
		}
	}
	
	/**
	 * optBoolean with default false treats a missing "success" key as failure, so the local dialog
	 * is kept.
	 */
	protected void deleteDialogById(Bundle args) throws IOException, JSONException {
		String dialogId = args.getString(EXTRA_ID);
		if (mApi.deleteDialogById(dialogId).optBoolean("success", false)) {
			dialogRemoved(dialogId);
		}
	}

	/**
	 * The user id itself is passed to dialogRemoved as the removed key.
	 */
	protected void deleteDialogByUserId(Bundle args) throws IOException,
			JSONException {
		String userId = args.getString(EXTRA_ID);
		if (mApi.deleteDialogByUserId(userId).optBoolean("success", false)) {
			dialogRemoved(userId);
		}
	}

	protected void markDialogAsReadByUserId(Bundle args) throws IOException, JSONException {
		String userId = args.getString(EXTRA_ID);
		if (mApi.readDialogByUserId(userId).optBoolean("success", false)) {
			dialogReadByUserId(userId);
		}
	}

	/**
	 * Short-circuit order: a token is requested only when the base wake-up succeeds and no token
	 * is cached yet.
	 */
	@Override
	protected boolean awake(Bundle a_bundle) throws Exception {
		return super.awake(a_bundle) && (hasToken() || requestToken());
	}

	/**
	 * Without a phone number, no auth request is made and false is returned. With one, the access
	 * token from the response is stored in the client, and the result is then whatever hasToken
	 * reports.
	 */
	private boolean requestToken() throws IOException, JSONException {
		boolean f_isAnonimous = !hasPhoneNumber();
		if (!f_isAnonimous) {
			JSONObject tokenJson = mApi.auth(getUserPhoneNumber(), getContext());
			String f_token = tokenJson.getString("access_token");
			Log.d("im.onetoone.android.services.1to1", "Ok. We have the token.");
			mApi.setAccessToken(f_token);
		}
		return (!f_isAnonimous && hasToken());
	}

	private boolean saveGcmToken(String newToken, String version) throws IOException, JSONException {
		return mApi.saveGcmToken(newToken, version).optBoolean("success", false);
	}

	private boolean hasToken() {
		return mApi.hasAccessToken(); 
	}

	protected String getJabberLogin() throws IOException, JSONException {
		if (mUserId == null || mJabberToken == null) {
			requestJabberLogin();
			requestMyInfo();
		}
		return String.format("%s@%s", mUserId, mDomain);
	}

	/**
	 * Unlike getJabberLogin, this fetches only the key and not the profile.
	 */
	protected String getJabberPassword() throws IOException, JSONException {
		if (mUserId == null || mJabberToken == null) {
			requestJabberLogin();
		}
		return mJabberToken;
	}

	/**
	 * Fields are assigned one by one, so a response missing "domain" throws after id and key are
	 * already replaced, leaving the old domain.
	 */
	private void requestJabberLogin() throws JSONException, IOException {
		JSONObject response = mApi.jabberKey();
		mUserId = response.getString("id");
		mJabberToken = response.getString("key");
		mDomain = response.getString("domain");
	}

	/**
	 * mUserId is passed as is and is null if no chat login has been requested yet.
	 */
	private void updateDialogs() throws IOException, JSONException {
		JSONObject dialogs = mApi.getDialogList();
		addDialogs(dialogs, mUserId);
	}

	/**
	 * Loads one page of 20 messages. A missing EXTRA_OFFSET reads as 0 (Bundle.getInt default),
	 * which is the first page.
	 */
	private void updateDialog(Bundle a_args) throws IOException, JSONException {
		String recipient = a_args.getString(EXTRA_RECIPIENT);
		int offset = a_args.getInt(EXTRA_OFFSET);
		JSONObject msgs = mApi.messagesForChat(recipient, 20, offset);
		addMessages(msgs, mUserId, recipient);
		processCallback(Activity.RESULT_OK, a_args, MESSAGE_UPDATE_DIALOG);
	}

	/**
	 * Fetches up to 100 new messages, reports success, then marks the dialog read on the server
	 * using the same EXTRA_ID. A DuduApiException from any step in the try, including the read
	 * marking after the OK callback, leads to a RESULT_CANCELED callback with the error text in
	 * the args.
	 */
	private void updateDialogById(Bundle a_args) throws IOException,
			JSONException {
		try {
			String recipient = a_args.getString(EXTRA_ID);
			JSONObject msgs = mApi.newMessagesForChat(recipient, 100, 0);
			addMessages(msgs, mUserId, recipient);
			processCallback(Activity.RESULT_OK, a_args, MESSAGE_UPDATE_DIALOG_BY_ID);
			markDialogAsReadByUserId(a_args);
		} catch (DuduApiException e) {
			a_args.putString(EXTRA_ERROR_MESSAGE, e.getError().message());
			processCallback(Activity.RESULT_CANCELED, a_args, MESSAGE_UPDATE_DIALOG_BY_ID);
		}
	}

	/**
	 * The id list is sent unchanged, and local messages are removed only after the server
	 * confirms.
	 */
	private void deleteMessages(Bundle a_args) throws IOException,
			JSONException {
		ArrayList<String> list = a_args.getStringArrayList(EXTRA_IDS);
		if (mApi.deleteMessages(list).optBoolean("success", false)) {
			messagesRemoved(list);
		}
	}

	/**
	 * Each recipient gets its own upload address from the server, returned under "url".
	 */
	private URL uploadUrlForUserId(String a_recipient) throws IOException,
			JSONException {
		final String src = mApi.uploadUrlForUserId(a_recipient).getString(
				"url");
		return new URL(src);
	}

	private URL uploadUrlForAvatar() throws IOException, JSONException {
		final String src = mApi.getAvatarUploadUrl().getString("url");
		return new URL(src);
	}

	/**
	 * Uploads first and records the message locally only after the server returns its "src" and
	 * "id". The timestamp is whole seconds, for example 5999 ms divided by 1000 gives 5.
	 */
	protected void uploadImage(byte[] a_imageData, String a_recipient)
			throws IOException, JSONException {
		final URL url = uploadUrlForUserId(a_recipient);
		final JSONObject ret = mApi.postUrlFileJSON(url, a_imageData, "image.jpg")
				.getJSONObject("result");
		final String resource = ret.getString("src");
		final String jabberId = ret.getString("id");
		addMediaMessage(resource, a_recipient, new Date().getTime() / 1000,
				jabberId);
	}

	/**
	 * Records the message locally first, with the local uri and a null server id, so it appears
	 * before the upload ends. After upload, the same row id is updated with the server's src and
	 * id. If the upload throws, the local entry keeps the uri and null id.
	 */
	protected void uploadImageFile(String a_recipient, String a_uriString) throws IOException, JSONException {
		long id = addMediaMessage(a_uriString, a_recipient, new Date().getTime() / 1000, null);
		final URL url = uploadUrlForUserId(a_recipient);
		final JSONObject ret = mApi.postUrlFileJSON(url, a_uriString, "image.jpg").getJSONObject("result");
		final String resource = ret.getString("src");
		final String jabberId = ret.getString("id");
		updateMediaMessage(id, resource, jabberId, a_recipient);
	}

	private void sendImage(Bundle a_bundle) throws IOException, JSONException {
		byte[] data = a_bundle.getByteArray(EXTRA_IMAGE_DATA);
		String recipient = a_bundle.getString(EXTRA_RECIPIENT);
		uploadImage(data, recipient);
	}

	private void sendImageFile(Bundle a_bundle) throws IOException, JSONException {
		String data = a_bundle.getString(EXTRA_IMAGE_FILE_NAME);
		String recipient = a_bundle.getString(EXTRA_RECIPIENT);
		uploadImageFile(recipient, data);
	}

	/**
	 * Works in two phases. First, users not yet reached are looked up; if the server knows any,
	 * they are added and a friendship request goes out for every well-known user. Second, all
	 * well-known users are refreshed. The second wellKnownUsers call follows addFriends, so it
	 * includes newly added users. The contacts broadcast is sent even when nothing changed.
	 */
	protected void updateFriends() throws IOException, JSONException {
		HashMap<String, String> map = notReachedUsersMap();
		if (map.size() > 0) {
			JSONObject usersLookup = mApi.usersById(map);
			JSONArray users = usersLookup.getJSONArray("users");		
			if (users.length() > 0) {
				addFriends(usersLookup, map);
				ArrayList<String> ids = wellKnownUsers();
				Bundle b = new Bundle();
				b.putStringArrayList(EXTRA_IDS, ids);
				sendFriendCreate(b);
			}
		}
		ArrayList<String> ids = wellKnownUsers();
		if (ids.size() > 0) {
			JSONObject usersLookup = mApi.usersById(ids);
			updateFriends(usersLookup);
		}
		sendBroadcast("im.onetoone.android.onetoone.services.1to1.CONTACTS_CHANGED", null);
	}

	/**
	 * The pending flag is cleared only when the server reports success. A JSONException is printed
	 * and leaves the flag set, so a later call tries again.
	 */
	protected void sendHelloToFriends() throws IOException {
		ArrayList<String> ids = wellKnownUsers();
		Prefs p = new Prefs();
		if(p.shouldSendHelloToFriends() && !ids.isEmpty() ) {
			try {
				boolean result = mApi.sendImHere(ids).optBoolean("success",
						false);
				p.setShouldSendHello(!result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * An API error is swallowed and counts as failure; failure is only logged, with no callback or
	 * retry.
	 */
	private void sendFriendCreate(Bundle a_args) throws IOException,
			JSONException {
		ArrayList<String> ids = a_args.getStringArrayList(EXTRA_IDS);
		boolean success = false;
		try {
			success = mApi.makeFriendship(ids).optBoolean("success", false);
		} catch (DuduApiException e) {
		}
		if (!success) {
			Log.d("SHIT_HAPPENS", "Make war not friendship");
		}
	}

	/**
	 * On an API error, the error text is stored as the translation with a null language, so the
	 * message shows the error in place of a result.
	 */
	private void translate(Bundle a_args) throws IOException, JSONException {
		String text = a_args.getString(EXTRA_TEXT);
		String lang = a_args.getString(EXTRA_DEST_LANG);
		String result;
		try {
			JSONObject translated = mApi.translateText(text, lang);
			Log.d("im.onetoone.android.services.1to1", "Translated result: " + translated.toString());
			result = translated.getString("translated");
		} catch (DuduApiException e) {
			result = e.getError().message();
			lang = null;
		}
		String duduId = a_args.getString(EXTRA_ID);
		addMessageTranslation(duduId, result, lang);
	}

	/**
	 * Preferences are updated only after the API call returns without exception. Both API and IO
	 * errors produce a RESULT_CANCELED callback, but a JSONException reaches handleMessage with no
	 * callback.
	 */
	private void setNames(Bundle a_args) throws IOException, JSONException {		
		String firstName = a_args.getString(EXTRA_FIRST_NAME);
		String lastName = a_args.getString(EXTRA_LAST_NAME);
		try {
			mApi.setMyNames(firstName, lastName);
			Prefs p = new Prefs();
			p.setFirstName(firstName);
			p.setLastName(lastName);
			processCallback(Activity.RESULT_OK, a_args, MESSAGE_SET_NAMES);
		} catch (DuduApiException e) {
			a_args.putString(EXTRA_ERROR_MESSAGE, e.getError().message());
			processCallback(Activity.RESULT_CANCELED, a_args, MESSAGE_SET_NAMES);
		} catch (IOException e) {
			a_args.putString(EXTRA_ERROR_MESSAGE, e.getLocalizedMessage());
			processCallback(Activity.RESULT_CANCELED, a_args, MESSAGE_SET_NAMES);
		}
	}

	/**
	 * Does nothing until mUserId is known. The lookup sends the one id with a "-" value and reads
	 * only the first user returned. Missing fields become null and overwrite the stored
	 * preferences. The avatar link comes from the "w160h160" entry. With an empty users array, the
	 * cache, preferences and broadcast are all left untouched.
	 */
	private void requestMyInfo() throws IOException, JSONException {
		if (null != mUserId) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put(mUserId, "-");
			JSONObject profileLookup = mApi.usersById(m);
			JSONArray users = profileLookup.getJSONArray("users");
			if(users.length() > 0) {
				JSONObject profile = users.getJSONObject(0);
				mFirstName = profile.has("first_name") ? profile.getString("first_name") : null;
				mLastName = profile.has("last_name") ? profile.getString("last_name") : null;
				final JSONObject avatar = !profile.isNull("avatar") ? profile.getJSONObject("avatar") : null;
				final JSONObject w160h160 = null != avatar && avatar.has("w160h160") ? avatar.getJSONObject("w160h160") : null;
				mAvatar = null != w160h160 && w160h160.has("link") ? w160h160.getString("link") : null;
				Prefs p = new Prefs();
				p.setAvatar(mAvatar);
				p.setFirstName(mFirstName);
				p.setLastName(mLastName);
				Log.d("////////////////////////", "sendProfileUpdatedBroadcast()");
				BroadcastUtil.sendProfileUpdatedBroadcast(getContext());
			}
		}
	}

	@Override
	protected void prepareCallback(Intent a_intent, int a_message) {
		// MESSAGE_OPEN is not one of this class's codes, so it comes from the base handler.
		// The cached profile fields are null until requestMyInfo has succeeded.
		if (a_message == MESSAGE_OPEN) {
			a_intent.putExtra(EXTRA_FIRST_NAME, mFirstName);
			a_intent.putExtra(EXTRA_LAST_NAME, mLastName);
			a_intent.putExtra(EXTRA_AVATAR_LINK, mAvatar);
		}
		super.prepareCallback(a_intent, a_message);
	}

	/**
	 * Steps run in order: get the avatar upload url, post the bytes, take the first photo id,
	 * apply it, request the returned url, then refresh the profile so mAvatar holds the new link.
	 * If mUserId is null, requestMyInfo does nothing and the broadcast carries the previous
	 * avatar.
	 */
	protected void uploadNewAvatar(Bundle a_args) throws IOException, JSONException {
		byte[] data = a_args.getByteArray(EXTRA_IMAGE_DATA);
		final URL url = uploadUrlForAvatar();
		String photosIds = mApi.postUrlFileJSON(url, data, "image.jpg")
				.getJSONObject("result").getJSONArray("photos_ids")
				.getString(0);
		final String src = mApi.applyNewAvatar(photosIds).getString("url");
		URL newAvatarUrl = new URL(src);
		// Only the request is made here; its response is not used.
		mApi.getUrlString(newAvatarUrl);
		requestMyInfo();
		Bundle b = new Bundle();
		b.putString(EXTRA_AVATAR_LINK, mAvatar);
		sendBroadcast("im.onetoone.android.services.1to1.AVATAR_CHANGED", b);
	}

	/**
	 * Same flow as uploadNewAvatar, but the image file is rewritten by fixRotationAndSave before
	 * upload, and start and finish broadcasts bracket the work. An exception after the start
	 * broadcast means no finish broadcast is sent from here.
	 */
	protected void uploadNewAvatarFile(Bundle a_args) throws IOException, JSONException {
		String fileName = a_args.getString(EXTRA_IMAGE_FILE_NAME);
		final URL url = uploadUrlForAvatar();
		PictureUtils.fixRotationAndSave(fileName, 500);
		BroadcastUtil.sendAvatarUploadStartedBroadcast(getContext(), fileName);
		String photosIds = mApi.postUrlFileJSON(url, fileName, "image.jpg")
				.getJSONObject("result").getJSONArray("photos_ids")
				.getString(0);
		final String src = mApi.applyNewAvatar(photosIds).getString("url");
		URL newAvatarUrl = new URL(src);
		mApi.getUrlString(newAvatarUrl);
		requestMyInfo();
		BroadcastUtil.sendAvatarUploadFinishedBroadcast(getContext(), mAvatar, null);
	}

	/**
	 * Reads the chat id from EXTRA_ID and passes it to the String overload.
	 */
	protected void readIncoming(Bundle args) {
		String recipient = args.getString(EXTRA_ID);
		readIncoming(recipient);
	}

	/**
	 * Reads the chat id from EXTRA_ID and passes it to the String overload.
	 */
	protected void readOutgouing(Bundle args) {
		String recipient = args.getString(EXTRA_ID);
		readOutgouing(recipient);
	}
}
