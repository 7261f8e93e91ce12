/*
 * A started service that reads the rotation-vector sensor and broadcasts each heading as whole
 * degrees in a string extra. onCreate builds one reusable broadcast intent and selects the sensor.
 * onStartCommand registers the listener and onDestroy unregisters it. Each event becomes a
 * rotation matrix, then orientation angles, whose azimuth is converted from radians to 0–359
 * degrees. Binding returns null, so clients receive headings only by registering for
 * BROADCAST_ACTION.
 */
package fr.weldelia.vikazimut.device.compass;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

/**
 * Compass service, broadcasting the azimuth of the device
 */
public final
class Compass extends Service
{

    public static final String EXTRA_COMPASS_AZIMUTH = "KEY_AZIMUTH";
    public static final String BROADCAST_ACTION = "fr.weldelia.vikazimut.device.COMPASS";

    private SensorManager _sensorManager;
    private Sensor _rotationSensor;
    /**
     * One intent is reused for every broadcast; its azimuth extra is overwritten on each sensor
     * event.
     */
    private Intent _intent;

    @Override
    public
    void onCreate()
    {
        super.onCreate();
        _intent = new Intent(BROADCAST_ACTION);
        _sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        assert _sensorManager != null;
        // The same sensor object is used both to register in onStartCommand and to unregister in
        // onDestroy.
        _rotationSensor = _sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    @Override
    public
    int onStartCommand(Intent intent, int flags, int startId)
    {
        _sensorManager.registerListener(_sensorListener, _rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the listener again.
        return START_STICKY;
    }

    @Override
    public
    void onDestroy()
    {
        _sensorManager.unregisterListener(_sensorListener, _rotationSensor);
        super.onDestroy();
    }

    @Override
    public
    IBinder onBind(Intent intent)
    {
        return null;
    }

    private
    final SensorEventListener _sensorListener = new SensorEventListener()
    {
        // Buffers are reused across events to avoid allocating on each reading: 9 values for the
        // 3×3 matrix, 3 for azimuth, pitch and roll.
        private final float[] _rotationMatrix = new float[9];
        private final float[] _orientation = new float[3];

        public
        void onAccuracyChanged(Sensor sensor, int accuracy)
        {}

        public
        void onSensorChanged(SensorEvent event)
        {
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                return;
            }
            int azimuth = computeAzimuth(event);
            // Sent as text, so receivers must parse the extra back to a number.
            _intent.putExtra(EXTRA_COMPASS_AZIMUTH, String.valueOf(azimuth));
            sendBroadcast(_intent);
        }

        private
        int computeAzimuth(SensorEvent event)
        {
            SensorManager.getRotationMatrixFromVector(_rotationMatrix, event.values);
            // Azimuth comes back in radians within [-π, π]. For example, -π/2 gives -90 + 360 =
            // 270, and 270 % 360 = 270; π/2 gives 450 % 360 = 90. The cast truncates a value that
            // is at least 180, so 359.7 becomes 359.
            return (int) (Math.toDegrees(SensorManager.getOrientation(_rotationMatrix, _orientation)[0]) + 360) % 360;
        }
    };
}
