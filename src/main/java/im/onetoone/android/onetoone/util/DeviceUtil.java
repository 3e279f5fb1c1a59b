/*
 * Device helpers that work without an activity by using the application instance. They create a
 * file for a camera picture, ask for a media scan, resolve a picture's file path and hide the soft
 * keyboard.
 */
package im.onetoone.android.onetoone.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import im.onetoone.android.onetoone.OneToOneApplication;

import java.io.File;
import java.io.IOException;

public class DeviceUtil {

	/**
	 * A new empty .jpg file in the device's pictures directory, for the camera to write into.
	 */
	public static File generatePicturePath() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// An existing directory is used as is. If creation fails, an IOException is thrown here
		// rather than a missing file showing up later.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// createTempFile inserts a unique number between prefix and suffix and creates the file,
		// so two calls never share a name.
		return File.createTempFile("IMG_", ".jpg", dir);
	}

	/**
	 * Asks the media scanner to add the picture to the gallery.
	 */
	public static void addMediaToGallery(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		OneToOneApplication.getApplication().sendBroadcast(intent);
	}

	/**
	 * The file path of a picture: the camera's path, or the path behind a file:// or content://
	 * uri, given as uri or as the path string. Null when the content provider does not know it.
	 */
	public static String getPath(String path, Uri uri) {
		if (uri == null) {
			if (path == null || !path.contains("://")) {
				// A null path, or one without a scheme, is already a file path and is returned as
				// is.
				return path;
			}
			uri = Uri.parse(path);
		}
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String result = null;
		Cursor cursor = OneToOneApplication.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The first row's data column holds the file path; a null cursor or an empty
				// result leaves the result null.
				result = cursor.getString(0);
			}
			cursor.close();
		}
		return result;
	}

	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
