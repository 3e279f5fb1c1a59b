/*
 * Lists the user's chats from a ChatsLoader and keeps the list current in three ways. Broadcasts
 * for a new chat or a new message restart the loader, each finished load swaps the fresh
 * ChatCursor into the adapter, and a timer redraws the rows every 15 seconds while the fragment is
 * resumed. Tapping a row opens that chat, and a long press offers deletion through
 * OneToOneService. The options menu starts a friend picker whose result intent is launched
 * directly. The receivers live from onViewCreated to onDestroy, and the timer lives from onResume
 * to onPause.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import im.onetoone.android.R;
import im.onetoone.android.helpers.DatabaseChangeReceiver;
import im.onetoone.android.onetoone.activities.ChatActivity;
import im.onetoone.android.onetoone.activities.SelectFriendActivity;
import im.onetoone.android.onetoone.helpers.adapters.ChatsAdapter;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.loaders.ChatsLoader;
import im.onetoone.android.onetoone.services.OneToOneService;

import java.util.Timer;
import java.util.TimerTask;

public class ChatListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Request code that ties the friend picker's result back to onActivityResult.
     */
    private final static int CODE_FRIEND_FOR_CHAT = 1;

    private ChatsAdapter mAdapter;
    /**
     * List scroll position, read in onCreate from the saved state under PREF_SCROLL_POSITION and
     * applied to the list in onResume.
     */
    private Parcelable mScrollState;
    private final static String PREF_SCROLL_POSITION = "im.onetoone.android.onetoone.fragments.SCROLL_POSITION";

    /**
     * Both receivers do the same thing: restarting loader 0 drops the current load and queries the
     * chats again, so a new chat or message shows without leaving the screen.
     */
    private DatabaseChangeReceiver mNewChatReceiver = new DatabaseChangeReceiver() {
        protected void onDatabaseChanged(Intent data) {
            getLoaderManager().restartLoader(0, null, ChatListFragment.this);
        }
    };
    private DatabaseChangeReceiver mNewMessageReceiver = new DatabaseChangeReceiver() {
        protected void onDatabaseChanged(Intent data) {
            getLoaderManager().restartLoader(0, null, ChatListFragment.this);
        }
    };

    Timer timer;
    TimerTask timerTask;
    Handler handler = new Handler();

    /**
     * The first refresh comes after 1 second, then one every 15 seconds. A new Timer is made on
     * each start because a cancelled Timer cannot schedule tasks again.
     */
    private void startTimer() {
        timer = new Timer();
        initTimerTask();
        timer.schedule(timerTask, 1000, 15000);
    }

    /**
     * Cancels all pending runs and drops the timer, so the next onResume builds a fresh one.
     */
    private void stopTimerTask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // periodically refreshes the list on the main thread
    private void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so the redraw is posted to the
                // Handler. The Handler uses the looper of the thread that built the fragment,
                // where adapter and view updates must happen.
                handler.post(new Runnable() {
                    public void run() {
                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            mScrollState = savedInstanceState.getParcelable(PREF_SCROLL_POSITION);

        setHasOptionsMenu(true);
        // The adapter starts with no cursor; onLoadFinished fills it.
        mAdapter = new ChatsAdapter(getActivity(), null);
        setListAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Id 0 is the only loader here; this call and both receivers use it.
        getLoaderManager().initLoader(0, null, this);
        registerForContextMenu(getListView());
        getActivity().registerReceiver(mNewChatReceiver, new IntentFilter("im.onetoone.action.NEW_CHAT"));
        getActivity().registerReceiver(mNewMessageReceiver, new IntentFilter("im.onetoone.action.NEW_MESSAGE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScrollState != null)
            getListView().onRestoreInstanceState(mScrollState);

        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered here to match the registration in onViewCreated; unregistering a receiver
        // that was never registered would throw.
        getActivity().unregisterReceiver(mNewChatReceiver);
        getActivity().unregisterReceiver(mNewMessageReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success with the picker's request code, the returned intent is itself started as the
        // next activity. Any other code, or a cancelled result, goes to the default handling.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_FRIEND_FOR_CHAT: startActivity(data); break;
                default: super.onActivityResult(requestCode, resultCode, data); break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_delete_chat: 
                {
                    // The long-pressed row is found from the menu position and read as a
                    // ChatCursor. A null recipient id skips the removal, but the item still counts
                    // as handled.
                    ChatCursor cursor = (ChatCursor) getListView().getItemAtPosition(info.position);
                    String duduId = cursor.getRecipientId();
                    if (duduId != null)
                        OneToOneService.removeDialogByUserId(duduId, getActivity());
                    handled = true;
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.chats_context_menu, menu);
    }

    private void selectFriendForNewChat() {
        Intent i = new Intent(getActivity(), SelectFriendActivity.class);
        startActivityForResult(i, CODE_FRIEND_FOR_CHAT);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id from the adapter goes out as the "chat" extra, with the row's caption as the
        // contact name.
        ChatCursor cursor = (ChatCursor) mAdapter.getItem(position);
        Intent i = new Intent(getActivity(), ChatActivity.class);
        i.putExtra("chat", id);
        i.putExtra("contactName", cursor.getCaption(getActivity()));
        startActivity(i);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_friends, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Reuses the friends menu and retitles its add item as a new-conversation action.
        menu.findItem(R.id.menu_item_add_item).setTitle(R.string.new_conversation);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_item_add_item:
                selectFriendForNewChat();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return new ChatsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ChatCursor cursor = (ChatCursor) data;
        // Each load result replaces the adapter's cursor; onLoaderReset swaps in null so the
        // adapter stops using the old cursor.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        mAdapter.swapCursor(null);
    }
}
