/*
 * Shows a map bitmap in an image view, lets the user zoom it by pinching and move it by dragging
 * one finger, and converts latitude and longitude into bitmap pixels. setPosition must supply the
 * geographic box before setImage, or the pixels-per-metre value is not computed; coordinate
 * conversion also reads that box. setImage copies the map into a mutable bitmap. Each onDraw
 * repaints the original map onto that copy and lets every added layer draw over it. Touch handling
 * lives in handleTouchScreenEvent, which feeds both the scale detector and the scrolling logic.
 */
package fr.weldelia.vikazimut.map.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.LatLonBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget that handles the map image.
 */
public final class MapView extends AppCompatImageView {
    public static final int MAX_SCALE = 8;
    private static final int MIN_SCALE = 1;
    private final ScaleGestureDetector _scaleGestureDetector;
    /**
     * Raw screen position of the finger that scrolling measures from; it only advances on the axes
     * that actually scrolled.
     */
    private final Point _currentMousePoint;
    private final List<Layer> _layers;
    private final Rect _bounds;
    /**
     * Global offset of the view, filled by getGlobalVisibleRect together with _bounds.
     */
    private final Point _offset;
    private boolean _isRescaling = false;
    /**
     * Cumulative pinch zoom, kept between MIN_SCALE and MAX_SCALE and applied as the view's own
     * scaleX/scaleY.
     */
    private float _currentScale = 1f;
    private double _pixelsByMeter;

    private LatLonBox _geoBoundingBox;

    // Image
    private Bitmap _image;
    /**
     * Draws into the mutable copy that the view displays; layers paint through it.
     */
    private Canvas _canvas;
    private int _width;
    private int _height;

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _currentMousePoint = new Point();
        _layers = new ArrayList<>();
        _bounds = new Rect();
        _offset = new Point();
        _scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Updates the bitmap of the map image view and computes the initial scale.
     */
    public void setImage(final Bitmap map) {
        _image = map;
        _width = map.getWidth();
        _height = map.getHeight();
        // A Canvas needs a mutable bitmap, so the map is copied into a fresh ARGB_8888 one that
        // the layers can paint over.
        final Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        _canvas = new Canvas(bitmap);
        _canvas.drawBitmap(map, 0, 0, null);
        setImageBitmap(bitmap);

        // Runs after _height is set because the ratio divides the bitmap height.
        computePixelsByMeter();
        computeInitialScale();
    }

    private void computeInitialScale() {
        // Only fills _bounds with the view's visible on-screen rectangle.
        getGlobalVisibleRect(_bounds, null);
    }

    private void computePixelsByMeter() {
        if (_geoBoundingBox == null) return;
        GeodesicPoint northWestCorner = new GeodesicPoint(_geoBoundingBox.north, _geoBoundingBox.west);
        GeodesicPoint southWestCorner = new GeodesicPoint(_geoBoundingBox.south, _geoBoundingBox.west);
        double heightBoundingBox = northWestCorner.distanceToInMeters(southWestCorner);
        // Bitmap height over the north–south extent measured along the west edge, e.g. 1000 px
        // over 500 m gives 2 px per metre.
        _pixelsByMeter = _height / heightBoundingBox;
    }

    public void setPosition(LatLonBox boundingBox) {
        this._geoBoundingBox = boundingBox;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Restores the plain map under the layers so earlier route strokes do not accumulate.
        if (_image != null && !_image.isRecycled()) _canvas.drawBitmap(_image, 0, 0, null);
        for (Layer layer : _layers) {
            layer.draw(_canvas);
        }
    }

    public void onResume() {
        for (final Layer layer : _layers) {
            layer.onResume();
        }
    }

    public void onPause() {
        for (final Layer layer : _layers) {
            layer.onPause();
        }
    }

    public void onStop() {
        // Expects setImage to have been called; onDraw skips a recycled image.
        _image.recycle();
        _layers.clear();
    }

    public void addLayer(final Layer layer) {
        _layers.add(layer);
    }

    public void removeLayer(final Layer layer) {
        _layers.remove(layer);
        // Stopped only after removal, so the layer is no longer drawn once it stops.
        layer.stop();
    }

