/*
 * Runs a course in sport mode with a visible chronometer and a panic menu item that becomes usable
 * once the course starts. Confirming the aid dialog shows the user's position on the map for 15
 * seconds and centres the map on the last known location. Each such display that ends while the
 * course is still running adds one to an assistance count, which is written into the Course when
 * it stops. Location updates delivered to this activity are ignored.
 */
package fr.weldelia.vikazimut.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.view.LocationLayer;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.result.AbstractResultDisplayActivity;
import fr.weldelia.vikazimut.result.SportResultDisplayActivity;

/**
 * The activity that runs a course in sport mode.
 */
public final class SportModeCourseActivity extends AbstractCourseActivity {

    private MenuItem _panicMenuItem;
    private LocationLayer _locationLayer;
    private int _assistanceCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate so that the base class setup already has this
        // screen's layout in place.
        setContentView(R.layout.activity_sport_course);
        super.onCreate(savedInstanceState);
        setChronometerVisibility(true);
    }

    @Override
    protected void displayResult(long itemIndex) {
        Intent result = new Intent(this, SportResultDisplayActivity.class);
        result.putExtra(AbstractResultDisplayActivity.RESULT_EXTRA_DATA, itemIndex);
        startActivity(result);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        _panicMenuItem = menu.findItem(R.id.action_panic);
        _panicMenuItem.setVisible(true);
        // This only disables the item; it is enabled again in handleStartCourse, not here.
        if (!isStarted()) {
            _panicMenuItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_panic) {
            askAidConfirmation();
        }

        return super.onOptionsItemSelected(item);
    }

    private void askAidConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.aid_dialog_title)
                .setMessage(R.string.aid_dialog_message)
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(getString(R.string.yes_aid), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onCallRescue();
                    }
                })
                .setNegativeButton(getString(R.string.no_aid), null)
                .show();
    }

    @Override
    void handleStartCourse() {
        super.handleStartCourse();
        _panicMenuItem.setEnabled(true);
    }

    @Override
    void handleStopCourse(Course course) {
        // The count is stored before super.handleStopCourse so that the base class receives the
        // Course with its final assistance count.
        course.setAssistanceCount(_assistanceCount);
        super.handleStopCourse(course);
        if (_locationLayer == null) return;
        _locationLayer.stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Nothing to do
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing to do
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Nothing to do
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Nothing to do
    }

    private void onCallRescue() {
        MapView mapView = getMapView();
        addLocationOverlayOnMap(mapView);
        center();
    }

    /*
     * Shows the user's location on the map for 15 seconds; each such help during a running
     * course is counted as an assistance.
     */
    private void addLocationOverlayOnMap(final MapView mapView) {
        // Only one display runs at a time. Asking again during the 15 seconds neither adds a
        // second layer nor extends the delay, and nothing is shown before the course has started.
        if (_locationLayer != null) return;
        if (!isStarted()) return;

        _locationLayer = new LocationLayer(mapView);
        mapView.addLayer(_locationLayer);
        _locationLayer.start();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_locationLayer == null) return;
                // A display is counted only if the course is still running when the 15 seconds
                // end. For example, if the course stops after 10 seconds, the Course keeps the
                // count that was stored at stop time.
                if (isStarted()) {
                    _assistanceCount++;
                }

                mapView.removeLayer(_locationLayer);
                _locationLayer = null;
            }
        }, DateUtils.SECOND_IN_MILLIS * 15);
    }

    private void center() {
        GeodesicPoint location = getLastLocation();
        // With no known location the map keeps its current centre, even though the location layer
        // may still be shown.
        if (location == null) return;

        MapView mapView = getMapView();
        mapView.setCenter(location);
    }

}
