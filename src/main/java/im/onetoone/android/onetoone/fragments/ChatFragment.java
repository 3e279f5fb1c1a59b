/*
 * Shows one conversation and keeps it current: loaders keyed by request code supply the data, user
 * actions go out through OneToOneService, and database broadcasts restart the messages loader.
 * onCreate works out the contact id, chat id, nickname and avatar from either a contact argument
 * or a chat argument, then starts the loaders. onLoadFinished either feeds the list adapter or,
 * for the chat loader, fills in the contact and starts the loaders that depend on it. Older
 * history and photo attachments come back through onActivityResult. A photo goes camera or
 * gallery, then the FeatherActivity editor, then upload.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.aviary.android.feather.sdk.FeatherActivity;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.helpers.DatabaseChangeReceiver;
import im.onetoone.android.helpers.SQLiteCursorLoader;
import im.onetoone.android.imaging.ImageCropAndRound;
import im.onetoone.android.onetoone.OneToOneApplication;
import im.onetoone.android.onetoone.activities.ImageGalleryActivity;
import im.onetoone.android.onetoone.activities.ProfileActivity;
import im.onetoone.android.onetoone.helpers.adapters.MessagesAdapter;
import im.onetoone.android.onetoone.helpers.cursors.ChatCursor;
import im.onetoone.android.onetoone.helpers.cursors.MessagesCursor;
import im.onetoone.android.onetoone.helpers.database.OneToOneDatabaseManager;
import im.onetoone.android.onetoone.helpers.loaders.ChatsLoader;
import im.onetoone.android.onetoone.helpers.loaders.MessageMarkerLoader;
import im.onetoone.android.onetoone.helpers.loaders.MessageTranslator;
import im.onetoone.android.onetoone.helpers.loaders.MessagesLoader;
import im.onetoone.android.onetoone.services.DuduServiceProtocol;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.util.DeviceUtil;
import im.onetoone.android.onetoone.util.IOUtil;
import im.onetoone.android.onetoone.util.NotificationUtil;
import im.onetoone.android.settings.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses the raw LoaderCallbacks type, so every result arrives as Object and onLoadFinished casts it
 * according to the loader id.
 */
