/*
 * Base class for layers that draw a route of geodesic points over the map. drawRoute stores the
 * route and last location and asks the map view to redraw. On each draw, a subclass supplies the
 * actual polyline through drawPolyLine, using convertGeodesicPointToMapPoint to place the points.
 * The lifecycle hooks do nothing here.
 */
package fr.weldelia.vikazimut.map.view;

import android.graphics.Canvas;
import android.graphics.Point;

import fr.weldelia.vikazimut.map.GeodesicPoint;

import java.util.List;

/**
 * Layer that is superposed to the map, usually to draw a run route or a
 * previously recorded route.
 */
public abstract class RouteLayer implements Layer {
    private final MapView _mapView;
    private List<GeodesicPoint> _route;
    private GeodesicPoint _lastLocation;

    RouteLayer(final MapView mapView) {
        _mapView = mapView;
    }

    public void drawRoute(final List<GeodesicPoint> route, final GeodesicPoint lastLocation) {
        _route = route;
        _lastLocation = lastLocation;
        _mapView.invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {
        // A polyline needs at least two points; with fewer, nothing is drawn and no further redraw
        // is requested.
        if (_route == null || _route.size() < 2) {
            return;
        }
        drawPolyLine(canvas, _route, _lastLocation);
        // Requesting another frame after each draw keeps the view redrawing for as long as a route
        // is shown.
        _mapView.invalidate(); // Rerun draw, which calls drawPolyLine.
    }

    protected abstract void drawPolyLine(final Canvas canvas, final List<GeodesicPoint> route,
                                         final GeodesicPoint lastGeodesicPoint);

    /**
     * Gives pixels in the map bitmap, which is the space of the canvas passed to draw.
     */
    Point convertGeodesicPointToMapPoint(GeodesicPoint currentPoint) {
        return _mapView.convertGeoPointIntoMapCoordinates(currentPoint.getLatitude(), currentPoint.getLongitude());
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void stop() {
    }
}
