/*
 * Lets a caller pick a friend. The friend list runs as usual, but a tap returns the friend's
 * intent to the caller.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The friend list without the invite header; the tapped friend's chat intent becomes the result.
 */
public class SelectFriendFragment extends FriendListFragment {

    public SelectFriendFragment() {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_SHOW_INVITE_HEADER, false);
        // Set in the constructor, so every instance hides the header, including one the system
        // recreates.
        setArguments(args);
    }

    @Override
    protected void onItemClicked(Intent intent) {
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
