/*
 * Reports whether the device has an NFC adapter and whether it is on, and opens the NFC settings
 * screen so the user can enable it.
 */
package fr.weldelia.vikazimut.device;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

public final class NfcChecker implements ServiceChecker {

    private final NfcAdapter _nfcAdapter;
    private final Context _context;

    public NfcChecker(Context context) {
        _context = context;
        // This is null on devices without NFC; isEnabled checks isAvailable first to avoid calling
        // through it.
        _nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    @Override
    public boolean isAvailable() {
        return _nfcAdapter != null;
    }

    @Override
    public boolean isEnabled() {
        return isAvailable() && _nfcAdapter.isEnabled();
    }

    @Override
    public void enable() {
        _context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }
}
