/*
 * Checks whether GPS and NFC hardware exist and are switched on, and warns the user with alert
 * dialogs built on the given activity. Each check makes a fresh ServiceChecker and asks
 * isAvailable first. It asks isEnabled only when the hardware exists, and then offers a settings
 * button that calls enable. A boolean stored under SHOW_NO_NFC_WARNING_KEY in the app's private
 * preferences lets the user silence the missing-NFC dialog, and ApplicationSettingsEditor deletes
 * that key to bring the dialog back.
 */
package fr.weldelia.vikazimut.modechoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.device.GpsChecker;
import fr.weldelia.vikazimut.device.NfcChecker;
import fr.weldelia.vikazimut.device.ServiceChecker;

final class DeviceChecker {
    /**
     * Preference key shared with ApplicationSettingsEditor: false hides the missing-NFC dialog,
     * while absent or true shows it.
     */
    static final String SHOW_NO_NFC_WARNING_KEY = "NFC unavailable";

    /**
     * Serves both as the context the dialogs are attached to and as the source of the shared
     * preferences.
     */
    private final Activity _activity;

    DeviceChecker(Activity activity) {
        _activity = activity;
    }

    /**
     * Shows at most one dialog: an OK-only notice when there is no GPS hardware, or a settings
     * prompt when GPS exists but is off. Nothing is shown when GPS is on.
     */
    void checkGPSSupport() {
        ServiceChecker gpsChecker = new GpsChecker(_activity);
        if (!gpsChecker.isAvailable()) {
            new AlertDialog.Builder(_activity).setIcon(R.drawable.icon_alert)
                    .setTitle(_activity.getString(R.string.warning_title))
                    .setMessage(_activity.getString(R.string.gps_unavailable_message))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            if (!gpsChecker.isEnabled()) {
                new AlertDialog.Builder(_activity)
                        .setTitle(_activity.getString(R.string.warning_title))
                        .setIcon(R.drawable.icon_alert)
                        .setMessage(_activity.getString(R.string.gps_disabled_message))
                        .setPositiveButton(R.string.action_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The listener captures gpsChecker from the enclosing
                                        // method, so enable runs on the same checker that reported
                                        // GPS as disabled.
                                        gpsChecker.enable();
                                    }
                                })
                        .setNegativeButton(R.string.action_not_settings, null)
                        .show();
            }
        }
    }

    /**
     * Same two-step test as checkGPSSupport, but silent: both missing hardware and GPS switched
     * off give false. ModeChoiceActivity chooses its mode path from this result.
     */
    boolean isGPSEnabled() {
        ServiceChecker gpsChecker = new GpsChecker(_activity);
        if (!gpsChecker.isAvailable()) {
            return false;
        } else {
            return gpsChecker.isEnabled();
        }
    }

    void checkNfcSupport() {
        ServiceChecker nfcChecker = new NfcChecker(_activity);
        if (!nfcChecker.isAvailable()) {
            // The missing-NFC dialog is skipped once the user has stored false; on a first run the
            // default of true lets it show.
            if (showNfcWarningDialog()) {
                CheckBox checkBox = new CheckBox(_activity);
                // The preference is written as soon as the box changes, before OK is pressed, so
                // the choice holds even if the dialog is dismissed some other way.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setNoShowNfcWarningDialog();
                    }
                });
                checkBox.setText(_activity.getString(R.string.manual_never_display));
                new AlertDialog.Builder(_activity).setIcon(R.drawable.icon_alert)
                        .setTitle(_activity.getString(R.string.warning_title))
                        .setView(checkBox)
                        .setMessage(_activity.getString(R.string.nfc_unavailable_message))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        } else {
            // NFC hardware is present but switched off: this prompt offers a settings button that
            // calls enable on the same checker, or a button that just closes it.
            if (!nfcChecker.isEnabled()) {
                new AlertDialog.Builder(_activity)
                        .setTitle(_activity.getString(R.string.warning_title))
                        .setIcon(R.drawable.icon_alert)
                        .setMessage(_activity.getString(R.string.nfc_disabled_message))
                        .setPositiveButton(R.string.action_settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        nfcChecker.enable();
                                    }
                                })
                        .setNegativeButton(R.string.action_not_settings, null)
                        .show();
            }
        }
    }

    private void setNoShowNfcWarningDialog() {
        SharedPreferences settings = _activity.getSharedPreferences(VikAzimutApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply writes to disk in the background, but the new value is visible at once to later
        // getBoolean calls in this process.
        editor.putBoolean(SHOW_NO_NFC_WARNING_KEY, false);
        editor.apply();
    }

    private boolean showNfcWarningDialog() {
        SharedPreferences settings = _activity.getSharedPreferences(VikAzimutApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The default of true means an absent key shows the warning; only an explicit false hides
        // it.
        return settings.getBoolean(SHOW_NO_NFC_WARNING_KEY, true);
    }
}
