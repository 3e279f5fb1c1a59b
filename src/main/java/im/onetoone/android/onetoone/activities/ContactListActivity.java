/*
 * Hosts the contact list for inviting friends. The action bar shows an up arrow and a custom title
 * view instead of the text title.
 */
package im.onetoone.android.onetoone.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.fragments.ContactListFragment;

/**
 * Invite screen; the action bar shows a custom title that the fragment fills with the count.
 */
public class ContactListActivity extends SingleFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_invite_friends);
        // The bar is configured before super.onCreate adds the fragment, so the custom view is in
        // place when the fragment looks for it.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        return new ContactListFragment();
    }
}
