/*
 * Draws the route as a plain red 5-pixel line that joins each pair of consecutive points after
 * converting them to map pixels.
 */
package fr.weldelia.vikazimut.map.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import fr.weldelia.vikazimut.map.GeodesicPoint;

import java.util.List;

public class FlatRouteLayer extends RouteLayer {

    private static final int RED_COLOR = 0xFFFF0000;
    private static final float STROKE_WIDTH = 5f;

    private final Paint _paint;

    public FlatRouteLayer(MapView mapView) {
        super(mapView);
        _paint = new Paint();
        _paint.setColor(RED_COLOR);
        _paint.setStrokeWidth(STROKE_WIDTH);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setAntiAlias(true);
    }

    @Override
    protected void drawPolyLine( Canvas canvas, List<GeodesicPoint> route, GeodesicPoint lastLocation ) {
        // An empty route throws here, since get(0) needs at least one point.
        GeodesicPoint previousLocation = route.get(0);
        Point previousPoint = convertGeodesicPointToMapPoint(previousLocation);
        for (int pos = 1; pos < route.size(); pos++) {
            GeodesicPoint currentLocation = route.get(pos);
            Point currentPoint = convertGeodesicPointToMapPoint(currentLocation);
            canvas.drawLine(previousPoint.x, previousPoint.y, currentPoint.x, currentPoint.y, _paint);
            previousPoint = currentPoint;
        }
        // With a non-null last location, one more segment joins the final route point to it; with
        // null the line stops at the route's end.
        if (lastLocation == null) return;
        Point newPoint = convertGeodesicPointToMapPoint(lastLocation);
        canvas.drawLine(previousPoint.x, previousPoint.y, newPoint.x, newPoint.y, _paint);
    }

}
