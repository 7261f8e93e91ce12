/*
 * Draws a recorded route over the map as a speed-coloured line with a black outline. drawPolyLine
 * converts each point to map pixels and strokes every segment twice. The first pass is wider and
 * black. The second pass is narrower, in a colour that colorFromSpeed picks from the speed between
 * that segment's two points. Both passes go into one off-screen layer that is composited at a
 * single alpha, so overlapping strokes do not darken each other.
 */
package fr.weldelia.vikazimut.map.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import fr.weldelia.vikazimut.map.GeodesicPoint;

import java.util.List;

public class ColoredRouteLayer extends RouteLayer {

    private static final int ALPHA = 170;
    private static final float STROKE_WIDTH = 9f;

    private final Paint _paint;
    static final int MAX_COLOR = 220;
    final static int MIN_SPEED_IN_KM_PER_H = 2;
    final static int MAX_SPEED_IN_KM_PER_H = 10;

    public ColoredRouteLayer(MapView mapView) {
        super(mapView);
        _paint = new Paint();
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setAntiAlias(true);
    }

    @Override
    protected void drawPolyLine( Canvas canvas, List<GeodesicPoint> route, GeodesicPoint currentPosition ) {
        // The route must hold at least one point; get(0) throws on an empty list.
        GeodesicPoint lastLocation = route.get(0);
        Point lastPoint = convertGeodesicPointToMapPoint(lastLocation);

        // Draw black line
        canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), ALPHA);
        // The black stroke is 6 px wider than the coloured one, so 3 px of black shows on each
        // side as an outline.
        for (int index = 1; index < route.size(); ++index) {
            GeodesicPoint currentLocation = route.get(index);
            Point currentPoint = convertGeodesicPointToMapPoint(currentLocation);
            _paint.setStrokeWidth(STROKE_WIDTH + 6);
            _paint.setColor(Color.BLACK);
            _paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, _paint);
            lastPoint = currentPoint;
        }

        // Draw colored line
        lastLocation = route.get(0);
        // Each segment's speed uses only the times and positions of its own two endpoints.
        long lastTimeInMs = lastLocation.getTimeInMillis();
        lastPoint = convertGeodesicPointToMapPoint(lastLocation);
        for (int index = 1; index < route.size(); ++index) {
            GeodesicPoint currentLocation = route.get(index);
            Point currentPoint = convertGeodesicPointToMapPoint(currentLocation);
            long currentTimeInMs = currentLocation.getTimeInMillis();
            double speed = computeSpeedInKmH(lastLocation, lastTimeInMs, currentLocation, currentTimeInMs);
            _paint.setStrokeWidth(STROKE_WIDTH);
            _paint.setColor(colorFromSpeed(speed));
            _paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, _paint);
            lastLocation = currentLocation;
            lastPoint = currentPoint;
            lastTimeInMs = currentTimeInMs;
        }
        // Pops the layer saved before the black pass, blending both passes onto the canvas at
        // ALPHA.
        canvas.restore();
    }

    static double computeSpeedInKmH( GeodesicPoint lastLocation, long lastTimeInMs, GeodesicPoint currentLocation, long currentTimeInMs ) {
        double distanceInM = currentLocation.distanceToInMeters(lastLocation);
        double deltaTimeInSeconds = (currentTimeInMs - lastTimeInMs) / 1000.0;
        return convertMsToKmh(distanceInM, deltaTimeInSeconds);
    }

    /**
     * Multiplying by 3.6 turns m/s into km/h; for example, 10 m in 4 s gives 9 km/h. A zero time
     * step returns 0, which is drawn in the slowest colour.
     */
    static double convertMsToKmh( double distanceInM, double deltaTimeInSeconds ) {
        if (deltaTimeInSeconds == 0) {
            return 0;
        } else {
            return 3.6 * distanceInM / deltaTimeInSeconds;
        }
    }

    /**
     * Returns an opaque red-green colour with no blue. Below 2 km/h it is red 220. From 2 to 6
     * km/h red rises to 255 and green rises from 0 to 255. From 6 to 10 km/h green falls to 220
     * and red falls to 0. Above 10 km/h it is green 220. At 4 km/h red is 237 and green is 127.
     */
    static int colorFromSpeed( double speed ) {
        int red;
        int green;
        if (speed < MIN_SPEED_IN_KM_PER_H) {
            red = MAX_COLOR;
            green = 0;
        } else if (speed <= MIN_SPEED_IN_KM_PER_H + 4) {
            red = (int) ((speed - MIN_SPEED_IN_KM_PER_H) * (255 - MAX_COLOR) / 4.0) + MAX_COLOR;
            green = (int) ((speed - MIN_SPEED_IN_KM_PER_H) * 255 / 4.0);
        } else if (speed <= MAX_SPEED_IN_KM_PER_H) {
            green = 255 - (int) ((speed - (MIN_SPEED_IN_KM_PER_H + 4)) * (255 - MAX_COLOR) / 4.0);
            red = 255 - (int) ((speed - (MIN_SPEED_IN_KM_PER_H + 4)) * 255 / 4.0);
        } else {
            green = MAX_COLOR;
            red = 0;
        }
        final int opaque = 0xFF000000;
        return opaque | red << 16 | green << 8;
    }
}
