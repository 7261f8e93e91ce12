/*
 * Start screen where the user picks a course mode; it also shows how many history results are
 * pending. On creation it shows the version header, runs the NFC and GPS checks and builds the
 * menu, and on each resume it refreshes the history counter. Choosing a mode passes through the
 * GPS state and the location permission before MapChoiceActivity starts with the mode in an extra.
 * _selectedMode carries the mode across the asynchronous permission request. Menu clicks wired
 * from the layout are forwarded to ModeChoiceMenu.
 */
package fr.weldelia.vikazimut.modechoice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.course.CourseFactory;
import fr.weldelia.vikazimut.history.HistoryActivity;
import fr.weldelia.vikazimut.mapchoice.MapChoiceActivity;

import java.util.Locale;

public final class ModeChoiceActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult so that results of other permission
     * requests are ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private ModeChoiceMenu _menu;
    /**
     * Set before checkGeolocationPermission because the permission answer arrives later, in a
     * separate callback that reads it.
     */
    private String _selectedMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_choice);
        displayVersionNameOnHeaderImage();
        checkDevices();
        createMenu();
    }

    private void createMenu() {
        _menu = new ModeChoiceMenu(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePendingResultCount();
        // Asks for the options menu to be rebuilt, so it reflects any state that changed while the
        // activity was paused.
        invalidateOptionsMenu();
    }

    private void updatePendingResultCount() {
        View view = findViewById(R.id.mode_choice_root);
        ViewGroup historyItem = findViewById(R.id.history_item);
        int count = HistoryActivity.getHistoryResultCount(getApplicationContext());
        // A count of zero hides the whole history item; otherwise the count goes in the balloon,
        // so 3 pending results display "3".
        if (count == 0) {
            historyItem.setVisibility(View.GONE);
        } else {
            historyItem.setVisibility(View.VISIBLE);
            TextView textView = view.findViewById(R.id.balloon_counter);
            // Locale.US keeps plain ASCII digits whatever the device locale.
            textView.setText(String.format(Locale.US, "%d", count));
        }
    }

    /**
     * Sport mode still works without GPS: when GPS is missing or off, the permission step is
     * skipped and map choice opens directly in sport mode.
     */
    public void onSelectSportMode(View view) {
        DeviceChecker deviceChecker = new DeviceChecker(this);
        if (deviceChecker.isGPSEnabled()) {
            _selectedMode = CourseFactory.SPORT_MODE;
            checkGeolocationPermission();
        } else {
            startMapChoiceActivity(CourseFactory.SPORT_MODE);
        }
    }

    /**
     * Walk mode requires GPS; when it is missing or off, only the error dialog appears and no
     * screen is started.
     */
    public void onSelectWalkMode(View view) {
        DeviceChecker deviceChecker = new DeviceChecker(this);
        if (!deviceChecker.isGPSEnabled()) {
            displayError();
        } else {
            _selectedMode = CourseFactory.WALK_MODE;
            checkGeolocationPermission();
        }
    }

    private void checkDevices() {
        DeviceChecker deviceChecker = new DeviceChecker(this);
        deviceChecker.checkNfcSupport();
        deviceChecker.checkGPSSupport();
    }

    private void displayVersionNameOnHeaderImage() {
        TextView textView = findViewById(R.id.textview_header_version_number);
        textView.setText(getString(R.string.app_version_name, "2.0"));
    }

    private void startMapChoiceActivity(String mode) {
        Intent intent = new Intent(this, MapChoiceActivity.class);
        intent.putExtra(MapChoiceActivity.EXTRA_MODE_NAME, mode);
        startActivity(intent);
    }

    private void checkGeolocationPermission() {
        // A grant of either fine or coarse location is enough to continue; the request is made
        // only when both are missing.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startMapChoiceActivity(_selectedMode);
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                startMapChoiceActivity(_selectedMode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // Only the first result, fine location, is tested. An empty array, as when the request
            // is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMapChoiceActivity(_selectedMode);
            } else {
                // On refusal, walk mode stops with the error dialog, while sport mode still opens
                // map choice in sport mode.
                if (CourseFactory.WALK_MODE.equals(_selectedMode)) {
                    displayError();
                } else {
                    startMapChoiceActivity(CourseFactory.SPORT_MODE);
                }
            }
        }
    }

    private void displayError() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.error_title))
                .setIcon(R.drawable.icon_error)
                .setMessage(getString(R.string.impossible_mode_without_location_provider))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void onOpenHistory(View view) {
        _menu.onOpenHistory();
    }

    public void onOpenWeb(View view) {
        _menu.onOpenWeb();
    }

    public void onCallSettings(View view) {
        _menu.onCallSettings();
    }

    public void onCallCreditsActivity(View view) {
        _menu.onCallCreditsActivity();
    }

    public void onCallGeneralConditionsOfUse(View view) {
        _menu.onCallGeneralConditionsOfUse();
    }

    public void onCallHelpActivity(View view) {
        _menu.onCallHelpActivity();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only a press while the menu is closed leaves the
        // activity.
        if (_menu.isOpened()) _menu.close();
        else super.onBackPressed();
    }
}
