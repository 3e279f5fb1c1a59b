/*
 * Hosts a SelectFriendFragment through SingleFragmentActivity's createFragment hook and titles the
 * screen with the select-contact string; the fragment does the picking.
 */
package im.onetoone.android.onetoone.activities;

import android.app.Fragment;
import android.os.Bundle;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.fragments.SelectFriendFragment;

public class SelectFriendActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_contact);
    }

    @Override
    protected Fragment createFragment() {
        return new SelectFriendFragment();
    }
}
