/*
 * Holds a server error as a JSONObject with at most a "message" and a "code". Its accessors never
 * throw and fall back to a default text or ERROR_UNKNOWN.
 */
package im.onetoone.android.onetoone.helpers.network;

import org.json.JSONException;
import org.json.JSONObject;

public class DuduJsonError extends JSONObject {
	
	public static final int ERROR_PHONE_BUSY        = 101820005;
	public static final int ERROR_SMS_TIMEOUT       = 101820003;
	public static final int ERROR_WRONG_DEVICE_ID   = 101820006;
	public static final int ERROR_TOKEN_EXPIRED     = 990600001;
	public static final int ERROR_UNKNOWN = 0;
	
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_CODE = "code";

	/**
	 * Copies only message and code from the server object and drops any other fields.
	 */
	public DuduJsonError(final JSONObject a_object) throws JSONException {
		// a missing error object yields an empty error
		super(a_object != null ? a_object : new JSONObject(), new String[] {TAG_MESSAGE, TAG_CODE});
	}
	/**
	 * Builds an error from a local message alone, so code() returns ERROR_UNKNOWN. A null message
	 * leaves the key out and message() returns its default.
	 */
	public DuduJsonError(final String a_string)	{
		try {
			put(TAG_MESSAGE, a_string);
		} catch (JSONException e) {
		}
		
	}

	public String message() {
		String msg = "An error occured";
			
			try {
				msg = getString(TAG_MESSAGE);
			} catch (JSONException e) {
				
			}

		return msg;
	}
	public int code() {
		int code = ERROR_UNKNOWN;
			
			try {
				// getInt accepts a number or a numeric string; anything else, or no code at all,
				// leaves ERROR_UNKNOWN.
				code = getInt(TAG_CODE);
			} catch (JSONException e) {
			}

		return code;
	}

}
