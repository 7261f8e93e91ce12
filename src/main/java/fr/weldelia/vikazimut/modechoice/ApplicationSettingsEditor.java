/*
 * Opens the system app-details settings screen for this package, then deletes the stored choice
 * that hides the missing-NFC warning. With the key gone, DeviceChecker's next NFC check shows that
 * warning again.
 */
package fr.weldelia.vikazimut.modechoice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import fr.weldelia.vikazimut.VikAzimutApplication;

final class ApplicationSettingsEditor {
    private  ApplicationSettingsEditor() {}

    static void open(Activity activity) {
        Uri uri = Uri.fromParts("package", activity.getApplicationContext().getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        // The intent is started from the application context rather than from the activity, and
        // that needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
        resetPreferences(activity);
    }

    private static void resetPreferences(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(VikAzimutApplication.PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removing the key, rather than writing true, makes the read in DeviceChecker fall back to
        // its default of true.
        editor.remove(DeviceChecker.SHOW_NO_NFC_WARNING_KEY);
        editor.apply();
    }
}
