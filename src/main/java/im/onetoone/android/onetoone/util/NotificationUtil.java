/*
 * Derives notification tag and numeric id from a contact id; the id is the last seven characters
 * parsed as an int.
 */
package im.onetoone.android.onetoone.util;

public class NotificationUtil {
	private static final int LAST_CHARS_COUNT = 7;

	public static String getNotificationTag(String id) {
		return id;
	}

	public static int getNotificationId(String id) {
		int result = 0;
		// Example: "user0012345" ends in "0012345", giving 12345. Ids shorter than seven
		// characters, or with non-numeric endings, give 0.
		if (id.length() >= LAST_CHARS_COUNT) {
			String strId = id.substring(id.length() - LAST_CHARS_COUNT);
			try {
				result = Integer.parseInt(strId);
			} catch (NumberFormatException e) {
				// falls back to 0
			}
		}
		return result;
	}
}