    public boolean handleTouchScreenEvent(final MotionEvent event) {
        // The detector sees every event first so it can track a pinch; while a pinch is in
        // progress, all events are consumed without scrolling.
        this._scaleGestureDetector.onTouchEvent(event);
        if (_isRescaling) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startScrolling(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on scrolling from where it is: its raw
                // position is pointer 0's plus the gap between the two pointers.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                _currentMousePoint.set((int) (event.getRawX() + event.getX(remaining) - event.getX()),
                        (int) (event.getRawY() + event.getY(remaining) - event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollMap(event);
                return true;
        }
        // Other actions, such as ACTION_UP, are reported as not handled.
        return false;
    }

    private void startScrolling(final MotionEvent event) {
        _currentMousePoint.set((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * Scroll the map inside the bounds of the view according to a user mouse event.
     */
    private void scrollMap(final MotionEvent event) {
        final int currentX = (int) event.getRawX();
        final int currentY = (int) event.getRawY();
        // Offsets are in raw screen pixels, independent of the view's own scale and scroll.
        final int dx = currentX - _currentMousePoint.x;
        final int dy = currentY - _currentMousePoint.y;
        getGlobalVisibleRect(_bounds, _offset);
        double initialScale = _computeScale(_width, _height, _bounds.left, _bounds.top, _bounds.right, _bounds.bottom);
        int newX = _currentMousePoint.x;
        int diffX = 0;
        if (isInsideBounds(dx, _offset.x, _bounds.left, _bounds.right, _width, initialScale, _currentScale)) {
            newX = currentX;
            // The view is scaled, so a screen movement is divided by the zoom: at scale 2 a 10 px
            // drag scrolls 5 px.
            diffX = (int) (dx / _currentScale);
        }
        int newY = _currentMousePoint.y;
        int diffY = 0;
        if (isInsideBounds(dy, _offset.y, _bounds.top, _bounds.bottom, _height, initialScale, _currentScale)) {
            newY = currentY;
            diffY = (int) (dy / _currentScale);
        }
        // Negated so the content follows the finger.
        scrollBy(-diffX, -diffY);
        _currentMousePoint.set(newX, newY);
    }

    /**
     * Tells whether moving by diffPosition along one axis keeps the map within the visible window.
     * initialViewSize is half the margin left when the map is fitted at initialScale: with a
     * window from 200 to 2000 and a 1000 px image at 0.54, it is (1800 − 540) / 2 = 630. The limit
     * on each side widens by (scale − 1) times that margin as the zoom grows.
     */
    static boolean isInsideBounds(final int diffPosition,
                                  final int offset,
                                  final int minVisWindow,
                                  final int maxVisWindow,
                                  final int intrinsicWindowSize,
                                  final double initialScale,
                                  final double scale) {
        final int initialViewSize = (int) ((maxVisWindow - minVisWindow - intrinsicWindowSize * initialScale) / 2.0);
        if (diffPosition > 0) {
            final int maxPos = (int) (minVisWindow - (scale - 1) * initialViewSize);
            return offset + diffPosition <= maxPos;
        } else {
            final int maxPos = (int) (maxVisWindow + (scale - 1) * initialViewSize);
            final int size = (int) (offset + (maxVisWindow - minVisWindow) * scale);
            return size + diffPosition > maxPos;
        }
    }

    /**
     * Fit factor along the bitmap's longer side: a 2000×1000 bitmap in a 1080 px wide rectangle
     * gives 0.54.
     */
    static double _computeScale(final int width,
                                final int height,
                                final int left,
                                final int top,
                                final int right,
                                final int bottom) {
        return width > height ? (right - left) / (double) width : (bottom - top) / (double) height;
    }

    public double getNumberOfPixelsByMeter() {
        return _pixelsByMeter;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            _isRescaling = true;
            _currentScale *= detector.getScaleFactor();
            // Clamped after multiplying, so zooming cannot go below 1 or above 8.
            _currentScale = Math.max(MIN_SCALE, Math.min(_currentScale, MAX_SCALE));
            setScaleX(_currentScale);
            setScaleY(_currentScale);
            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            // Scrolling resumes only when the pinch gesture ends.
            _isRescaling = false;
        }
    }

    public void setCenter(final GeodesicPoint lastGeodesicPoint) {
        getGlobalVisibleRect(_bounds, _offset);
        Point imageCenter = convertGeoPointIntoMapCoordinates(lastGeodesicPoint.getLatitude(), lastGeodesicPoint.getLongitude());
        int newCenterX = (_width / 2) - imageCenter.x;
        int newCenterY = (_height / 2) - imageCenter.y;
        // Ignores a point that lies outside the bitmap, measured as more than half a side from its
        // centre.
        if (Math.abs(newCenterX) > (_width / 2) || Math.abs(newCenterY) > (_height / 2)) return;
        double initialScale = _computeScale(_width, _height, _bounds.left, _bounds.top, _bounds.right, _bounds.bottom);
        // Offset from the centre in bitmap pixels times the fit factor: width 2000 and x 1500 give
        // newCenterX −500, so scrollTo(270) at 0.54.
        scrollTo((int) (-newCenterX * initialScale), (int) (-newCenterY * initialScale));
    }

    public Point convertGeoPointIntoMapCoordinates(final double latitude,
                                                   final double longitude) {
        final int[] mapCoordinates = _convertGeoPointIntoMapCoordinates(latitude, longitude, _geoBoundingBox, _width, _height);
        return new Point(mapCoordinates[0], mapCoordinates[1]);
    }

    /**
     * Converts latitude and longitude coordinates on the map into coordinates in the bitmap.
     */
    static int[] _convertGeoPointIntoMapCoordinates(final double latitude,
                                                    final double longitude,
                                                    final LatLonBox geoBoundingBox,
                                                    final int width,
                                                    final int height) {
        // Linear mapping with west to east onto 0 to width and north to south onto 0 to height,
        // e.g. longitude 0.25 in a 0–1 box on a 1000 px map gives x 250.
        int x = (int) (width * (longitude - geoBoundingBox.west) / (geoBoundingBox.east - geoBoundingBox.west));
        int y = (int) (height * (latitude - geoBoundingBox.north) / (geoBoundingBox.south - geoBoundingBox.north));
        // Moves the origin to the bitmap centre so the rotation turns about it; each int cast
        // truncates toward zero.
        x = x - width / 2;
        y = y - height / 2;
        // The box rotation is in degrees; a rotation of 0 returns the unrotated pixel.
        double theta = geoBoundingBox.rotation * Math.PI / 180;
        int newX = (int) (x * Math.cos(theta) - y * Math.sin(theta));
        int newY = (int) (x * Math.sin(theta) + y * Math.cos(theta));
        newX = newX + width / 2;
        newY = newY + height / 2;
        return new int[]{newX, newY};
    }
}
