/*
 * Turns rows of a MessagesCursor into chat bubbles for a list. Each row gets one of five view
 * types from its direction, media flag and status. newView inflates the layout for that type and
 * stores a Holder of its subviews as the view's tag. bindView reads the same row again and fills
 * that Holder with text, a translation or a Picasso image with a rounded transformation built from
 * the screen width. Both methods call the private getItemViewType, so the layout a row was
 * inflated with matches the branch that binds it.
 */
package im.onetoone.android.onetoone.helpers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import im.onetoone.android.R;
import im.onetoone.android.imaging.RoundedTransformation;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;

import java.io.File;

public class MessagesAdapter extends CursorAdapter {

    /**
     * The five types must stay contiguous from 0, because getViewTypeCount reports 5 and the list
     * recycles views by these ids.
     */
    public static final int VIEW_TYPE_SENT_TEXT = 0;
    public static final int VIEW_TYPE_SENT_IMAGE = 1;
    public static final int VIEW_TYPE_RECEIVED_TEXT = 2;
    public static final int VIEW_TYPE_RECEIVED_IMAGE = 3;
    public static final int VIEW_TYPE_SENDING_IMAGE = 4;

    Context mContext;
    private int mWidthPixels;

    /**
     * Passing true enables the adapter's auto-requery. The screen width is read once here, so a
     * later change in display width does not reach mWidthPixels.
     */
    public MessagesAdapter(Context a_context, MessagesCursor a_cursor) {
        super(a_context, a_cursor, true);
        mContext = a_context;
        mWidthPixels = a_context.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = null;
        // The adapter only works with a MessagesCursor; any other Cursor handed to it fails this
        // cast.
        MessagesCursor m = (MessagesCursor)cursor;
        switch(getItemViewType(m)){
            case VIEW_TYPE_SENT_TEXT:
                layout = inflater.inflate(R.layout.message_sent_text_view, parent, false);
                break;
            case VIEW_TYPE_SENT_IMAGE:
                layout = inflater.inflate(R.layout.message_sent_image_view, parent, false);
                break;
            case VIEW_TYPE_RECEIVED_TEXT:
                layout = inflater.inflate(R.layout.message_received_text_view, parent, false);
                break;
            case VIEW_TYPE_RECEIVED_IMAGE:
                layout = inflater.inflate(R.layout.message_received_image_view, parent, false);
                break;
            case VIEW_TYPE_SENDING_IMAGE:
                layout = inflater.inflate(R.layout.message_sending_image_view, parent, false);
                break;
            // The private getItemViewType only returns the five values above, so this branch only
            // guarantees that layout is never null.
            default:
                layout = inflater.inflate(R.layout.message_sent_text_view, parent, false);
        }
        // Holder looks up all four ids in every layout. Ids a layout lacks leave their fields
        // null, so each bindView branch only touches the fields its own layout provides.
        Holder holder = new Holder(layout);
        layout.setTag(holder);
        return layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessagesCursor mCursor = (MessagesCursor) cursor;
        String message;
        int status = mCursor.messageStatus();
        // This status text only goes to the debug log; the rendering below reads the sent and
        // preparing statuses directly.
        switch (status){
            case DuduServiceProtocol.STATUS_MESSAGE_RECEIVED:
                message = "Непрочитанное входящее сообщение";
                break;
            case DuduServiceProtocol.STATUS_MESSAGE_READED:
                message = "Прочитанное входящее сообщение";
                break;
            case DuduServiceProtocol.STATUS_MESSAGE_SENDING:
            case DuduServiceProtocol.STATUS_MESSAGE_PREPARING:
                message = "Исходящее сообщение отправляется и еще не доставлено";
                break;
            case DuduServiceProtocol.STATUS_MESSAGE_SENT:
                message = "Исходящее сообщение было доставлено и прочитано";
                break;
            case DuduServiceProtocol.STATUS_MESSAGE_SENT_UNREAD:
                message = "Исходящее сообщение было доставлено на сервер, но абонент был не в сети";
                break;
            case DuduServiceProtocol.STATUS_MESSAGE_FAILED:
                message = "Исходящее сообщение, которое не было отправлено из-за какой то гребаной ошибки";
                break;
            default:
                message = "Полная хрень";
        }
        Log.d("Messages:", message);
        Holder holder = (Holder)view.getTag();
        // Recomputes the type from the current row, which matches the layout because recycled
        // views are only reused for rows of the same type.
        switch(getItemViewType((MessagesCursor)cursor)){
            case VIEW_TYPE_SENT_TEXT:
                // Only the sent status gets the read background; every other outgoing text status gets
                // the unread one.
                if (status == DuduServiceProtocol.STATUS_MESSAGE_SENT) {
                    holder.container.setBackgroundResource(R.drawable.message_sent_read);
                } else {
                    holder.container.setBackgroundResource(R.drawable.message_sent_unread);
                }
                holder.message.setText(mCursor.messageText());
                break;
            case VIEW_TYPE_SENT_IMAGE:
                // For an outgoing image that is SENDING or FAILED, messageText gives local_path
                // when that column is non-empty; otherwise it gives the msg column. Picasso then
                // loads it as a string path or URI.
                String imgPath = mCursor.messageText();
                Log.d("=-=-=-=-=-=-=-=-=-=-=-","sending image: "+imgPath);
                Log.d("=-=-=-=-=-=-=-=-=-=-=-","Status: "+mCursor.messageStatus());
                Picasso.with(holder.photo.getContext())
                        .load(imgPath).transform(new RoundedTransformation(mWidthPixels, 24, 0))
                        .into(holder.photo);
                break;
            // This type only occurs for PREPARING. For that status messageText returns the msg
            // column, not local_path, and that value is wrapped in a File here.
            case VIEW_TYPE_SENDING_IMAGE:
                String path = mCursor.messageText();
                Log.d("=-=-=-=-=-=-=-=-=-=-=-","sending image: "+path);
                Log.d("=-=-=-=-=-=-=-=-=-=-=-","Status: "+mCursor.messageStatus());
                Picasso.with(holder.photo.getContext())
                        .load(new File(path)).transform(new RoundedTransformation(mWidthPixels, 24, 0))
                        .into(holder.photo);
                break;
            case VIEW_TYPE_RECEIVED_TEXT:
                    String tr = mCursor.getTranslation();
                    String text = mCursor.messageText();
                    // The text color is reset to black first, because a recycled view may still be
                    // gray from a translated row.
                    holder.message.setTextColor(Color.BLACK);
                    // A translation with no language shows the error background and hides the
                    // translation. A translation with a language shows it and grays the original.
                    // With no translation, this branch leaves the container background unchanged.
                    if (tr != null) {
                        if (mCursor.getTranslationLanguage() == null) {
                            holder.container.setBackgroundResource(R.drawable.message_received_translation_error);
                            holder.translation.setVisibility(View.GONE);
                        }else {
                            holder.container.setBackgroundResource(R.drawable.message_received_translated);
                            holder.translation.setVisibility(View.VISIBLE);
                            holder.translation.setText(tr);
                            holder.message.setTextColor(Color.GRAY);
                        }
                    } else {
                        holder.translation.setVisibility(View.GONE);
                    }
                holder.message.setText(text);
                    break;
            case VIEW_TYPE_RECEIVED_IMAGE:
                Picasso.with(holder.photo.getContext())
                        .load(mCursor.messageText()).transform(new RoundedTransformation(mWidthPixels, 24, 0))
                        .into(holder.photo);
                break;
        }
    }
    @Override
    public int getViewTypeCount() {
        // Must equal the number of VIEW_TYPE constants.
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to this position, so the type is read from
        // that row.
        MessagesCursor cursor = (MessagesCursor)getItem(position);
        return getItemViewType(cursor);
    }

