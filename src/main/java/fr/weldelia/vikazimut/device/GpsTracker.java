package fr.weldelia.vikazimut.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import fr.weldelia.vikazimut.map.GeodesicPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives GPS fixes and rebases their timestamps onto the run start. Fixes that pass the checks
 * are kept as Kalman-smoothed way points, and every fix is forwarded to the consumer whether kept
 * or not.
 */
public final class GpsTracker implements LocationListener {
    private final static int MILLIS_TO_NANOS_CONVERSION = 1_000_000;
    private static final int MEAN_RUNNING_SPEED_IN_M_S = 3;
    private static final long MAX_TIME_INTERVAL_IN_NANO = 10_000_000_000L; // 10 seconds
    private static final long MIN_TIME_FOR_UPDATE_IN_S = 2;
    private static final float MIN_DISTANCE_FOR_UPDATE_IN_M = 1.0f;
    private static final int MAX_ACCURACY_IN_M = 30;
    private final List<GeodesicPoint> _wayPoints;
    private final LocationManager _locationManager;
    private final Context _context;
    private long _baseTimeInMillis;
    private Location _lastLocation = null;
    private Location _lastProvidedLocation = null;
    /**
     * Starting at the mean running speed gives the first Kalman step a non-zero growth of
     * uncertainty.
     */
    private float _currentSpeedInMetersPerSecond = MEAN_RUNNING_SPEED_IN_M_S;
    private KalmanFilter _kalmanFilter;
    private int _consecutiveKalmanRejectCount;
    private LocationListener _locationConsumer;

    /**
     * Has no context, manager or filter, so only the pure helpers such as addWayPointToSortedList
     * and the _location checks work on an instance built this way.
     */
    GpsTracker() {
        _context = null;
        _locationConsumer = null;
        _locationManager = null;
        _wayPoints = new ArrayList<>();
    }

    public GpsTracker(Context context, LocationListener locationConsumer) {
        _context = context;
        _locationConsumer = locationConsumer;
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        _wayPoints = new ArrayList<>();
        _kalmanFilter = new KalmanFilter();
    }

