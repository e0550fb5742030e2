/*
 * Runs the app from its launcher activity inside Robolectric, using native graphics, for about
 * eight seconds of real time, and records each screen it reaches. Once a second, start checks for
 * an activity that the front one started within the app; if there is one, it saves the front
 * screen, then builds and shows the next. After the last second it saves whatever is in front.
 * show renders the decor view, with any showing dialog over it, into a PNG under target and prints
 * the visible texts.
 */
package com.calvezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine (see README): the host's part, with Robolectric as the host.
 * The stand-in backend must be running. The runner creates the Application; this opens the
 * launcher as a user does (and any screen of the app it opens in turn), lets it run, saves each
 * screen's window as target/screenshot-N-Name.png and prints the texts on it. Not a test: surefire runs it
 * only when asked (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The application already exists at this point; only the activity is built here.
        Activity front = open(launch);
        int screen = 1;
        for (int second = 0; second < 8; second++) {
            run(Duration.ofSeconds(1));
            // getNextStartedActivity removes the intent it returns, so each start is seen only
            // once; starts into other packages are dropped.
            Intent next = shadowOf(front).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(front.getPackageName())) {
                // The screen is saved before it is replaced, so each screen is recorded as it
                // looked when it started the next one.
                show(front, screen++);
                front = open(next);
            }
        }
        show(front, screen);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // setup takes the activity through create, start and resume and makes it visible.
        // asSubclass throws if the component class isn't an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Saves the screen (with a dialog over it, if one shows) and prints its texts. */
    private static void show(Activity activity, int screen) throws Exception {
        View content = activity.getWindow().getDecorView();
        // The latest dialog may belong to an earlier screen, so only a dialog that is still
        // showing is drawn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View over = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        // Sizes of zero, before layout, become 1 px because createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        content.draw(canvas);
        if (over != null) {
            // Dims the screen behind the dialog by half, then centres the dialog window on it.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((content.getWidth() - over.getWidth()) / 2f, (content.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        // The target directory must already exist, because FileOutputStream doesn't create
        // directories.
        File file = new File("target/screenshot-" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(content);
        if (over != null) {
            System.out.println(" Dialog:");
            printTexts(over);
        }
    }

    /** Lets the main thread and the app's background work run for this long. */
    private static void run(Duration duration) throws InterruptedException {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            // idleFor advances the paused main looper's clock by 50 ms and runs whatever falls
            // due. The real sleep gives background threads wall-clock time to answer, so eight
            // seconds here take about eight real seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void printTexts(View view) {
        // Hidden views and all their descendants are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
