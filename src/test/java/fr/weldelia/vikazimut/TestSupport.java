/*
 * Holds the helpers the tests share. A single StandInServer serves the whole JVM. Helpers move the
 * main looper's clock, alone or until a condition holds. Others copy a course's files where the
 * app reads them, drop the database between tests, and read or click dialogs and views. The map
 * directory must be set before any file name is asked for.
 */
package fr.weldelia.vikazimut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server on 127.0.0.1 (the app is pointed at it by the
 * "vikazimut.server" setting before any of its classes is loaded), waiting on the main looper,
 * and the files a downloaded map leaves on the phone.
 */
public final class TestSupport {
    /**
     * Shared by every test in the JVM, and null while no server runs.
     */
    private static StandInServer server;

    private TestSupport() {
    }

    /**
     * Starts the stand-in once per JVM on the port of the "vikazimut.server" setting, which the
     * build passes to the test JVM so that the app reads it before any test runs.
     */
    public static synchronized void startServer() throws IOException {
        startServer(new File("stubs/data"));
    }

    /** Starts the stand-in on the given data, unless one is running. */
    public static synchronized void startServer(File data) throws IOException {
        // A running server is kept and the given data ignored, so the first caller decides which
        // data is served.
        if (server != null) return;
        String address = System.getProperty("vikazimut.server");
        server = new StandInServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)),
                data, new File("target/stand-in-test"));
        server.start();
    }

    public static synchronized void stopServer() {
        if (server != null) server.stop();
        // Cleared so that the next startServer builds a new server.
        server = null;
    }

    /**
     * Lets the main looper run for 10 ms of its clock: with frames paused, what is posted "now"
     * runs only once the clock moves.
     */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The ten seconds are wall-clock time, not looper time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper always runs one step before the first check, even when the condition
            // already holds.
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in time");
            try {
                // The real sleep gives background threads, such as calls to the server, time to
                // post back; an interrupt becomes a test failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, or null. */
    public static Intent nextStartedActivity() {
        // Read from the application's shadow, so activities started from any context are seen;
        // each call consumes one entry.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sets the storage root as the splash screen does, and puts course {@code id}'s files there. */
    public static void installMap(long id) throws IOException {
        // The root must be set first, since the file name getters below build their paths under
        // it.
        VikAzimutApplication.createMapDirectoryName(RuntimeEnvironment.getApplication().getFilesDir().toString());
        File course = new File("stubs/data/courses/" + id);
        copy(new File(course, "course.xml"), VikAzimutApplication.getXmlFileName(id));
        copy(new File(course, "course.kml"), VikAzimutApplication.getKmlFileName(id));
        copy(new File(course, "map.png"), VikAzimutApplication.getImageFileName(id));
    }

    private static void copy(File from, String to) throws IOException {
        File target = new File(to);
        // Parent folders are made because a fresh files directory has none.
        target.getParentFile().mkdirs();
        // A file left by an earlier test is overwritten.
        Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The database is one per process, but each test has a new application: forget the previous
     * test's instance.
     */
    public static void resetDatabase() throws ReflectiveOperationException {
        // The field is private, so it is reached by reflection, and its name must match
        // AppDatabaseSingleton's.
        Field instance = fr.weldelia.vikazimut.database.AppDatabaseSingleton.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        Object database = instance.get(null);
        // The old database is closed before it is dropped, so its connection to the file is
        // released.
        if (database != null) ((fr.weldelia.vikazimut.database.AppDatabaseSingleton) database).close();
        instance.set(null, null);
    }

    /** Every text the latest dialog shows, joined with " | ", or "" when none is showing. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, gives the empty string.
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder text = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** Texts of the shown views under {@code view}, joined with " | ". */
    public static String texts(View view) {
        StringBuilder text = new StringBuilder();
        collectTexts(view, text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        // Any TextView counts, buttons and edit fields included. Empty texts still add a
        // separator, and every text, the last one too, is followed by " | ".
        if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The first view of the given type under {@code view}, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first: the view itself, then each child subtree in order.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest dialog. */
    public static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Framework and AppCompat dialogs use different AlertDialog classes, and any other dialog
        // type fails the cast.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Half a second of looper time lets the click's posted work and the dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The activity's configuration turned a quarter: the other orientation, width and height swapped. */
    public static Configuration turned(Activity activity) {
        Configuration current = activity.getResources().getConfiguration();
        Configuration turned = new Configuration(current);
        // Any orientation other than portrait, undefined included, becomes portrait.
        turned.orientation = current.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // A 360 by 640 dp portrait screen becomes 640 by 360 dp landscape; every other setting is
        // copied unchanged.
        turned.screenWidthDp = current.screenHeightDp;
        turned.screenHeightDp = current.screenWidthDp;
        return turned;
    }

    public static void finish(Activity activity) {
        activity.finish();
        // idle runs everything already due on the main looper, so the work that finish posts is
        // done before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
