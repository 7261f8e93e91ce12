/*
 * Drives the sport and walk course screens on course 1 through QR scans, NFC intents, simulated
 * GPS positions and toolbar menu items. All time passes on the main looper's clock. Each test gets
 * a fresh server, an empty database and course 1's files. The tests check toasts, dialogs, map
 * layers and the stored result row, and read private fields of the views by reflection.
 */
package fr.weldelia.vikazimut.course;

import static fr.weldelia.vikazimut.TestSupport.clickDialogButton;
import static fr.weldelia.vikazimut.TestSupport.dialogText;
import static fr.weldelia.vikazimut.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.TestSupport;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.device.QrCodeScanner;
import fr.weldelia.vikazimut.device.compass.Compass;
import fr.weldelia.vikazimut.device.compass.CompassView;
import fr.weldelia.vikazimut.help.UserManualActivity;
import fr.weldelia.vikazimut.map.MapFactory;
import fr.weldelia.vikazimut.map.OrienteeringMap;
import fr.weldelia.vikazimut.map.view.FlatRouteLayer;
import fr.weldelia.vikazimut.map.view.LocationLayer;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.result.SportResultDisplayActivity;
import fr.weldelia.vikazimut.result.WalkResultDisplayActivity;

@RunWith(RobolectricTestRunner.class)
public class CourseActivityTest {
    // Controls of stand-in course 1, in order: S1, 31, 32, 33, F1
    private static final double[] NEAR_31 = {49.20390, -0.37010};
    private final Application _application = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can deliver new intents and configuration changes to the running screen.
     */
    private ActivityController<? extends AbstractCourseActivity> _controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.resetDatabase();
        TestSupport.installMap(1);
        // Location permission is granted up front so the course screen receives GPS updates
        // without a permission prompt.
        shadowOf(_application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's media: the sounds play for 100 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void tearDown() {
        // Stopped after every test, because startServer keeps a server that is already running.
        TestSupport.stopServer();
    }

    private <T extends AbstractCourseActivity> T start(Class<T> type) throws Exception {
        // The map is read from the files installMap(1) copied; with id 1 the stored result carries
        // track id "1".
        OrienteeringMap map = MapFactory.createMapFromXmlAndKmlAndImgFiles(1, "Park sprint");
        map.setId(1);
        Intent intent = new Intent(_application, type).putExtra("selectedMap", map);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        _controller = controller;
        T activity = controller.get();
        // The looper runs until the map view has its image.
        waitFor(() -> activity.getMapView().getDrawable() != null);
        // From now on frames follow the clock only: the QR icon blinks for ever, so idling must
        // not run frames
        ShadowChoreographer.setPaused(true);
        // Every course opens on the compass calibration dialog, and its positive button dismisses
        // it before the test goes on.
        assertTrue(dialogText().contains(_application.getString(R.string.compass_calibration_title)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    private static boolean select(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_course);
        // performIdentifierAction returns false when the item did nothing, which tests use to show
        // items that are inert before the start.
        boolean done = toolbar.getMenu().performIdentifierAction(itemId, 0);
        TestSupport.step();
        return done;
    }

    /** The runner scans a QR code: the app asks the scanner, which answers with the code. */
    private static void scan(AbstractCourseActivity activity, String code) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_course);
        toolbar.getMenu().findItem(R.id.action_use_qrcode_scanner).getActionView().performClick();
        // The scan icon launches QrCodeScanner for a result, and the test answers for it with
        // RESULT_OK and the code as SCAN_RESULT.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrCodeScanner.class.getName(), scanner.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(QrCodeScanner.SCAN_RESULT, code));
        TestSupport.step();
    }

