/*
 * Launches StartActivity under Robolectric with native graphics and reads the screen it routes to
 * from the next started intent. It opens that screen through the host, prints its visible texts
 * and renders its decor view into a 480 by 800 PNG under target/. The host is built before
 * anything is launched. Its shutdown sits in finally, so it runs even when opening, drawing or
 * writing fails.
 */
package im.onetoone.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.onetoone.android.onetoone.activities.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host. Starts the server replacement and the contacts stand-in,
 * launches StartActivity, follows it to the screen it routes to, prints that screen's texts and
 * writes a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        try {
            // setup() runs create, start and resume. StartActivity itself only starts the next
            // screen, so the route is read from the intent it started.
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            android.content.Intent next = shadowOf(start).getNextStartedActivity();
            // asSubclass throws if the routed component is not an Activity, so the run fails
            // instead of opening something else.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = host.open(screen, next);
            System.out.println("Screen: " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            // Drawing needs a measure and layout pass with exact sizes first; without it the decor
            // view keeps zero size and the bitmap stays empty.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if
            // target/ does not exist there.
            File png = new File("target/" + screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            host.shutdown();
        }
    }

    /**
     * Depth-first walk. Returning on any view that is not VISIBLE (INVISIBLE or GONE) also skips
     * its whole subtree, and TextViews with empty text print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