public class ChatFragment extends VisibleListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * One factory sets ARG_CONTACT together with ARG_NICKNAME and the other sets only ARG_CHAT;
     * onCreate picks its lookup path by which of the two is present.
     */
    private final static String ARG_CONTACT = "contact";
    private static final String ARG_CHAT = "chat";
    private static final String ARG_NICKNAME = "nickname";
    private String mNickName;
    private String mAvatar;
    private String mContactId;
    /**
     * -1 means the chat is not known yet. It is the default read in onCreate and the value
     * onCreateLoader checks before building a messages loader by chat id.
     */
    private long mChatId;

    /**
     * Codes 1, 2, 5 and 6 are loader ids. CODE_UPDATE_MESSAGES is a request code for the
     * older-messages PendingIntent and is handled in onActivityResult, so it must not equal any of
     * the photo request codes at the bottom of the class.
     */
    private static final int CODE_REQUEST_MESSAGES = 1;
    private static final int CODE_REQUEST_CHAT = 2;
    private static final int CODE_REQUEST_MARK_MESSAGES = 5;
    private static final int CODE_REQUEST_TRANSLATE_MESSAGES = 6;
    private static final int CODE_UPDATE_MESSAGES = 7;

    private TextWatcher mMessageTextWatcher;
    private View.OnClickListener mSendButtonClickListener;
    /**
     * Non-null exactly while a "typing" state has been sent and the two-second idle countdown is
     * running. The text watcher and the send button both read and reset it.
     */
    private CountDownTimer mSendTimer;

    @InjectView(R.id.btn_attach_photo)
    Button mAttachPhotoButton;
    @InjectView(R.id.btn_message_send)
    Button mSendButton;
    @InjectView(R.id.et_message_text)
    EditText mEditText;
    @InjectView(R.id.sl_swipe_layout)
    SwipeRefreshLayout mSwipeLayout;

    private MessagesAdapter mAdapter;
    /**
     * Makes the automatic request for older history on the first load fire at most once per
     * fragment instance.
     */
    private boolean mChatFirstOpen = true;

    private MenuItem mAvatarMenuItem;
    /**
     * Only USER_STATUS_UNAVAILABLE is singled out; every other value is shown as available, both
     * in the subtitle and in the avatar status dot.
     */
    private int mStatus;
    private String mStatusString;

    /**
     * Starts as true, so the translation loader is started in onCreate; toggleTranlsationMode
     * flips it and stores the new value per contact.
     */
    private boolean mTranslationEnabled = true;
    /**
     * Cleared after the first non-empty load, so later reloads keep the user's scroll position
     * instead of jumping to the newest message.
     */
    private boolean mScrollToBottomAfterLoading = true;

    private Prefs mPrefs = new Prefs();


    /**
     * Opens a chat by contact id; onCreate then looks up the chat id, nickname and avatar in the
     * database.
     */
    public static ChatFragment newInstance(String contactId, String nickName) {
        final Bundle args = new Bundle();
        args.putString(ARG_CONTACT, contactId);
        args.putString(ARG_NICKNAME, nickName);

        final ChatFragment result = new ChatFragment();
        result.setArguments(args);

        return result;
    }

    /**
     * Opens a chat by id; the contact comes from the database recipient lookup and the chat
     * loader.
     */
    public static ChatFragment newInstance(long chatId) {
        final Bundle args = new Bundle();
        args.putLong(ARG_CHAT, chatId);

        final ChatFragment chatFragment = new ChatFragment();
        chatFragment.setArguments(args);
        return chatFragment;
    }



    /**
     * Non-null while a request for older messages is outstanding. Both the swipe refresh and the
     * first-load path check it so that only one request is in flight, and onActivityResult clears
     * it when the result arrives.
     */
    private PendingIntent mUpdatePending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("___ChatFragment___", "onCreate()");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Shows the up arrow, which onOptionsItemSelected handles under android.R.id.home.
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

        mContactId = getArguments().getString(ARG_CONTACT);
        mNickName = getArguments().getString(ARG_NICKNAME);
        // With no ARG_CHAT in the arguments this is -1, which selects the contact path below.
        mChatId = getArguments().getLong(ARG_CHAT, -1);

        if (mChatId != -1) {
            // the contact is needed before the messages load: the first load asks for older ones
            mContactId = OneToOneDatabaseManager.getInstance(getActivity()).getChatRecipient(mChatId);
            // The chat loader later fills in nickname and avatar from the chat row, and starts the
            // contact-dependent loaders if they are not running yet.
            getLoaderManager().initLoader(CODE_REQUEST_CHAT, null, this);

        } else {
            // Contact path: every identity field is read straight from the database, so no chat
            // loader is started here.
            mChatId = OneToOneDatabaseManager.getInstance(getActivity()).getChatIdForFriend(mContactId);
            mNickName = OneToOneDatabaseManager.getInstance(getActivity()).getNickName(mContactId);
            mAvatar   = OneToOneDatabaseManager.getInstance(getActivity()).getAvatarForUser(mContactId);
            // An empty or null nickname falls back to the user name stored for the contact.
            if (TextUtils.isEmpty(mNickName)) {
                // No chat caption, get caption from user name
                OneToOneDatabaseManager dbManager = OneToOneDatabaseManager.getInstance(OneToOneApplication.getApplication());
                mNickName = dbManager.getUserName(mContactId);
            }
        }

        // Status is looked up by chat id on both paths. For example, USER_STATUS_UNAVAILABLE gives
        // status_offline and any other value gives status_available.
        mStatus = OneToOneDatabaseManager.getInstance(getActivity()).getUserStatus(mChatId);
        int statusResId = mStatus == DuduServiceProtocol.USER_STATUS_UNAVAILABLE
                ? R.string.status_offline : R.string.status_available;
        mStatusString = getActivity().getString(statusResId);
        setSubtitle(mStatusString);

        // The avatar menu item usually does not exist yet at this point, so this does nothing
        // until onCreateOptionsMenu calls it again.
        updateAvatarStatus();

        if (mContactId != null) {
            // Asking first keeps an existing mark loader, for instance one kept by the
            // LoaderManager when the fragment is recreated, from being set up again here.
            Loader markLoader = getLoaderManager().getLoader(CODE_REQUEST_MARK_MESSAGES);
            if (markLoader == null) {
                getLoaderManager().initLoader(CODE_REQUEST_MARK_MESSAGES, null, this);
            }
            if (mTranslationEnabled) {
                getLoaderManager().initLoader(CODE_REQUEST_TRANSLATE_MESSAGES, null, this);
            }
        }
        // Always started. If neither the contact nor the chat id is known, onCreateLoader returns
        // null for this id.
        getLoaderManager().initLoader(CODE_REQUEST_MESSAGES, null, this);

        if (mContactId != null) {
            // Tells the service that this conversation has been read as soon as the chat opens.
            OneToOneService.readDialog(mContactId, getActivity());
        }

        if (savedInstanceState != null) {
            // Restores the camera output path saved in onSaveInstanceState, so a photo taken while
            // the fragment was recreated can still be found.
            mCurrentPicturePath = savedInstanceState.getString(OUTSTATE_CURRENT_PICTURE_PATH);
        } else {
            mCurrentPicturePath = null;
        }
    }

    private static final String OUTSTATE_CURRENT_PICTURE_PATH = "picture_path";




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app runs in its own activity while this one may be destroyed. Saving the path
        // lets the CODE_REQUEST_PHOTO_FROM_CAMERA result still locate the file.
        outState.putString(OUTSTATE_CURRENT_PICTURE_PATH, mCurrentPicturePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Must come before the lines below, since it assigns the button, text and swipe fields
        // they use.
        ButterKnife.inject(this, view);

        setupMessageTextWatcher();
        setupSendButtonClickListener();

        mEditText.addTextChangedListener(mMessageTextWatcher);
        mSendButton.setOnClickListener(mSendButtonClickListener);
        mAttachPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAttachPhotoDialog(R.string.add_photo);
            }
        });
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A request is already pending, so the new pull is dropped and its spinner stopped
                // at once; the pending one still ends in onActivityResult.
                if (mUpdatePending != null) {
                    mSwipeLayout.setRefreshing(false);
                    return;
                }
                if (mAdapter != null) {
                    // Passes the number of messages already shown, for example 20, to the service.
                    // The result comes back as CODE_UPDATE_MESSAGES.
                    mUpdatePending = OneToOneService.getOldMessages(mContactId, mAdapter.getCount(), ChatFragment.this, CODE_UPDATE_MESSAGES);
                }
                // The spinner stays on until onActivityResult handles CODE_UPDATE_MESSAGES.
                mSwipeLayout.setRefreshing(true);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A long press on a message then opens the menu from onCreateContextMenu, and
        // onContextItemSelected handles the choice.
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        Log.d("___ChatFragment___", "onResume()");
        super.onResume();
        // Paired with unregisterReceivers in onPause, so broadcasts reach this fragment only while
        // it is resumed.
        registerReceivers();
        updateUI();
        // Records this contact as the open chat; onStop clears it again.
        OneToOneApplication.setLastChatFriendId(mContactId);
    }

    @Override
    public void onPause() {
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d("___ChatFragment___", "onStop()");
        super.onStop();
        // Clears the value only if it still names this contact, so a chat opened in the meantime
        // keeps its own entry.
        String curChatId = OneToOneApplication.getLastChatId();
        if (curChatId != null && curChatId.equals(mContactId)) {
            OneToOneApplication.setLastChatFriendId(null);
        }

    }



    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every id without its own case, including CODE_REQUEST_CHAT, falls to the default branch
        // and gets a ChatsLoader for mChatId.
        SQLiteCursorLoader loader = null;
        switch (id) {
            case CODE_REQUEST_MESSAGES: {
                // The contact id takes priority over the chat id when both are known.
                if (mContactId != null) {
                    loader = new MessagesLoader(getActivity(), mContactId);
                } else if (mChatId != -1) {
                    loader = new MessagesLoader(getActivity(), mChatId);
                }
            } break;
            case CODE_REQUEST_MARK_MESSAGES: {
                loader = new MessageMarkerLoader(getActivity(), mContactId);
            } break;
            case CODE_REQUEST_TRANSLATE_MESSAGES: {
                // The target language is read from Prefs each time the loader is created, so
                // restarting the loader picks up a changed setting.
                String lang = mPrefs.getLanguage();
                loader = new MessageTranslator(getActivity(), mContactId, lang);
            } break;

            default: {
                loader = new ChatsLoader(getActivity(), mChatId);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case CODE_REQUEST_MESSAGES:
                MessagesCursor mCur = (MessagesCursor) data;
                // Looks at the newest row. If it is incoming, or it is outgoing with
                // STATUS_MESSAGE_SENT, the contact's outgoing messages are marked read in the
                // database.
                mCur.moveToLast();
                if (mCur.isIncoming()) {
                    OneToOneService.markOutgoingMessagesReadInDatabase(mContactId, getActivity());
                } else if (mCur.messageStatus() == DuduServiceProtocol.STATUS_MESSAGE_SENT) {
                    OneToOneService.markOutgoingMessagesReadInDatabase(mContactId, getActivity());
                }
                // Rewinds the cursor to the first row before the adapter gets it.
                mCur.moveToFirst();

                // The first result creates the adapter; later results only swap the cursor, until
                // onLoaderReset drops the adapter.
                if (mAdapter == null) {
                    mAdapter = new MessagesAdapter(getActivity(), mCur);
                    setListAdapter(mAdapter);
                    // A single stored message on first open is taken as a fresh chat, so older
                    // history is fetched once, unless a swipe request is already pending.
                    if (mAdapter.getCount() == 1 && mChatFirstOpen) {
                        // Начальная загрузка переписки
                        mChatFirstOpen = false;
                        if (mUpdatePending == null) {
                            mUpdatePending = OneToOneService.getOldMessages(mContactId, mAdapter.getCount(), this, CODE_UPDATE_MESSAGES);
                        }
                    }
                } else {
                    // changeCursor replaces the old cursor, and notifyDataSetChanged redraws the
                    // list with the new rows.
                    mAdapter.changeCursor((Cursor) data);
                    mAdapter.notifyDataSetChanged();
                }

                // Scroll list view to last item when we open chat to continue conversation
                if (mAdapter.getCount() > 0 && mScrollToBottomAfterLoading) {
                    mScrollToBottomAfterLoading = false;
                    setSelection(mAdapter.getCount() - 1);
                }
                break;
            case CODE_REQUEST_CHAT:
                if (data != null) {
                    ChatCursor cursor = (ChatCursor) data;
                    // The identity fields are read before the cursor is closed, then pushed to the
                    // action bar and notifications through updateUI.
                    if (!cursor.isClosed()) {
                        mContactId = cursor.getRecipientId();
                        mNickName = cursor.getCaption(getActivity());
                        mAvatar = cursor.getAvatar(getActivity());
                        cursor.close();
                        updateUI();
                        OneToOneApplication.setLastChatFriendId(mContactId);
                        if (mContactId != null) {
                            OneToOneService.readDialog(mContactId, getActivity());
                        }

                        // Now that the contact is known, these loaders start here if onCreate
                        // could not start them. initLoader keeps a loader that already exists
                        // under the same id.
                        Loader markLoader = getLoaderManager().getLoader(CODE_REQUEST_MARK_MESSAGES);
                        if (markLoader == null) {
                            getLoaderManager().initLoader(CODE_REQUEST_MARK_MESSAGES, null, this);
                        }
                        if (mTranslationEnabled) {
                            getLoaderManager().initLoader(CODE_REQUEST_TRANSLATE_MESSAGES, null, this);
                        }
                    }

                }

                break;

        }
        // ignore other loaders not from this fragment
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case CODE_REQUEST_MESSAGES:
                // Clearing the adapter makes the next messages result build a fresh
                // MessagesAdapter.
                setListAdapter(null);
                mAdapter = null;
                break;
            // ignore other loaders not from this fragment
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_chat, menu);

        // The avatar item uses a custom action view that holds the avatar image and the
        // contact_status dot.
        mAvatarMenuItem = menu.findItem(R.id.menu_item_actionbar_avatar);
        View avatarView = mAvatarMenuItem.getActionView();
        if (!TextUtils.isEmpty(mAvatar)) {
            // Loads the avatar as a 36 by 36 cropped round image, showing the placeholder until it
            // arrives; with an empty avatar the layout's own image stays.
            Picasso.with(getActivity()).load(mAvatar)
                    .placeholder(R.drawable.ic_chat_no_avatar)
                    .transform(new ImageCropAndRound(36, 36))
                    .into((ImageView) avatarView.findViewById(R.id.actionbar_avatar));
        }
        // This is the first point where mAvatarMenuItem exists, so the status dot is set here; the
        // earlier call in onCreate did nothing.
        updateAvatarStatus();
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileFragment();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                // Navigates up only if a parent activity is declared, but the fade transition is
                // applied in every case.
                if (NavUtils.getParentActivityName(getActivity()) != null) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
                getActivity().overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                break;
            case R.id.menu_item_actionbar_avatar:
                showProfileFragment();
                break;
            case R.id.menu_item_translate:
                toggleTranlsationMode();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    // todo: refactor
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here. super.onActivityResult runs afterwards for
        // every code, except after the early return in the gallery case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_UPDATE_MESSAGES: {
                    try {
                        // The finally block clears the pending marker even if cancel throws, which
                        // lets swipe refresh start a new request.
                        mUpdatePending.cancel();
                    } finally {
                        mUpdatePending = null;
                    }
                    mSwipeLayout.setRefreshing(false);
                    // now the task, done by service, stops and we can initiate translation
                    if (mTranslationEnabled) {
                        // Restarts the translator so the history that just arrived is translated
                        // too.
                        getLoaderManager().restartLoader(CODE_REQUEST_TRANSLATE_MESSAGES, null, this);
                    }
                } break;
                case CODE_REQUEST_PHOTO_FROM_CAMERA: {
                    // add to the media scanner
                    DeviceUtil.addMediaToGallery(mCurrentPicturePath);
                    // start feather activity for cropping & enhancing photo
                    Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
                    // Uses the path stored by attachCameraPhoto, or the one restored from saved
                    // state, as the file to edit.
                    newIntent.setData(Uri.parse(mCurrentPicturePath));
                    newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_KEY_SECRET");
                    startActivityForResult(newIntent, CODE_REQUEST_PHOTO_TO_AVIARY);
                } break;
                case CODE_REQUEST_PHOTO_FROM_GALLERY: {
                    // Returning here also skips the super.onActivityResult call at the end.
                    if (data == null) return;
                    // Photo is obtained from gallery: need to process the image with the Aviary sdk
                    // then, handle the uri of returned file
                    Intent newIntent = new Intent(getActivity(), FeatherActivity.class);
                    newIntent.setData(data.getData());
                    newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_KEY_SECRET");
                    startActivityForResult(newIntent, CODE_REQUEST_PHOTO_TO_AVIARY);
                } break;
                case CODE_REQUEST_PHOTO_TO_AVIARY: {
                    // The editor returns the edited image as a Uri. Its string form goes to
                    // uploadPhoto with a null cropped Uri.
                    String originalImagePath = data.getData().toString();
                    uploadPhoto(originalImagePath, null);
                } break;
                // skip other requests from children fragments
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter item is the shared MessagesCursor moved to the clicked row. Only media rows
        // react, opening the gallery at that media id within the chat.
        MessagesCursor c = (MessagesCursor) mAdapter.getItem(position);
        if (c.isMedia()) {
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putExtra("chatId", c.getChatId());
            intent.putExtra("pos", c.getMediaId());

            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.chats_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete_chat:
                // getting cursor from list view
                MessagesCursor cursor = (MessagesCursor) getListView().getItemAtPosition(info.position);
                // Messages without a jabber id are left alone. Otherwise a one-element list is
                // passed to removeMessages.
                String duduId = cursor.getJabberId();
                if (duduId != null) {
                    ArrayList<String> items = new ArrayList<String>();
                    items.add(duduId);
                    OneToOneService.removeMessages(items, getActivity());
                }
                break;
            default:
                result = super.onContextItemSelected(item);

        }
        return result;
    }



    /**
     * Called when page is opened and after chat loaded
     */
    private void cancelNotificationsForChat() {
        // The notification tag and id are both derived from the contact id, so with no contact yet
        // nothing is cancelled.
        String jabberReceiver = mContactId;
        if (jabberReceiver != null) {
            NotificationManager mngr =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mngr.cancel(NotificationUtil.getNotificationTag(jabberReceiver),
                    NotificationUtil.getNotificationId(jabberReceiver));
        }
    }

    private void registerReceivers() {
        Log.e("###################################", "registering receivers");
        Activity activity = getActivity();
        // only senders that hold the app's permission reach these receivers
        String permission = OneToOneApplication.PERMISSION_MESSAGES;
        activity.registerReceiver(mMessageUpdateReceiver, new IntentFilter("im.onetoone.action.MESSAGE_UPDATED"), permission, null);
        activity.registerReceiver(mUpdateReceiver, new IntentFilter("im.onetoone.action.NEW_MESSAGE"), permission, null);
        activity.registerReceiver(mStatusUpdateReceiver, new IntentFilter("im.onetoone.action.CHAT_UPDATED"), permission, null);
        activity.registerReceiver(mTypingReceiver, new IntentFilter("im.onetoone.1to1.ACTION_USER_TYPING"), permission, null);
    }

    private void unregisterReceivers() {
        Activity activity = getActivity();
        // Removes the four receivers registered in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so this relies on onResume having run first.
        activity.unregisterReceiver(mStatusUpdateReceiver);
        activity.unregisterReceiver(mUpdateReceiver);
        activity.unregisterReceiver(mTypingReceiver);
        activity.unregisterReceiver(mMessageUpdateReceiver);

    }


    private void setupMessageTextWatcher() {
        mMessageTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // when inputField is not empty send button is enabled
                mSendButton.setEnabled(charSequence.length() > 0);
                // An empty field with no running timer means nothing is being typed, for example
                // after the send button has cleared the field, so no typing state is sent.
                if (charSequence.length() == 0 && mSendTimer == null) {
                    return;
                }
                // The first change sends "typing". Later changes only restart the countdown:
                // typing at 0 s and again at 1 s sends "stopped" at 3 s.
                if (mSendTimer != null) {
                    mSendTimer.cancel();
                } else {
                    onTyping(true);
                }
                // Fires onFinish two seconds after the last change; the one-second ticks do
                // nothing.
                mSendTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        onTyping(false);
                        mSendTimer = null;
                    }
                };
                mSendTimer.start();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
    }




    private void setupSendButtonClickListener() {
        mSendButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typing state is stopped and the timer nulled before the field is cleared, so
                // the setText(null) below hits the early return in the watcher.
                if (mSendTimer != null){
                    onTyping(false);
                    mSendTimer.cancel();
                    mSendTimer = null;
                }
                sendMessage(mEditText.getText().toString());
                mEditText.setText(null);
            }
        };
    }

    private void sendMessage(String message) {
        // Converts milliseconds to whole seconds by integer division; for example, 5999 ms becomes
        // 5.
        long time= new Date().getTime()/1000L;
        // The message is only written to the database here. Within this class, the text reaches
        // OneToOneService.sendMessage only through mUpdateReceiver.
        OneToOneDatabaseManager.getInstance(getActivity()).createMessage(message, mContactId, mNickName, time);
    }

    private void sendPhotoFileViaService(String fileName) {
        OneToOneService.sendImage(mContactId, fileName, getActivity());
    }


    private void toggleTranlsationMode() {
        // The new mode is stored per contact. When it turns on, the translator loader is started,
        // or restarted if one already exists.
        mTranslationEnabled = !mTranslationEnabled;
        OneToOneDatabaseManager.getInstance(getActivity()).setChatTranslationMode(mContactId, mTranslationEnabled);
        if (mTranslationEnabled) {
            Loader loader = getLoaderManager().getLoader(CODE_REQUEST_TRANSLATE_MESSAGES);
            if (loader == null) {
                getLoaderManager().initLoader(CODE_REQUEST_TRANSLATE_MESSAGES, null, this);
            } else {
                getLoaderManager().restartLoader(CODE_REQUEST_TRANSLATE_MESSAGES, null, this);
            }
        }
    }


    /**
     * Updates chat identity data (invoked from onResume or after the chat is loaded)
     */
    private void updateUI() {
        // Safe to run repeatedly: it is called from onResume and again once the chat loader has
        // supplied identity data.
        OneToOneApplication.setLastChatFriendId(mContactId);
        setTitle(mNickName);
        setSubtitle(mStatusString);
        updateAvatarStatus();
        cancelNotificationsForChat();
    }

    private void updateAvatarStatus() {
        if (mAvatarMenuItem != null) {
            // Hides the status dot for an unavailable contact and shows it for any other status.
            mAvatarMenuItem.getActionView().findViewById(R.id.contact_status)
                    .setVisibility(mStatus == DuduServiceProtocol.USER_STATUS_UNAVAILABLE ? View.INVISIBLE : View.VISIBLE);
        }
    }



    /**
     * Handles new-message broadcasts. Outgoing messages are passed to the service and play a
     * sound. Incoming ones for this contact play a sound, are reported as read, may be translated,
     * and mark outgoing messages read. In both cases the messages loader is then restarted.
     */
    private DatabaseChangeReceiver mUpdateReceiver = new DatabaseChangeReceiver() {

        @Override
        protected void onDatabaseChanged(Intent intent) {
            Log.e("###################################", "receiver: onDatabaseChanged(). " + intent.toString());
            try {
                if (intent.hasExtra("params")) {
                    Bundle bundle = intent.getBundleExtra("params");
                    // The "params" bundle carries the message id, direction, recipient, text,
                    // status and jabber id read below.
                    long messageId = bundle.getLong("id", -1);
                    boolean isIncom = bundle.getBoolean("isIncom");
                    String recipient = bundle.getString("receiver");
                    // outgoing message
                    if (!isIncom) {
                        String message = bundle.getString("text");
                        // STATUS_MESSAGE_PREPARING: the message waits for the uploaded image url
                        if (bundle.getInt("status") != DuduServiceProtocol.STATUS_MESSAGE_PREPARING) {
                            // The message is handed to the service only once it is no longer
                            // preparing.
                            OneToOneService.sendMessage(messageId, message, recipient, getActivity());
                        } else {
                            Log.d("-=-=-=-=", "Waiting url");
                        }
                        // Each player releases itself when playback completes, so a sound played
                        // per message leaves no player behind.
                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.sent);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mp.start();

                    } else if (recipient.equals(mContactId)) {

                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.received);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mp.start();

                        String jabberId = bundle.getString("jabberId");
                        // Reports the message as read to the service using the jabber id from the
                        // broadcast.
                        OneToOneService.messageReaded(recipient, jabberId, getActivity());
                        if (mTranslationEnabled) {
                            // need to transletate new incoming message
                            String msg = OneToOneDatabaseManager.getInstance(getActivity()).getMessageText(jabberId);
                            OneToOneService.translateMessage(msg, mPrefs.getLanguage(), jabberId, getActivity());
                        }
                        // on receive message make marker read
                        OneToOneService.markOutgoingMessagesReadInDatabase(mContactId, getActivity());
                    }
                }

                // Runs for any broadcast, with or without params. Because it sits inside the try,
                // a NullPointerException above skips the restart as well.
                getLoaderManager().restartLoader(CODE_REQUEST_MESSAGES, null, ChatFragment.this);

            } catch (NullPointerException e) {
                Log.d("VisibleFragment", "Logic error on Database changing");
            }
        }
    };

    /**
     * Handles message-update broadcasts by reloading the list.
     */
    private DatabaseChangeReceiver mMessageUpdateReceiver = new DatabaseChangeReceiver() {
        @Override
        protected void onDatabaseChanged(Intent intent) {
            try {
                if (intent.hasExtra("params")) {
                    Bundle bundle = intent.getBundleExtra("params");
                    long messageId = bundle.getLong("id", -1);
                    boolean isIncom = bundle.getBoolean("isIncom");
                    String recipient = bundle.getString("receiver");


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Outside the try, so the list is reloaded even when reading the extras failed.
            getLoaderManager().restartLoader(CODE_REQUEST_MESSAGES, null, ChatFragment.this);
        }
    };

    /**
     * Broadcast receiver for updating contact status (registered in onResume)
     */
    private DatabaseChangeReceiver mStatusUpdateReceiver = new DatabaseChangeReceiver() {
        @Override
        protected void onDatabaseChanged(Intent intent) {
            Bundle args = intent.getBundleExtra("params");
            // Only updates about this contact are applied. TextUtils.equals also returns true when
            // both values are null.
            if (args != null && TextUtils.equals(args.getString("receiver"), mContactId)) {
                // A bundle without a status is treated as unavailable.
                int status = args.getInt("status", DuduServiceProtocol.USER_STATUS_UNAVAILABLE);
                int statusResId = status == DuduServiceProtocol.USER_STATUS_UNAVAILABLE
                        ? R.string.status_offline : R.string.status_available;
                mStatus = status;
                mStatusString = getActivity().getString(statusResId);

                // update subtitle with the contact status
                getActivity().getActionBar().setSubtitle(mStatusString);
                // update avatar status if it exists
                updateAvatarStatus();
            }
        }
    };

    /**
     * Broadcast receiver for updating subtitle of typing (registered in onResume)
     */
    private BroadcastReceiver mTypingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String contactId = intent.getStringExtra("receiver");
            // The contact id is compared ignoring case with the open chat's contact.
            if (contactId.equalsIgnoreCase(mContactId)) {
                boolean typing = intent.getBooleanExtra("typing", false);
                if (typing) {
                    // Shows the typing text and marks outgoing messages read; when typing stops,
                    // the stored status text comes back.
                    getActivity().getActionBar().setSubtitle(R.string.typing);
                    // mark dialog as read because other user types to us
                    OneToOneService.markOutgoingMessagesReadInDatabase(mContactId, getActivity());
                } else {
                    getActivity().getActionBar().setSubtitle(mStatusString);
                }
            }
        }
    };

    private void onTyping(boolean state) {
         // Sends this user's typing state for the current contact through the service.
         OneToOneService.sendTyping(mContactId, state, getActivity());
    }



    public void hideKeyboard() {
        // Does nothing before the view is injected.
        if (mEditText != null) {
            DeviceUtil.hideKeyboard(mEditText);
        }
    }



    private void setTitle(CharSequence title) {
        ActionBar actionBar = getActivity().getActionBar();
        // Activities without an action bar simply skip the title update.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    private void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * Shows the profile actions popup anchored to the given view. Only the translate item has an
     * action; any other choice returns false.
     */
    public void showProfileMenuPopup(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_profile_actions, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;

                switch (menuItem.getItemId()) {
                    case R.id.menu_item_translate:
                        toggleTranlsationMode();
                        result = true;
                        break;
                }

                return result;
            }
        });

        popup.show();
    }

    private void showProfileFragment() {

        // Passes the contact id, nickname and avatar as extras to ProfileActivity.
        Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
        profileIntent.putExtra("extra_id", mContactId);
        profileIntent.putExtra("extra_fullname", mNickName);
        profileIntent.putExtra("extra_avatar", mAvatar);

        startActivity(profileIntent);
    }

    /**
     * Показывает диалоговое окно с выбором источника для получения фотографии (камера, галерея)
     *
     * @param titleResId - id ресурса с текстом заголовка диалога
     */
    public void showAttachPhotoDialog(int titleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleResId);
        builder.setItems(R.array.attach_photo_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position 0 of attach_photo_items opens the camera and position 1 the gallery;
                // any other position cancels the dialog.
                switch (which) {
                    case 0:
                        attachCameraPhoto(CODE_REQUEST_PHOTO_FROM_CAMERA);
                        break;
                    case 1:
                        attachGalleryPhoto(CODE_REQUEST_PHOTO_FROM_GALLERY);
                        break;
                    default:
                        dialog.cancel();
                }
            }
        });
        builder.show();
    }

    private String mCurrentPicturePath;

    /**
     * Запускает камеру устройства для съёмки фотографии
     *
     * @param requestCode - по коду запроса происходит обработка изображения
     */
    private void attachCameraPhoto(int requestCode) {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = DeviceUtil.generatePicturePath();
            // If no file could be generated, the intent carries no EXTRA_OUTPUT and
            // mCurrentPicturePath keeps its previous value.
            if (imageFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                mCurrentPicturePath = imageFile.getAbsolutePath();
            }
            startActivityForResult(takePictureIntent, requestCode);
        } catch (Exception e) {
            // Any failure to start the camera, such as no app handling the intent, is shown as an
            // alert message and logged instead of being thrown.
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            Log.e("1to1-error", e.getMessage());
        }
    }

    /**
     * Открывает галерею устройства для выбора фотографии
     */
    private void attachGalleryPhoto(int action) {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            // Restricts the picker to images; the result comes back under the given request code.
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, action);
        } catch (Exception e) {
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            Log.e("1to1-error", e.getMessage());
        }
    }



    /**
     * Sends the photo returned by the photo editor to the chat.
     *
     * @param sourceImagePath - string path of the photo
     * @param croppedImageUri - uri of the photo
     */
    protected void uploadPhoto(String sourceImagePath, Uri croppedImageUri) {
        // DeviceUtil.getPath builds the absolute file path from the path string and the Uri, and
        // the service sends that file to the current contact.
        String absPath = DeviceUtil.getPath(sourceImagePath, croppedImageUri);
        sendPhotoFileViaService(absPath);
    }

    private void scaleRotateAndUpdateAvatarView(String absPath) {
        try {
            // Reads the EXIF orientation, scales the image to 1200 pixels wide, rotates it upright
            // and writes it back over the same file as a JPEG.
            ExifInterface exif = new ExifInterface(absPath);
            Matrix matrix = new Matrix();
            int rotationAngle;
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation is treated as "0" and so falls to the default branch with no
            // rotation.
            if (TextUtils.isEmpty(orientation)) orientation = "0";
            switch (Integer.parseInt(orientation)) {
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                    rotationAngle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                // A vertically flipped image is turned by 180 degrees, which does not mirror it
                // back.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                default:
                    rotationAngle = 0;
            }

            matrix.setRotate(rotationAngle);

            Bitmap takenPhoto = BitmapFactory.decodeFile(absPath);

            // Keeps the aspect ratio with integer arithmetic. For example, 4000x3000 becomes 1200
            // x (3000*1200/4000) = 1200x900.
            Bitmap scaledPhoto = Bitmap.createScaledBitmap(takenPhoto, 1200, takenPhoto.getHeight() * 1200 / takenPhoto.getWidth(), false);

            // Applies the rotation while copying, with filtering; at 90 or 270 degrees the
            // 1200x900 image becomes 900x1200.
            Bitmap rotatedScaledPhoto = Bitmap.createBitmap(scaledPhoto, 0, 0, scaledPhoto.getWidth(), scaledPhoto.getHeight(), matrix, true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses at quality 100 into memory first, so the source file is only replaced
            // after encoding has finished.
            rotatedScaledPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] result = bytes.toByteArray();

            IOUtil.writeFile(new File(absPath), result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * These request codes share onActivityResult with CODE_UPDATE_MESSAGES, so all of them must
     * stay distinct.
     */
    private final static int CODE_REQUEST_PHOTO_FROM_CAMERA = 4443;
    private final static int CODE_REQUEST_PHOTO_FROM_GALLERY = 4444;
    private final static int CODE_REQUEST_PHOTO_TO_AVIARY = 4445;
}
