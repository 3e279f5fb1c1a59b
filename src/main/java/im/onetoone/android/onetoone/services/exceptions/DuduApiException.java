/*
 * Wraps a structured DuduJsonError in a JSONException, using the error's message as the exception
 * text; getError returns the original error object.
 */
package im.onetoone.android.onetoone.services.exceptions;

import im.onetoone.android.onetoone.helpers.network.DuduJsonError;

import java.io.Serializable;

import org.json.JSONException;

public class DuduApiException extends JSONException implements Serializable {
	DuduJsonError mError;

	public DuduApiException(DuduJsonError error) {
		super(error.message());
		mError = error;
	}

	public DuduJsonError getError() {
		return mError;
	}
}
