/*
 * An activity that shows a ZXing camera preview, locks its screen orientation to a value passed by
 * the launching intent, and returns the text of the first code it decodes. The camera runs only
 * between onResume and onPause. On each resume the activity checks the camera permission and
 * either starts the camera, with itself as result handler, or asks for the permission.
 * handleResult returns the text under SCAN_RESULT with RESULT_OK and closes. A refused permission
 * closes the activity without setting any result.
 */
package fr.weldelia.vikazimut.device;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scanner of QR codes with the Zxing library
 */
public final
class QrCodeScanner extends Activity
        implements ZXingScannerView.ResultHandler
{
    /**
     * Request code that lets onRequestPermissionsResult recognise the answer to the camera
     * permission request.
     */
    private static final int REQUEST_CAMERA = 1;
    // Intent Extra keys
    public static final String EXTRA_DEVICE_ORIENTATION = "ORIENTATION";
    /**
     * Key under which handleResult returns the decoded text to the caller.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT";

    /**
     * Created in onCreate; its camera is started in onResume and stopped in onPause.
     */
    private ZXingScannerView _scannerView;

    @Override
    protected
    void onCreate(Bundle state)
    {
        super.onCreate(state);
        _scannerView = new ZXingScannerView(this);
        setContentView(_scannerView);
        // The value is passed to setRequestedOrientation, so it must be one of the ActivityInfo
        // screen orientation constants.
        int activityOrientation = getOrientationFromExtras();
        setRequestedOrientation(activityOrientation);
    }

    private
    int getOrientationFromExtras()
    {
        Bundle extras = getIntent().getExtras();
        assert extras != null;
        // Bundle.getInt returns 0 when the key is absent, so a caller that omits the extra still
        // gets an orientation applied.
        return extras.getInt(EXTRA_DEVICE_ORIENTATION);
    }

    @Override
    public
    void onResume()
    {
        super.onResume();
        // The camera starts only once permission is granted. The permission dialog pauses this
        // activity, so the next onResume checks again, unless a refusal has closed the scanner.
        if (checkPermission()) {
            _scannerView.setResultHandler(this);
            _scannerView.startCamera();
        }
        else {
            requestPermission();
        }
    }

    @Override
    public
    void onPause()
    {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground, including while the
        // permission dialog is shown.
        _scannerView.stopCamera();
    }

    private
    boolean checkPermission()
    {
        // Checked through the application context; the result must be PERMISSION_GRANTED exactly
        // for the camera to start.
        return ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private
    void requestPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},
                REQUEST_CAMERA);
    }

    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without the camera nothing can be scanned: the scanner closes as a cancelled scan.
        if (requestCode == REQUEST_CAMERA && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    @Override
    public
    void handleResult(Result rawResult)
    {
        // The result intent carries only the decoded text, not the barcode format or raw bytes.
        Intent intent = new Intent();
        intent.putExtra(SCAN_RESULT, rawResult.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
