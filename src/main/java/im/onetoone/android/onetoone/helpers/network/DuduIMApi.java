/*
 * Builds a JSON parameter object for each server command and sends it through the overriding
 * sendRequest, together with a command name, an endpoint path and a response mask. Only the
 * "result" object of the reply comes back. sendRequest is the single funnel: it calls the base
 * request, pulls out "result", and turns a reply without one into a DuduApiException carrying a
 * DuduJsonError built from the "error" object. Registration and login commands go to the phone
 * path and send the device's ANDROID_ID. All other commands go to the dudu path. translateText
 * bypasses sendRequest but unwraps its reply with the same extractResult and extractError helpers.
 */
package im.onetoone.android.onetoone.helpers.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.services.exceptions.DuduApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public request method maps one call to one server command, so callers get the unwrapped
 * result object or an exception, never the raw reply envelope.
 */
public class DuduIMApi extends BaseDuduFetcher {

	/**
	 * Field names used both as request parameter keys and inside the response masks below, so
	 * changing a value changes both the requests and the masks.
	 */
	public static final String Api_im_param_first_name = "first_name";
	public static final String Api_im_param_last_name  = "last_name";
	public static final String Api_im_param_avatar = "avatar";
	public static final String Api_param_photo_id = "photo_id";
	public static final String Api_param_url = "url";
	public static final String Api_param_jabber_id = "jabber_id";

	public static final String Api_im_param_ids = "ids";
	
	public static final String Api_param_version = "version";
		
	public static final String Api_param_link = "link";
	public static final String Api_param_read = "read";
	public static final String Api_im_param_added = "added";
	public static final String Api_param_src = "src";
	public static final String Api_param_message = "message";
	public static final String Api_param_sender = "sender";
	public static final String Api_param_messages = "messages";
	public static final String Api_param_dialogs = "dialogs";
	public static final String Api_param_recipient_id = "recipient_id";
	public static final String Api_param_recipient_ids = "recipient_ids";
	public static final String Api_param_recipient = "recipient";
	
	public static final String Api_param_no_event = "no_event";
	
	public static final String Api_param_user_ids = "user_ids";
	public static final String Api_param_w160h160 = "w160h160";
	public static final String Api_im_param_text = "text";
	public static final String Api_param_users = "users";
	public static final String Api_param_photos = "photos_ids";
	public static final String Api_im_param_id = "id";
	public static final String Api_param_fullname = "fullname";

	public static final String Api_param_translated = "translated";
	
	public static final String Api_param_error = "error";
	public static final String Api_param_result = "result";
	
	public static final String Api_im_param_phone = "phone";
	public static final String Api_im_param_code  = "code";
	public static final String Api_im_param_success = "success";
	public static final String Api_im_param_deviceId = "device_id";
	public static final String Api_im_param_accessToken = "access_token";
	
	public static final String Api_im_param_counter_unread = "counter_unread";
	
	public static final String IM_LABEL = "1to1";
	private static final String TRANSLATE_SECRET_KEY = "YOUR_TRANSLATE_SECRET_KEY";
	
	public static final String Api_param_android_token = "token";
	
	/**
	 * Only confirmPhoneNumber, applyCode and auth use Api_path_phone; every other sendRequest call
	 * here uses Api_path_duduPhone.
	 */
	private static final String Api_path_phone     = "/api/phone/json/1.0/phone";
	private static final String Api_path_duduPhone = "/api/dudu/json/1.0/phone";
	
	/**
	 * Each method below that calls sendRequest pairs one of these command names with a path and a
	 * mask; saveParseToken passes its command name inline instead.
	 */
	private static final String Api_command_phoneAuth = "phone.auth";
	private static final String Api_command_phoneConfirm = "phone.confirm";
	private static final String Api_command_phoneRegister = "phone.register";
	private static final String Api_command_userAuthJabber = "user.auth.jabber";
	
	private static final String Api_command_saveGcmToken = "android.token.save";
	private static final String Api_command_userById = "user.by.id";