    private void fix(double latitude, double longitude, float accuracy, long ageInMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The age moves the elapsed-realtime stamp back, so ageInMillis 12_000 gives
        // 12_000_000_000 ns earlier, while the wall-clock time stays now.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageInMillis * 1_000_000);
        // The shadow LocationManager hands the location to every registered listener, as a GPS
        // update would.
        shadowOf((LocationManager) _application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestSupport.step();
    }

    private static void walk(int seconds) {
        // Only looper time passes, so the course clock moves by exactly these seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next started activity of the given type, past the scanner screens. */
    private static Intent started(Activity activity, Class<?> type) {
        // Each call consumes one started intent, and intents of other types, the QR scanner among
        // them, are passed over.
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private CourseResultEntity storedResult(Activity activity) {
        Intent result = started(activity, SportResultDisplayActivity.class);
        // A missing extra gives -1, which finds no row and fails assertNotNull.
        long id = result.getLongExtra("RESULT_ID", -1);
        CourseResultEntity entity = new DatabaseGateway(_application).fetchCourseResult(id);
        assertNotNull(entity);
        return entity;
    }

    @Test
    public void courseOpensOnTheMapThenShowsTheTooltipAndBlinkingQrIcon() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        assertEquals(49.205, getField(activity.getMapView(), "_geoBoundingBox", fr.weldelia.vikazimut.map.LatLonBox.class).north, 1e-9);
        String texts = TestSupport.texts(activity.findViewById(R.id.course_content_layout));
        assertTrue(texts, texts.contains(_application.getString(R.string.beforehand_help_message)));
        View halo = activity.findViewById(R.id.icon_halo);
        assertEquals(View.VISIBLE, halo.getVisibility());
        // Sport mode shows the chronometer, while walk mode hides it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_chronometer).getVisibility());
    }

    @Test
    public void punchingByQrAndNfcRunsTheCourseTracksTheRouteAndStoresTheResult() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        // A punch before the start is refused with a toast, and an unknown code gets a toast of
        // its own.
        scan(activity, "31");
        assertEquals(_application.getString(R.string.course_not_started), toast());
        scan(activity, "99");
        assertEquals(_application.getString(R.string.unknown_control_point), toast());

        scan(activity, "S1");
        assertEquals("Control point start validated", toast());
        assertTrue(activity.isStarted());
        walk(3);
        fix(49.20330, -0.37270, 5, 0);   // kept
        walk(3);
        fix(49.20350, -0.37230, 50, 0);  // too inaccurate
        walk(3);
        fix(49.20360, -0.37200, 5, 12_000);  // too old
        walk(3);
        scan(activity, "32");
        assertEquals("Wrong control point: control 1 is expected", toast());
        scan(activity, "31");
        assertEquals("Control point 1 validated", toast());
        walk(3);
        fix(49.20380, -0.37040, 5, 4_000);  // taken before control 31 was punched
        scan(activity, "31");
        assertEquals("Control point 1 has already been punched", toast());

        // A tag holding the text record "32" arrives through newIntent like a real tap, while a
        // record with an empty payload names no control.
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "32"));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag});
        _controller.newIntent(nfc);
        assertEquals("Control point 2 validated", toast());
        NdefRecord blank = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], new byte[0]);
        _controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(blank)}));
        assertEquals(_application.getString(R.string.unknown_control_point), toast());
        walk(3);
        scan(activity, "33");
        walk(3);
        scan(activity, "F1");
        assertEquals("Control point finish validated", toast());

        CourseResultEntity result = storedResult(activity);
        assertEquals("1", result.getTrackId());
        assertEquals("Park sprint", result.getMapName());
        String[] punches = result.getPunchTimes().split(";");
        // One punch time each for S1, 31, 32, 33 and F1.
        assertEquals(5, punches.length);
        // The finish punch time is the same number as the total time.
        assertEquals(Long.parseLong(punches[4]), result.getTotalTime());
        // Seven walks of 3 s lie between S1 and F1, so at least 21 s, that is 21_000 ms, have
        // passed.
        assertTrue(result.getTotalTime() >= 21_000);
        // S1, the one kept fix, then 31, 32, 33 and F1
        String[] trace = result.getGpxTrace().split(";");
        assertEquals(6, trace.length);
        assertPoint(trace[0], 49.2030, -0.3730);
        // The kept fix is smoothed by the Kalman filter: between the start and the raw fix
        double smoothed = Double.parseDouble(trace[1].split(",")[0]);
        assertTrue(trace[1], smoothed > 49.2030 && smoothed < 49.2033);
        // The third point is control 31's own position, added when it was punched.
        assertPoint(trace[2], 49.2040, -0.3700);
    }

    @Test
    public void scannerClosesWhenTheCameraIsRefused() {
        Intent intent = new Intent(_application, QrCodeScanner.class).putExtra(QrCodeScanner.EXTRA_DEVICE_ORIENTATION, 1);
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, intent).setup().get();
        // The scanner asks for the camera as it starts, and refusing under that request code must
        // close it.
        int request = shadowOf(scanner).getLastRequestedPermission().requestCode;
        scanner.onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void menuOpensHelpTurnsTheScreenShowsTheStateAndAborts() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        select(activity, R.id.action_help);
        started(activity, UserManualActivity.class);

        scan(activity, "S1");
        walk(5);
        scan(activity, "31");
        select(activity, R.id.action_change_orientation);
        // From portrait, the menu item requests landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Android turns the screen: the course screen takes the change itself and the run goes on
        _controller.configurationChange(TestSupport.turned(activity));
        // The same instance after the change shows the screen was not recreated, so the run state
        // survives.
        assertSame(activity, _controller.get());
        select(activity, R.id.action_display_course_state);
        String state = dialogText();
        // 31 was punched 5 s after S1, and a control not yet punched shows a blank time.
        assertTrue(state, state.contains("Control 1 : 0:00:05"));
        assertTrue(state, state.contains("Control 3 : _:__:__"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        activity.onBackPressed();
        // Back is refused during a course with a toast, and the screen stays open.
        assertTrue(toast().startsWith(_application.getString(R.string.back_pressed_error)));
        assertFalse(activity.isFinishing());

        select(activity, R.id.action_abort_course);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A confirmed abort finishes the screen, and waitFor runs the looper until it does.
        waitFor(activity::isFinishing);
    }

    @Test
    public void missingControlPointIsCheckedAgainstThePositionAndReported() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        // Before the start the report item does nothing.
        assertFalse(select(activity, R.id.action_report_missing_control_point));
        scan(activity, "S1");

        select(activity, R.id.action_report_missing_control_point);
        // With no position yet, the report is refused.
        assertTrue(dialogText().contains(_application.getString(R.string.missing_cp_error_no_location)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        walk(3);
        // This is S1's position, as trace[0] in the punching test shows, and it is too far from
        // control 31.
        fix(49.20300, -0.37300, 5, 0);
        select(activity, R.id.action_report_missing_control_point);
        assertTrue(dialogText().contains(_application.getString(R.string.missing_cp_error_distance, MissingControlPointHandler.MAX_DISTANCE_TO_MISSING_CP_IN_METERS)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        walk(3);
        // Next to 31 the report is offered for control 1. Once the server accepts it, 32 is the
        // next valid punch.
        fix(NEAR_31[0], NEAR_31[1], 5, 0);
        select(activity, R.id.action_report_missing_control_point);
        assertTrue(dialogText().contains("Do you confirm that control point 1 is missing?"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> _application.getString(R.string.success_send_missing_control_point).equals(toast()));
        scan(activity, "32");
        assertEquals("Control point 2 validated", toast());

        // With the server gone, the confirmed report cannot be sent and the failure toast follows.
        TestSupport.stopServer();
        walk(3);
        fix(49.19705, -0.36905, 5, 0);
        select(activity, R.id.action_report_missing_control_point);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> _application.getString(R.string.fail_send_missing_control_point).equals(toast()));
    }

    @Test
    public void sportAidShowsThePositionFor15SecondsAndCountsOneAssistance() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_course);
        // The aid item is shown in sport mode but does nothing before the start.
        assertTrue(toolbar.getMenu().findItem(R.id.action_panic).isVisible());
        assertFalse(select(activity, R.id.action_panic));

        scan(activity, "S1");
        select(activity, R.id.action_panic);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, layers(activity.getMapView(), LocationLayer.class));
        // 16 s is just past the 15 s the position stays on the map.
        walk(16);
        assertEquals(0, layers(activity.getMapView(), LocationLayer.class));
        for (String control : new String[]{"31", "32", "33", "F1"}) scan(activity, control);

        // The single aid used is stored with the result.
        assertEquals(1, storedResult(activity).getAssistanceCount());
    }

    @Test
    public void walkCourseDrawsTheRouteAndEndsOnTheWalkResult() throws Exception {
        WalkModeCourseActivity activity = start(WalkModeCourseActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.view_chronometer).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar_course);
        // Walk mode has no aid item, and its position layer is there from the start.
        assertFalse(toolbar.getMenu().findItem(R.id.action_panic).isVisible());
        assertEquals(1, layers(activity.getMapView(), LocationLayer.class));

        scan(activity, "S1");
        walk(3);
        fix(49.20330, -0.37270, 5, 0);
        FlatRouteLayer route = findLayer(activity.getMapView(), FlatRouteLayer.class);
        List<?> drawn = getField(route, "_route", List.class);
        // Two route points: S1 and the one position.
        assertEquals(2, drawn.size());
        for (String control : new String[]{"31", "32", "33", "F1"}) scan(activity, control);

        Intent result = started(activity, WalkResultDisplayActivity.class);
        assertNotNull(new DatabaseGateway(_application).fetchCourseResult(result.getLongExtra("RESULT_ID", -1)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compassServiceBroadcastsTheAzimuthAndTheNeedleTurns() throws Exception {
        SportModeCourseActivity activity = start(SportModeCourseActivity.class);
        // The course screen asks for the Compass service. Robolectric only records that request,
        // so the test builds and drives the service itself.
        assertEquals(Compass.class.getName(), shadowOf(_application).getNextStartedService().getComponent().getClassName());

        // The host starts the service the app asked for, on a device with a rotation sensor
        Compass service = Robolectric.buildService(Compass.class).get();
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        // onCreate runs after the sensor is added, so the service finds it.
        service.onCreate();
        service.onStartCommand(null, 0, 1);
        // A quarter turn around the vertical axis
        float half = (float) Math.sqrt(0.5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setValues(new float[]{0, 0, half, half}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The broadcast reaches the course screen, then the needle turns for a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CompassView compass = activity.findViewById(R.id.view_compass);
        assertEquals(270f, getField(compass, "_northOrientation", Float.class), 0.01f);
        // The needles turn around the centre of the view
        compass.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        compass.layout(0, 0, 300, 300);
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        compass.draw(new Canvas(drawn));
        // The centre pixel carries the circle's colour, which needs native graphics to be drawn
        // for real.
        assertEquals(_application.getColor(R.color.compass_circle), drawn.getPixel(150, 150));
    }

    private static void assertPoint(String wayPoint, double latitude, double longitude) {
        String[] fields = wayPoint.split(",");
        // 1e-5 degrees of latitude is about one metre.
        assertEquals(latitude, Double.parseDouble(fields[0]), 1e-5);
        assertEquals(longitude, Double.parseDouble(fields[1]), 1e-5);
    }

    private static int layers(MapView mapView, Class<?> type) throws Exception {
        int count = 0;
        // _layers is MapView's private list of layers, read by reflection.
        for (Object layer : getField(mapView, "_layers", List.class)) if (type.isInstance(layer)) count++;
        return count;
    }

    private static <T> T findLayer(MapView mapView, Class<T> type) throws Exception {
        for (Object layer : getField(mapView, "_layers", List.class)) if (type.isInstance(layer)) return type.cast(layer);
        return null;
    }

    private static <T> T getField(Object owner, String name, Class<T> type) throws Exception {
        Class<?> declaring = owner.getClass();
        // The name is looked up on the class, then on each superclass in turn, so the field must
        // exist somewhere up the chain.
        while (true) {
            try {
                Field field = declaring.getDeclaredField(name);
                field.setAccessible(true);
                return type.cast(field.get(owner));
            } catch (NoSuchFieldException e) {
                declaring = declaring.getSuperclass();
            }
        }
    }
}
