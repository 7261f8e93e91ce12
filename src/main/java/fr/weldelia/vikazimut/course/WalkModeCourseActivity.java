/*
 * Runs a course in walk mode on top of the shared course screen. It hides the chronometer and adds
 * two map layers: one draws the route walked so far, and one shows the current position from
 * creation until the screen is destroyed. Each location update redraws the whole route from the
 * base class's waypoints and last location. When the course ends, the walk result screen opens.
 */
package fr.weldelia.vikazimut.course;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.map.view.FlatRouteLayer;
import fr.weldelia.vikazimut.map.view.LocationLayer;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.result.AbstractResultDisplayActivity;
import fr.weldelia.vikazimut.result.WalkResultDisplayActivity;

/**
 * The activity that runs a course in walk mode. There is no chronometer; the walker sees the
 * route walked so far and their position on the map.
 */
public final class WalkModeCourseActivity extends AbstractCourseActivity {
    private FlatRouteLayer _routeLayer;
    private LocationLayer _locationLayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_walk_course);
        super.onCreate(savedInstanceState);
        // Unlike sport mode, no running time is shown.
        setChronometerVisibility(false);
        MapView mapView = getMapView();
        _routeLayer = new FlatRouteLayer(mapView);
        mapView.addLayer(_routeLayer);
        _locationLayer = new LocationLayer(mapView);
        mapView.addLayer(_locationLayer);
        // The position is shown from the start, before any control is punched, so one
        // LocationLayer is on the map as soon as the screen opens.
        _locationLayer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The position stops being followed with the course, however it ended.
        _locationLayer.stop();
    }

    @Override
    protected void displayResult(long itemIndex) {
        Intent result = new Intent(this, WalkResultDisplayActivity.class);
        // itemIndex is the id of the result just stored, passed as a long extra so the result
        // screen can fetch that row.
        result.putExtra(AbstractResultDisplayActivity.RESULT_EXTRA_DATA, itemIndex);
        startActivity(result);
    }

    /**
     * The GPS tracker calls this once the course has started, with every fix and punched control.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The location argument is not used: the route is rebuilt from every waypoint plus the
        // last location, so after the start punch and one position it holds two points.
        _routeLayer.drawRoute(getWayPoints(), getLastLocation());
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
}