    // outgoing media with status 7 is still being sent
    private int getItemViewType(MessagesCursor cursor) {
        // Incoming means a non-null sender. Traced: outgoing media in PREPARING gives
        // SENDING_IMAGE, outgoing media in any other status gives SENT_IMAGE, and outgoing
        // non-media gives SENT_TEXT whatever its status.
        return cursor.isIncoming() ? (cursor.isMedia() ? VIEW_TYPE_RECEIVED_IMAGE : VIEW_TYPE_RECEIVED_TEXT) :
                (cursor.isMedia() ? ( (cursor.messageStatus() == DuduServiceProtocol.STATUS_MESSAGE_PREPARING) ? VIEW_TYPE_SENDING_IMAGE : VIEW_TYPE_SENT_IMAGE) : VIEW_TYPE_SENT_TEXT);
    }
    /**
     * View cache kept as each row view's tag, so bindView skips findViewById.
     */
    class Holder {
        ViewGroup container;
        TextView message;
        TextView translation;
        ImageView photo;

        public Holder(View view) {
            container = (ViewGroup)view.findViewById(R.id.message_container);
            message = (TextView)view.findViewById(R.id.message_text);
            translation = (TextView)view.findViewById(R.id.message_text_translated);
            photo = (ImageView)view.findViewById(R.id.message_photo);
        }
    }
}
