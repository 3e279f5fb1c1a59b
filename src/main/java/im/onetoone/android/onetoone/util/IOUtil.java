/*
 * Writes a whole file: the file is created or truncated, and the stream is closed even when the
 * write fails.
 */
package im.onetoone.android.onetoone.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IOUtil {

	/**
	 * Replaces the file's content with data.
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
