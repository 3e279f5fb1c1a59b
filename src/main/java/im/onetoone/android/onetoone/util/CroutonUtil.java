/*
 * Builds the three connection-status banners, each shown for the given Activity with the same
 * white text, status height and centred layout. The banners differ only in background colour,
 * message string and display time. Call show on the returned Crouton to display it.
 */
package im.onetoone.android.onetoone.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import im.onetoone.android.R;

/**
 * Colour resource ids are passed straight to Style.Builder, so lint's resource-as-colour warning
 * is suppressed for the class.
 */
@SuppressLint("ResourceAsColor")
public class CroutonUtil {

    public static Crouton makeConnectingCrouton(Activity activity) {
        // Duration is in milliseconds, so this banner stays for half a second.
        final Configuration config = new Configuration.Builder()
                .setDuration(500)
                .build();

        // The style embeds the configuration, so the duration travels with the style into
        // makeText.
        final Style style = new Style.Builder()
                .setBackgroundColor(R.color.croutonConnecting)
                .setTextColor(R.color.white)
                .setHeightDimensionResId(R.dimen.status_crouton_height)
                .setConfiguration(config)
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER)
                .build();

        return Crouton.makeText(activity, activity.getString(R.string.status_connecting), style);
    }

    public static Crouton makeConnectedCrouton(Activity activity) {
        final Configuration config = new Configuration.Builder()
                .setDuration(500)
                .build();

        final Style style = new Style.Builder()
                .setBackgroundColor(R.color.croutonConnected)
                .setTextColor(R.color.white)
                .setHeightDimensionResId(R.dimen.status_crouton_height)
                .setConfiguration(config)
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER)
                .build();

        return Crouton.makeText(activity, activity.getString(R.string.status_connected), style);
    }

    public static Crouton makeNoInternetCrouton(Activity activity) {
        // Shown for 2000 ms, four times as long as the connecting and connected banners.
        final Configuration config = new Configuration.Builder()
                .setDuration(2000)
                .build();

        final Style style = new Style.Builder()
                .setBackgroundColor(R.color.croutonError)
                .setTextColor(R.color.white)
                .setHeightDimensionResId(R.dimen.status_crouton_height)
                .setConfiguration(config)
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER)
                .build();

        return Crouton.makeText(activity, activity.getString(R.string.status_no_internet_connection), style);
    }

}