	private static final String Api_command_dialogList = "message.dialog.list";
	private static final String Api_command_deleteDialogById = "message.dialog.mark.deleted";
	private static final String Api_command_deleteDialogByUserId = "message.dialog.by.recipient.mark.deleted";
	private static final String Api_command_readDialog = "message.dialog.by.recipient.mark.read";
	private static final String Api_command_deleteMessages = "message.mark.deleted";
	private static final String Api_command_messagesList = "message.list.by.user";
	private static final String Api_command_updateDialog = "message.list.by.recipient.unread";
	private static final String Api_command_edit_fullname= "profile.edit.fullname";
	private static final String Api_command_get_upload_url = "message.dialog.upload.url";
	private static final String Api_command_message_mark_read = "message.mark.read";
	private static final String Api_command_photo_upload_url = "photo.upload.url";
	private static final String Api_command_applyAvatar = "user.set.avatar.url";
	private static final String Api_command_make_friendship = "friend.1to1.friend.create";
	private static final String Api_command_Im_here = "apple.1to1.notification.new.friend";
	
	/**
	 * Mask used by every command except usersById, getDialogList, messagesForChat and
	 * newMessagesForChat.
	 */
	private static final String Api_mask_empty = "{}";
	/**
	 * Mask for user.by.id, passed by both usersById overloads: a template of "users" whose leaves
	 * are the string "1", listing first and last name, id, the w160h160 avatar link and jabber_id.
	 */
	private static final String Api_mask_user = "{\"users\""+":{"+
			"\""+Api_im_param_first_name+"\":\"1\""+
			",\""+Api_im_param_last_name+"\":\"1\""+
			",\""+Api_im_param_id+"\":\"1\""+
			",\""+Api_im_param_avatar+"\":{"+
				"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
			"}"+
			"},\""+Api_param_jabber_id+"\":\"1\""+
		"}"+
	"}";
	/**
	 * Mask shared by messagesForChat and newMessagesForChat. It lists each message's read flag,
	 * sender, text, jabber_id and added, plus recipient and owner blocks (id, w160h160 avatar
	 * link, jabber_id) and the unread and total message counters.
	 */
	private static final String Api_mask_message = "{\""+Api_param_messages+"\":{"+
			"\""+Api_param_read+"\":\"1\""+
			",\""+Api_param_sender+"\":{"+
				"\""+Api_im_param_id+"\":\"1\""+
				",\""+Api_im_param_avatar+"\":{"+
					"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
				"}"+
				"},\""+Api_param_jabber_id+"\":\"1\""+
			"}"+
			",\""+Api_im_param_text+"\":\"1\""+
			",\""+Api_param_jabber_id+"\":\"1\""+
			",\""+Api_im_param_added+"\":\"1\""+
		"}"+
		",\""+Api_param_recipient+"\":{"+
			"\""+Api_im_param_id+"\":\"1\""+
			",\""+Api_im_param_avatar+"\":{"+
				"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
			"}"+
			"},\""+Api_param_jabber_id+"\":\"1\""+
		"}"+
		",\"owner\":{"+
			"\""+Api_im_param_id+"\":\"1\""+
			",\""+Api_im_param_avatar+"\":{"+
				"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
			"}"+
			"},\""+Api_param_jabber_id+"\":\"1\""+
		"}"+
		",\""+Api_im_param_counter_unread+"\":\"1\""+
		",\"counter_messages\":\"1\""+
	"}";
	/**
	 * Mask for getDialogList. Per dialog it lists last_active and id, and the last message in the
	 * same shape as the messages block above. It adds the recipient with fullname, the owner, and
	 * both counters.
	 */
	private static final String Api_mask_dialog = "{\""+Api_param_dialogs+"\":{"+
			"\"last_active\":\"1\","+
			"\"id\":\"1\","+
			"\""+Api_param_message+"\":{"+
				"\""+Api_param_read+"\":\"1\""+
				",\""+Api_param_sender+"\":{"+
					"\""+Api_im_param_id+"\":\"1\""+
					",\""+Api_im_param_avatar+"\":{"+
						"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
					"}"+
					"},\""+Api_param_jabber_id+"\":\"1\""+
				"}"+
				",\""+Api_im_param_text+"\":\"1\""+
				",\""+Api_param_jabber_id+"\":\"1\""+
				",\""+Api_im_param_added+"\":\"1\""+
			"},\""+Api_param_recipient+"\":{"+
				"\""+Api_param_fullname+"\":\"1\""+
				",\""+Api_im_param_id+"\":\"1\""+
				",\""+Api_im_param_avatar+"\":{"+
					"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
				"}"+
				"},\""+Api_param_jabber_id+"\":\"1\""+
			"},\"owner\":{"+
				"\""+Api_im_param_id+"\":\"1\""+
				",\""+Api_im_param_avatar+"\":{"+
					"\""+Api_param_w160h160+"\":{\""+Api_param_link+"\":\"1\""+
				"}"+
				"},\""+Api_param_jabber_id+"\":\"1\""+
			"},"+
			"\""+Api_im_param_counter_unread+"\":\"1\","+
			"\"counter_messages\":\"1\""+
		"}"+
	"}";
	
