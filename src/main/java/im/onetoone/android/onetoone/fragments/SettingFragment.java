/*
 * Runs the profile settings screen: it shows the user's name, phone, avatar, notification toggles
 * and language from Prefs, and writes changes back. The options menu switches an editing mode,
 * kept in mIsEditing and across recreation, in which the name field is enabled and then saved
 * through OneToOneService. Tapping the avatar offers a camera or gallery photo, and the activity
 * result is handed to OneToOneService for upload. An UploadAvatarReceiver, registered between
 * onResume and onPause, reports progress back through the UploadResultListener callbacks. A second
 * receiver reloads the whole profile when ACTION_PROFILE_INFO_UPDATED arrives.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.imaging.ImageCropAndRound;
import im.onetoone.android.onetoone.dictionaries.Settings;
import im.onetoone.android.onetoone.receivers.UploadAvatarReceiver;
import im.onetoone.android.onetoone.receivers.UploadResultListener;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.util.DeviceUtil;
import im.onetoone.android.settings.Prefs;

import java.io.File;

public class SettingFragment extends Fragment implements UploadResultListener {
    /**
     * Broadcast action that makes a visible settings screen reload its profile fields;
     * mProfileUpdateReceiver listens for it only while the fragment is resumed.
     */
    public static final String ACTION_PROFILE_INFO_UPDATED = "action_profile_info_updated";
    private static final String TAG = "SettingFragment";
    /**
     * Request codes for onActivityResult. InputRegistrationInfoFragment.CODE_REQUEST_SET_NAMES,
     * used in saveChanges, must stay distinct from these.
     */
    private static final int CODE_REQUEST_PHOTO_FROM_CAMERA = 8881;
    private static final int CODE_REQUEST_PHOTO_FROM_GALLERY = 8882;
    private static final int CODE_REQUEST_SET_NAMES = 8883;
    /**
     * Bundle key for mCurrentPicturePath, saved so onActivityResult can still find the camera
     * photo if the fragment is recreated while the camera app runs.
     */
    private static final String CURRENT_PICTURE_PATH = "\u0441urrentPicturePath";
    /**
     * Bundle key for mIsEditing, so an edit in progress survives recreation.
     */
    public static final String IS_EDITING = "isEditing";
    @InjectView(R.id.photo_and_name_container)
    RelativeLayout mContainer;
    @InjectView(R.id.et_logged_user_fullname)
    EditText mFullnameEditView;
    @InjectView(R.id.iv_logged_user_avatar)
    ImageView mAvatarView;
    @InjectView(R.id.tv_my_phone_number)
    TextView mMyPhone;
    @InjectView(R.id.pw_progress)
    ProgressBar mProgress;
    @InjectView(R.id.cb_sounds)
    CheckBox mIsSoundEnabledView;
    @InjectView(R.id.cb_vibration)
    CheckBox mIsVibrationEnabledView;
    /**
     * Created once in onCreate with this fragment as its listener, then registered with the
     * activity on every resume and unregistered on every pause.
     */
    protected UploadAvatarReceiver mUploadAvatarReceiver;
    private String mFirstName;
    private String mLastName;
    /**
     * Shared store for every value shown here: each reload reads from it, and the toggles, the
     * spinner and the avatar result write straight to it.
     */
    private Prefs mPrefs = new Prefs();
    private String mAvatar;
    private boolean mIsEditing = false;
    private Uri mPhotoUri = null;
    /**
     * Absolute path of the file the camera is asked to write. It is set before the camera starts
     * and read back on its result and on view creation.
     */
    private String mCurrentPicturePath;
    /**
     * Reloads all profile fields on ACTION_PROFILE_INFO_UPDATED. Removing the sticky broadcast
     * afterwards matters because a sticky intent is redelivered on every registerReceiver call.
     * This receiver is registered again on each onResume, so the same update would otherwise
     * trigger a reload every time the screen returns.
     */
    private BroadcastReceiver mProfileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("///////////////////////////", "onReceive()");
            // reload profile settings
            loadProfileSettings();

            // remove the sticky broadcast
            context.removeStickyBroadcast(intent);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called");
        // Restore editing mode and any pending camera path; a fresh start leaves editing off and
        // no path pending.
        if(savedInstanceState != null) {
            mIsEditing = savedInstanceState.getBoolean(IS_EDITING);
            mCurrentPicturePath = savedInstanceState.getString(CURRENT_PICTURE_PATH);
        } else {
            mCurrentPicturePath = null;
        }
        mUploadAvatarReceiver = new UploadAvatarReceiver(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_EDITING, mIsEditing);
        outState.putString(CURRENT_PICTURE_PATH, mCurrentPicturePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before loadProfileSettings, initViews and the spinner setup touch
        // them.
        ButterKnife.inject(this, view);
        loadProfileSettings();
        initViews();
        setupLanguagesSpinner(view);
        // A restored camera path means a photo was taken before recreation, so that local file is
        // drawn over the avatar just loaded from Prefs, using ImageCropAndRound at 120 by 120
        // instead of 113.
        if (mCurrentPicturePath != null) {
            Log.d(TAG, "Setting photo as a new avatar");
            Picasso.with(mAvatarView.getContext())
                    .load(new File(mCurrentPicturePath))
                    .transform(new ImageCropAndRound(120, 120))
                    .into(mAvatarView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers live only while resumed. unregisterBroadcastReceivers in onPause undoes
        // exactly these two registrations, since unregistering a receiver that is not registered
        // throws.
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_settings, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem editSettings = menu.findItem(R.id.menu_item_edit_settings);
        MenuItem cancelChanges = menu.findItem(R.id.menu_item_cancel_changes);
        MenuItem saveChanges = menu.findItem(R.id.menu_item_save_changes);

        // Editing mode shows only cancel and save; otherwise only edit is shown. startEditing,
        // finishEditing and cancelEditing call invalidateOptionsMenu so this runs again after each
        // switch.
        editSettings.setEnabled(!mIsEditing);
        editSettings.setVisible(!mIsEditing);

        cancelChanges.setEnabled(mIsEditing);
        cancelChanges.setVisible(mIsEditing);

        saveChanges.setEnabled(mIsEditing);
        saveChanges.setVisible(mIsEditing);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The three menu items are consumed here and report true; any other id goes to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_edit_settings:
                startEditing();
                break;
            case R.id.menu_item_save_changes:
                finishEditing();
                break;
            case R.id.menu_item_cancel_changes:
                cancelEditing();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks do nothing. A camera result relies on the path stored by
        // attachCameraPhoto: the photo is first added to the gallery, then uploaded by path. A
        // gallery pick is uploaded by the content Uri in the result, and a missing result intent
        // is ignored.
        if (resultCode == Activity.RESULT_OK) {
            Prefs prefs;
            switch (requestCode) {
                case CODE_REQUEST_PHOTO_FROM_CAMERA:
                    DeviceUtil.addMediaToGallery(mCurrentPicturePath);
                    uploadPhoto(mCurrentPicturePath, null);
                    break;
                case CODE_REQUEST_PHOTO_FROM_GALLERY:
                    if (data != null) {
                        uploadPhoto(null, data.getData());
                    }
                    break;
                // The names result is only logged; the edited name was already sent by
                // saveChanges.
                case InputRegistrationInfoFragment.CODE_REQUEST_SET_NAMES:
                    prefs = new Prefs();
                    Log.d("TAG_TAG_TAG", data.toString());
                    break;
            }
        }
    }

    /**
     * Called on view creation and by mProfileUpdateReceiver, so each step must cope with running
     * again on views that are already filled.
     */
    private void loadProfileSettings() {
        Log.d("///////////////////////////", "loadProfileSettings()");
        loadFullNameAndPhone();
        loadAndShowAvatar();
        loadNotificationSettings();
    }

    private void loadFullNameAndPhone() {
        mFirstName = mPrefs.getFirstName();
        mLastName = mPrefs.getLastName();
        // Both names go into one field separated by a space, e.g. Ann and Lee show as Ann Lee.
        mFullnameEditView.setText(mFirstName + " " + mLastName);
        mMyPhone.setText(mPrefs.getPhoneNumber());
    }

    /**
     * init checked state of checkboxes and their listeners in order to save users changes
     */
    private void loadNotificationSettings() {
        // Checked states are set before the listeners attach, so the first load does not write
        // back. On a later reload the existing listeners fire and store the value just read. Each
        // toggle is saved immediately, outside editing mode.
        mIsSoundEnabledView.setChecked(mPrefs.isSoundEnabled());
        mIsVibrationEnabledView.setChecked(mPrefs.isVibrationEnabled());
        mIsSoundEnabledView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setSoundEnabled(isChecked);
            }
        });
        mIsVibrationEnabledView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.setVibrationEnabled(isChecked);
            }
        });
    }

    private void loadAndShowAvatar() {
        mAvatar = mPrefs.getAvatar();

        // With no stored avatar URL the image from the layout stays. Otherwise the picture is
        // cropped and rounded by ImageCropAndRound at 113 by 113.
        if (!TextUtils.isEmpty(mAvatar)) {
            mAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);
            if (!TextUtils.isEmpty(mAvatar)) {
                Picasso.with(getActivity())
                        .load(mAvatar)
                        .transform(new ImageCropAndRound(113, 113))
                        .into(mAvatarView);
            }
        }

        // The click opens the camera-or-gallery dialog whether or not an avatar exists.
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadAvatarDialog(R.string.upload_your_profile_photo);
            }
        });
    }

    private void startEditing() {
        mIsEditing = true;
        // Refresh the menu so that save and cancel replace edit.
        getActivity().invalidateOptionsMenu();
        mFullnameEditView.setEnabled(true);
        mFullnameEditView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mFullnameEditView, InputMethodManager.SHOW_IMPLICIT);
        // Selecting the whole text lets the first keystroke replace the current name, e.g. all 7
        // characters of Ann Lee.
        mFullnameEditView.setSelection(0, mFullnameEditView.getText().toString().length());
    }

    private void finishEditing() {
        mIsEditing = false;
        // mIsEditing is cleared before the menu refresh so that onPrepareOptionsMenu shows edit
        // again. saveChanges reads the field before it is disabled.
        getActivity().invalidateOptionsMenu();
        saveChanges();
        mFullnameEditView.setSelection(0);
        mFullnameEditView.setEnabled(false);
    }

    /**
     * Sends nothing to OneToOneService; the typed text stays in the field until
     * loadProfileSettings runs again.
     */
    private void cancelEditing() {
        mIsEditing = false;
        mFullnameEditView.setSelection(0);
        getActivity().invalidateOptionsMenu();
        mFullnameEditView.setEnabled(false);
    }

    private void saveChanges() {
        // The whole field goes out as the first name with an empty last name, tagged with
        // InputRegistrationInfoFragment.CODE_REQUEST_SET_NAMES. For example, Ann Lee is sent as
        // first name Ann Lee and last name empty.
        String firstName = mFullnameEditView.getText().toString();
        OneToOneService.setMyNames(firstName, "", InputRegistrationInfoFragment.CODE_REQUEST_SET_NAMES, this);
    }

    /**
     * After recreation mIsEditing comes from the saved bundle, so this re-enables the field and
     * the keyboard for an edit that was in progress.
     */
    private void initViews() {
        // show edit view if we were in editing mode before
        if (mIsEditing) {
            startEditing();
        }
    }

    /**
     * Item 0 of R.array.attach_photo_items starts the camera and item 1 the gallery picker; any
     * other index just cancels the dialog. Each path ends in onActivityResult with the matching
     * request code.
     */
    public void showUploadAvatarDialog(int title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(R.array.attach_photo_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        attachCameraPhoto(CODE_REQUEST_PHOTO_FROM_CAMERA);
                        break;
                    case 1:
                        attachGalleryPhoto(CODE_REQUEST_PHOTO_FROM_GALLERY);
                        break;
                    default:
                        dialog.cancel();
                        break;
                }
            }
        });
        builder.show();
    }

    private void attachCameraPhoto(final int code) {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The path is stored before starting so onActivityResult can find the photo. When no
            // file can be generated, the camera starts without EXTRA_OUTPUT and
            // mCurrentPicturePath keeps its previous value. Start failures, such as no camera app,
            // are only logged.
            File image = DeviceUtil.generatePicturePath();
            if (image != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                mCurrentPicturePath = image.getAbsolutePath();
            }
            startActivityForResult(takePictureIntent, code);
        } catch (Exception ex) {
            Log.e("1to1-error", ex.getMessage());
        }
    }

    private void attachGalleryPhoto(final int code) {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            // ACTION_PICK with an image MIME type lets a gallery app return a content Uri in the
            // result data; start failures are only logged.
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, code);
        } catch (Exception ex) {
            Log.e("1to1-error", ex.getMessage());
        }
    }

    /**
     * Callers pass either a file path or a content Uri, with null for the other;
     * DeviceUtil.getPath resolves the pair into the argument handed to uploadAvatarFile.
     */
    protected void uploadPhoto(String path, Uri uri) {
        OneToOneService.uploadAvatarFile(getActivity(), DeviceUtil.getPath(path, uri));
    }

    private void setupLanguagesSpinner(View view) {
        // Set up the language selection spinner.
        final ArrayAdapter<CharSequence> spinnerAdapter =
                ArrayAdapter.createFromResource(getActivity(), R.array.language_list, android.R.layout.simple_spinner_dropdown_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) view.findViewById(R.id.languages_spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions must follow the order of R.array.language_list and mirror
                // getSelectedLanguage. A position past 7 falls back to English, and each selection
                // is written to Prefs at once.
                switch (position) {
                    case 0: saveLanguage(Settings.LANGUAGES.ENGLISH); break;
                    case 1: saveLanguage(Settings.LANGUAGES.RUSSIAN); break;
                    case 2: saveLanguage(Settings.LANGUAGES.SPANISH); break;
                    case 3: saveLanguage(Settings.LANGUAGES.GERMAN); break;
                    case 4: saveLanguage(Settings.LANGUAGES.UKRAINIAN); break;
                    case 5: saveLanguage(Settings.LANGUAGES.ARABIC); break;
                    case 6: saveLanguage(Settings.LANGUAGES.TURKISH); break;
                    case 7: saveLanguage(Settings.LANGUAGES.FRENCH); break;
                    default: saveLanguage(Settings.LANGUAGES.ENGLISH); break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Shows the stored language; an unknown value maps to position 0.
        spinner.setSelection(getSelectedLanguage());
    }

    /**
     * Inverse of the spinner mapping: e.g. a stored Settings.LANGUAGES.GERMAN returns 3, and any
     * language not listed stays at 0, English.
     */
    private int getSelectedLanguage() {
        int result = 0;
        String lang = mPrefs.getLanguage();
        if (lang.equals(Settings.LANGUAGES.ENGLISH)) {
            result = 0;
        } else if (lang.equals(Settings.LANGUAGES.RUSSIAN)) {
            result = 1;
        } else if (lang.equals(Settings.LANGUAGES.SPANISH)) {
            result = 2;
        } else if (lang.equals(Settings.LANGUAGES.GERMAN)) {
            result = 3;
        } else if (lang.equals(Settings.LANGUAGES.UKRAINIAN)) {
            result = 4;
        } else if (lang.equals(Settings.LANGUAGES.ARABIC)) {
            result = 5;
        } else if (lang.equals(Settings.LANGUAGES.TURKISH)) {
            result = 6;
        } else if (lang.equals(Settings.LANGUAGES.FRENCH)) {
            result = 7;
        }
        return result;
    }

    private void saveLanguage(String language) {
        mPrefs.setLanguage(language);
    }

    private void registerBroadcastReceivers() {
        // register broadcast receiver for avatar upload events
        IntentFilter filter = new IntentFilter("upload_avatar");
        filter.addAction("upload_avatar_progress");
        filter.addAction("start_upload_avatar");
        filter.addAction("upload_avatar_progress");
        filter.addAction("upload_avatar_result");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration goes through the activity, so unregisterBroadcastReceivers must unregister
        // through getActivity() as well.
        getActivity().registerReceiver(mUploadAvatarReceiver, filter);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ACTION_PROFILE_INFO_UPDATED);
        filter2.addCategory(Intent.CATEGORY_DEFAULT);

        getActivity().registerReceiver(mProfileUpdateReceiver, filter2);
    }

    private void unregisterBroadcastReceivers() {
        getActivity().unregisterReceiver(mUploadAvatarReceiver);
        getActivity().unregisterReceiver(mProfileUpdateReceiver);
    }

    @Override
    public void onAvatarUploadStarted(String avatarFileName) {
        // Shows the local file as a preview and resets the progress bar to 0 before progress
        // updates arrive; an empty file name leaves both unchanged.
        mAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (!TextUtils.isEmpty(avatarFileName)) {
            Picasso.with(getActivity())
                    .load(new File(avatarFileName))
                    .transform(new ImageCropAndRound(113, 113))
                    .into(mAvatarView);
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(0);
        }
    }

    @Override
    public void onAvatarUploadProgressUpdate(int progress) {
        // The value is applied as is, so it must lie within the bar's maximum.
        mProgress.setProgress(progress);
    }

    @Override
    public void onAvatarUploadError() {
        // Progress is reset and the bar is hidden but still takes up its space (INVISIBLE), then a
        // Crouton alert is shown over the activity.
        mProgress.setProgress(0);
        mProgress.setVisibility(View.INVISIBLE);
        Crouton.showText(getActivity(), "Error while uploading avatar", Style.ALERT);
    }

    @Override
    public void onAvatarUploadResult(String avatarUrl, Exception error) {
        // Hides the bar entirely (GONE) and stores the returned URL in Prefs so later loads use
        // it. A non-empty URL replaces the local preview with the remote image.
        mProgress.setVisibility(View.GONE);
        mPrefs.setAvatar(avatarUrl);
        mAvatarView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Picasso.with(getActivity())
                    .load(avatarUrl)
                    .transform(new ImageCropAndRound(113, 113))
                    .into(mAvatarView);
        }
    }
}
