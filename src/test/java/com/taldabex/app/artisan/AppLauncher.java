/*
 * Starts one activity inside Robolectric from a plain main method, follows each activity that
 * screen starts by itself over five seconds of fake time, and saves a PNG of the last one's
 * window. main hands the activity class and the output path to the sandboxed test through system
 * properties, since JUnitCore creates Session itself and takes no arguments. Session.launch reads
 * those properties back and drives the main looper. main then turns the JUnit result into the
 * process exit status.
 */
package com.taldabex.app.artisan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: boots Robolectric, launches the manifest's launcher activity through
 * NailApplication, follows the screens it opens by itself (through the guide on a first run), and writes a screenshot of the last one.
 * The backend replacement must be running (server.url, default http://127.0.0.1:8000/api/).
 *
 *   mvn -q test-compile antrun:run@launch   (writes target/launch.png)
 */
public final class AppLauncher {

    public static void main(String[] args) {
        // The first argument must be a fully qualified Activity class name, or Class.forName in
        // launch fails the run; with no arguments the welcome page is started.
        System.setProperty("launch.activity", args.length > 0 ? args[0] : PPWelcomePageActivity.class.getName());
        System.setProperty("launch.png", args.length > 1 ? args[1] : "target/launch.png");
        // Keeps a value already given with -D and otherwise sets "false", so a command-line option
        // always wins.
        System.setProperty("robolectric.usePreinstrumentedJars",
                System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when the test passed, so a script can check whether the launch
        // worked.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h1000dp") // a tall phone: the home tab down to its recommended products
    public static class Session {
        /**
         * Reads the properties that main set; the unchecked casts rely on every class named there
         * being an Activity.
         */
        @Test
        @SuppressWarnings("unchecked")
        public void launch() throws Exception {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(System.getProperty("launch.activity"));
            // setup() takes the activity through create, start, resume and visible, so its first
            // posts are already queued on the main looper.
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            // Follow what the screen opens by itself (splash → guide or tabs) for a few seconds.
            for (int i = 0; i < 50; i++) {
                // Fifty rounds of 100 ms make five seconds of fake time; the 20 ms real sleep
                // gives network threads time to post their replies between rounds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // Fires at most once, at round ten (one second of fake time), and only if the
                // guide is the current activity by then; the pager goes to its third page before
                // the button is tapped.
                if (activity instanceof PPGuideActivity && i == 10) { // a first run: page through the guide, tap go
                    ((ViewPager) activity.findViewById(R.id.guide_viewpager)).setCurrentItem(2);
                    activity.findViewById(R.id.guide_btn).performClick();
                }
                // Each started intent is taken off the queue, so each start is followed once; an
                // intent without a component is not followed.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // Built from the started intent itself, so the new activity sees the same
                    // extras it would have received in the app.
                    activity = Robolectric.buildActivity(
                            (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                            .setup().get();
                }
            }
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the screen set by the
            // @Config qualifiers; NATIVE graphics mode makes draw() produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(System.getProperty("launch.png"))) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("launched " + activity.getClass().getName() + " in "
                    + activity.getApplication().getClass().getName() + ", png=" + System.getProperty("launch.png"));
        }
    }
}
