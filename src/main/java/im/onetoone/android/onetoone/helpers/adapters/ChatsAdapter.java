/*
 * Binds each chat cursor row to a list item. The row shows the caption, avatar, last message text
 * (or a photo label for media), online marker, capped unread count, a read/unread bubble and the
 * date. newView inflates a row and stores a Holder in its tag; bindView reads that Holder and
 * fills it from the current cursor row.
 */
package im.onetoone.android.onetoone.helpers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import im.onetoone.android.R;
import im.onetoone.android.imaging.ImageCropAndRound;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

public class ChatsAdapter extends CursorAdapter {

    /**
     * Replaced by the cursor passed to each bindView call, so it always points at the row being
     * bound.
     */
    private ChatCursor mCursor;

    public ChatsAdapter(Context a_context, ChatCursor a_cursor) {
        // The third argument enables CursorAdapter's automatic requery when the cursor's content
        // changes.
        super(a_context, a_cursor, true);
        mCursor = a_cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_chat_view, parent, false);
        Holder holder = new Holder(view);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        // The bound cursor must be a ChatCursor; any other Cursor fails this cast.
        mCursor = (ChatCursor)cursor;
        Holder holder = (Holder)view.getTag();

        holder.fullName.setText(mCursor.getCaption(context));

        String avatar = mCursor.getAvatar(context);
        // A null or empty avatar URL shows the static no-avatar drawable instead of starting a
        // load.
        if (TextUtils.isEmpty(avatar)) {
            holder.avatar.setImageResource(R.drawable.ic_chat_no_avatar);
        } else {

            // Picasso crops and rounds the image to 132 by 132 and shows the placeholder until the
            // load finishes.
            Picasso.with(holder.avatar.getContext())
            .load(avatar).transform(new ImageCropAndRound(132, 132))
            .placeholder(R.drawable.ic_no_avatar)
            .into(holder.avatar);
        }

        String lastMessage = mCursor.getLastMessageText();

        // Media messages replace the stored text with the localized photo label.
        if (mCursor.isMediaMessage()) {
            lastMessage = context.getString(R.string.photo);
        }
        holder.lastMessage.setText(lastMessage);

        // The online marker is shown only for the available status; GONE also removes the space it
        // takes.
        if (mCursor.getStatus() == DuduServiceProtocol.USER_STATUS_AVAILABLE)
            holder.status.setVisibility(View.VISIBLE);
        else
            holder.status.setVisibility(View.GONE);

        int unreadCounter = mCursor.getUnreadCounter();
        if (unreadCounter == 0)
            holder.unreadCounter.setVisibility(View.GONE);
        else {

            holder.unreadCounter.setVisibility(View.VISIBLE);
            // Counts below 99 are shown as they are, so 5 shows as "5". Any count of 99 or more,
            // such as 99 or 150, shows as "99+".
            holder.unreadCounter.setText(unreadCounter < 99 ? unreadCounter + "" : "99+");
        }

        // The read/unread bubble applies only to incoming last messages, with status 3 (not read
        // yet) styled as unread. Outgoing rows clear the background and reset the text colour,
        // because recycled views may still carry a bubble.
        if (mCursor.isLastMessageIncoming()) {
            if (mCursor.getLastMessageStatus() == DuduServiceProtocol.STATUS_MESSAGE_RECEIVED) {
                holder.lastMessage.setBackgroundResource(R.drawable.chats_bubble_unread_msg);
                holder.lastMessage.setTextColor(holder.lastMessage.getResources().getColor(R.color.white));
            } else {

                holder.lastMessage.setBackgroundResource(R.drawable.chats_bubble_read_msg);
                holder.lastMessage.setTextColor(holder.lastMessage.getResources().getColor(R.color.gray999));
            }
        }
        else {
            // Passing null removes any bubble left from a recycled incoming row.
            setBackground(holder.lastMessage, null);
            holder.lastMessage.setTextColor(holder.lastMessage.getResources().getColor(R.color.gray999));
        }

        holder.date.setText(mCursor.getDateString());
    }

    /**
     * Removes deprecation warning on method that define for different APIs
     * @param view view to set up Drawable for
     * @param drawable Drawable that should be setup
     */
    @SuppressWarnings("deprecation")
    private void setBackground(View view, Drawable drawable) {

        // View.setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            view.setBackgroundDrawable(drawable);
        } else {

            view.setBackground(drawable);
        }
    }

    /**
     * Caches the row's child views so bindView does no findViewById lookups.
     */
    class Holder {

        ImageView avatar;
        TextView unreadCounter;
        TextView fullName;
        TextView lastMessage;
        TextView date;
        View status;

        public Holder(View view) {

            this.avatar = (ImageView) view.findViewById(R.id.friend_avatar);
            this.fullName = (TextView) view.findViewById(R.id.friend_fullname);
            this.date = (TextView) view.findViewById(R.id.last_message_date);
            this.lastMessage = (TextView) view.findViewById(R.id.friend_lastMessage);
            this.status = view.findViewById(R.id.marker_online);
            this.unreadCounter = (TextView) view.findViewById(R.id.tv_unread_counter);
        }
    }
}
