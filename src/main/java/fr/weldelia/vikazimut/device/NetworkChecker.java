/*
 * Checks for an active network connection and opens the wireless settings screen on request. The
 * active network info is read once in the constructor. isAvailable and isEnabled therefore
 * describe the state at construction time, and a new instance is needed to see later changes.
 */
package fr.weldelia.vikazimut.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public final class NetworkChecker implements ServiceChecker {

    private final Context _context;
    private final NetworkInfo _networkInfo;

    public NetworkChecker(Context context) {
        _context = context;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            _networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        else {
            // With no connectivity service, the info stays null and both checks return false.
            _networkInfo = null;
        }
    }

    @Override
    public boolean isAvailable() {
        return _networkInfo != null;
    }

    @Override
    public boolean isEnabled() {
        // isAvailable is checked first, so isConnected is never called on a null info.
        return isAvailable() && _networkInfo.isConnected();
    }

    @Override
    public void enable() {
        _context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
