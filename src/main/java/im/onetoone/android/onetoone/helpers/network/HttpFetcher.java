/*
 * Every request ends in readResponse, which picks the input or error stream by status, reads it
 * whole and disconnects. Both POST kinds go through post, which sends a head, a body in chunks and
 * a tail under a fixed length. A form POST uses an empty head and tail. An upload wraps the file
 * bytes in a single multipart part whose boundary comes from the current time.
 */
package im.onetoone.android.onetoone.helpers.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Raw HTTP: a GET, a form POST and a one-file multipart/form-data upload (field "file",
 * image/jpeg). Each gives the response body; an HTTP error status throws IOException.
 */
public class HttpFetcher {

	private static final int CHUNK = 4096;

	/**
	 * progress runs from 0 to 360, a full progress wheel, as the file's bytes are sent.
	 */
	public interface UploadProgressListener {
		void onProgressUpdate(int progress);
	}

	public byte[] getUrlBytes(final URL a_url) throws IOException
	{
		// Output is never enabled, so the connection stays a GET.
		return readResponse((HttpURLConnection) a_url.openConnection());
	}

	public byte[] postUrlBytes(final URL a_url, final byte[] a_bytes) throws IOException
	{
		// The bytes are sent as given, so they must already be URL-encoded form data; no progress
		// is reported.
		return post(a_url, "application/x-www-form-urlencoded", new byte[0], a_bytes, new byte[0], null);
	}

	public byte[] postUrlFile(final URL a_url, final byte[] a_bytes, final String a_fileName) throws IOException
	{
		return postUrlFile(a_url, a_bytes, a_fileName, null);
	}

	public byte[] postUrlFile(final URL a_url, final String a_realFilePath, final String a_fileName) throws IOException
	{
		File file = new File(a_realFilePath);
		// The whole file is read into memory before sending.
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(bytes);
		} finally {
			in.close();
		}
		return postUrlFile(a_url, bytes, a_fileName, null);
	}

	public byte[] postUrlFile(final URL a_url, final byte[] a_bytes, final String a_fileName,
			UploadProgressListener a_progressListener) throws IOException
	{
		String boundary = "----1to1" + System.currentTimeMillis();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ a_fileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		return post(a_url, "multipart/form-data; boundary=" + boundary, head, a_bytes, tail, a_progressListener);
	}

	private static byte[] post(URL a_url, String a_contentType, byte[] a_head, byte[] a_body, byte[] a_tail,
			UploadProgressListener a_progressListener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) a_url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", a_contentType);
		// The declared length must equal the bytes written; fixed-length mode streams the body
		// without chunked encoding.
		connection.setFixedLengthStreamingMode(a_head.length + a_body.length + a_tail.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(a_head);
			for (int sent = 0; sent < a_body.length; ) {
				int count = Math.min(CHUNK, a_body.length - sent);
				out.write(a_body, sent, count);
				sent += count;
				if (a_progressListener != null) {
					// The long product keeps large bodies from overflowing int; a 10000-byte body
					// reports 147, 294, then 360. An empty body sends no chunks and reports
					// nothing, so this line never divides by zero.
					a_progressListener.onProgressUpdate((int) (sent * 360L / a_body.length));
				}
			}
			out.write(a_tail);
		} finally {
			out.close();
		}
		return readResponse(connection);
	}

	private static byte[] readResponse(HttpURLConnection a_connection) throws IOException
	{
		try {
			int code = a_connection.getResponseCode();
			// Statuses of 400 and up carry their body in the error stream. That stream may be
			// null, and then the body stays empty.
			InputStream in = code < 400 ? a_connection.getInputStream() : a_connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null) {
				try {
					byte[] buffer = new byte[CHUNK];
					for (int count; (count = in.read(buffer)) != -1; ) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			}
			if (code >= 400) {
				throw new IOException("HTTP " + code + " from " + a_connection.getURL() + ": " + bytes.toString("UTF-8"));
			}
			return bytes.toByteArray();
		} finally {
			// The connection is released even when reading or the status check throws.
			a_connection.disconnect();
		}
	}
}
