/*
 * Runs ActivityMain under Robolectric through JUnit and prints the action bar title, any activity
 * it started, any open dialog fragments and the list rows, then saves the drawn window as a PNG.
 * The main method drives JUnit directly so the test can run as a plain program. The test idles the
 * main looper before reading state. It draws frames after the back press so the screen settles
 * before the rows are read and the image is saved.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, in Robolectric: prints what the main screen shows and saves it
 * to target/start.png. Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // The @RunWith annotation makes JUnit run this class through RobolectricTestRunner, even
        // from a plain main method.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit code is 0 only when every test passed, so a calling script can check the
        // result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Idling runs work posted during setup, such as fragment transactions, so the reads below
        // see the settled state.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Returns null when the activity started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null)
            System.out.println("Started: " + started.getComponent().getClassName());
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof android.support.v4.app.DialogFragment)
                System.out.println("Dialog: " + f.getClass().getSimpleName());
        }

        // The drawer opens by itself on a first launch; the user closes it. Robolectric draws no
        // frames by itself, and the drawer moves only while it is drawn.
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view laid out by setup and reused for every frame, so
        // it keeps only the last frame.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        activity.onBackPressed();
        // Thirty 16 ms steps advance about 480 ms of looper time, with a draw after each step.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(bitmap));
        }

        ListView list = (ListView) activity.findViewById(R.id.list);
        System.out.println("Rows: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView builds a fresh row for each index, visible on screen or
            // not.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tv_title)).getText());
        }

        // The path is relative to the working directory, and opening it fails if the target
        // directory does not exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
