/*
 * Runs a subclass's blocking doRequest on a background thread and reports the outcome on the UI
 * thread. doInBackground unwraps the response and records any failure in mError. onPostExecute
 * reads that field and calls exactly one handler callback: onApiError or onResult.
 */
package im.onetoone.android.onetoone.tasks;

import android.os.AsyncTask;

import im.onetoone.android.onetoone.helpers.network.DuduJsonError;
import im.onetoone.android.onetoone.helpers.network.DuduResponseHandler;
import im.onetoone.android.onetoone.services.exceptions.DuduApiException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DuduTask extends AsyncTask<Void, Void, JSONObject>
		implements DuduResponseHandler {

	private DuduJsonError mError;

	@Override
	protected JSONObject doInBackground(Void... params) {
		JSONObject result = null;

		try {
			result = doRequest();
			// A body of the form {"result": {...}} is replaced by its inner object, so the "error"
			// check below inspects that inner object.
			if (!result.isNull("result")) {
				result = result.getJSONObject("result");
			}

			if (!result.isNull("error")) {
				mError = new DuduJsonError(result.getJSONObject("error"));
			}

		} catch (DuduApiException e) {
			mError = e.getError();

		} catch (Exception e) {
			mError = new DuduJsonError(e.getLocalizedMessage());
			result = null;

		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		try {
			if (mError != null) {
				onApiError(mError);

			} else {
				onResult(result);

			}
		} catch (JSONException e) {
			// A JSONException thrown by either callback is printed and not rethrown.
			e.printStackTrace();
		}
	}

	protected abstract JSONObject doRequest() throws IOException,
			JSONException;

}
