/*
 * Lists contacts with checkboxes and tracks the selected phone numbers in a list. By default the
 * selection holds every value of ContactsManager.notReachedUsersMap. bindView only reflects the
 * selection; checking a box just plays an animation, so callers must call toggle or toggleAll to
 * change the selection. getInviteNumbersList joins the selected numbers, stripped of spaces,
 * parentheses and hyphens, with semicolons.
 */
package im.onetoone.android.onetoone.helpers.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.helpers.cursors.ContactCursor;
import im.onetoone.android.onetoone.helpers.database.ContactsManager;

import java.util.ArrayList;

public class ContactsAdapter extends CursorAdapter {
    private ContactCursor           mCursor;
    /**
     * Holds phone strings matched by equals against ContactCursor.getPhone in bindView. The list
     * passed to the three-argument constructor is stored as is, not copied.
     */
    private ArrayList<String>       mSelectedContactsList = new ArrayList<String>();
    /**
     * Each mutator here keeps this equal to the list's size; changes made to the list from outside
     * leave it stale.
     */
    private int mSelectedCount = 0;
    private Context                 mContext;

    private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {

            // Only plays the selection animation; it never changes mSelectedContactsList.
            Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.contact_selected);
            buttonView.startAnimation(anim);
        }
    };

    public ContactsAdapter(Context context, ContactCursor cursor) {
        super(context, cursor, true);
        mContext = context;
        mCursor = cursor;

        initSelectedContacts();
    }

    public ContactsAdapter(Context context, ContactCursor cursor, ArrayList<String> selectedNumbers) {
        super(context, cursor, true);
        mContext = context;
        mCursor = cursor;

        // A null list falls back to the default selection of all not-reached contacts.
        if (selectedNumbers == null)
            initSelectedContacts();
        else {
            mSelectedContactsList = selectedNumbers;
            mSelectedCount = selectedNumbers.size();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        final View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item_view, parent, false);
        Holder holder = new Holder(view);

        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {

        Log.d("__BIND_VIEW__", "called!");
        mCursor = (ContactCursor)cursor;
        Holder holder = (Holder) view.getTag();
        String phone = mCursor.getPhone();

        holder.name.setText(mCursor.displayName());
        holder.number.setText(phone);

        // The listener is detached before setChecked, so restoring a recycled row's state does not
        // replay the animation.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mSelectedContactsList.contains(phone));
        holder.checkBox.setOnCheckedChangeListener(mCheckedListener);
    }

    public ArrayList<String> getSelectedContacts() {

        return mSelectedContactsList;
    }

    /**
     * Returns true when the number is now selected and false when it was removed.
     */
    public boolean toggle(String number) {

        boolean retVal = true;
        if (mSelectedContactsList.contains(number)) {
            mSelectedContactsList.remove(number);
            mSelectedCount--;

            retVal = false;
        }
        else {
            mSelectedContactsList.add(number);
            mSelectedCount++;
        }
        return retVal;
    }

    public void toggleAll(boolean checked) {

        if (checked) {
            mSelectedCount = 0;
            mSelectedContactsList.clear();
            // Selecting all uses every not-reached contact from ContactsManager, not just the rows
            // the cursor shows.
            mSelectedContactsList.addAll(ContactsManager.notReachedUsersMap(mContext).values());
            mSelectedCount = mSelectedContactsList.size();
        }
        else {
            mSelectedContactsList.clear();
            mSelectedCount = 0;
        }
        // Rebinds the visible rows so their checkboxes match the new selection.
        notifyDataSetChanged();
    }

    public String getInviteNumbersList() {

        StringBuilder result = new StringBuilder();
        for (String number : mSelectedContactsList) {

            // Each number gets a trailing separator. For example, "(012) 345-67" and "89 10" give
            // "01234567;8910;", and an empty selection gives "".
            result.append(normalizeNumber(number)).append(";");
        }
        Log.d("TO_INVITE", result.toString());
        return result.toString();
    }

    private String normalizeNumber(String a_number) {

        return a_number.replace(" ", "").replace("(", "").replace(")", "").replace(" ", "").replace("-","");
    }

    /**
     * Replaces the selection with the values of the not-reached users map and resets the count to
     * match.
     */
    private void initSelectedContacts() {

        mSelectedContactsList.clear();
        mSelectedContactsList.addAll(ContactsManager.notReachedUsersMap(mContext).values());
        mSelectedCount = mSelectedContactsList.size();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {

        return mSelectedCount;
    }

    class Holder {

        CheckBox checkBox;
        ImageView avatar;
        TextView name;
        TextView number;

        public Holder(View view) {

            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.contact_name);
            number = (TextView) view.findViewById(R.id.contact_number);
        }
    }
}
