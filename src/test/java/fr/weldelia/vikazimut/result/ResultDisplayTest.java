/*
 * Robolectric tests of the result screens: the sport and walk verdicts, the detailed leg table,
 * the route maps with their touch gestures, sending a result to the server, and the walk screen's
 * exit confirmation. Before each test, setUp starts the local HTTP server, empties the database
 * and installs the files of course 1. Each test then stores a result with store() and opens a
 * display activity on it with open(), which passes the row id as "RESULT_ID". The server is
 * stopped after each test so the next one can start its own.
 */
package fr.weldelia.vikazimut.result;

import static fr.weldelia.vikazimut.TestSupport.clickDialogButton;
import static fr.weldelia.vikazimut.TestSupport.dialogText;
import static fr.weldelia.vikazimut.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.TestSupport;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.map.view.ColoredRouteLayer;
import fr.weldelia.vikazimut.map.view.FlatRouteLayer;

@RunWith(RobolectricTestRunner.class)
public class ResultDisplayTest {
    /**
     * Five GPS points, each given as "latitude,longitude,milliseconds" and separated by ";", one
     * minute apart from 0 to 240000 ms. Every stored result shares this trace.
     */
    private static final String TRACE = "49.203000,-0.373000,0;49.204000,-0.370000,60000;49.201000,-0.367000,120000;"
            + "49.197000,-0.369000,180000;49.197500,-0.372500,240000;";
    private final Application _application = RuntimeEnvironment.getApplication();
    private DatabaseGateway _database;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetDatabase();
        TestSupport.installMap(1);
        _database = new DatabaseGateway(_application);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /**
     * Punch times are milliseconds separated by ";", and the last one becomes the total time. For
     * example, "0;60000;120000;180000;240000" stores 240000 ms, shown as 0:04:00. A zero after the
     * start marks a missed control, and the row id is returned.
     */
    private long store(String trackId, String punchTimes, int assistanceCount) {
        String[] punches = punchTimes.split(";");
        return _database.saveCourseResult(new CourseResultEntity(Long.parseLong(punches[punches.length - 1]), trackId,
                "01/02/2020;10:00:00", punchTimes, TRACE, "Park sprint", assistanceCount));
    }