    /**
     * baseTimeInMillis must be on the elapsed-realtime clock, because it is subtracted from fix
     * times and from SystemClock.elapsedRealtimeNanos. Without a location permission nothing is
     * registered and no fix arrives.
     */
    public void start(long baseTimeInMillis) {
        _baseTimeInMillis = baseTimeInMillis;
        if (!(_context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                _context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Updates come at most every 2000 ms and only after at least 1 m of movement.
        _locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME_FOR_UPDATE_IN_S * 1000, // (n seconds) in milliseconds
                MIN_DISTANCE_FOR_UPDATE_IN_M,
                this);
    }

    public void stop() {
        _locationConsumer = null;
        _locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // We change the elapsed time reference
        long newElapsedRealtimeNanos = location.getElapsedRealtimeNanos() - _baseTimeInMillis * MILLIS_TO_NANOS_CONVERSION;
        // The fix itself is modified, so the consumer and _lastLocation see run-relative times.
        // Example: a fix at 125 000 000 000 ns with a base of 100 000 ms becomes 25 000 000 000
        // ns, which is 25 s into the run.
        location.setElapsedRealtimeNanos(newElapsedRealtimeNanos);
        addGpsPointAsWayPoint(location);
        // Recorded even when the fix is rejected as a way point.
        _lastProvidedLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        // Nothing to do
    }

    @Override
    public void onProviderEnabled(String s) {
        // Nothing to do
    }

    @Override
    public void onProviderDisabled(String s) {
        // Nothing to do
    }

    @Nullable
    public GeodesicPoint getLastProvidedLocation() {
        if (_lastProvidedLocation == null) {
            return null;
        }
        return new GeodesicPoint(_lastProvidedLocation.getLatitude(),
                _lastProvidedLocation.getLongitude());
    }

    /**
     * Returns the list of points of the course followed during the run
     */
    public List<GeodesicPoint> getWayPoints() {
        // The live list is returned, so later fixes keep appending to what the caller holds.
        return _wayPoints;
    }

    /**
     * Add a checkpoint point to the list of the followed course. The list remains sorted by time order.
     */
    public void addControlPointAsWayPoint(GeodesicPoint controlPointLocation) {
        addWayPointToSortedList(_wayPoints, controlPointLocation);
        // We simulate a enter for the new CP
        Location lastItineraryLocation = new Location("map");
        lastItineraryLocation.setLatitude(controlPointLocation.getLatitude());
        lastItineraryLocation.setLongitude(controlPointLocation.getLongitude());
        // Converted to the same run-relative nanos as GPS fixes, so the order test compares like
        // with like.
        lastItineraryLocation.setElapsedRealtimeNanos(controlPointLocation.getTimeInMillis() * MILLIS_TO_NANOS_CONVERSION);
        // This becomes the order reference, so any later GPS fix older than this control point is
        // dropped. The filter is then reset onto the control point with a 1 m accuracy.
        _lastLocation = lastItineraryLocation;
        // Notify the listener
        _locationConsumer.onLocationChanged(lastItineraryLocation);
        // Initialize filter for resuming (flag)
        _kalmanFilter.setState(controlPointLocation.getLatitude(),
                controlPointLocation.getLongitude(),
                1.0f,
                controlPointLocation.getTimeInMillis());
    }

    /**
     * Removes every trailing point whose time is equal to or later than the new one, then appends
     * it, so times stay strictly increasing. Example: times 10, 20, 30 plus a new point at 20
     * leave 10 and the new 20.
     */
    void addWayPointToSortedList(List<GeodesicPoint> list, GeodesicPoint point) {
        if (!list.isEmpty()) {
            for (int i = list.size() - 1; i >= 0; i--) {
                GeodesicPoint oldPoint = list.get(i);
                if (oldPoint.getTimeInMillis() < point.getTimeInMillis()) { // Sorted
                    break;
                }
                list.remove(i);
            }
        } // else nothing
        list.add(point);
    }

    /**
     * Add the current GPS point as a way point when it is regular, then notify the consumer
     **/
    private void addGpsPointAsWayPoint(Location location) {
        // A fix failing the age, order or accuracy test never reaches the filter. A fix the filter
        // rejects does not advance _lastLocation.
        if (isRegularWayPoint(location, _lastLocation)) {
            GeodesicPoint filteredWayPoint = filterByKalman(location);
            if (filteredWayPoint != null) {
                _wayPoints.add(filteredWayPoint);
                _lastLocation = location;
            }
        }
        // Notify the listeners
        _locationConsumer.onLocationChanged(location);
    }

    private boolean isRegularWayPoint(Location location, Location previousLocation) {
        // Current time on the same run-relative scale as the rebased fix.
        long currentElapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - _baseTimeInMillis * MILLIS_TO_NANOS_CONVERSION;
        return _isRegularWayPoint(previousLocation, location, currentElapsedRealtimeNanos);
    }

    // Test 1. Check if the time since provided is older than a limit
    // Test 2. Check if the time since last used location is consistent i.e. it must be more recent.
    // Test 3. Check if the accuracy of the location data is good enough
    private boolean _isRegularWayPoint(Location previousLocation,
                                       Location location,
                                       long systemCurrentElapsedNanos) {
        if (_locationIsTooOld(location.getElapsedRealtimeNanos(),
                systemCurrentElapsedNanos,
                MAX_TIME_INTERVAL_IN_NANO)) return false;
        else if (_locationIsOlderThanPreviousLocation(location, previousLocation)) return false;
        else return _locationIsAccurate(location, MAX_ACCURACY_IN_M);
    }

    // In nanoseconds tracker-relative mode
    boolean _locationIsTooOld(long locationTime, long systemCurrentElapsedNanos, long maximumDeltaInNanoseconds) {
        boolean status = false;
        long timeDelta = systemCurrentElapsedNanos - locationTime;
        // The test is strict, so a fix exactly 10 s old is still accepted.
        if (timeDelta > maximumDeltaInNanoseconds) status = true;
        return status;
    }

    // Check that the tested location is more recent than a previous location
    // Both are in nanoseconds tracker-relative mode
    boolean _locationIsOlderThanPreviousLocation(Location locationToTest, Location previousLocation) {
        boolean status = false;
        // With no previous location there is no order constraint, and equal times pass.
        if (previousLocation == null) return status;
        else if (locationToTest.getElapsedRealtimeNanos() < previousLocation.getElapsedRealtimeNanos())
            status = true;
        return status;
    }

    // Criterion of accuracy in meters
    boolean _locationIsAccurate(Location locationToTest, int maximumAccuracyInMeters) {
        boolean status = false;
        // An accuracy of 0 or less means the fix reports no accuracy and is refused; exactly 30 m
        // is accepted.
        if (locationToTest.getAccuracy() <= 0) {
            return status;
        } else if (locationToTest.getAccuracy() <= maximumAccuracyInMeters) status = true;
        return status;
    }

    /**
     * Return a filtered location
     *
     * @param location Original location
     * @return A virtual location, or null if the physical location is noisy or noisy for too long
     */
    private GeodesicPoint filterByKalman(Location location) {
        float speedInMetersPerSecond = _currentSpeedInMetersPerSecond;
        // A previous speed of 0 would stop the variance from growing and freeze the estimate, so
        // the mean speed is used instead.
        if (speedInMetersPerSecond == 0) {
            speedInMetersPerSecond = MEAN_RUNNING_SPEED_IN_M_S;
        }
        float accuracyInMeter = location.getAccuracy();

        // Correct elapsed time filter
        long timeStampInMilliseconds = (location.getElapsedRealtimeNanos() / MILLIS_TO_NANOS_CONVERSION);
        // Run-relative millis, the same scale setState receives from addControlPointAsWayPoint.
        _kalmanFilter.process(location.getLatitude(),
                location.getLongitude(),
                accuracyInMeter,
                timeStampInMilliseconds,
                speedInMetersPerSecond);

        GeodesicPoint virtualPoint = new GeodesicPoint(_kalmanFilter.getLatitude(),
                _kalmanFilter.getLongitude(),
                timeStampInMilliseconds);
        GeodesicPoint rawPoint = new GeodesicPoint(location.getLatitude(), location.getLongitude());
        double distanceInMeters = virtualPoint.distanceToInMeters(rawPoint);
        // An estimate more than 60 m from the raw fix is a reject. From the fourth consecutive
        // reject the filter is replaced, so the next fix that reaches it reinitialises at the raw
        // position and is accepted.
        if (distanceInMeters > 60.0) {
            _consecutiveKalmanRejectCount++;
            if (_consecutiveKalmanRejectCount > 3) { // If exceeds times to accept, redo
                _kalmanFilter = new KalmanFilter();
            }
            return null;
        }
        _consecutiveKalmanRejectCount = 0;
        // Update last speed
        _currentSpeedInMetersPerSecond = location.getSpeed();
        return virtualPoint;
    }
}
