/*
 * Drives the last registration screen, where the user picks an avatar photo and enters a first and
 * last name. Picking opens a dialog that starts the camera or the gallery, and the result comes
 * back in onActivityResult. There the image is rotated by its EXIF orientation, scaled, cropped
 * square, shown in the avatar view and written to a file that PhotoUploadService uploads. Upload
 * progress arrives through a broadcast receiver registered only between onResume and onPause,
 * which calls the listener methods here. The Done button sends the names through OneToOneService,
 * and a successful result stores them, marks the user registered and opens the main activity.
 */
package im.onetoone.android.onetoone.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.todddavies.components.progressbar.ProgressWheel;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;
import im.onetoone.android.gui_helpers.RoundedAvatarDrawable;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.receivers.UploadPhotoReceiver;
import im.onetoone.android.onetoone.receivers.UploadResultListener;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.services.PhotoUploadService;
import im.onetoone.android.onetoone.util.DeviceUtil;
import im.onetoone.android.onetoone.util.IOUtil;
import im.onetoone.android.settings.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class InputRegistrationInfoFragment extends VisibleFragment implements UploadResultListener {

    private static final int CODE_START_SERVICE = 1;

    private Prefs mPrefs;

    /**
     * Both keys hold the same string, so the path written by onSaveInstanceState is the one
     * onCreate reads back.
     */
    private static final String CURRENT_PICTURE_PATH = "picture_path";
    private static final String OUTSTATE_CURRENT_PICTURE_PATH = "picture_path";

    private static final String TAG = "RegistrationFragment";

    /**
     * These views are set by ButterKnife.inject in onViewCreated and are null before it.
     */
    @InjectView(R.id.iv_avatar)
    ImageView mAvatarView;

    @InjectView(R.id.pw_progress)
    ProgressWheel mProgressView;

    @InjectView(R.id.et_logged_user_first_name)
    EditText mFirstNameView;

    @InjectView(R.id.et_logged_user_last_name)
    EditText mLastNameView;

    @InjectView(R.id.btn_done)
    Button btnDone;

    private static final int CODE_REQUEST_PHOTO_FROM_CAMERA = 77771;
    private static final int CODE_REQUEST_PHOTO_FROM_GALLERY = 77772;
    /**
     * Passed to OneToOneService.setMyNames in saveName, and the same code is the one
     * onActivityResult handles to store the names or show the error.
     */
    public static final int CODE_REQUEST_SET_NAMES = 77773;

    /**
     * File the camera was told to write to; it is saved in the instance state so it is still known
     * when the result arrives in a recreated fragment.
     */
    private String mCurrentPicturePath;

    /**
     * Created in onCreate with this fragment as its listener; it is registered with the activity
     * only while the fragment is resumed.
     */
    protected UploadPhotoReceiver mUploadPhotoReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new Prefs();

        // The service is started with the stored phone number every time the fragment is created,
        // before the saved state is read.
        OneToOneService.start(mPrefs.getPhoneNumber(), CODE_START_SERVICE, getActivity());

        Log.d(TAG, "onCreate() called");

        if (savedInstanceState != null) {
            mCurrentPicturePath = savedInstanceState.getString(CURRENT_PICTURE_PATH);
        } else {
            mCurrentPicturePath = null;
        }

        mUploadPhotoReceiver = new UploadPhotoReceiver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(OUTSTATE_CURRENT_PICTURE_PATH, mCurrentPicturePath);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registration_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before the listeners below are attached, since both listeners use
        // the injected fields.
        ButterKnife.inject(this, view);

        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachPhotoDialog(R.string.upload_your_profile_photo);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the receiver is registered once per resume; unregistering a
        // receiver that was never registered would throw.
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK and RESULT_CANCELED are handled, and other result codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_REQUEST_PHOTO_FROM_CAMERA:
                    // Uses the path stored by attachCameraPhoto, because the camera writes to that
                    // file and the intent data is not read here.
                    DeviceUtil.addMediaToGallery(mCurrentPicturePath);
                    uploadPhoto(mCurrentPicturePath, null, "upload_avatar");
                    break;
                case CODE_REQUEST_PHOTO_FROM_GALLERY:
                    if (data != null) {
                        // A gallery pick gives only a content URI, so the path argument is null.
                        uploadPhoto(null, data.getData(), "upload_avatar");
                    }
                    break;
                case CODE_REQUEST_SET_NAMES:
                    Log.d( "TAG_TAG_TAG", data.toString() );
                    // The names are read back from the result extras and stored before the main
                    // activity starts.
                    String firstName = data.getStringExtra("im.onetoone.android.services.1to1.FIRST_NAME");
                    String lastName = data.getStringExtra("im.onetoone.android.services.1to1.LAST_NAME");

                    mPrefs.setFirstName( firstName );
                    mPrefs.setLastName( lastName );

                    startMainActivity();

                    break;
            }
        } else if(resultCode == Activity.RESULT_CANCELED) {
            switch(requestCode) {
                case CODE_REQUEST_SET_NAMES:
                    // A cancelled names request shows its error in a centred crouton with this
                    // custom style; other cancelled requests show nothing.
                    Style alert = new Style.Builder()
                            .setBackgroundColor(R.color.crouton_black)
                            .setTextColor(R.color.white)
                            .setHeight(144)
                            .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
                            .build();
                    // When data is null or has no extras, "Unknown error" is shown.
                    try {
                        Bundle b = data != null ? data.getExtras() : null;
                        String s = (b!=null) ?  b.getString("im.onetoone.android.services.1to1.ERROR_MESSAGE") : "Unknown error";

                        Crouton.makeText(getActivity(), s, alert).show();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    break;
            }
        }
    }

    private void registerBroadcastReceivers() {
        // The first action is the same string uploadPhoto sets on the service intent; the other
        // two carry start and progress updates.
        IntentFilter filter = new IntentFilter("upload_avatar");
        filter.addAction("im.onetoone.android.AVATAR_UPLOAD_START");
        filter.addAction("im.onetoone.android.AVATAR_UPLOAD_PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        getActivity().registerReceiver(mUploadPhotoReceiver, filter);
    }

    private void unregisterBroadcastReceivers() {
        getActivity().unregisterReceiver(mUploadPhotoReceiver);
    }

    public void showAttachPhotoDialog(int title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        builder.setItems(R.array.attach_photo_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is the camera and item 1 the gallery, following the order of
                // R.array.attach_photo_items; any other index just closes the dialog.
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

    @Override
    public void onAvatarUploadResult(String avatarUrl, Exception exception) {
        // The progress wheel is hidden whether the upload succeeded or failed; only a failure
        // shows a message.
        mProgressView.setVisibility(View.GONE);

        if (exception != null) {
            Crouton.showText(getActivity(), exception.getMessage(), Style.ALERT);
        }
    }

    @Override
    public void onAvatarUploadError() {
    }

    @Override
    public void onAvatarUploadProgressUpdate(int progress) {
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.setProgress(progress);
    }

    @Override
    public void onAvatarUploadStarted(String filePath) {
        // Progress is reset before the wheel is shown, so a value left over from an earlier upload
        // does not appear.
        mProgressView.setProgress(0);
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void attachCameraPhoto(int action) {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File image = DeviceUtil.generatePicturePath();
            // With no generated file the camera gets no EXTRA_OUTPUT, and mCurrentPicturePath
            // keeps its previous value.
            if (image != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                mCurrentPicturePath = image.getAbsolutePath();
            }
            startActivityForResult(takePictureIntent, action);
        } catch (Exception e) {
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            Log.e("1to1-error", e.getMessage());
        }
    }

    private void attachGalleryPhoto(int action) {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            // Restricts the picker to images of any subtype.
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, action);
        } catch (Exception e) {
            Crouton.showText(getActivity(), e.getMessage(), Style.ALERT);
            Log.e("1to1-error", e.getMessage());
        }
    }


    protected void uploadPhoto(String path, Uri uri, String action) {

        // The file is rescaled before the service starts, so the upload reads the processed image:
        // the camera's file is overwritten, a gallery photo is kept and the copy goes to a new file.
        String avatarPath = scaleRotateAndUpdateAvatarView(DeviceUtil.getPath(path, uri), uri != null);
        // The service receives the processed file under "extra_path" and the action string the
        // receiver filter listens for.
        Intent intent = new Intent(getActivity(), PhotoUploadService.class);
        intent.setAction(action);
        intent.putExtra("extra_path", avatarPath);

        getActivity().startService(intent);
    }

    /**
     * Returns the path of the processed file; on an IOException it returns filePath unchanged.
     */
    private String scaleRotateAndUpdateAvatarView(String filePath, boolean toNewFile) {
        try {
            ExifInterface exif = new ExifInterface(filePath);

            Matrix matrix = new Matrix();
            String orientationString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing orientation tag is treated as "0", which is ORIENTATION_UNDEFINED and
            // gives no rotation.
            if (TextUtils.isEmpty(orientationString)) {
                orientationString = "0";
            }
            int orientation = Integer.parseInt(orientationString);
            int angle = 0;
            // Flip-vertical maps to a 180 degree turn; orientation values not listed here, such as
            // the horizontal flip, leave angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    angle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    angle = 0;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    angle = 180;
            }

            matrix.setRotate(angle);

            Bitmap originalAvatar = BitmapFactory.decodeFile(filePath);
            // Width is fixed at 600 and height kept in proportion with integer math: a 3000x4000
            // photo becomes 600x800 and a 4000x3000 one becomes 600x450.
            Bitmap scaledAvatar = Bitmap.createScaledBitmap(originalAvatar, 600, originalAvatar.getHeight() *
                    600 / originalAvatar.getWidth(), false);
            // Cropping comes before rotating, so the bitmap is already square, for example 600x800
            // cropped to 600x600, and a 90 or 270 degree turn leaves its size unchanged.
            Bitmap croppedAvatar = cropCenterBitmap(scaledAvatar);

            Bitmap rotatedScaledAvatar = Bitmap.createBitmap(croppedAvatar, 0, 0,
                    croppedAvatar.getWidth(), croppedAvatar.getHeight(), matrix, true);

            RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(rotatedScaledAvatar);
            mAvatarView.setImageDrawable(avatarDrawable);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            rotatedScaledAvatar.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] scaledData = bos.toByteArray();

            // A square JPEG at quality 100 replaces the file at filePath, or goes to a new file.
            File target = toNewFile ? DeviceUtil.generatePicturePath() : new File(filePath);
            IOUtil.writeFile(target, scaledData);
            return target.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Cuts the largest centred square. For landscape or square input the side is the height and
     * the x offset is width/2 - height/2, so 600x450 gives x=75 and a 450x450 result. For portrait
     * input the side is the width and the y offset is height/2 - width/2, so 600x800 gives y=100.
     */
    private Bitmap cropCenterBitmap(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );

        } else {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    private void saveName() {

        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();

        // First name is checked before last name, so only one error shows at a time, and either
        // empty field stops the request.
        if (TextUtils.isEmpty(firstName)) {
            Crouton.showText(getActivity(), getString(R.string.error_empty_first_name), Style.ALERT);
            return;
        } else if (TextUtils.isEmpty(lastName)) {
            Crouton.showText(getActivity(), getString(R.string.error_empty_last_name), Style.ALERT);
            return;
        }

        // The reply comes back to onActivityResult under CODE_REQUEST_SET_NAMES.
        OneToOneService.setMyNames(firstName, lastName, CODE_REQUEST_SET_NAMES, this);
    }

    private void startMainActivity() {
        // The status is saved before the launch; the new-task and clear-task flags remove this
        // screen, so back does not return to registration.
        mPrefs.setRegistrationStatus(Prefs.Const.REG_STATUS_REGISTERED);

        Intent newActivity = new Intent(getActivity(), OneToOneActivity.class);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(newActivity);
    }
}
