package fr.weldelia.vikazimut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server on 127.0.0.1 (the app is pointed at it by the
 * "vikazimut.server" setting before any of its classes is loaded), waiting on the main looper,
 * and the files a downloaded map leaves on the phone.
 */
public final class TestSupport {
    private static StandInServer server;
    private static int port;

    private TestSupport() {
    }

    /** Starts the stand-in once per JVM and points the app at it. */
    public static synchronized void startServer() throws IOException {
        if (server != null) return;
        String address = System.getProperty("vikazimut.server");
        port = address == null ? 0 : Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        server = new StandInServer(port, new File("stubs/data"), new File("target/stand-in-test"));
        address = server.start();
        port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        System.setProperty("vikazimut.server", address);
    }

    public static synchronized void stopServer() {
        server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sets the storage root as the splash screen does, and puts course {@code id}'s files there. */
    public static void installMap(long id) throws IOException {
        VikAzimutApplication.createMapDirectoryName(RuntimeEnvironment.getApplication().getFilesDir().toString());
        File course = new File("stubs/data/courses/" + id);
        copy(new File(course, "course.xml"), VikAzimutApplication.getXmlFileName(id));
        copy(new File(course, "course.kml"), VikAzimutApplication.getKmlFileName(id));
        copy(new File(course, "map.png"), VikAzimutApplication.getImageFileName(id));
    }

    private static void copy(File from, String to) throws IOException {
        File target = new File(to);
        target.getParentFile().mkdirs();
        Files.copy(from.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The database is one per process, but each test has a new application: forget the previous
     * test's instance.
     */
    public static void resetDatabase() throws ReflectiveOperationException {
        Field instance = fr.weldelia.vikazimut.database.AppDatabaseSingleton.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        Object database = instance.get(null);
        if (database != null) ((fr.weldelia.vikazimut.database.AppDatabaseSingleton) database).close();
        instance.set(null, null);
    }

    public static void finish(Activity activity) {
        activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