	/**
	 * Every request here except translateText passes through this method. A reply whose "result"
	 * is missing or JSON null becomes a DuduApiException, even though the transport itself
	 * succeeded.
	 */
	@Override
	protected JSONObject sendRequest(JSONObject a_params,String a_commandName,String a_commandPath,String a_maskParams) throws JSONException,IOException {
		 JSONObject response =  super.sendRequest(a_params, a_commandName, a_commandPath, a_maskParams);
		 
		 // result
		    JSONObject result = extractResult(response);
		   if(result==null){
			  DuduJsonError err = extractError(response);
			  throw new DuduApiException(err);
		   }
		 return result;
	}

	
	/**
	 * isNull is true both for an absent key and for JSON null, so both give null. A "result" that
	 * is present but not an object makes getJSONObject throw JSONException instead.
	 */
	private JSONObject extractResult(final JSONObject a_response) throws JSONException{
	  	JSONObject result = null;
	  	if(!a_response.isNull(Api_param_result))
	  		result = a_response.getJSONObject(Api_param_result);
	  return result;
		
	}
	/**
	 * With no "error" object, null is handed to DuduJsonError, which then holds an empty error.
	 * Its message() falls back to the default text and code() to ERROR_UNKNOWN.
	 */
	private DuduJsonError extractError(final JSONObject a_response) throws JSONException{
		JSONObject err = null;
		if(!a_response.isNull(Api_param_error))
			err = a_response.getJSONObject(Api_param_error);
		return new DuduJsonError(err);
	}
	/**
	 * Sends the phone number with this device's ANDROID_ID as phone.confirm. auth below sends the
	 * identical payload as phone.auth.
	 */
	public JSONObject confirmPhoneNumber(String phoneNumber,Context ctx) throws JSONException,IOException{
		String android_id = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID); 
		JSONObject param = new JSONObject();
		param.put(Api_im_param_phone, phoneNumber);
		param.put(Api_im_param_deviceId, android_id);
		return sendRequest(param,Api_command_phoneConfirm,Api_path_phone,Api_mask_empty);
	}
	/**
	 * Sends the same phone and device_id pair as confirmPhoneNumber, plus the received code, as
	 * phone.register.
	 */
	public JSONObject applyCode(String phone, String code,Context ctx) throws IOException,JSONException{
		
		String android_id = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID); 
		
		JSONObject param = new JSONObject();
		param.put(Api_im_param_code, code);
		param.put(Api_im_param_phone, phone);
		param.put(Api_im_param_deviceId, android_id);
		return sendRequest(param,Api_command_phoneRegister,Api_path_phone,Api_mask_empty);
	}
	public JSONObject auth(String phoneNumber,Context ctx) throws JSONException, IOException {
		String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
		JSONObject param = new JSONObject();
		param.put(Api_im_param_phone, phoneNumber);
		param.put(Api_im_param_deviceId, android_id);
		return sendRequest(param,Api_command_phoneAuth,Api_path_phone,Api_mask_empty);
		
	}
	/**
	 * Sends an empty parameter object, so the command name and path are the whole request content
	 * built here.
	 */
	public JSONObject jabberKey() throws  IOException,JSONException { 
		
		JSONObject param = new JSONObject();
		return sendRequest(param,Api_command_userAuthJabber,Api_path_duduPhone,Api_mask_empty);
		
	}
	/**
	 * The caller supplies the version here, whereas saveParseToken reads it from the installed
	 * package.
	 */
	public JSONObject saveGcmToken(String a_token, String a_version) throws IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_param_android_token, a_token);
		param.put(Api_param_version, a_version);
		return sendRequest(param,Api_command_saveGcmToken,Api_path_duduPhone,Api_mask_empty);
		
	}
	
	public JSONObject saveParseToken(String a_token) throws IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put("project_id", "1to1.im");
		param.put("object_id", a_token);
		param.put("device_type", "android");
		// Falls back to "1.0" when the package lookup throws NameNotFoundException, so the request
		// is still sent with a version.
		String version = "1.0";
		try {
			version =  OneToOneApplication.getApplication().getPackageManager().getPackageInfo(OneToOneApplication.getApplication().getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		param.put(Api_param_version, version);
		return sendRequest(param, "parsecom.token.save",Api_path_duduPhone,Api_mask_empty);
	}
	
	/**
	 * Only the map's keys become ids, in the map's iteration order, and the values are ignored. An
	 * empty map sends an empty ids array.
	 */
	public JSONObject usersById(Map<String, String> a_ids)  throws IOException,JSONException{
		JSONArray arr = new JSONArray();
		for(Map.Entry<String, String> id :a_ids.entrySet()){
			arr.put(id.getKey());
		}
		JSONObject param = new JSONObject();
		param.put(Api_im_param_ids, arr);
		return sendRequest(param,Api_command_userById,Api_path_duduPhone,Api_mask_user);		
	}
	/**
	 * Sends the list in its own order, duplicates included, under the same command and mask as the
	 * map overload.
	 */
	public JSONObject usersById(ArrayList<String> a_ids) throws IOException,JSONException {
		JSONArray arr = new JSONArray(a_ids);
		JSONObject param = new JSONObject();
		param.put(Api_im_param_ids, arr);
		return sendRequest(param,Api_command_userById,Api_path_duduPhone,Api_mask_user);
	}
	/**
	 * Always asks for count 100 at offset 0, so only that first window of dialogs is requested;
	 * this method takes no paging arguments.
	 */
	public JSONObject getDialogList() throws IOException,JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_param_count, 100);
		param.put(Api_param_offset, 0);
		return sendRequest(param,Api_command_dialogList,Api_path_duduPhone,Api_mask_dialog);
	}
	
	/**
	 * Wraps the single id in a one-element ids array. deleteDialogByUserId builds the same shape
	 * under recipient_ids.
	 */
	public JSONObject deleteDialogById(String a_id) throws IOException,JSONException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray();
		arr.put(a_id);
		param.put(Api_im_param_ids,arr);
		return sendRequest(param,Api_command_deleteDialogById,Api_path_duduPhone,Api_mask_empty);
	}
	
	public JSONObject deleteDialogByUserId(String a_id) throws IOException,JSONException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray();
		arr.put(a_id);
		param.put(Api_param_recipient_ids,arr);
		return sendRequest(param,Api_command_deleteDialogByUserId,Api_path_duduPhone,Api_mask_empty);
	}
	
	/**
	 * Unlike the delete calls, sends the recipient id as a plain string rather than an array.
	 */
	public JSONObject readDialogByUserId(String a_id) throws IOException,JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_param_recipient_id,a_id);
		return sendRequest(param,Api_command_readDialog,Api_path_duduPhone,Api_mask_empty);
	}
	
	/**
	 * Sends the list as ids under message.mark.deleted. markMessages builds the identical payload
	 * under message.mark.read.
	 */
	public JSONObject deleteMessages(ArrayList<String> a_ids) throws IOException,JSONException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray(a_ids);
		param.put(Api_im_param_ids,arr);
		return sendRequest(param,Api_command_deleteMessages,Api_path_duduPhone,Api_mask_empty);	
	}
	/**
	 * Pages through a chat by count and offset. The other user is keyed by Api_param_userId here,
	 * but by recipient_id in newMessagesForChat.
	 */
	public JSONObject messagesForChat(String a_id,int a_count,int a_offset) throws IOException,JSONException {
		
		JSONObject param = new JSONObject();
		param.put(Api_param_count,a_count);
		param.put(Api_param_offset,a_offset);
		param.put(Api_param_userId, a_id);
		
		return this.sendRequest(param, Api_command_messagesList, Api_path_duduPhone,Api_mask_message);
	}
	/**
	 * Takes the same count, offset and mask as messagesForChat but calls
	 * message.list.by.recipient.unread, so the reply is read with the same message shape.
	 */
	public JSONObject newMessagesForChat(String a_id,int a_count,int a_offset) throws IOException,JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_param_count,a_count);
		param.put(Api_param_offset,a_offset);
		param.put(Api_param_recipient_id, a_id);
		return sendRequest(param,Api_command_updateDialog,Api_path_duduPhone,Api_mask_message);
	}
	
	/**
	 * Only checks that the inherited token is non-null; it does not ask the server whether the
	 * token is still accepted.
	 */
	public boolean hasAccessToken(){
		return (getAccessToken()!=null);
	}
	public JSONObject uploadUrlForUserId(String a_recipient) throws JSONException, IOException {
		JSONObject param = new JSONObject();
		param.put(Api_param_recipient_id,a_recipient);
		return sendRequest(param, Api_command_get_upload_url, Api_path_duduPhone, Api_mask_empty);
	}
	
	public JSONObject markMessages(ArrayList<String> a_ids) throws JSONException, IOException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray(a_ids);
		param.put(Api_im_param_ids, arr);
		return sendRequest(param, Api_command_message_mark_read, Api_path_duduPhone, Api_mask_empty);
	}
	/**
	 * Both names go in one call. A null name leaves its key out, because JSONObject.put with a
	 * null value removes the key.
	 */
	public JSONObject setMyNames(String a_firstName, String a_lastName) throws IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_im_param_first_name, a_firstName);
		param.put(Api_im_param_last_name, a_lastName);
		return sendRequest(param, Api_command_edit_fullname, Api_path_duduPhone, Api_mask_empty);
	}
	
	/**
	 * Uses sendTranslateRequest with the class's translate key instead of sendRequest, then
	 * unwraps the reply itself. An IOException from that request is thrown before the try block
	 * and reaches the caller unchanged.
	 */
	public JSONObject translateText(String a_text, String a_langTo)throws IOException,JSONException {
		 JSONObject response = sendTranslateRequest(a_text, a_langTo, TRANSLATE_SECRET_KEY);
		 try {
		    JSONObject result = extractResult(response);
		   if(result==null){
			  DuduJsonError err = extractError(response);
			  throw new DuduApiException(err);
		   }
		 return result;
		 }
		 catch(DuduApiException ex)
		 {
			 throw ex;
		 }
		 catch(Exception ex)
		 {
			 throw new DuduApiException(new DuduJsonError(ex.getLocalizedMessage()));
		 }
	}
	
	/**
	 * Asks for a photo upload URL with no_event set to true. Setting the avatar is the separate
	 * applyNewAvatar call, which takes a photo_id.
	 */
	public JSONObject getAvatarUploadUrl() throws JSONException, IOException {
		JSONObject param = new JSONObject();
		param.put(Api_param_no_event,true);
		
		return sendRequest(param, Api_command_photo_upload_url,Api_path_duduPhone,Api_mask_empty);
		
	}
	public JSONObject applyNewAvatar(String a_photoId) throws IOException, JSONException {
		JSONObject param = new JSONObject();
		param.put(Api_param_photo_id,a_photoId);
		
		return sendRequest(param, Api_command_applyAvatar,Api_path_duduPhone,Api_mask_empty);
	}
	/**
	 * makeFriendship and sendImHere send the same user_ids array and differ only in the command
	 * name.
	 */
	public JSONObject makeFriendship(ArrayList<String> ids) throws JSONException, IOException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray(ids);
		param.put(Api_param_user_ids,arr);
		
		return sendRequest(param, Api_command_make_friendship, Api_path_duduPhone, Api_mask_empty);	
	}
	
	public JSONObject sendImHere(ArrayList<String> ids) throws JSONException, IOException {
		JSONObject param = new JSONObject();
		JSONArray arr = new JSONArray(ids);
		param.put(Api_param_user_ids,arr);
		return sendRequest(param, Api_command_Im_here, Api_path_duduPhone, Api_mask_empty);
	}
	
}
