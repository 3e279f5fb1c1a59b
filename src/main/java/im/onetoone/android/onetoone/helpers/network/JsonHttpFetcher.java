/*
 * Adds JSON parsing on top of StringHttpFetcher. Each method fetches or posts through the matching
 * string method and parses the whole body as one JSONObject. A body that is empty or a JSON array
 * makes the constructor throw JSONException instead of returning.
 */
package im.onetoone.android.onetoone.helpers.network;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpFetcher extends StringHttpFetcher
 {

	public JSONObject getUrlJSON(final URL a_url) throws IOException, JSONException
	{
		String jsonString = getUrlString(a_url);
		return new JSONObject(jsonString);
	}
	
	public JSONObject postUrlJSON(final URL a_url, final byte[] a_bytes) throws IOException, JSONException
	{
		String jsonString = postUrlString(a_url,a_bytes);
		return new JSONObject (jsonString);
	}

	public JSONObject postUrlFileJSON(final URL a_url, final byte[] a_bytes, final String a_fileName) throws IOException, JSONException
	{
		String jsonString = postUrlFileString(a_url, a_bytes, a_fileName);
		return new JSONObject(jsonString);
	}
	public JSONObject postUrlFileJSON(final URL a_url, final String realFileName, final String a_fileName) throws IOException, JSONException
	{
		String jsonString = postUrlFileString(a_url, realFileName, a_fileName);
		return new JSONObject(jsonString);
	}
	
	/**
	 * The progressListener is handed down to postUrlFileString unchanged, so progress reports come
	 * from the underlying upload.
	 */
	public JSONObject postUrlFileJSON(final URL a_url, final byte[] a_bytes, final String a_fileName, UploadProgressListener progressListener) throws IOException, JSONException
	{
		String jsonString = postUrlFileString(a_url, a_bytes, a_fileName,progressListener);
		return new JSONObject(jsonString);
	}
 }
