/*
 * Shows the user's friends in a list, filters it by the text typed into the action bar search, and
 * can put an invite header above the list that shows how many contacts can be invited. Two loaders
 * feed the screen. The friends loader fills the adapter, and its first result starts the contacts
 * loader, whose row count adds, updates or removes the header. Broadcasts received between
 * onResume and onPause restart one loader or the other. mSearchArgs holds the last search, so a
 * reload keeps the filter. When the list is empty, a view built once and sized after layout asks
 * the user to invite friends.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import im.onetoone.android.R;
import im.onetoone.android.helpers.DatabaseChangeReceiver;
import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.ContactListActivity;
import im.onetoone.android.onetoone.helpers.adapters.FriendsAdapter;
import im.onetoone.android.onetoone.helpers.cursors.ContactCursor;
import im.onetoone.android.onetoone.helpers.cursors.FriendCursor;
import im.onetoone.android.onetoone.helpers.loaders.ContactsLoader;
import im.onetoone.android.onetoone.helpers.loaders.FriendsLoader;
import im.onetoone.android.onetoone.services.OneToOneService;

import java.lang.reflect.Field;

public class FriendListFragment extends VisibleListFragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * Loader id for the friend rows; it also selects the branch in onCreateLoader, onLoadFinished
     * and onLoaderReset.
     */
    protected static final int CODE_REQUEST_FRIENDS = 1;
	/**
	 * Loader id for the contacts whose count is shown in the invite header.
	 */
	protected static final int CODE_REQUEST_FOR_INVITE = 2;
    public static final String EXTRA_SHOW_INVITE_HEADER = "extra_show_header";
	/**
	 * Stays true when the fragment has no arguments, so the header is allowed by default.
	 */
	protected boolean mShowInviteHeader = true;
	private View mHeader;
	private TextView mInviteButton;
	/**
	 * Null until the first search change; after that it holds the last typed text, so database
	 * broadcasts reload with the same filter.
	 */
	private Bundle mSearchArgs;

	/**
	 * Built only through this factory, the flag travels in the arguments, so it is read again in
	 * onCreate after the fragment is recreated.
	 */
	public static FriendListFragment getInstance(boolean attachHeader) {
		FriendListFragment fragment = new FriendListFragment();
		Bundle args = new Bundle();
		args.putBoolean(EXTRA_SHOW_INVITE_HEADER, attachHeader);
		fragment.setArguments(args);
		return fragment;
	}

    private FriendsAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called, and the search box never appears.
        setHasOptionsMenu(true);
	    Bundle args = getArguments();
	    if (args != null) {
		    mShowInviteHeader = args.getBoolean(EXTRA_SHOW_INVITE_HEADER, true);
	    }
        // The adapter starts with no cursor; the friends loader gives it one in onLoadFinished.
        mAdapter = new FriendsAdapter(getActivity(), null);
	    OneToOneService.sendHelloToFriends(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is set before the loaders start, so the first swapCursor lands in a list
        // that is already bound.
        setListAdapter(mAdapter);
        startLoaders();
    }

    /**
     * Receives contacts changes only while it is registered in onResume; onPause unregisters it.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
	        // A contacts change reloads only the invite count, never the friend rows, and only where
	        // the invite header is shown.
	        if (mShowInviteHeader) {
		        getLoaderManager().restartLoader(CODE_REQUEST_FOR_INVITE, null, FriendListFragment.this);
	        }
        }
    };

    /**
     * Registered for both the new-chat and the chat-updated actions, so each of them reloads the
     * friend rows.
     */
    private DatabaseChangeReceiver mStatusReceiver = new DatabaseChangeReceiver() {

        @Override
        protected void onDatabaseChanged(Intent intent) {
	        // Reloads friends with the search that is typed, if any.
	        getLoaderManager().restartLoader(CODE_REQUEST_FRIENDS, mSearchArgs, FriendListFragment.this);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
	    Activity a = getActivity();
        // Every receiver registered here is unregistered in onPause; a receiver added here without
        // its pair would stay registered after the screen closes.
        a.registerReceiver(mUpdateReceiver,
                new IntentFilter("im.onetoone.android.onetoone.services.1to1.CONTACTS_CHANGED"));
        a.registerReceiver(mStatusReceiver, new IntentFilter("im.onetoone.action.NEW_CHAT"));
	    a.registerReceiver(mStatusReceiver, new IntentFilter("im.onetoone.action.CHAT_UPDATED"));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mUpdateReceiver);
        getActivity().unregisterReceiver(mStatusReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_chat_list, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's own handling; the list already
                // follows each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setSearchIcons(searchView);
	            // Each change builds a new bundle, and restartLoader replaces the running query.
	            // After typing "an" the list reloads twice, with "a" and then with "an".
	            Bundle args = new Bundle();
	            args.putString("search", newText);
	            mSearchArgs = args;
	            getLoaderManager().restartLoader(CODE_REQUEST_FRIENDS, args, FriendListFragment.this);
                return false;
            }
        });
        setSearchTextColor(searchView);
        setSearchIcons(searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rez = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity only when one is declared; the item is reported
                // as handled either way.
                String parent = NavUtils.getParentActivityName(getActivity());
                if (parent != null) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
                rez = true;
                break;
            default:
                rez = rez || super.onOptionsItemSelected(item);
        }
        return rez;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        if (searchViewMenuItem != null) {
            View view = searchViewMenuItem.getActionView();
            // The search button is a framework view, so its id is looked up by name and its icon
            // is replaced with the app's own.
            int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
            ((ImageView) view.findViewById(searchImgId)).setImageResource(R.drawable.ic_action_search);
        }

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
	    String search = null;
	    if (args != null) {
		    search = args.getString("search");
	    }
	    SQLiteCursorLoader loader = null;
	    switch (id) {
		    case CODE_REQUEST_FRIENDS:
			    loader = new FriendsLoader(getActivity(), "1to1", search);
			    break;
		    case CODE_REQUEST_FOR_INVITE:
			    loader = new ContactsLoader(getActivity(), "1to1", null);
			    break;
	    }
	    return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
	    switch (loader.getId()) {
		    case CODE_REQUEST_FRIENDS:
			    FriendCursor c = (FriendCursor) data;
			    mAdapter.swapCursor(c);
			    // initLoader creates the contacts loader only the first time. Later it reuses the
			    // existing loader and hands its last result back, so each friends reload also
			    // refreshes the header.
			    if (mShowInviteHeader) {
				    getLoaderManager().initLoader(CODE_REQUEST_FOR_INVITE, null, this);
			    }
			    // Called on every friends load; after the first load it returns at once because
			    // the list already has an empty view.
			    setupEmptyList();
			    break;
		    case CODE_REQUEST_FOR_INVITE:
			    ContactCursor cursor = (ContactCursor) data;
			    if (cursor != null) {
				    int contactCount = cursor.getCount();
				    cursor.moveToFirst();
				    while(!cursor.isAfterLast()){
					    cursor.moveToNext();
				    }
				    cursor.moveToFirst();
				    // With 3 contacts the header is added or updated with the invite_friends text
				    // formatted with 3; with 0 the header is taken off.
				    if (contactCount > 0) {
					    addHeader(contactCount);
				    } else {
					    removeHeader();
				    }
			    }
			    break;
	    }
    }

    @Override
    public void onLoaderReset(Loader loader) {
	    // Only the friend cursor is held by the adapter, so only that loader needs to be released
	    // here.
	    switch (loader.getId()) {
		    case CODE_REQUEST_FRIENDS:
			    mAdapter.swapCursor(null);
			    break;
	    }
    }

	/**
	 * Only the friends loader starts here; the contacts loader follows from its first result.
	 */
	protected void startLoaders() {
		getLoaderManager().initLoader(CODE_REQUEST_FRIENDS, null, this);
	}

	/**
	 * No-op when no header exists. The adapter is detached and set again so the list drops the
	 * header wrapper and lays out without the header.
	 */
	private void removeHeader() {
		if (mHeader != null) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter) getListView().getAdapter();
			adapter.removeHeader(mHeader);
			setListAdapter(null);
			mInviteButton = null;
			mHeader = null;
			setListAdapter(mAdapter);
		}
	}

	/**
	 * Three cases: a header that is already attached only gets the new count; a header that exists
	 * but is not attached is attached again; when none exists, one is created and then attached.
	 */
	private void addHeader(int contactCount) {
		if (mHeader != null) {
			ListAdapter adapter = getListView().getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter ad = (HeaderViewListAdapter) adapter;
				// An already attached header only takes the new count.
				if (ad.getHeadersCount() > 0) { //header is already attached
					mInviteButton.setText(getString(R.string.invite_friends, contactCount));
					return;
				}
			}
		} else {
			createHeader();
		}

		// The adapter is detached while the header is added and then set again, so the list wraps
		// it in a HeaderViewListAdapter that includes the header.
		setListAdapter(null);
		// Passing false makes the header non-selectable, so taps on it go to its own click
		// listener and never to onListItemClick.
		getListView().addHeaderView(mHeader, null, false);
		setListAdapter(mAdapter);
		if (mInviteButton != null) {
			mInviteButton.setText(getString(R.string.invite_friends, contactCount));
		}
	}

	/**
	 * Inflated with no parent; a tap anywhere on the header opens the contact list, and
	 * mInviteButton keeps the label so later counts can be written into it.
	 */
	private void createHeader() {
		mHeader = getActivity().getLayoutInflater().inflate(R.layout.list_item_friends_invite_header, null);
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), ContactListActivity.class);
				startActivity(i);
			}
		});
		mInviteButton = (TextView) mHeader.findViewById(R.id.button_inviteFriends);
	}

	/**
	 * Opens the chat screen that onListItemClick prepared; it is the only step between building
	 * the intent and starting it.
	 */
	protected void onItemClicked(Intent intent) {
		startActivity(intent);
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
	    // The header takes list position 0, so with a header a tap at position 3 reads adapter row
	    // 2.
	    if (mHeader != null) {
		    position--;
	    }
        FriendCursor c = (FriendCursor) mAdapter.getItem(position);
        String userId = c.friendId();
        String name = c.displayName();
        // The chat screen gets the friend's display name and id as extras under contactName and
        // contactId.
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("contactName", name);
        i.putExtra("contactId", userId);
        onItemClicked(i);
    }

    private void setupEmptyList() {
        // One empty view serves every load; another one would leave this one shown over the list.
        if (getListView().getEmptyView() != null)
            return;
        // The empty view is added to the list's parent so it sits in the same layout as the list,
        // which hides one and shows the other.
        final View emptyView = View.inflate(getActivity(), R.layout.fragment_friend_list_empty_view, null);
        ((ViewGroup) getListView().getParent()).addView(emptyView);
        final Button plusButton = (Button) emptyView.findViewById(R.id.empty_invite_btn);
        final TextView inviteText = (TextView) emptyView.findViewById(R.id.tv_invite_friends_label);
        // The sizes depend on the measured view, so they are set in a layout callback instead of
        // here.
        emptyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean layoutFinished = false;
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                int width = emptyView.getWidth();
                int height = emptyView.getHeight();
                // The width is 0 until the first layout, and the flag stops the sizing from
                // running again on later layouts. For 600x900 it gives max 900 and min 600: the
                // circle is 900 wide and 900 high, the plus button is 300 by 300, and the text is
                // 300 wide with a top margin of 85.
                if (width != 0 && !layoutFinished) {
                    int max = width > height ? width : height;		//get min and max from w and h
                    int min = width < height ? width : height;
                    layoutFinished = true;
                    ShapeDrawable mDrawable = new ShapeDrawable();
                    mDrawable.setShape(new OvalShape());
                    // Opaque white circle drawn behind the plus button.
                    mDrawable.getPaint().setColor(0xffffffff);
                    mDrawable.setIntrinsicWidth(max);
                    mDrawable.setIntrinsicHeight(max);
                    ImageView iv = (ImageView) emptyView.findViewById(R.id.big_circle);
                    iv.setImageDrawable(mDrawable);

                    // Setup plus button size
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) plusButton.getLayoutParams();
                    params.width = min / 2;
                    params.height = min / 2;
                    plusButton.setLayoutParams(params);

                    // Setup text size and margin
                    params = (RelativeLayout.LayoutParams) inviteText.getLayoutParams();
                    params.width = min / 2;
                    params.topMargin = min / 7;
                    inviteText.setLayoutParams(params);
                }
            }
        });
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ContactListActivity.class);
                startActivity(i);
            }
        });
        // From here on, the list itself shows or hides this view as its adapter becomes empty or
        // filled.
        getListView().setEmptyView(emptyView);
    }

    /**
     * The query field is a framework view found by its name; its text is set to white and the
     * keyboard action is set to search.
     */
    private void setSearchTextColor(SearchView searchView) {
        int id = searchView.getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText textView = (EditText) searchView.findViewById(id);
        textView.setTextColor(getResources().getColor(android.R.color.white));
        textView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }


    /**
     * Reaches private SearchView fields by reflection to align the query text to the bottom and
     * replace the plate background and the close icon. If a field is not found, the error is
     * logged and the remaining changes are skipped.
     */
    private void setSearchIcons(View searchView) {
        try {
            Field searchField = SearchView.class.getDeclaredField("mQueryTextView");
            searchField.setAccessible(true);
            AutoCompleteTextView mSearchTextView =
                    (AutoCompleteTextView) searchField.get(searchView);
            mSearchTextView.setGravity(Gravity.BOTTOM);

            searchField = SearchView.class.getDeclaredField("mSearchPlate");
            searchField.setAccessible(true);
            View mSearchPlateView = (View) searchField.get(searchView);
            mSearchPlateView.setBackgroundResource(R.drawable.textfield_default_holo_dark);

            searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView mCloseButton = (ImageView) searchField.get(searchView);
            mCloseButton.setImageResource(R.drawable.ic_close_search);
        } catch (NoSuchFieldException e) {
            Log.e("SearchView", e.getMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e("SearchView", e.getMessage(), e);
        }
    }
}