    private <T extends Activity> T open(Class<T> type, long id) {
        Intent intent = new Intent(_application, type).putExtra("RESULT_ID", id);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sportResultShowsVerdictTimesLengthsAndPace() {
        SportResultDisplayActivity activity = open(SportResultDisplayActivity.class, store("1", "0;60000;120000;180000;240000", 0));
        assertEquals("Park sprint", activity.getSupportActionBar().getTitle());
        assertEquals("Course completed", text(activity, R.id.textview_verdict_message));
        assertEquals("0:04:00", text(activity, R.id.textview_total_time));
        assertEquals("0:00:00", text(activity, R.id.textview_penalty));
        assertEquals("1372 m", text(activity, R.id.textview_theoretical_length));
        // The expected route length comes from Result's own method, so this line checks that the
        // value is displayed rather than checking the formula.
        assertEquals((long) Result._getActualRouteLengthInMeters(TRACE) + " m", text(activity, R.id.textview_route_length));
        // 240 s over 1372 m plus 10 m of climb counted ten times: 1.472 km
        assertEquals("02:43 / km", text(activity, R.id.textview_reduction_to_kilometer));

        // Two assistances add a 0:10:00 penalty, which is five minutes each, so the total is
        // 0:04:00 + 0:10:00 = 0:14:00.
        SportResultDisplayActivity assisted = open(SportResultDisplayActivity.class, store("1", "0;60000;120000;180000;240000", 2));
        assertEquals("Course completed with 2 assistances", text(assisted, R.id.textview_verdict_message));
        assertEquals("0:14:00", text(assisted, R.id.textview_total_time));
        assertEquals("0:10:00", text(assisted, R.id.textview_penalty));

        // A zero punch for control 2 means that control was missed. The verdict becomes the
        // failure message and the pace block is hidden.
        SportResultDisplayActivity missing = open(SportResultDisplayActivity.class, store("1", "0;60000;0;180000;240000", 0));
        assertEquals(_application.getString(R.string.course_failure_missing), text(missing, R.id.textview_verdict_message));
        assertEquals(View.INVISIBLE, missing.findViewById(R.id.layout_route_pace).getVisibility());

        SportResultDisplayActivity missingWithAid = open(SportResultDisplayActivity.class, store("1", "0;60000;0;180000;240000", 1));
        assertEquals("Course not completed, with 1 assistance", text(missingWithAid, R.id.textview_verdict_message));
    }

    @Test
    public void resultWhoseMapIsGoneShowsADialogThatClosesTheScreen() {
        // Only course 1 is installed, so a result on track "5" has no map. Confirming the dialog
        // finishes the screen.
        SportResultDisplayActivity activity = open(SportResultDisplayActivity.class, store("5", "0;60000", 0));
        assertTrue(dialogText().contains("Map Park sprint not found"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detailedResultAndTracksAreShownFromTheResult() throws Exception {
        SportResultDisplayActivity activity = open(SportResultDisplayActivity.class, store("1", "0;60000;0;180000;240000", 0));
        activity.findViewById(R.id.button_detail_result).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the launch but does not start it, so the detail activity is built by
        // hand from the recorded intent.
        DetailedResultDisplayActivity table = Robolectric.buildActivity(DetailedResultDisplayActivity.class, detail).setup().get();
        TableLayout rows = table.findViewById(R.id.result_table);
        // Five rows: a header plus controls 1, 2 and 3 and the finish "F". Each row starts with
        // the leg time since the previous punch, so F shows 240000 − 180000 = 0:01:00, and the
        // missed control 2 shows dashes.
        assertEquals(5, rows.getChildCount());
        assertEquals("1 | 0:01:00 | ", cells((TableRow) rows.getChildAt(1)).substring(0, 14));
        assertTrue(cells((TableRow) rows.getChildAt(2)).startsWith("2 | --:--:-- | ----"));
        assertTrue(cells((TableRow) rows.getChildAt(4)).startsWith("F | 0:01:00 | "));
        // Abandoned after control 1: the track goes on past every punch
        SportResultDisplayActivity abandoned = open(SportResultDisplayActivity.class, store("1", "0;30000;0;0;0", 0));
        abandoned.findViewById(R.id.button_detail_result).performClick();
        table = Robolectric.buildActivity(DetailedResultDisplayActivity.class, shadowOf(abandoned).getNextStartedActivity()).setup().get();
        assertTrue(cells((TableRow) ((TableLayout) table.findViewById(R.id.result_table)).getChildAt(4)).startsWith("F | --:--:-- | ----"));

        activity.onShowTrack(null);
        SportRouteDisplayActivity sportTrack = Robolectric.buildActivity(SportRouteDisplayActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The sport map's first layer is a ColoredRouteLayer holding one route point for each of
        // TRACE's five points. The walk map below uses a FlatRouteLayer instead.
        assertEquals(5, routeOf(sportTrack.findViewById(R.id.imageview_route_map), ColoredRouteLayer.class).size());
        // A pinch zooms in, then the finger left on the screen pans the map from where it is
        View map = sportTrack.findViewById(R.id.imageview_route_map);
        touch(sportTrack, MotionEvent.ACTION_DOWN, 20);
        // The pointer index is packed into the action, so this is the second finger (index 1)
        // going down at x = 60 while the first stays at x = 20.
        touch(sportTrack, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 60);
        for (int x = 80; x <= 300; x += 20) touch(sportTrack, MotionEvent.ACTION_MOVE, 20, x);
        touch(sportTrack, MotionEvent.ACTION_POINTER_UP, 20, 300);
        touch(sportTrack, MotionEvent.ACTION_MOVE, 295);
        assertTrue(map.getScaleX() > 1);
        // The expected 5 is 300 − 295, the gap between the second finger's last x and the lone
        // finger's move, divided by the zoom factor.
        assertEquals((int) (5 / map.getScaleX()), map.getScrollX());

        WalkResultDisplayActivity walk = open(WalkResultDisplayActivity.class, store("1", "0;60000;120000;180000;240000", 0));
        walk.onShowTrack(null);
        WalkRouteDisplayActivity walkTrack = Robolectric.buildActivity(WalkRouteDisplayActivity.class,
                shadowOf(walk).getNextStartedActivity()).setup().get();
        assertEquals(5, routeOf(walkTrack.findViewById(R.id.imageview_route_map), FlatRouteLayer.class).size());
    }

    /** One touch event of the given fingers, all at y = 200, as the screen hands it to the activity. */
    private static void touch(Activity activity, int action, float... xs) {
        // Each pointer's id is its index in xs, so the second finger keeps id 1 from the moment it
        // goes down until it is lifted.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates set meta state, button state, device, edge flags,
        // source and flags to 0, and the x and y precision to 1.
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        TestSupport.step();
    }

    private static String cells(TableRow row) {
        return TestSupport.texts(row);
    }

    /**
     * Reads private fields by reflection: the map view's "_layers" list and the "_route" field
     * declared on the first layer's superclass. Renaming either field breaks this helper. The
     * helper also checks that the first layer is of the expected type.
     */
    private static List<?> routeOf(View mapView, Class<?> layerType) throws Exception {
        Field layers = mapView.getClass().getDeclaredField("_layers");
        layers.setAccessible(true);
        Object layer = ((List<?>) layers.get(mapView)).get(0);
        assertEquals(layerType, layer.getClass());
        Field route = layer.getClass().getSuperclass().getDeclaredField("_route");
        route.setAccessible(true);
        return (List<?>) route.get(layer);
    }

    private void send(SportResultDisplayActivity activity, String nickname) {
        // The send action opens a dialog asking for a nickname. The helper types into its only
        // EditText and confirms.
        activity.onSendResultToServer(null);
        EditText input = TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        input.setText(nickname);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void sendingAResultPostsItOpensTheResultsPageAndMarksItSent() throws Exception {
        shadowOf(_application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long id = store("1", "0;60000;120000;180000;240000", 0);
        SportResultDisplayActivity activity = open(SportResultDisplayActivity.class, id);
        // An empty nickname is sent as "****" in the "orienteer" field, as the body check below
        // shows.
        send(activity, "");
        // The post runs in the background, so the test waits for the success toast before reading
        // the screen or the database.
        waitFor(() -> _application.getString(R.string.send_result_success).equals(ShadowToast.getTextOfLatestToast()));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(VikAzimutApplication.WEB_RESULT_PAGE_URL, browser.getDataString());
        Button button = activity.findViewById(R.id.button_send_result);
        assertFalse(button.isEnabled());
        assertEquals(_application.getString(R.string.result_sent_to_server), button.getText().toString());
        assertTrue(_database.fetchCourseResult(id).getSent());
        // The server writes each accepted result body to a file named result-<n>.json in this
        // folder. The last file listed is taken as this test's post.
        File[] stored = new File("target/stand-in-test").listFiles((dir, name) -> name.startsWith("result-"));
        String body = new String(Files.readAllBytes(stored[stored.length - 1].toPath()));
        assertTrue(body, body.contains("\"orienteer\":\"****\""));
        // totalTime is the last punch time in milliseconds, sent as a string.
        assertTrue(body, body.contains("\"totalTime\":\"240000\""));

        // The sent flag is stored with the result, so a fresh screen on the same row starts with
        // the send button disabled.
        SportResultDisplayActivity again = open(SportResultDisplayActivity.class, id);
        assertFalse(again.findViewById(R.id.button_send_result).isEnabled());
    }

    @Test
    public void resultRefusedByTheServerIsReportedAndNotMarked() throws Exception {
        shadowOf(_application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Course 3 is on the phone but unknown to the server, which answers 400
        for (String file : new String[]{VikAzimutApplication.getXmlFileName(3), VikAzimutApplication.getKmlFileName(3), VikAzimutApplication.getImageFileName(3)}) {
            // Copies course 1's XML, KML and image files under course 3's names, relying on each
            // name holding "/3." just before its extension.
            Files.copy(new File(file.replace("/3.", "/1.")).toPath(), new File(file).toPath());
        }
        long id = store("3", "0;60000;120000;180000;240000", 0);
        SportResultDisplayActivity activity = open(SportResultDisplayActivity.class, id);
        send(activity, "Runner");
        waitFor(() -> _application.getString(R.string.send_result_error).equals(ShadowToast.getTextOfLatestToast()));
        // After a refused post the button stays enabled and the row stays unsent, so the user can
        // try again.
        assertTrue(activity.findViewById(R.id.button_send_result).isEnabled());
        assertFalse(_database.fetchCourseResult(id).getSent());
    }

    @Test
    public void walkResultShowsItsVerdictForgetsTheResultAndAsksBeforeLeaving() {
        long id = store("1", "0;60000;120000;180000;240000", 0);
        ActivityController<WalkResultDisplayActivity> controller = Robolectric.buildActivity(WalkResultDisplayActivity.class,
                new Intent(_application, WalkResultDisplayActivity.class).putExtra("RESULT_ID", id)).setup();
        WalkResultDisplayActivity activity = controller.get();
        assertEquals("Course completed", text(activity, R.id.textview_verdict_message));
        assertEquals("0:04:00", text(activity, R.id.textview_total_time));
        assertEquals("1372 m", text(activity, R.id.textview_theoretical_length));
        // The walk screen hides the penalty, the send button, the detail button and the pace block
        // that the sport screen shows.
        assertEquals(View.GONE, activity.findViewById(R.id.textview_penalty).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_send_result).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_detail_result).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_route_pace).getVisibility());
        // Opening the walk result deletes its row from the database, so fetching it by id
        // afterwards gives null.
        assertNull(_database.fetchCourseResult(id));
        // Turning the phone keeps the screen and the result it read
        controller.configurationChange(TestSupport.turned(activity));
        // The same activity object survives the rotation and still shows 0:04:00, even though the
        // row is already gone from the database.
        assertSame(activity, controller.get());
        assertEquals("0:04:00", text(activity, R.id.textview_total_time));

        // The first back press only asks for confirmation. The screen finishes only once the
        // dialog's positive button is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(dialogText().contains(_application.getString(R.string.result_exit_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
