/*
 * Tests the map choice screen against a local test server that setUp starts and tearDown stops.
 * Map files are kept under xml, kml and img folders of the app's files directory. The list must
 * come from the server and be cached in map_list.json. It must be reordered by distance once a
 * location arrives, and stored files of maps the server no longer lists must be deleted. With no
 * server the screen falls back to the cache or closes. Row buttons toggle download, cancel and
 * delete. Tapping a downloaded map parses its KML and starts the course activity that matches the
 * course_mode extra.
 */
package fr.weldelia.vikazimut.mapchoice;

import static fr.weldelia.vikazimut.TestSupport.clickDialogButton;
import static fr.weldelia.vikazimut.TestSupport.dialogText;
import static fr.weldelia.vikazimut.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.TestSupport;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.course.SportModeCourseActivity;
import fr.weldelia.vikazimut.course.WalkModeCourseActivity;
import fr.weldelia.vikazimut.map.ControlPoint;
import fr.weldelia.vikazimut.map.OrienteeringMap;

@RunWith(RobolectricTestRunner.class)
public class MapChoiceActivityTest {
    private final Application _application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        VikAzimutApplication.createMapDirectoryName(_application.getFilesDir().toString());
        // The three folders are created so downloads and the obsolete-map file below have a place
        // to be written.
        for (String folder : new String[]{"xml", "kml", "img"}) new File(_application.getFilesDir(), folder).mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    /**
     * The course mode is passed as the course_mode extra exactly as given, and setup() runs the
     * screen through create, start and resume.
     */
    private MapChoiceActivity start(String mode) {
        Intent intent = new Intent(_application, MapChoiceActivity.class).putExtra("course_mode", mode);
        return Robolectric.buildActivity(MapChoiceActivity.class, intent).setup().get();
    }

    private static ListView list(MapChoiceActivity activity) {
        return activity.findViewById(R.id.listview_map);
    }

