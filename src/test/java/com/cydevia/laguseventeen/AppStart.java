/*
 * Runs the whole app under Robolectric without a device. The launcher class is found by reflection
 * from the package manager's launch intent and built through setup. After each step, Host.run
 * delivers the service starts the screen made, so the dumped rows and player fields show what the
 * services answered.
 */
package com.cydevia.laguseventeen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): launches the launcher screen of the manifest as Android would, with
 * Host in the host's place, prints what the screen shows, plays the first track, prints it again
 * and writes target/screen.png. Its name matches no test pattern, so plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume and makes the window visible, so the views are laid
        // out before they are read.
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The screen's service starts and binds made during setup only take effect once Host
        // delivers them.
        host.run();
        print(activity);

        // The click goes through the screen's own listener; the following run routes whatever it
        // started to AudioService.
        activity.findViewById(R.id.play).performClick();
        host.run();
        print(activity);

        final View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor's size; createBitmap rejects a zero width or height.
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and try-with-resources closes the file
        // even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: target/screen.png");
    }

    private static void print(final Activity activity) {
        System.out.println("== " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows attached as children are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total) + "]  "
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play") + " shown");
    }

    private static String text(final View parent, final int id) {
        // Throws if the id is absent under the parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
