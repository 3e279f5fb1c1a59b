/*
 * Binds each friend cursor row to a list item showing the display name, avatar and phone number.
 * newView inflates the row and caches its child views in a Holder tag; bindView fills that Holder
 * from the row. Avatars are loaded by Picasso, cropped and rounded to 132 by 132.
 */
package im.onetoone.android.onetoone.helpers.adapters;

import android.content.Context;
import android.database.Cursor;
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
import im.onetoone.android.onetoone.helpers.cursors.FriendCursor;

public class FriendsAdapter extends CursorAdapter {

    private FriendCursor mCursor;

    public FriendsAdapter(Context a_context, FriendCursor a_cursor) {
        super(a_context, a_cursor, true);
        mCursor = a_cursor;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_friend_view, parent, false);
        Holder holder = new Holder(view);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        Holder holder = (Holder)view.getTag();

        // The bound cursor must be a FriendCursor, and displayName must not return null, because
        // isEmpty is called on it.
        mCursor = (FriendCursor)cursor;
        String dn = mCursor.displayName();
        if (dn.isEmpty())
            ;
        holder.fullName.setText(dn);

        String avatar = mCursor.getAvatar();
        if (TextUtils.isEmpty(avatar))
            avatar = mCursor.getAvatar();

        if (TextUtils.isEmpty(avatar)) {

            // Cancelling a pending load for this recycled ImageView stops an earlier row's avatar
            // from replacing the static drawable once it arrives.
            Picasso.with(holder.avatar.getContext()).cancelRequest(holder.avatar);
            holder.avatar.setImageResource(R.drawable.ic_chat_no_avatar);
        } else {

            // The placeholder is the same no-avatar drawable, so a row looks the same while
            // loading as with no avatar.
            Picasso.with(holder.avatar.getContext())
                .load(avatar).transform(new ImageCropAndRound(132, 132))
                .placeholder(R.drawable.ic_chat_no_avatar)
                .into(holder.avatar);
        }

        // getPhone() must not return null, because isEmpty() is called on the result.
        String phone = mCursor.getPhone();
        if (phone.isEmpty())
            phone = "";
        holder.phoneNumber.setText(phone);
    }

    class Holder {

        ImageView avatar;
        TextView fullName;
        TextView phoneNumber;

        public Holder(View view) {

            this.avatar = (ImageView) view.findViewById(R.id.friend_avatar);
            this.fullName = (TextView) view.findViewById(R.id.friend_fullname);
            this.phoneNumber = (TextView) view.findViewById(R.id.phone_number);
        }
    }
}
