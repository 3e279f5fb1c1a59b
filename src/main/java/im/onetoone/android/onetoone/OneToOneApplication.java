/*
 * Holds process-wide static state. The instance is set in onCreate, so getApplication returns null
 * before that. The chat id is a plain static that any caller may set or clear.
 */
package im.onetoone.android.onetoone;

import android.app.Application;

import com.parse.Parse;

/**
 * Application: keeps the instance for code without a context, remembers the chat on screen so
 * that its messages raise no notification, and initialises Parse for push.
 */
public class OneToOneApplication extends Application {
    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
    /** Held only by apps signed as this one: guards the broadcasts that carry or act on messages. */
    public static final String PERMISSION_MESSAGES = "im.onetoone.android.permission.MESSAGES";

    private static OneToOneApplication sApplication;
    /**
     * setLastChatFriendId writes this field and getLastChatId reads it, so both name the same
     * value; null means no chat is recorded.
     */
    private static String sLastChatId;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        // Application.onCreate runs before any activity, service or receiver of the process, so
        // Parse is ready when they start.
        Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
    }

    public static OneToOneApplication getApplication() {
        return sApplication;
    }

    public static void setLastChatFriendId(String a_friendId) {
        sLastChatId = a_friendId;
    }

    public static String getLastChatId() {
        return sLastChatId;
    }
}
