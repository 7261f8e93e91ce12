/*
 * Runs an orienteering course on screen: it loads the selected map from the launching intent,
 * builds a CourseControl around a Course and the toolbar chronometer, and shows the map image, a
 * compass and a toolbar menu. Control points are punched two ways, by NFC tags delivered through
 * onNewIntent or by QR codes returned from QrCodeScanner in onActivityResult, and both hand the
 * read identifier to CourseControl.punchControlPoint. The compass needs lifecycle pairing:
 * onResume registers the azimuth receiver, starts the Compass service and enables NFC foreground
 * dispatch, and onPause undoes each of these. CourseControl calls back into package-private
 * methods such as handleStartCourse, handleStopCourse, showSuccess and showFailure. Ending a
 * course saves a result record, passes its index to the subclass's displayResult, and closes the
 * activity half a second later.
 */
package fr.weldelia.vikazimut.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.database.DatabaseGateway;
import fr.weldelia.vikazimut.device.NfcScanner;
import fr.weldelia.vikazimut.device.QrCodeScanner;
import fr.weldelia.vikazimut.device.compass.Compass;
import fr.weldelia.vikazimut.device.compass.CompassView;
import fr.weldelia.vikazimut.help.UserManualActivity;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.OrienteeringMap;
import fr.weldelia.vikazimut.map.view.MapView;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of process defining a course.
 */
public abstract class AbstractCourseActivity extends AppCompatActivity implements LocationListener {
    /**
     * Request code for the QR scanner activity; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int CHOOSE_QR_CODE = 0;
    /**
     * Hours are not padded, and minutes and seconds are zero-padded to two digits, so 1 h 2 min 5
     * s prints as 1:02:05.
     */
    private static final String TIME_FORMAT_AS_STRING = "%d:%02d:%02d";

    MapView _mapView; // Visual information for the user
    private Chronometer _chronometer;

