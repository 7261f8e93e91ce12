package fr.weldelia.vikazimut.map.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import fr.weldelia.vikazimut.R;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Display position of the user on the map with a person or an arrow depending on the
 * heading property.
 *
 * Note: An accuracy circle is displayed to enhance the quality of the position feedback.
 *
 * @see LocationProvider
 */
public final class LocationLayer implements Layer {

    // Accuracy circle display setup
    private static final int ACCURACY_CIRCLE_COLOR = 0x6464FF;
    /**
     * The color carries no alpha bits, so each draw sets the alpha itself before painting the
     * accuracy circle.
     */
    private final Paint _circlePaint;

    // Handler used to apply location updates on the main thread
    private final Handler _handler;

    // Position of the user depending if the location object contains a heading direction
    private final Paint _positionPaint;
    private Bitmap _personBitmap;
    private PointF _personHotspot;
    private Bitmap _arrowBitmap;
    private PointF _arrowCenter;

    private boolean _isLocationEnabled;
    /**
     * Tasks run once, each on its own new thread, when the next fix is applied on the main thread.
     * The list is then emptied.
     */
    private final LinkedList<Runnable> _runOnFirstFix;

    // Last location of the user and the map it is drawn on
    private Location _location;
    private final MapView _mapView;
    private LocationProvider _locationProvider;
    /**
     * Tags every posted location update so that stopLocationProvider removes only these, not other
     * messages on the main looper.
     */
    private final Object _handlerToken = new Object();

    /**
     * Constructor
     */
    public LocationLayer(MapView mapView) {
        super();
        _runOnFirstFix = new LinkedList<Runnable>();
        _positionPaint = new Paint();
        _circlePaint = new Paint();
        float scale = mapView.getContext().getResources().getDisplayMetrics().density;

        _mapView = mapView;

        _circlePaint.setColor(ACCURACY_CIRCLE_COLOR);
        _circlePaint.setAntiAlias(true);

        _positionPaint.setFilterBitmap(true);
        createPersonBitmap(mapView, scale);
        createArrowBitmap(mapView);

        // Location updates are posted here, so _location and _runOnFirstFix are only changed on
        // the main thread.
        _handler = new Handler(Looper.getMainLooper());
        setMyLocationProvider(new LocationProvider(mapView.getContext()));
    }

