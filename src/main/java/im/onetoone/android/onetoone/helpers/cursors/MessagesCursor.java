package im.onetoone.android.onetoone.helpers.cursors;

import android.database.Cursor;
import android.text.TextUtils;

import im.onetoone.android.helpers.CursorHelper;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

/**
 * Reads one message row for MessagesAdapter, which uses isIncoming, isMedia and messageStatus to
 * pick a view type and messageText to fill it.
 */
public class MessagesCursor extends CursorHelper {
    public MessagesCursor(Cursor a_cursor) {
        super(a_cursor);
    }

    public boolean isMedia(){
        return getLongValue("media") > 0;
    }

    public String messageText(){
        // Outgoing media that is SENDING or FAILED returns a non-empty local_path. All other rows,
        // including PREPARING media and an empty local_path, return msg.
        if (isMedia() && !isIncoming()) {
            switch(messageStatus()){
                case DuduServiceProtocol.STATUS_MESSAGE_SENDING:
                case DuduServiceProtocol.STATUS_MESSAGE_FAILED:
                    String local_path = getStringValue("local_path");
                    if (!TextUtils.isEmpty(local_path)) {
                        return local_path;
                    }
            }
        }
        return getStringValue("msg");
    }

    public long getId(){
        return getLongValue("_id");
    }

    public boolean isIncoming(){
        String sender = getStringValue("sender");
        // Any non-null sender, even an empty string, marks the message as incoming.
        return sender != null;
    }

    public String getJabberId() {
        return getStringValue("jabberId");
    }

    public int messageStatus() {
        return getIntValue("status");
    }

    public long getChatId() {
        return getLongValue("chat_id");
    }

    public String getTranslationLanguage() {
        return getStringValue("langTr");
    }

    public String getTranslation() {
        return getStringValue("translation");
    }

    public long getMediaId() {
        // The same column isMedia tests; a value above 0 marks a media message.
        return getLongValue("media");

    }
}
