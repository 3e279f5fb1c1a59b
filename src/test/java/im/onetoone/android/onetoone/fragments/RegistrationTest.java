/*
 * Walks the sign-up flow screen by screen: phone entry, SMS code, and profile info with an avatar.
 * Each screen is opened with the state the step before it would have stored. The registration
 * status in Prefs is 0 before the number is accepted, 1 once a code is sent, 2 once the code
 * registers the number, and 3 once the main screen may open. Most tests check both the activity
 * started next and that status. Digits go in through the on-screen keypad, and answers, errors and
 * uploads come from the host's server. Tests wait on conditions rather than fixed delays.
 */
package im.onetoone.android.onetoone.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import im.onetoone.android.AppHost;
import im.onetoone.android.R;
import im.onetoone.android.gui_helpers.RoundedAvatarDrawable;
import im.onetoone.android.onetoone.activities.InputPhoneActivity;
import im.onetoone.android.onetoone.activities.InputRegistrationInfoActivity;
import im.onetoone.android.onetoone.activities.InputSmsConfimationActivity;
import im.onetoone.android.onetoone.activities.OneToOneActivity;
import im.onetoone.android.onetoone.helpers.network.DuduIMApi;
import im.onetoone.android.onetoone.helpers.network.HttpFetcher;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.onetoone.services.PhotoUploadService;
import im.onetoone.android.settings.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String PHONE = "+79160000001";
    /**
     * Keypad button ids indexed by the digit each one types, so KEYS[7] is the id of the 7 key.
     */
    private static final int[] KEYS = {R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4,
            R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};
    private final AppHost host = new AppHost();
    /**
     * Used both to set up the state a screen starts from and to read back what the screens stored.
     */
    private final Prefs prefs = new Prefs();

    @After
    public void tearDown() {
        host.shutdown();
    }

    private static void type(Activity screen, String digits) {
        // c - '0' turns a digit character into its index, so any non-digit character would index
        // outside KEYS.
        for (char c : digits.toCharArray()) screen.findViewById(KEYS[c - '0']).performClick();
    }

    /** Waits for the screen to start another one and gives the name of that activity. */
    private String next(Activity screen) {
        // Peeks so that nothing is consumed while waiting, then takes the intent so a later call
        // sees only later starts.
        host.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /** Whether a text (a crouton's, say) shows anywhere in the screen's window. */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    private void waitFor(Activity screen, String text) {
        // Polls the whole decor view, so texts shown outside the activity's content view, such as
        // croutons, are found too.
        host.until(() -> shows(screen.getWindow().getDecorView(), text));
    }

    /**
     * Sets up the state phone entry leaves behind: the number stored, status 1, and a code
     * requested from the server directly, so host.server.codeFor(phone) has a code to give.
     */
    private InputSmsConfimationActivity codeScreenFor(String phone) throws Exception {
        prefs.setPhoneNumber(phone);
        prefs.setRegistrationStatus(1);
        new DuduIMApi().confirmPhoneNumber(phone, host.app);
        return host.open(InputSmsConfimationActivity.class, null);
    }

    @Test
    public void phoneEntrySendsTheNumberAndGoesOnToTheCode() {
        InputPhoneActivity screen = host.open(InputPhoneActivity.class, null);
        // Backspace is pressed on the empty field first; the value asserted below shows it removed
        // nothing.
        screen.findViewById(R.id.btn_backspace).performClick();
        // Twelve digits, then one backspace that drops the trailing 5, leaving 79160000001 after
        // the plus sign.
        type(screen, "791600000015");
        screen.findViewById(R.id.btn_backspace).performClick();
        assertEquals(PHONE, ((TextView) screen.findViewById(R.id.phoneInput)).getText().toString());
        // The number is already stored as typed, before Next is pressed.
        assertEquals(PHONE, prefs.getPhoneNumber());
        screen.findViewById(R.id.buttonNextPage).performClick();
        assertEquals(InputSmsConfimationActivity.class.getName(), next(screen));
        assertEquals(1, prefs.getRegistrationStatus());
        assertNotNull(host.server.codeFor(PHONE));
    }

    @Test
    public void phoneEntryClosedBeforeTheAnswerStillKeepsTheNumberForTheCodeScreen() {
        // Built directly rather than through the host, so the test can pause, stop and destroy it
        // by hand.
        ActivityController<InputPhoneActivity> controller = Robolectric.buildActivity(InputPhoneActivity.class).setup();
        type(controller.get(), "79160000001");
        controller.get().findViewById(R.id.buttonNextPage).performClick();
        // The screen is gone before the server answers, yet the request still completes and the
        // status and number are kept.
        controller.pause().stop().destroy();
        host.until(() -> prefs.getRegistrationStatus() == 1);
        assertEquals(PHONE, prefs.getPhoneNumber());
    }

    @Test
    public void smsCodeRegistersTheNumberAndGoesOnToProfileInfo() throws Exception {
        InputSmsConfimationActivity screen = codeScreenFor(PHONE);
        // Typing the whole code is enough; no submit button is pressed.
        type(screen, host.server.codeFor(PHONE));
        assertEquals(InputRegistrationInfoActivity.class.getName(), next(screen));
        assertEquals(2, prefs.getRegistrationStatus());
        assertNotNull(host.server.user("m79160000001"));
        // A newly registered number has the hello-to-friends flag set.
        assertTrue(prefs.shouldSendHelloToFriends());
    }

    @Test
    public void phoneEntryShowsARefusalAndStaysButGoesOnWithACodePending() throws Exception {
        InputPhoneActivity screen = host.open(InputPhoneActivity.class, null);
        // Next with nothing typed is sent on, and the server's refusal appears in the window.
        screen.findViewById(R.id.buttonNextPage).performClick();
        waitFor(screen, "The number must be \"+\" and digits: +");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(0, prefs.getRegistrationStatus());

        // Back from the code screen, then Next again while the first code is still pending
        InputSmsConfimationActivity code = codeScreenFor(PHONE);
        // Going back returns to phone entry and resets the status to 0.
        code.findViewById(R.id.btn_back).performClick();
        assertEquals(InputPhoneActivity.class.getName(), next(code));
        assertEquals(0, prefs.getRegistrationStatus());
        screen = host.open(InputPhoneActivity.class, null);
        // Next is pressed without typing anything, while the code requested by codeScreenFor is
        // still pending, and the flow still moves on to the code screen.
        screen.findViewById(R.id.buttonNextPage).performClick();
        assertEquals(InputSmsConfimationActivity.class.getName(), next(screen));
        assertEquals(1, prefs.getRegistrationStatus());
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndAKnownNumberGoesToTheMainScreen() throws Exception {
        // Registered with this host's device id, so the number is already known to the server.
        host.server.register(PHONE, "Ivan", "Petrov", AppHost.DEVICE_ID);
        InputSmsConfimationActivity screen = codeScreenFor(PHONE);
        String right = host.server.codeFor(PHONE);
        // Chooses four digits certain to differ from the right code.
        type(screen, right.equals("0000") ? "1111" : "0000");
        waitFor(screen, "Wrong confirmation code");
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Four backspaces clear the four wrong digits before the right code is typed.
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.btn_backspace).performClick();
        type(screen, right);
        // A known number skips profile info and goes straight to the main screen with status 3.
        assertEquals(OneToOneActivity.class.getName(), next(screen));
        assertEquals(3, prefs.getRegistrationStatus());
    }

    /**
     * Sets up profile entry: the server already holds the user with the given names, and the
     * status is 2, as after a correct code.
     */
    private InputRegistrationInfoActivity profileScreen(String first, String last) {
        host.server.register(PHONE, first, last, AppHost.DEVICE_ID);
        prefs.setPhoneNumber(PHONE);
        prefs.setRegistrationStatus(2);
        return host.open(InputRegistrationInfoActivity.class, null);
    }

    /** A JPEG of 400x800 at that path. */
    private static File photo(File file) throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Tapping the avatar opens a chooser whose item 1 leads to the pick intent; the result then
     * hands back the file's URI as a gallery choice would.
     */
    private void pickFromGallery(Activity screen, File file) {
        screen.findViewById(R.id.iv_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void done(Activity screen, String first, String last) {
        ((EditText) screen.findViewById(R.id.et_logged_user_first_name)).setText(first);
        ((EditText) screen.findViewById(R.id.et_logged_user_last_name)).setText(last);
        screen.findViewById(R.id.btn_done).performClick();
    }

    @Test
    public void profileInfoSendsTheNamesThroughTheServiceAndOpensTheMainScreen() {
        InputRegistrationInfoActivity screen = profileScreen("", "");
        // Waits until the service reports state 2 and the server sees the user online, so the
        // names go through a live connection.
        host.until(() -> OneToOneService.getState() == 2 && host.server.online("m79160000001"));
        done(screen, "", "Petrov");
        waitFor(screen, screen.getString(R.string.error_empty_first_name));
        // Moves the looper clock five seconds so the first crouton is gone and the next wait
        // cannot match an old message.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the crouton's time is up
        done(screen, "Ivan", "");
        waitFor(screen, screen.getString(R.string.error_empty_last_name));
        done(screen, "Ivan", "Petrov");
        assertEquals(OneToOneActivity.class.getName(), next(screen));
        assertEquals(3, prefs.getRegistrationStatus());
        // The names are kept both in Prefs and on the server.
        assertEquals("Ivan Petrov", prefs.getFirstName() + " " + prefs.getLastName());
        assertEquals("Ivan Petrov", host.server.user("m79160000001").firstName + " " + host.server.user("m79160000001").lastName);
    }

    @Test
    public void profileInfoShowsTheServersRefusal() {
        InputRegistrationInfoActivity screen = profileScreen("", "");
        // The first name is a single space rather than empty. The refusal text is waited for,
        // after which no screen opens and the status stays at 2.
        done(screen, " ", "Petrov");
        waitFor(screen, "A first name is required");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, prefs.getRegistrationStatus());
    }

    @Test
    public void aCameraPhotoIsCroppedShownRoundAndUploadedAsTheAvatar() throws Exception {
        InputRegistrationInfoActivity screen = profileScreen("Ivan", "Petrov");
        final View wheel = screen.findViewById(R.id.pw_progress);
        final List<Integer> wheelAtProgress = new ArrayList<>();
        // The receiver records the progress wheel's visibility at each upload progress broadcast.
        IntentFilter filter = new IntentFilter(PhotoUploadService.ACTION_UPLOAD_AVATAR_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wheelAtProgress.add(wheel.getVisibility());
            }
        }, filter);
        screen.findViewById(R.id.iv_avatar).performClick();
        // Item 0 of the chooser starts the camera intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        host.idle();
        // Opening the camera alone must show no crouton.
        assertFalse(AppHost.showsCrouton(screen));
        // The 400x800 JPEG is written to the output file the camera intent names, before the
        // result comes back.
        File photo = photo(host.cameraOutput(camera));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Waits until the server stores an avatar and the progress wheel is hidden again.
        host.until(() -> host.server.user("m79160000001").avatar != null && wheel.getVisibility() == View.GONE);
        assertTrue(wheelAtProgress.contains(View.VISIBLE));
        Bitmap uploaded = BitmapFactory.decodeFile(photo.getPath());
        // The file at the camera path has been replaced by a 600x600 square, and those exact bytes
        // are what the server serves back.
        assertEquals(600, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        assertTrue(((ImageView) screen.findViewById(R.id.iv_avatar)).getDrawable() instanceof RoundedAvatarDrawable);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), new HttpFetcher().getUrlBytes(new URL(host.server.user("m79160000001").avatar)));
    }

    @Test
    public void aGalleryPhotoStaysAsItIsAndItsSquareCopyIsUploaded() throws Exception {
        InputRegistrationInfoActivity screen = profileScreen("Ivan", "Petrov");
        File picked = photo(new File(host.app.getCacheDir(), "gallery.jpg"));
        byte[] original = Files.readAllBytes(picked.toPath());
        pickFromGallery(screen, picked);
        host.until(() -> host.server.user("m79160000001").avatar != null);
        // The gallery file stays byte for byte as it was; only the uploaded copy is 600 pixels
        // high.
        assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
        byte[] uploaded = new HttpFetcher().getUrlBytes(new URL(host.server.user("m79160000001").avatar));
        assertEquals(600, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getHeight());
    }

    @Test
    public void anAvatarUploadThatCannotSignInReportsItsEndOnce() throws Exception {
        // The server is stopped before the screen opens, so the upload service cannot sign in.
        host.server.stop();
        InputRegistrationInfoActivity screen = profileScreen("Ivan", "Petrov");
        pickFromGallery(screen, photo(new File(host.app.getCacheDir(), "gallery.jpg")));
        // Waits until the upload service exists and has stopped itself.
        host.until(() -> host.service(PhotoUploadService.class) != null && shadowOf(host.service(PhotoUploadService.class)).isStoppedBySelf());
        int finished = 0;
        // Counts the end-of-upload broadcasts; exactly one must be sent even though the upload
        // failed.
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            if (PhotoUploadService.ACTION_UPLOAD_AVATAR.equals(broadcast.getAction())) finished++;
        }
        assertEquals(1, finished);
    }
}
