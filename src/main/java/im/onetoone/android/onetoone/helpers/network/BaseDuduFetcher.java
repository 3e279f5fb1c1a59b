/*
 * Builds requests for two HTTP APIs on top of JsonHttpFetcher. sendRequest wraps params in a JSON
 * envelope with a method name and request id and POSTs it form-encoded, with a mask and an
 * optional token. sendTranslateRequest sends a GET with query parameters. The token and request
 * counter are static, so every instance and subclass shares them.
 */
package im.onetoone.android.onetoone.helpers.network;

import android.net.Uri;

import im.onetoone.android.onetoone.services.exceptions.DuduApiException;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDuduFetcher extends JsonHttpFetcher {
	private static String mAccessToken = null;
	/**
	 * Shared counter: the first sendRequest sends id 1 and the next sends 2, counting across all
	 * instances.
	 */
	private static int mRequestId = 1;
	static final private String Api_path_translate = "/translate/json/1.0/ios";
	static final private String Api_command_translate = "translate/api/translate";

	
	static protected String Api_url_host = "messenger-api.example";
	static protected String Api_translate_host = "api.multillect.com";
	
	static protected String Api_param_requestId = "id";
	static protected String Api_param_params = "params";
	static protected String Api_param_mask = "mask";
	static protected String Api_param_token = "token";
	static protected String Api_param_method = "method";
	static protected String Api_param_json = "json";
	
	
	static protected String Api_param_count = "count";
	static protected String Api_param_offset = "offset";
	static protected String Api_param_userId = "user_id";
	
	static protected String Api_param_secret = "sig";
	static protected String Api_param_text = "text";
	static protected String Api_param_to = "to";

	
	public JSONObject postData(URL url,byte[] data) throws IOException, JSONException {
		return postUrlJSON(url, data);
	}
	
	protected JSONObject sendRequest(JSONObject params,String command,String path, String mask) throws JSONException, IOException, DuduApiException {
		JSONObject obj = new JSONObject();
		obj.put(Api_param_params, params);
		obj.put(Api_param_requestId, mRequestId);
		obj.put(Api_param_method, command);
		
		// The increment comes after the put, so this request keeps the old value.
		mRequestId++;
		
		URL url = new URL("https", Api_url_host, path);
		
		// Both values are URL-encoded as UTF-8 so the JSON text survives in a form body. The token
		// is added only after setAccessToken has stored one.
		String post = Api_param_mask +"=" + URLEncoder.encode(mask, "utf-8") + "&" +
					   Api_param_json+"=" + URLEncoder.encode(obj.toString(), "utf-8");
		
		if(mAccessToken != null) {
			post += "&" + Api_param_token + "=" + URLEncoder.encode(mAccessToken, "utf-8");
		}
		
		// getBytes uses the platform default charset, but after URL encoding the body is plain
		// ASCII.
		return postData(url, post.getBytes());
	}
	
	protected JSONObject sendTranslateRequest(String text,String to,String secret) throws JSONException, IOException {
		URL url = new URL("https", Api_translate_host, Api_path_translate);
		
		// appendQueryParameter encodes each value, so text with spaces or non-Latin letters
		// arrives intact in the query string.
		Uri uri = Uri.parse(url.toString()).buildUpon()
				.appendQueryParameter(Api_param_method, Api_command_translate)
				.appendQueryParameter(Api_param_secret, secret)
				.appendQueryParameter(Api_param_text, text)
				.appendQueryParameter(Api_param_to, to)
				.build();
		
		URL url2 = new URL(uri.toString());
		
		return getUrlJSON(url2);
	}
	
	public void setAccessToken(String token) {
		mAccessToken = token;
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
}
