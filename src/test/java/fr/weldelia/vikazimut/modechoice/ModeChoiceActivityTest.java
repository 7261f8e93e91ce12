/*
 * Robolectric tests of the mode choice screen: the header and its history badge, the NFC and GPS
 * warnings shown at start, how the sport and walk buttons launch MapChoiceActivity with a
 * "course_mode" extra, and the guillotine menu. Every test starts from an emptied database, and
 * the NFC shadow's static state is reset after each test so that hardware set up in one test does
 * not leak into the next. The helpers start() and startedMode() drive an activity to the resumed
 * state and read the intent it launched.
 */
package fr.weldelia.vikazimut.modechoice;

import static fr.weldelia.vikazimut.TestSupport.clickDialogButton;
import static fr.weldelia.vikazimut.TestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowNfcAdapter;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.TestSupport;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.help.CreditsActivity;
import fr.weldelia.vikazimut.help.GeneralConditionsOfUseActivity;
import fr.weldelia.vikazimut.help.UserManualActivity;
import fr.weldelia.vikazimut.history.HistoryActivity;
import fr.weldelia.vikazimut.mapchoice.MapChoiceActivity;

@RunWith(RobolectricTestRunner.class)
public class ModeChoiceActivityTest {
    private final Application _application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Emptied first so that the history badge starts hidden, which the header test checks
        // before it saves anything.
        TestSupport.resetDatabase();
    }

    @After
    public void tearDown() {
        // ShadowNfcAdapter keeps static flags, such as the hardware flag set in
        // disabledNfcAndGpsAreReportedWithTheirSettings, so they must be cleared between tests.
        ShadowNfcAdapter.reset();
    }

    private ModeChoiceActivity start() {
        // setup() runs create, start and resume, so any dialog raised by the start-up checks is
        // already shown when this returns.
        return Robolectric.buildActivity(ModeChoiceActivity.class).setup().get();
    }

    private void setGps(boolean enabled) {
        LocationManager locationManager = (LocationManager) _application.getSystemService(Context.LOCATION_SERVICE);
        // The activity reads this shadow flag when it checks whether a location provider is on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    private static String startedMode(ModeChoiceActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch,
        // and a test that expects no launch gets null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapChoiceActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("course_mode");
    }

    @Test
    public void headerShowsTheVersionAndTheBadgeCountsStoredResults() {
        ActivityController<ModeChoiceActivity> controller = Robolectric.buildActivity(ModeChoiceActivity.class).setup();
        ModeChoiceActivity activity = controller.get();
        assertEquals("version 2.0", ((TextView) activity.findViewById(R.id.textview_header_version_number)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.history_item).getVisibility());

        DatabaseGateway database = new DatabaseGateway(_application);
        database.saveCourseResult(new CourseResultEntity(1000, "1", "01/01/2020;10:00:00", "0;1000", "", "Park sprint", 0));
        database.saveCourseResult(new CourseResultEntity(2000, "1", "02/01/2020;10:00:00", "0;2000", "", "Park sprint", 0));
        // Both results are saved after the screen is already up, so the test relies on the pause
        // and resume cycle to make the screen count them again: two rows give the badge "2".
        controller.pause().resume();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_item).getVisibility());
        assertEquals("2", ((TextView) activity.findViewById(R.id.balloon_counter)).getText().toString());
        activity.findViewById(R.id.history_item).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingNfcWarningCanBeSilencedUntilTheSettingsResetIt() {
        start();
        // This test sets no NFC feature, so the very first start shows the "NFC unavailable"
        // warning.
        assertTrue(dialogText().contains(_application.getString(R.string.nfc_unavailable_message)));
        // Ticking the dialog's check box before OK stores false under SHOW_NO_NFC_WARNING_KEY. The
        // read below defaults to true, so a missing key counts as "still warn".
        TestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(_application.getSharedPreferences(VikAzimutApplication.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(DeviceChecker.SHOW_NO_NFC_WARNING_KEY, true));

        // Clears the dialogs recorded so far, so dialogText() after the second start only sees
        // that start's dialogs.
        ShadowDialog.reset();
        ModeChoiceActivity activity = start();
        assertFalse(dialogText().contains(_application.getString(R.string.nfc_unavailable_message)));

        activity.findViewById(R.id.content_hamburger).performClick();
        // The settings shortcut is launched through the application rather than the activity,
        // which is why the next line reads shadowOf(_application). Opening it also sets the NFC
        // warning flag back to true.
        activity.onCallSettings(null);
        Intent settings = shadowOf(_application).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(_application.getSharedPreferences(VikAzimutApplication.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(DeviceChecker.SHOW_NO_NFC_WARNING_KEY, true));
    }

    @Test
    public void disabledNfcAndGpsAreReportedWithTheirSettings() {
        // The feature flag and the hardware flag are both needed before getDefaultAdapter returns
        // an adapter whose enabled state can be turned off.
        shadowOf(_application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(_application)).setEnabled(false);
        setGps(false);
        ModeChoiceActivity activity = start();

        assertTrue(dialogText().contains(_application.getString(R.string.gps_disabled_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The GPS dialog is the latest one shown, and its positive button opens the location
        // source settings. The NFC dialog is the first one shown (index 0), so the NFC check runs
        // before the GPS check.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(TestSupport.texts(ShadowDialog.getShownDialogs().get(0).getWindow().getDecorView())
                .contains(_application.getString(R.string.nfc_disabled_message)));
    }

    @Test
    public void sportModeStartsTheMapChoiceEvenWithoutGps() {
        setGps(false);
        ModeChoiceActivity activity = start();
        // Sport mode is chosen with GPS off and still launches the map choice, so this mode skips
        // the location checks.
        activity.onSelectSportMode(null);
        assertEquals("Sport Mode'", startedMode(activity));
    }

    @Test
    public void walkModeNeedsGpsAndTheLocationPermission() {
        setGps(false);
        ModeChoiceActivity activity = start();
        // With GPS off, walk mode only shows the "impossible without location provider" dialog and
        // launches nothing.
        activity.onSelectWalkMode(null);
        assertTrue(dialogText().contains(_application.getString(R.string.impossible_mode_without_location_provider)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        setGps(true);
        activity.onSelectWalkMode(null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        ShadowDialog.reset();
        // A denied answer to the permission request gives the same dialog as a missing provider,
        // and again nothing is launched.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(dialogText().contains(_application.getString(R.string.impossible_mode_without_location_provider)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the fine location permission is granted, choosing walk mode goes straight to the
        // map choice with no further request.
        shadowOf(_application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onSelectWalkMode(null);
        assertEquals("Walk Mode", startedMode(activity));
    }

    @Test
    public void guillotineMenuOpensClosesAndStartsItsEntries() {
        ModeChoiceActivity activity = start();
        // The menu is the hamburger button's parent, so its visibility shows whether the whole
        // guillotine panel is open.
        View menu = (View) activity.findViewById(R.id.guillotine_hamburger).getParent();
        assertEquals(View.GONE, menu.getVisibility());

        activity.findViewById(R.id.content_hamburger).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Back while the menu is open closes the menu instead of leaving the screen. The two idle
        // seconds let the closing run its course before GONE is checked.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.content_hamburger).performClick();
        activity.findViewById(R.id.guillotine_hamburger).performClick();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.GONE, menu.getVisibility());

        // Each entry is a menu label paired with the activity its click must launch. The loop
        // reopens the menu every time, because a click on an entry closes it, as the GONE check
        // after the loop shows.
        Object[][] entries = {
                {"Credits", CreditsActivity.class}, {"Conditions of use", GeneralConditionsOfUseActivity.class},
                {"Help", UserManualActivity.class}};
        for (Object[] entry : entries) {
            activity.findViewById(R.id.content_hamburger).performClick();
            clickText(menu, (String) entry[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
        }
        assertEquals(View.GONE, menu.getVisibility());

        clickText(menu, "Web site");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(VikAzimutApplication.WEB_HOME_PAGE_URL, browser.getDataString());
    }

    /**
     * Clicks the first view whose text contains the given text (FIND_VIEWS_WITH_TEXT matches
     * substrings, ignoring case), walking up to the nearest ancestor that has a click listener,
     * because a menu label can sit inside a clickable row.
     */
    private static void clickText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
