/*
 * Drives the settings tab of the main activity under Robolectric, using the server replacement,
 * application and looper helpers that AppHost provides. openSettings registers the account on the
 * server and seeds the stored number, name and last tab. It then starts the service and waits for
 * it before opening the activity, so each test begins on the settings tab of a signed-in user. The
 * first test covers editing, cancelling and saving the name through the options menu, and checks
 * that the sound, vibration and language controls are written to Prefs and restored after
 * reopening. The second test sends a sideways camera photo through the avatar flow and checks the
 * file, the server, Prefs and the avatar view.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.receivers.UploadAvatarReceiver;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.settings.Prefs;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * AppHost is shut down in tearDown after every test, so no service or server work carries over
     * into the next test.
     */
    private final AppHost host = new AppHost();
    /**
     * Prefs is used directly on both sides: setup writes the stored profile, and the assertions
     * read back what the screen saved.
     */
    private final Prefs prefs = new Prefs();

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** A signed-in user on the main screen's settings tab. */
    private OneToOneActivity openSettings() {
        // The server has to know the account before the service starts, because the service signs
        // in with this number; the server user looked up later in these tests is the one this call
        // creates.
        host.server.register("+79160000001", "Ivan", "Petrov", AppHost.DEVICE_ID);
        prefs.setPhoneNumber("+79160000001");
        prefs.setFirstName("Ivan");
        prefs.setLastName("Petrov");
        // Per the helper's description, tab index 2 makes the activity open on its settings tab.
        prefs.setLastTabIndex(2);
        OneToOneService.start("+79160000001", host.app);
        // Blocks until the service reports state 2, so the activity only opens once start-up has
        // got that far.
        host.until(() -> OneToOneService.getState() == 2);
        return host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
    }

    @Test
    public void nameIsEditedAndSwitchesAndLanguageAreKept() {
        OneToOneActivity activity = openSettings();
        EditText name = (EditText) activity.findViewById(R.id.et_logged_user_fullname);
        // The name field shows the stored first and last names joined by a single space.
        assertEquals("Ivan Petrov", name.getText().toString());
        assertEquals("+79160000001", ((TextView) activity.findViewById(R.id.tv_my_phone_number)).getText().toString());

        // Edit enables the field and cancel disables it again; no started service afterwards means
        // the discarded text was never sent.
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_settings);
        assertTrue(name.isEnabled());
        name.setText("Foo Bar");
        shadowOf(activity).clickMenuItem(R.id.menu_item_cancel_changes);
        assertFalse(name.isEnabled());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // On save the field is disabled at once, but the write happens asynchronously, so the test
        // polls Prefs; the whole edited text is expected as the first name both locally and on the
        // server.
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_settings);
        name.setText("Ivan Sidorov");
        shadowOf(activity).clickMenuItem(R.id.menu_item_save_changes);
        assertFalse(name.isEnabled());
        host.until(() -> "Ivan Sidorov".equals(prefs.getFirstName()));
        assertEquals("Ivan Sidorov", host.server.user("m79160000001").firstName);

        ((CheckBox) activity.findViewById(R.id.cb_sounds)).performClick();
        ((CheckBox) activity.findViewById(R.id.cb_vibration)).performClick();
        ((Spinner) activity.findViewById(R.id.languages_spinner)).setSelection(1);
        // Runs the pending main-looper work so the listeners' writes reach Prefs; each click
        // toggles its box, so sound ends up on and vibration off, and spinner position 1 is stored
        // as "rus".
        host.idle();
        assertTrue(prefs.isSoundEnabled());
        assertFalse(prefs.isVibrationEnabled());
        assertEquals("rus", prefs.getLanguage());
        // A new activity instance has fresh views, so these checks prove the controls are restored
        // from Prefs and not carried over from the old screen.
        activity = host.open(OneToOneActivity.class, new Intent(host.app, OneToOneActivity.class));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_sounds)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_vibration)).isChecked());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.languages_spinner)).getSelectedItemPosition());
    }

    @Test
    public void cameraPhotoIsUprightedUploadedAndShownAsTheAvatar() throws Exception {
        OneToOneActivity activity = openSettings();
        host.server.user("m79160000001").lastName = "Sidorova";   // changed elsewhere: the profile reload shows it
        activity.findViewById(R.id.iv_logged_user_avatar).performClick();
        // The first item of the avatar-source dialog must start an image-capture intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // cameraOutput gives the file the capture intent asks the camera to write; the test writes
        // a JPEG there as a camera would.
        String path = host.cameraOutput(camera).getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {   // a 40x20 photo taken turned by 90 degrees
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(path);
        // Tagging the 40x20 image as rotated by 90 degrees means an upright copy must be 20 wide
        // and 40 tall, which the bounds check below expects.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // The receiver records the progress view's visibility at the moment the upload-started
        // broadcast arrives, which proves the spinner is shown while the upload runs.
        final View progress = activity.findViewById(R.id.pw_progress);
        final List<Integer> atStart = new ArrayList<>();
        IntentFilter started = new IntentFilter(UploadAvatarReceiver.ACTION_UPLOAD_AVATAR_STARTED);
        started.addCategory(Intent.CATEGORY_DEFAULT);
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                atStart.add(progress.getVisibility());
            }
        }, started);
        // Returning RESULT_OK with no data starts processing; the photo is already at the output
        // path, so the result needs nothing else.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        final ImageView avatar = (ImageView) activity.findViewById(R.id.iv_logged_user_avatar);
        // Every poll advances the main looper by 300 ms so delayed image loading can finish; the
        // wait ends only when the link is stored, the progress view is hidden and the avatar has a
        // drawable.
        host.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));   // Picasso's batching delay
            return !prefs.getAvatar().isEmpty() && progress.getVisibility() == View.GONE && avatar.getDrawable() != null;
        });

        assertEquals(View.VISIBLE, (int) atStart.get(0));
        BitmapFactory.Options upright = new BitmapFactory.Options();
        // With inJustDecodeBounds only the dimensions are read, and 20 by 40 shows the file on
        // disk was rewritten upright rather than just displayed rotated.
        upright.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, upright);
        assertEquals(20, upright.outWidth);
        assertEquals(40, upright.outHeight);
        String link = host.server.user("m79160000001").avatar;
        assertTrue(link.startsWith("http://cdn-abc.media.example/photo/m79160000001/"));
        // The link stored on the server after the upload must be the same one saved in Prefs.
        assertEquals(link, prefs.getAvatar());
        assertEquals(113, avatar.getDrawable().getIntrinsicWidth());
        // The last name was changed only on the server, so seeing it here shows the avatar flow
        // reloads the profile from the server.
        assertEquals("Ivan Sidorova", ((EditText) activity.findViewById(R.id.et_logged_user_fullname)).getText().toString());
    }
}
