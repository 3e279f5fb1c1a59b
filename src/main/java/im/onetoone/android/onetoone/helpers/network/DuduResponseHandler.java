/*
 * Callback contract for a request outcome: a parsed result, a server-side DuduJsonError, or any
 * other exception.
 */
package im.onetoone.android.onetoone.helpers.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface DuduResponseHandler {
	public void onResult(JSONObject a_result) throws JSONException;
	public void onCommonError(Exception a_exception);
	public void onApiError(DuduJsonError a_error) throws JSONException;
}
