/*
 * Reports whether the GPS location provider is switched on, and opens the system location settings
 * so the user can turn it on.
 */
package fr.weldelia.vikazimut.device;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public final class GpsChecker implements ServiceChecker {

    private final Context _context;
    private final LocationManager _locationManager;

    public GpsChecker(Context context) {
        _context = context;
        // The manager is fetched once, but isEnabled queries the provider on each call, so it
        // reflects later changes.
        _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void enable() {
        // Nothing waits for the user's choice, so isEnabled must be called again afterwards.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        _context.startActivity(intent);
    }
}