    // Read the direction arrow from the resource file
    private void createArrowBitmap(MapView mapView) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(mapView.getContext(), R.drawable.arrow);
        assert bitmapDrawable != null;
        _arrowBitmap = bitmapDrawable.getBitmap();
        // The rotation pivot is the middle of the pixel grid. For example, a 32 px wide bitmap
        // gives x = 15.5, between pixels 15 and 16.
        _arrowCenter = new PointF(_arrowBitmap.getWidth() / 2.0f - 0.5f, _arrowBitmap.getHeight() / 2.0f - 0.5f);
    }

    // Read the person picture resource file without a known direction
    private void createPersonBitmap(MapView mapView, float scale) {
        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(mapView.getContext(), R.drawable.person);
        assert drawable != null;
        _personBitmap = drawable.getBitmap();
        // Hotspot of the person picture, in density-independent pixels
        _personHotspot = new PointF(18.0f * scale + 0.5f, 36.0f * scale + 0.5f);
    }

    /**
     * Starts requesting the location from the GPS LocationProvider and
     * updating the view accordingly.
     */
    public void start() {
        _isLocationEnabled = true;
        // Remembering the flag lets onResume restart updates only if start was called.
        enableLocation(_locationProvider);
    }

    /**
     * Stops requesting the location from the GPS LocationProvider and
     * stops updating the view accordingly.
     */
    @Override
    public void stop() {
        _isLocationEnabled = false;
        disableLocation();
    }

    /**
     * Resumes location service when app comes back to foreground.
     */
    @Override
    public void onResume() {
        if (_isLocationEnabled) {
            enableLocation(_locationProvider);
        }
    }

    /**
     * Suspends location service when app is in background.
     */
    @Override
    public void onPause() {
        if (_isLocationEnabled) {
            disableLocation();
        }
    }

    /**
     * Called by{@link #stop()} and {@link #onPause()}.
     */
    private void disableLocation() {
        stopLocationProvider();
        if (_mapView != null)
            _mapView.postInvalidate();
    }

    /**
     * Setup a new locationProvider.
     */
    private void setMyLocationProvider(LocationProvider providerLocation) {
        // Stops the previous provider and drops its pending updates before replacing it.
        stopLocationProvider();
        _locationProvider = providerLocation;
    }

    /**
     * Redraws the location view. Does so only with valid location data.
     */
    @Override
    public void draw(Canvas canvas) {
        if (_location == null || canvas == null) {
            return;
        }

        // Finding the coordinate of the position in map referential
        Point pt = _mapView.convertGeoPointIntoMapCoordinates(_location.getLatitude(), _location.getLongitude());
        drawAccuracyCircleAroundLocation(canvas, pt);
        drawLocation(canvas, pt);
    }

    // Drawing the user position depending on his direction.
    private void drawLocation(Canvas canvas, Point pt) {
        if (_location.hasBearing()) { // Drawing the arrow icon with direction
            drawArrow(canvas, pt);
        } else { // Drawing the person icon without direction
            drawPerson(canvas, pt);
        }
    }

    // Drawing the user position without direction.
    private void drawPerson(Canvas canvas, Point pt) {
        canvas.drawBitmap(_personBitmap, pt.x - _personHotspot.x, pt.y - _personHotspot.y, _positionPaint);
    }

    // Drawing the user position with its direction
    private void drawArrow(Canvas canvas, Point pt) {
        canvas.save();
        float mapRotation = _location.getBearing();
        // Folds a bearing of 360 back to 0. One subtraction covers any value below 720.
        if (mapRotation >= 360) {
            mapRotation -= 360;
        }
        // Rotates around the location point, so the arrow turns in place; save and restore keep
        // the rotation from reaching later drawing.
        canvas.rotate(mapRotation, pt.x, pt.y);

        canvas.drawBitmap(_arrowBitmap, pt.x - _arrowCenter.x, pt.y - _arrowCenter.y, _positionPaint);

        canvas.restore();
    }

    /**
     * Draws the accuracy circle around the location.
     */
    private void drawAccuracyCircleAroundLocation(Canvas canvas, Point pt) {
        double numberOfPixelsByMeter = _mapView.getNumberOfPixelsByMeter();

        // Accuracy in meters times map scale. For example, 10 m at 2.5 px/m gives a 25 px radius.
        final float accuracyRadiusInPixels = (float) (_location.getAccuracy() * numberOfPixelsByMeter);

        // The shared paint is reset each time: a faint fill at alpha 50, then a stronger outline
        // at alpha 150 with the same radius.
        _circlePaint.setAlpha(50);
        _circlePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pt.x, pt.y, accuracyRadiusInPixels, _circlePaint);

        _circlePaint.setAlpha(150);

        _circlePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(pt.x, pt.y, accuracyRadiusInPixels, _circlePaint);
    }

    /**
     * Update on a thread safe side the new location and refresh the position of the user on Map
     */
    void onLocationChanged(final Location location) {
        if (location != null && _handler != null) {
            // An uptime of 0 is already past, so the update runs as soon as the main looper is
            // free.
            _handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    setLocation(location);

                    Iterator<Runnable> iterator = _runOnFirstFix.iterator();
                    // Separate threads keep first-fix tasks off the main thread. Clearing
                    // afterwards means each runs at most once.
                    while (iterator.hasNext())
                        new Thread(iterator.next()).start();
                    _runOnFirstFix.clear();
                }
            }, _handlerToken, 0);
        }
    }

    /**
     * Register new location, invalidate the view
     */
    private void setLocation(final Location location) {
        _location = location;
        _mapView.postInvalidate();
    }

    private void enableLocation(LocationProvider locationProvider) {
        setMyLocationProvider(locationProvider);
        _locationProvider.startLocationProvider(this);

        // The provider was started just above, so this call also posts the cached fix through
        // onLocationChanged. The first-fix tasks can then run without waiting for a new fix, while
        // setLocation shows it at once.
        final Location lastFix = _locationProvider.getLastKnownLocation();
        if (lastFix != null) {
            setLocation(lastFix);
        }

        if (_mapView != null) {
            _mapView.postInvalidate();
        }
    }

    private void stopLocationProvider() {
        if (_locationProvider != null)
            _locationProvider.stopLocationProvider();
        // Pending updates are discarded, so no fix is applied and no first-fix task runs after
        // stopping. Queued tasks stay for the next fix.
        if (_handler != null)
            _handler.removeCallbacksAndMessages(_handlerToken);
    }
}