    /**
     * Built once in onCreate, then registered in onResume and unregistered in onPause, so it only
     * receives azimuths while the activity is in the foreground.
     */
    private @Nullable BroadcastReceiver _compassBroadcastReceiver;
    /**
     * Created in onCreate and then used by nearly every menu action, punch handler and query
     * method below.
     */
    private @Nullable CourseControl _courseControl;
    /**
     * Non-null only between its creation in onPrepareOptionsMenu and closeAnimationsOnQrCodeIcon;
     * onPrepareOptionsMenu uses this to build the tooltip only once.
     */
    private @Nullable BubbleTooltip _bubbleMessage;
    private @Nullable MenuItemAnimation _menuItemAnimation; // Animate the QrCode menu icon
    /**
     * Mirrors the orientation last requested, so that changeOrientation can toggle between
     * portrait and landscape without querying the configuration.
     */
    private int _screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private MenuItem _missingControlNotificationMenuItem; // Enabled once the course has started
    /**
     * Stays null when the system has no NFC service, and enableNfc and disableNfc then do nothing.
     */
    private @Nullable NfcAdapter _nfcDevice;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a parcelable EXTRA_SELECTED_MAP. If the intent has no
        // extras at all, requireNonNull throws.
        OrienteeringMap map = Objects.requireNonNull(getIntent().getExtras()).getParcelable(CourseFactory.EXTRA_SELECTED_MAP);
        assert map != null;
        // The chronometer must exist before createCourseControl, which hands it to the Course; the
        // map view is looked up last, in createMapView.
        _chronometer = createToolbarAndGetChronometer();
        createBroadcastReceiverForCompassOrientation();
        freezeOrientation();
        // getDefaultAdapter may also return null on a device without NFC hardware, which leaves
        // _nfcDevice null.
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            _nfcDevice = nfcManager.getDefaultAdapter();
        }
        _courseControl = createCourseControl(map, _chronometer);
        showGpsCalibrationInstructions();
        createMapView(map);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableNfc();
        // Compass broadcasts each azimuth under BROADCAST_ACTION; starting the service after
        // registering means the receiver is already listening for its first broadcast.
        registerReceiver(_compassBroadcastReceiver, new IntentFilter(Compass.BROADCAST_ACTION));
        startService(new Intent(this, Compass.class));
        _mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // NFC foreground dispatch may only be active while the activity is resumed, so it is
        // turned off here before the activity leaves the foreground.
        disableNfc();
        unregisterReceiver(_compassBroadcastReceiver);
        stopService(new Intent(this, Compass.class));
        _mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _courseControl.quitCourse();
    }

    @Override
    public void onBackPressed() {
        // This differs from its superclass implementation
        String message = getString(R.string.back_pressed_error)
                + " \"" + getString(R.string.stop_course) + "\"";
        // The superclass is not called, so Back never leaves the course; the toast points the user
        // to the stop-course menu entry instead.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_course, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The QR icon setup below runs only before the course starts, and only while no tooltip
        // exists, so later menu refreshes leave the menu as it is.
        if (_courseControl.isStarted()) return super.onPrepareOptionsMenu(menu);
        if (_bubbleMessage != null) return super.onPrepareOptionsMenu(menu);
        disableMissingControlPointNotificationMenuItem(menu);
        // Represent the QRCode menu item as an icon containing an animation to be displayed
        MenuItem menuItem = menu.findItem(R.id.action_use_qrcode_scanner);
        // A custom action view replaces the plain icon so the icon can blink, but taps on such a
        // view do not reach onOptionsItemSelected on their own; the listener below forwards them.
        menuItem.setActionView(R.layout.icon_qrcode);
        View actionView = menuItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(menuItem);
            }
        });

        // Put a tooltip to explain waiting components
        _bubbleMessage = new BubbleTooltip.Builder(this, actionView)
                .withText(getString(R.string.beforehand_help_message))
                .withColor(R.color.dark_green_app)
                .withMaxWidth(480)
                .withTextColor(android.R.color.white)
                .build();

        // Prepare the blinking animation of the QRCode icon
        _menuItemAnimation = new MenuItemAnimation(this, menuItem);

        return super.onPrepareOptionsMenu(menu);
    }

    /** Disable the notification menu item until the start of the course */
    private void disableMissingControlPointNotificationMenuItem(Menu menu) {
        _missingControlNotificationMenuItem = menu.findItem(R.id.action_report_missing_control_point);
        _missingControlNotificationMenuItem.setEnabled(false);
    }

    /** Enable the notification menu item when the course has started */
    private void enableMissingControlPointNotificationMenuItem() {
        _missingControlNotificationMenuItem.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every branch falls through to the superclass call, so each item is also offered to the
        // default handling.
        switch (item.getItemId()) {
            case R.id.action_use_qrcode_scanner:
                scanQrCode();
                break;
            case R.id.action_help:
                displayHelpDialog();
                break;
            case R.id.action_change_orientation:
                changeOrientation();
                break;
            case R.id.action_abort_course:
                askQuitConfirmation();
                break;
            case R.id.action_report_missing_control_point:
                notifyControlPointIsMissing();
                break;
            case R.id.action_display_course_state:
                showCourseState();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The map view gets the first chance at each touch, such as panning or zooming, and the
        // activity sees only the touches it does not consume.
        if (_mapView.handleTouchScreenEvent(event)) return true;
        return super.onTouchEvent(event);
    }

    private Chronometer createToolbarAndGetChronometer() {
        Toolbar toolbar = findViewById(R.id.toolbar_course);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayShowTitleEnabled(false);
        // The chronometer is part of the toolbar layout, so it is looked up inside the toolbar
        // rather than the whole window.
        return toolbar.findViewById(R.id.view_chronometer);
    }

    private CourseControl createCourseControl(OrienteeringMap map, Chronometer chronometer) {
        Course course = new Course(map);
        course.setChronometer(chronometer);
        return new CourseControl(this, course);
    }

    private void createMapView(OrienteeringMap map) {
        _mapView = findViewById(R.id.view_map);
        // The map bitmap is decoded off the UI thread. The Runnable's field initializer runs while
        // the Runnable is being built on this background thread, before runOnUiThread is called,
        // so only setImage runs on the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    private final Bitmap _bitmap = loadMapImage(map.getDrawableName());

                    @Override
                    public void run() {
                        _mapView.setImage(_bitmap);
                    }
                });
            }
        };
        thread.start();
        // The bounding box is set right away on the UI thread, usually before the image has
        // finished loading.
        _mapView.setPosition(map.getBoundingBox());
    }

    /**
     * Show the GPS calibration instructions, then the tooltip
     * and the blinking animation of the QRCode icon.
     */
    private void showGpsCalibrationInstructions() {
        // The end action uses _bubbleMessage and _menuItemAnimation, which are only assigned in
        // onPrepareOptionsMenu, so it relies on the options menu being prepared before the
        // calibration instructions close.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CalibrationInstructionsView calibrationInstructionsView = new CalibrationInstructionsView(AbstractCourseActivity.this);
                calibrationInstructionsView.showAndExecActionAtTheEnd(new
                    Runnable() {
                        @Override
                        public void run() {
                            _bubbleMessage.show();
                            _menuItemAnimation.startBlinkingQrCodeIcon();
                        }
                    }
                );
            }
        });
    }

    private void displayHelpDialog() {
        Intent manual = new Intent(this, UserManualActivity.class);
        startActivity(manual);

    }

    /** Retrieve the angle through the compass. */
    private void createBroadcastReceiverForCompassOrientation() {
        // Catching messages while service Compass is operating
        this._compassBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The azimuth arrives as a string; a broadcast without it is ignored, and any
                // other text is passed to Float.parseFloat.
                String stringExtra = intent.getStringExtra(Compass.EXTRA_COMPASS_AZIMUTH);
                if (stringExtra == null) return;
                float rotation = Float.parseFloat(stringExtra);
                CompassView compass = findViewById(R.id.view_compass);
                compass.changeOrientation(rotation);
            }
        };
    }

    // Enable NFC interaction of this Foreground application
    private void enableNfc() {
        // Nothing is enabled when NFC is absent or switched off in the system settings; disableNfc
        // applies the same two checks, so the two calls stay paired.
        if (_nfcDevice == null) return;
        if (! _nfcDevice.isEnabled()) return;
        // The pending intent targets this same activity class with SINGLE_TOP, so a scanned tag
        // comes back to the running instance through onNewIntent instead of starting a new one;
        // the null filters and tech lists send every tag here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        _nfcDevice.enableForegroundDispatch(this, pendingIntent, null, null);
    }

    // Disable NFC interaction of this Foreground application
    private void disableNfc() {
        if (_nfcDevice == null) return;
        if (! _nfcDevice.isEnabled()) return;
        _nfcDevice.disableForegroundDispatch(this);
    }


    /**
     * Load the map image using the metrics of the display.
     */
    final Bitmap loadMapImage(String filename) {
        // The display metrics are passed to OrienteeringMap.loadMapImage along with the file name.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return OrienteeringMap.loadMapImage(dm, filename);
    }

    /** Freeze the current orientation of the screen. */
    private void freezeOrientation() {
        // Pins whatever orientation the activity starts in, so turning the device does not rotate
        // the screen, and records that choice for changeOrientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            _screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            _screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    private void changeOrientation() {
        if (_screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            _screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            _screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    void setChronometerVisibility(boolean value) {
        // GONE, unlike INVISIBLE, also frees the chronometer's space in the toolbar.
        if (value)
            _chronometer.setVisibility(View.VISIBLE);
        else
            _chronometer.setVisibility(View.GONE);
    }

    /** Start the QRCode scanner activity. */
    private void scanQrCode() {
        Intent scanQrCodeIntent = new Intent(this, QrCodeScanner.class);
        // The scanner is told the orientation currently requested by this activity, so its screen
        // can open in the same orientation.
        scanQrCodeIntent.putExtra(QrCodeScanner.EXTRA_DEVICE_ORIENTATION, getRequestedOrientation());
        startActivityForResult(scanQrCodeIntent, CHOOSE_QR_CODE);
    }

    /** Give feedback to the user when punching a control point. */
    void showSuccess() {
        playSound(R.raw.success);
        vibrate();
    }

    void showFailure() {
        playSound(R.raw.failure);
        vibrate();
    }

    private void playSound(int rawSound) {
        // A new player is made for every sound and is reset and released in its completion
        // callback.
        MediaPlayer mp = MediaPlayer.create(this, rawSound);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.reset();
                mp.release();
            }
        });
        mp.start();
    }

    /** Vibrate the smartphone when punching a control point */
    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v == null) return;
        // API 26 and later take a VibrationEffect; older releases take the 500 ms duration
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//deprecated in API 26
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    private String getNfcContentAfterScan(Intent intent) {
        return NfcScanner.getNfcContent(intent);
    }

    /** Method called when android detects an external NFC signal. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String controlPointId = getNfcContentAfterScan(intent);
        // NFC and QR punches both end up in punchControlPoint with the identifier as read.
        _courseControl.punchControlPoint(controlPointId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != CHOOSE_QR_CODE) return;
        // A cancelled or failed scan returns without punching.
        if (resultCode != Activity.RESULT_OK) return;
        String controlPointId = intent.getStringExtra(QrCodeScanner.SCAN_RESULT);
        _courseControl.punchControlPoint(controlPointId);
    }

    void startCourseInReducedFunctionalityMode() {
        _courseControl.startCourseInReducedFunctionalityMode();
    }

    boolean isReducedFunctionalityMode() {
        return _courseControl.isReducedFunctionalityMode();
    }

    /** Actions to do when the user has decided to start the course. */
    void handleStartCourse() {
        closeAnimationsOnQrCodeIcon();
        enableMissingControlPointNotificationMenuItem();
    }

    boolean isStarted() {
        return _courseControl.isStarted();
    }
    /** Actions to do when the user has decided to stop the course. */
    void handleStopCourse(Course course) {
        // The row index returned by saveCourseResult is what the subclass receives in
        // displayResult; the activity then closes after a short delay.
        long recordIndex = storeResultIntoDatabase();
        displayResult(recordIndex);
        finishLater();
    }

    private long storeResultIntoDatabase() {
        CourseResultEntity courseResultEntity = _courseControl.buildCourseResultEntity();
        DatabaseGateway database = new DatabaseGateway(getApplicationContext());
        return database.saveCourseResult(courseResultEntity);
    }

    /** Close the current activity from another thread. */
    private void finishLater() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // The half-second wait comes before finish; if the sleep is interrupted, the
                    // catch still finishes the activity.
                    sleep(500);
                    finish();
                } catch (Exception e) {
                    finish();
                }
            }
        };
        thread.start();
    }

    /** Close the current course activity following user's decision. */
    private void quitCourse() {
        _courseControl.quitCourse();
        closeAnimationsOnQrCodeIcon();
        finishLater();
    }

    private void closeAnimationsOnQrCodeIcon() {
        // Each helper is stopped and then nulled, so a second call, from handleStartCourse
        // followed by quitCourse, does nothing.
        if (_bubbleMessage != null) {
            _bubbleMessage.hide();
            _bubbleMessage = null;
        }
        if (_menuItemAnimation != null) {
            _menuItemAnimation.stopBlinkingQrCodeIcon();
            _menuItemAnimation = null;
        }
    }


    List<GeodesicPoint> getWayPoints() {
        return _courseControl.getWayPoints();
    }

    @Nullable GeodesicPoint getLastLocation() {
        return _courseControl.getCurrentLocation();
    }

    MapView getMapView() {
        return _mapView;
    }

    /** Ask confirmation if the user decide to abort the course by clicking the toolbar icon. */
    private void askQuitConfirmation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.stop_course_dialog_title)
            .setIcon(R.drawable.icon_alert)
            .setPositiveButton(getString(R.string.yes_quit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button ends the course; the negative button has no
                    // listener and just closes the dialog.
                    dialog.dismiss();
                    quitCourse();
                }
            })
            .setNegativeButton(getString(R.string.no_stay), null)
            .show();
    }

    /** Display the current state of the course minus the finish control. */
    private void showCourseState() {
        long[] punchedTimes = _courseControl.getPunchedTimes();
        StringBuilder text = new StringBuilder();
        // Index 0 and the last index are skipped, so for five punch times rows 1 to 3 are listed.
        // A time above zero is formatted, and zero or below prints the blank _:__:__ pattern.
        for (int i = 1; i < punchedTimes.length - 1 /* minus finish control */; ++i) {
            // A width of 2 pads single-digit numbers with a space, so "1" and "12" take the same
            // width.
            String number = String.format(Locale.FRANCE, "%2d", i);
            text.append(getString(R.string.control_point_number)).append(number).append(" : ");
            if (punchedTimes[i] > 0) {
                text.append(_getTimeAsString(punchedTimes[i])).append("\n");
            }
            else text.append("_:__:__\n");
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.course_state_message)
            .setMessage(text.toString())
            .setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = alertDialogBuilder.show();

        // Use a monospace font so that the positions of the elements in the lines match
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTypeface(Typeface.MONOSPACE);
    }

    /** Start an asynchronous task reporting that a control point is missing. */
    private void notifyControlPointIsMissing() {
        // MissingControlPointHandler receives this activity and the course control; execute starts
        // it.
        new MissingControlPointHandler(this, _courseControl).execute();
    }

    static String _getTimeAsString(long milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds);
        // The whole hours are subtracted from the total minutes: 3,725,000 ms gives 62 minutes,
        // minus 60, so 2 minutes; the seconds work the same way, 3725 − 3720 = 5, giving 1:02:05.
        long numMinutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(
            TimeUnit.MILLISECONDS.toHours(milliseconds));
        long numSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(
            TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        return String.format(Locale.US, TIME_FORMAT_AS_STRING, hours, numMinutes, numSeconds);
    }

    /** Display the result of the stored course. */
    protected abstract void displayResult(long recordIndex);
}
