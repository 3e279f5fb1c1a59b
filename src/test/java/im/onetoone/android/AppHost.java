/*
 * One instance serves one test. The constructor starts the local messenger server and prepares the
 * Robolectric device. until and idle advance the main looper and the started services while the
 * app's own threads run, and signIn, open and follow drive the app from outside. Started services
 * are built on their first start and kept, so a later start reaches the same instance. shutdown
 * stops them and then the server.
 */
package im.onetoone.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import im.onetoone.android.host.ContactsProviderStub;
import im.onetoone.android.host.MediaStoreStub;
import im.onetoone.android.host.MessengerServer;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.settings.Prefs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part for tests and the start: registers the contacts and media-store stand-ins,
 * gives the media player the raw sounds, runs the services that the app starts, opens the
 * activities that it starts and idles the main looper while background threads work.
 */
public class AppHost {
    /**
     * The application Robolectric created for the running test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written as the device's ANDROID_ID and given to the server at registration, so both sides
     * carry the same id.
     */
    public static final String DEVICE_ID = "9774d56d682e549c";
    public final MessengerServer server = new MessengerServer();
    /**
     * Controllers keyed by service class name, one per class, so repeated starts reach the same
     * running service.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * Start ids increase across all services; the first start gets 1.
     */
    private int mStartId;

    public AppHost() {
        try {
            server.start();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        // Android's default TLS socket factory needs the device's own Conscrypt; the JVM's stands in
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        // Content queries to these two authorities are answered by the stub providers.
        Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // a device has an id; Robolectric leaves it empty
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // on SDK 35 background data is always allowed; Robolectric starts with it off
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
        for (int raw : new int[] {R.raw.sent, R.raw.received, R.raw.sms, R.raw.taptaptap, R.raw.virtual_break}) {
            // Each sound gets a 100 ms duration and no preparation delay; ShadowMediaPlayer
            // rejects a data source it has no info for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(
                    "android.resource://" + app.getPackageName() + "/" + raw)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /** Runs the main looper and the started services until the condition holds (10 s at most). */
    public void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling first lets the condition see what the looper and the services did since
                // the last check.
                idle();
                if (condition.call()) return;
                // Time is checked after the condition, so a condition that turns true on the last
                // pass still passes.
                if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Assertion failures pass through unwrapped, the timeout's own included; other
            // exceptions from the condition become RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Idles the main looper and delivers each recorded startService to its running service. */
    @SuppressWarnings("unchecked")
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each recorded start is taken in turn, so starts a service makes while handling an
        // earlier one are served too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Start intents must be explicit, because the component supplies the class to build.
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = mServices.get(component.getClassName());
            try {
                if (controller == null) {
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                    // The first start creates the service, running onCreate, before
                    // onStartCommand, as the system does.
                    controller = Robolectric.buildService(cls, intent).create();
                    mServices.put(component.getClassName(), controller);
                } else {
                    // A later start hands its new intent to the existing service.
                    controller.withIntent(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            controller.startCommand(0, ++mStartId);
            // Idling after each start lets the service's posted work run before the next start
            // arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Registers the number on the server, keeps it in Prefs as registration does, starts the service, waits until connected. */
    public MessengerServer.User signIn(String phone) {
        MessengerServer.User me = server.register(phone, "Ivan", "Petrov", DEVICE_ID);
        new Prefs().setPhoneNumber(phone);
        OneToOneService.start(phone, app);
        // Blocks through until, so it fails after 10 s if the state never reaches 2.
        until(() -> OneToOneService.getState() == 2);
        return me;
    }

    /** The activity's fragment of that class (a tab of the main screen, say), or null. */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> cls) {
        // Returns the first added fragment of the class.
        for (Fragment f : activity.getFragmentManager().getFragments()) if (cls.isInstance(f)) return cls.cast(f);
        return null;
    }

    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = mServices.get(cls.getName());
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Stops the running services, as the system does when the process ends. */
    public void shutdown() {
        // the process's end takes its XMPP connection along; left here, it would reconnect into
        // the next test and broadcast its states there
        final OneToOneService oneToOne = service(OneToOneService.class);
        if (oneToOne != null) {
            // The app's own stop request lets the service end itself, and the wait then checks for
            // that.
            OneToOneService.stop(app);
            until(() -> shadowOf(oneToOne).isStoppedBySelf());
        }
        // Destroying runs each service's onDestroy. Clearing the map means a later start builds a
        // fresh service.
        for (ServiceController<? extends Service> controller : mServices.values()) controller.destroy();
        mServices.clear();
        idle();
        // The server stops last, after the services connected to it are gone.
        server.stop();
    }

    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup drives the activity through create, start, resume and visible; idling then
        // delivers any services it started.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Whether the view or one under it shows this text (a crouton is added to the activity's window). */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        // Searches the view tree depth-first; only an exact whole-text match counts.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Whether a crouton stands on the activity: Crouton adds its view to the content frame, beside the layout. */
    public static boolean showsCrouton(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 1;
    }

    /** The file that a camera app writes the photo of this capture intent to: its output's path in the media store. */
    public File cameraOutput(Intent capture) {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The media-store row behind EXTRA_OUTPUT gives the file path, and try-with-resources
        // closes the cursor.
        try (Cursor c = app.getContentResolver().query(output, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            return new File(c.getString(0));
        }
    }

    /** Opens the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Taking the intent removes it from the shadow's record, so each call consumes one started
        // activity.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Only the class name is compared; the opened activity receives the intent itself, extras
        // included.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return open(expected, next);
    }
}