    private static View row(MapChoiceActivity activity, int position) {
        ListView list = list(activity);
        // Each call builds a fresh row view with no recycled view, so it reflects the proxy's
        // current state rather than what the ListView last drew.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(MapChoiceActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static MapProxy proxy(MapChoiceActivity activity, int position) {
        return (MapProxy) list(activity).getAdapter().getItem(position);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the disconnected case changes anything; passing true leaves the default network in
        // place.
        if (!connected) shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void mapListComesFromTheServerIsCachedSortedByDistanceAndCleansObsoleteMaps() throws Exception {
        // The server lists 1 and 12: map 2 is no longer listed, though its id is part of 12
        File obsolete = new File(VikAzimutApplication.getXmlFileName(2));
        // A single byte suffices, because only the file's existence is checked later.
        Files.write(obsolete.toPath(), new byte[]{1});
        shadowOf(_application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A runner leaves a first screen, then its list arrives (request code 0)
        Intent intent = new Intent(_application, MapChoiceActivity.class).putExtra("course_mode", "Sport Mode'");
        // An empty list handed to an already destroyed screen must neither crash nor disturb the
        // next screen, which must still get both maps.
        Robolectric.buildActivity(MapChoiceActivity.class, intent).setup().pause().stop().destroy().get()
                .handlePositiveInputServerResponse(0, new JSONArray());
        MapChoiceActivity activity = start("Sport Mode'");

        // The server reply comes asynchronously, so the row count is awaited rather than read at
        // once.
        waitFor(() -> list(activity).getCount() == 2);
        assertEquals("Park sprint", rowText(activity, 0, R.id.text_map_name));
        assertEquals("Length: 1372 m", rowText(activity, 0, R.id.text_map_length));
        // Before any location is known, the distance text stays empty.
        assertEquals("", rowText(activity, 0, R.id.text_map_distance));
        String cache = new String(Files.readAllBytes(new File(_application.getFilesDir(), "map_list.json").toPath()));
        assertTrue(cache.contains("\"name\":\"Forest walk\""));
        assertTrue(((TextView) activity.findViewById(R.id.memory_usage)).getText().toString().startsWith("Maps stored: "));
        // The cleanup of map 2 finishes separately from the list display, so its effect is awaited
        // on its own.
        waitFor(() -> !obsolete.exists());

        // Once a location is simulated, the list is sorted again. Forest walk becomes the nearer
        // map and moves to row 0, and its distance is shown in km to one decimal.
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        shadowOf((LocationManager) _application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(paris);
        waitFor(() -> "Forest walk".equals(proxy(activity, 0).getName()));
        assertEquals("Distance: 0.7 km", rowText(activity, 0, R.id.text_map_distance));
        assertEquals("Park sprint", proxy(activity, 1).getName());
    }

    @Test
    public void emptyServerListShowsTheNoMapDialog() throws Exception {
        // The default server is replaced by one serving an empty directory, so the screen reaches
        // a server that has no course.
        TestSupport.stopServer();
        File empty = Files.createTempDirectory("no-course").toFile();
        TestSupport.startServer(empty);
        MapChoiceActivity activity = start("Sport Mode'");
        waitFor(() -> dialogText().contains(_application.getString(R.string.network_but_no_stored_map_error_message)));
    }

    @Test
    public void serverDownUsesTheCachedListAndNoCacheClosesTheScreen() throws Exception {
        TestSupport.stopServer();
        // With no server and no cache file yet, the error dialog appears, and its positive button
        // closes the screen.
        MapChoiceActivity first = start("Sport Mode'");
        waitFor(() -> dialogText().contains(_application.getString(R.string.no_network_and_no_stored_map_error_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());

        // The cache is written by hand with one map. The count is read without waiting, so with
        // the network down the cached list must be in place once setup() returns, together with a
        // toast about using it.
        Files.write(new File(_application.getFilesDir(), "map_list.json").toPath(),
                "[{\"id\":2,\"name\":\"Forest walk\",\"length\":1709,\"latitude\":48.86,\"longitude\":2.344}]".getBytes());
        setNetwork(false);
        MapChoiceActivity second = start("Sport Mode'");
        assertEquals(1, list(second).getCount());
        assertEquals("Forest walk", proxy(second, 0).getName());
        assertEquals(_application.getString(R.string.server_connection_error_use_memorized_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelDeleteAndDownloadError() throws Exception {
        MapChoiceActivity activity = start("Sport Mode'");
        waitFor(() -> list(activity).getCount() == 2);
        File[] files = {new File(VikAzimutApplication.getXmlFileName(1)), new File(VikAzimutApplication.getKmlFileName(1)),
                new File(VikAzimutApplication.getImageFileName(1))};

        // The first tap on a map that is not stored starts a download, and the proxy reports
        // downloading at once.
        row(activity, 0).findViewById(R.id.mapDownloadButton).performClick();
        assertTrue(proxy(activity, 0).isDownloading());
        waitFor(() -> proxy(activity, 0).isDownloaded());
        for (File file : files) assertTrue(file.getName(), file.isFile());
        // Progress 100 and an enabled row mark a finished download whose row can now be tapped to
        // start a course.
        assertEquals(100, proxy(activity, 0).getDownloadProgress());
        assertTrue(row(activity, 0).findViewById(R.id.layout_map_item).isEnabled());

        // A tap on a downloaded map deletes all three of its files.
        row(activity, 0).findViewById(R.id.mapDownloadButton).performClick();
        for (File file : files) assertFalse(file.getName(), file.exists());
        assertFalse(proxy(activity, 0).isDownloaded());

        View button = row(activity, 0).findViewById(R.id.mapDownloadButton);
        // Two quick taps start and then cancel a download. Idling, sleeping 300 ms for background
        // work and idling again lets the cancellation settle, after which no file may remain.
        button.performClick();
        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(proxy(activity, 0).isDownloading());
        assertFalse(proxy(activity, 0).isDownloaded());
        for (File file : files) assertFalse(file.getName(), file.exists());

        // The image cannot be written: the error is shown and nothing is left
        files[2].mkdirs();
        row(activity, 0).findViewById(R.id.mapDownloadButton).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(files[2].getPath()));
        assertFalse(proxy(activity, 0).isDownloading());
        for (File file : files) assertFalse(file.getName(), file.exists());

        // The first screen is finished before the offline case, in which the cached list names map
        // 99, which the server cannot supply. The download must fail with a toast naming the data
        // URL for id 99 and leave no xml file.
        TestSupport.finish(activity);
        Files.write(new File(_application.getFilesDir(), "map_list.json").toPath(),
                "[{\"id\":99,\"name\":\"Lost course\",\"length\":1000,\"latitude\":48.86,\"longitude\":2.344}]".getBytes());
        // The server is stopped so the screen loads the cached list, then restarted before the tap
        // so the download request reaches it.
        TestSupport.stopServer();
        MapChoiceActivity offline = start("Sport Mode'");
        waitFor(() -> list(offline).getCount() == 1);
        TestSupport.startServer();
        row(offline, 0).findViewById(R.id.mapDownloadButton).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("/index.php/data/99/"));
        assertFalse(proxy(offline, 0).isDownloading());
        assertFalse(proxy(offline, 0).isDownloaded());
        assertFalse(new File(VikAzimutApplication.getXmlFileName(99)).exists());
    }

    @Test
    public void tappingADownloadedMapOpensTheCourseOfTheChosenMode() throws Exception {
        // Map 1 is stored before the screen opens, so its row is already marked downloaded.
        TestSupport.installMap(1);
        // A KML file longer than the parser's first read
        File kml = new File(VikAzimutApplication.getKmlFileName(1));
        // The padding goes before GroundOverlay, so the overlay data needed by the bounding-box
        // checks lies past it.
        String padded = new String(Files.readAllBytes(kml.toPath())).replace("<GroundOverlay>", "<description>" + "x".repeat(20000) + "</description><GroundOverlay>");
        Files.write(kml.toPath(), padded.getBytes());
        // Each pair holds a course_mode value and the class of the activity it must start.
        String[][] modes = {{"Sport Mode'", SportModeCourseActivity.class.getName()}, {"Walk Mode", WalkModeCourseActivity.class.getName()}};
        for (String[] mode : modes) {
            MapChoiceActivity activity = start(mode[0]);
            waitFor(() -> list(activity).getCount() == 2 && proxy(activity, 0).isDownloaded());
            row(activity, 0).findViewById(R.id.layout_map_item).performClick();

            Intent course = shadowOf(activity).getNextStartedActivity();
            assertEquals(mode[1], course.getComponent().getClassName());
            OrienteeringMap map = course.getParcelableExtra("selectedMap");
            assertEquals(1, map.getId());
            assertEquals("Park sprint", map.getName());
            assertEquals(5, map.getControlPointsCount());
            assertEquals("S1", map.getControlPoint(0).getName());
            assertEquals("F1", map.getControlPoint(4).getName());
            // Writing the last control point to a Parcel and reading it back checks that
            // ControlPoint survives parceling on its own, not only inside the map.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(map.getControlPoint(4), 0);
            parcel.setDataPosition(0);
            assertEquals("F1", parcel.<ControlPoint>readParcelable(ControlPoint.class.getClassLoader()).getName());
            assertEquals(49.205, map.getBoundingBox().north, 1e-9);
            assertEquals(-0.375, map.getBoundingBox().west, 1e-9);
            assertEquals(1372, map.getTheoreticalCourseLengthInMeters(), 1e-9);
            assertEquals(VikAzimutApplication.getImageFileName(1), map.getDrawableName());
            // Starting the course also finishes the choice screen.
            assertTrue(activity.isFinishing());
        }

        // A KML with only a folder name holds no course data, so tapping the row must show the
        // bad-KML error dialog and keep the screen open.
        Files.write(new File(VikAzimutApplication.getKmlFileName(1)).toPath(),
                "<kml><Folder><name>Park sprint</name></Folder></kml>".getBytes());
        MapChoiceActivity activity = start("Sport Mode'");
        waitFor(() -> list(activity).getCount() == 2 && proxy(activity, 0).isDownloaded());
        row(activity, 0).findViewById(R.id.layout_map_item).performClick();
        assertTrue(dialogText(), dialogText().contains(_application.getString(R.string.bad_kml_file_error)));
        assertFalse(activity.isFinishing());
    }
}
