/*
 * Shows a recorded GPS track drawn over an orienteering map. onCreate reads the track string and a
 * parcelable map from the intent extras, then loads the map image for the current display metrics.
 * It places that image by the map's bounding box, adds a route layer made by the subclass, and
 * fills the layer with points parsed from the track. Touch events go to the map view first, and
 * the map view is told when the activity stops.
 */
package fr.weldelia.vikazimut.result;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.OrienteeringMap;
import fr.weldelia.vikazimut.map.view.MapView;
import fr.weldelia.vikazimut.map.view.RouteLayer;

import java.util.List;

abstract public class AbstractRouteDisplayActivity extends AppCompatActivity {
    static final String EXTRA_MAP_NAME = "map";
    static final String EXTRA_GPS_TRACK = "track";

    private MapView _mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_trace);
        //--------- Gets data from extras
        String gpxTrack = getRouteFromExtras();
        OrienteeringMap map = getMapFromExtras();
        Bitmap mapImage = getBitmap(map);
        //---------- Add map to view
        _mapView = createMapView(map, mapImage);
        // ---------- Add Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(map.getName());
        }
        //---------- Add a track on the map
        addRouteOnMapViewAsALayer(gpxTrack);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwards the stop to the map view so it can react to the lifecycle.
        _mapView.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // If the map view consumes the gesture, the event is reported as handled; otherwise the
        // default handling decides.
        if (!_mapView.handleTouchScreenEvent(motionEvent)) {
            return super.onTouchEvent(motionEvent);
        } else {
            return true;
        }
    }

    private String getRouteFromExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        // Returns null when no track extra was supplied.
        return extras.getString(EXTRA_GPS_TRACK);
    }

    private OrienteeringMap getMapFromExtras() {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        return extras.getParcelable(EXTRA_MAP_NAME);
    }

    private Bitmap getBitmap(OrienteeringMap map) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The default display's metrics are passed so the map image is loaded for this screen.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return OrienteeringMap.loadMapImage(metrics, map.getDrawableName());
    }

    private MapView createMapView(OrienteeringMap map, Bitmap mapImage) {
        MapView mapView = findViewById(R.id.imageview_route_map);
        mapView.setImage(mapImage);
        mapView.setPosition(map.getBoundingBox());
        return mapView;
    }

    private void addRouteOnMapViewAsALayer(String gpxTrack) {
        RouteLayer routeOverlay = createRouteOverlay(_mapView);
        // The layer is attached to the view before the route is drawn into it; no second argument
        // is given to drawRoute.
        _mapView.addLayer(routeOverlay);
        List<GeodesicPoint> gpsRoute = Result.getGpsRouteAsGeodesicPoints(gpxTrack);
        routeOverlay.drawRoute(gpsRoute, null);
    }

    protected abstract RouteLayer createRouteOverlay(MapView mapView);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes straight back without any confirmation dialog.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
