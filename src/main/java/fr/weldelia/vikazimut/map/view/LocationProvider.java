package fr.weldelia.vikazimut.map.view;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Android Location Subscription
 *
 * The android.location.LocationManager is retrieved as a system service.
 * The frequency and the distance property can be modified here.
 */
final class LocationProvider implements LocationListener {

    // The minimum distance in meters between location updates.
    private static final float MIN_DISTANCE_BW_UPDATES_IN_M = 0;
    // The minimum time in milliseconds between location updates.
    private static final long MIN_TIME_BW_UPDATES_IN_MS = 500L;
    // Last location received from the GPS provider.
    private static Location _lastLocation;
    //android.location.LocationManager is a system service that provides access to location providers.
    private final LocationManager _androidLocationManager;
    /**
     * Null while stopped; fixes are still cached but not forwarded.
     */
    private LocationLayer _locationConsumer;

    /**
     * Constructor
     */
    LocationProvider(Context context) {
        super();
        _androidLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requires updates from GPS provider only
     */
    void startLocationProvider(LocationLayer locationConsumer) {
        _locationConsumer = locationConsumer;
        // GPS only, at most every 500 ms, with no minimum distance, so updates keep coming while
        // standing still.
        _androidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MIN_TIME_BW_UPDATES_IN_MS,
                MIN_DISTANCE_BW_UPDATES_IN_M,
                this);
    }

    void stopLocationProvider() {
        // Cleared before unsubscribing so a late callback is not forwarded to the layer.
        _locationConsumer = null;
        _androidLocationManager.removeUpdates(this);
    }

    /**
     * Get the last known location
     *
     * @return Location  attribute
     */
    Location getLastKnownLocation() {
        // Also forwards the cached fix to a started consumer, as well as returning it.
        if (_lastLocation != null && _locationConsumer != null) {
            _locationConsumer.onLocationChanged(_lastLocation);
        }
        return _lastLocation;
    }

    /**
     * The field is static, so a new provider instance starts with the fix received by an earlier
     * one.
     */
    private static void setLastKnownLocation(Location _lastLocation) {
        LocationProvider._lastLocation = _lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes without a provider name are ignored and do not replace the cached one.
        if (location != null && location.getProvider() != null) {
            setLastKnownLocation(location);
            if (_locationConsumer != null) {
                _locationConsumer.onLocationChanged(_lastLocation);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {/* UNSUPPORTED*/}

    @Override
    public void onProviderEnabled(String provider) {/* UNSUPPORTED */}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {/* UNSUPPORTED */}
}
