/*
 * Launches the app under Robolectric on a 360 by 640 dp screen, with native graphics so
 * screenshots hold real pixels. It first starts StandInServer on the port of the
 * "vikazimut.server" setting. Then it opens the package's launcher activity and follows each
 * activity of the app's own package that a screen starts, up to ten screens. For each screen it
 * prints the title, visible texts and any showing dialog, and saves PNGs. The server is stopped
 * whatever happens.
 */
package fr.weldelia.vikazimut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import standin.StandInServer;

/**
 * The start command's host: it does what Android does to start the app, and no more. It starts
 * the stand-in server at the address the app is given, launches the activity the manifest declares as
 * launcher, lets the main looper run, starts each activity the app itself asks for, and for each
 * screen prints its title and visible texts and writes a screenshot under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * The cap ends the run even if the activities keep starting one another.
     */
    private static final int MAX_SCREENS = 10;
    private final File _screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // The build gives the app its server address in the "vikazimut.server" setting.
        String address = System.getProperty("vikazimut.server");
        StandInServer server = new StandInServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)),
                new File("stubs/data"), new File("target/stand-in"));
        System.out.println("Stand-in server: " + server.start());
        try {
            Application application = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(intent, 0);
            // The first activity in this package that answers MAIN with the LAUNCHER category is
            // opened; the list must not be empty.
            intent.setClassName(application, launchers.get(0).activityInfo.name);
            // show returns null when a screen starts nothing of the app's own, which ends the loop
            // early.
            for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
                intent = show(screen, intent);
            }
        } finally {
            server.stop();
        }
    }

    /** Runs one activity until it starts another one (returned) or stays put. */
    @SuppressWarnings("unchecked")
    private Intent show(int screen, Intent intent) throws Exception {
        // The next activity's class is loaded by name and taken through create, start and resume
        // as a real launch would.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Intent next = null;
        // Each of up to 50 rounds moves the looper clock 100 ms, so a screen is watched for at
        // most 5 s of its own time. The 20 ms real sleep lets background threads post their work
        // back to the looper.
        for (int step = 0; step < 50 && next == null; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== Screen " + screen + ": " + type.getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
        write(activity.getWindow().getDecorView(), screen + "-" + type.getSimpleName());
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
            write(dialog.getWindow().getDecorView(), screen + "-" + type.getSimpleName() + "-dialog");
        }
        if (next == null) return null;
        System.out.println("   -> starts " + next);
        // An intent with no component, or one aimed at another package, ends the run after it is
        // printed.
        boolean ownActivity = next.getComponent() != null
                && next.getComponent().getPackageName().equals(activity.getPackageName());
        return ownActivity ? next : null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        // Empty texts are skipped, and line breaks become " / " so each text stays on one output
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   | " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private void write(View view, String name) throws IOException {
        // A view that was never laid out has zero size, and a bitmap cannot be created with zero
        // width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        _screens.mkdirs();
        File file = new File(_screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }
}
