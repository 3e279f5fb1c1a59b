/*
 * Wraps one chat-list row and reads its columns by name through CursorHelper. When the stored
 * caption or avatar is missing, getCaption and getAvatar fall back to friend data from a
 * FriendsLoader built with "1to1". Each of those calls opens and closes its own FriendCursor.
 */
package im.onetoone.android.onetoone.helpers.cursors;

import android.content.Context;
import android.database.Cursor;

import im.onetoone.android.helpers.CursorHelper;
import im.onetoone.android.onetoone.helpers.loaders.FriendsLoader;
import im.onetoone.android.onetoone.util.DateUtil;

public class ChatCursor extends CursorHelper {

    public ChatCursor(Cursor a_cursor) {
        super(a_cursor);
    }

    public long getId() {
        return this.getLongValue("_id");
    }

    public String getRecipientId() {
        return getStringValue("recipient");
    }

    public String getRecipientNickName() {
        return getStringValue("nickName");
    }

    /**
     * The caption is chosen in order: the friend's contact display name, then nickName, then
     * recipient. It can still be null or empty if all three are. Every call runs a new loader
     * query.
     */
    public String getCaption(Context a_contex){
        String caption = null;
        FriendsLoader loader = new FriendsLoader(a_contex, "1to1");
        FriendCursor c = loader.loadCursor(getRecipientId());
        // A closed or exhausted friend cursor leaves caption null, which moves the lookup on to
        // the row's own columns.
        if(!c.isClosed() && !c.isAfterLast()) {
            caption = c.getDisplayName();
        }
        c.close();
        if (caption == null || caption.isEmpty()){
            caption = getStringValue("nickName");
        if (caption == null || caption.isEmpty()) {
            caption = getStringValue("recipient");
            }
        }
        return caption;
    }

    public int getStatus() {
        return getIntValue("status");
    }

    /**
     * The stored avatar column wins. When it is null or empty, the friend record is looked up by
     * duduId. If duduId is also empty, the stored value (null or empty) is returned.
     */
    public String getAvatar(Context a_context){
        String avatar = getStringValue("avatar");
        if (avatar == null || avatar.isEmpty()) {
            FriendsLoader loader = new FriendsLoader(a_context, "1to1");
            String jid = getJabberId();
            if (jid != null && !jid.isEmpty()) {
                FriendCursor c = loader.loadCursor(getJabberId());
                if(!c.isClosed() && !c.isAfterLast()) {
                    avatar = c.getAvatar();
                }
                if(!c.isClosed()) {
                    c.close();
                }
            }
        }

        return avatar;
    }

    /**
     * Same column as getAvatar, but with no friend lookup or query.
     */
    public String getAvatarFromBase(){
        return getStringValue("avatar");
    }

    public String getLastMessageText() {
        return getStringValue("msg");
    }

    public String getDateString() {
        long d = getLongValue("date");
        // A date of 0 means there is none and yields an empty string.
        return d == 0 ? "" : DateUtil.getFormattedDate(d);
    }

    public boolean isLastMessageIncoming() {
        String sender = getStringValue("sender");
        // Here an empty sender counts as outgoing, whereas MessagesCursor.isIncoming treats any
        // non-null sender as incoming.
        return sender != null && !sender.isEmpty();
    }

    public int getLastMessageStatus() {
        return getIntValue("message_status");
    }

    public boolean isMediaMessage() {
        // A media id above 0 marks a media message.
        return getLongValue("media") > 0;
    }

    public int getUnreadCounter(){
        return getIntValue("unread_count");
    }

    public String getJabberId() {
        return getStringValue("duduId");
    }

    public boolean getTranslationMode() { return getBooleanValue("translation_mode"); }
}
