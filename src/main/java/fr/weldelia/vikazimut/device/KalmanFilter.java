package fr.weldelia.vikazimut.device;

/**
 * Kalman Filter
 */
class KalmanFilter {
    private static final float MIN_ACCURACY = 1;
    /**
     * A negative variance marks an uninitialised filter, and the first process call then adopts
     * the measurement as is.
     */
    private double _variance = -1;

    private long _timeStampInMilliseconds;
    private double _latitude;
    private double _longitude;

    double getLatitude() {
        return _latitude;
    }

    double getLongitude() {
        return _longitude;
    }

    void setState(double latitude, double longitude, float accuracy, long timeStampInMilliseconds) {
        this._latitude = latitude;
        this._longitude = longitude;
        // Variance is accuracy squared; an accuracy of 1 gives a variance of 1.
        this._variance = accuracy * accuracy;
        this._timeStampInMilliseconds = timeStampInMilliseconds;
    }

    /**
     * Kalman filtering.
     *
     * @param latitude the new measurement
     * @param longitude the new measurement
     * @param accuracy measurement noise
     * @param timeStampInMilliseconds Timestamp of the location.
     * @param speedInMetersPerSecond In meters/second. The larger this value is, the faster the variance increases.
     */
    void process(double latitude, double longitude, float accuracy, long timeStampInMilliseconds, float speedInMetersPerSecond) {
        // Clamping to at least 1 m keeps the gain denominator above zero.
        if (accuracy < MIN_ACCURACY) accuracy = MIN_ACCURACY;
        if (_variance < 0) {
            // if variance < 0, object is unitialised, so initialise with current values
            setState(latitude, longitude, accuracy, timeStampInMilliseconds);
        }
        else {
            // else apply Kalman filter methodology
            long timeIncrementInMillis = timeStampInMilliseconds - _timeStampInMilliseconds;
            // A timestamp equal to or before the stored one adds no uncertainty and leaves the
            // stored time as it is. Example: 2000 ms at 3 m/s adds 2000 × 9 / 1000 = 18; with
            // accuracy 5 the gain is then 18 / (18 + 25) ≈ 0.42.
            if (timeIncrementInMillis > 0) {
                // time has moved on, so the uncertainty in the current position increases
                _variance += timeIncrementInMillis * speedInMetersPerSecond * speedInMetersPerSecond / 1000;
                _timeStampInMilliseconds = timeStampInMilliseconds;
            }

            // Kalman gain matrix K = Covarariance * Inverse(Covariance + MeasurementVariance)
            // NB: because K is dimensionless, it doesn't matter that variance has different units to lat and lng
            double kalmanGain = _variance / (_variance + accuracy * accuracy);

            // apply K
            _latitude += kalmanGain * (latitude - _latitude);
            // One scalar variance serves both coordinates, so latitude and longitude move by the
            // same fraction.
            _longitude += kalmanGain * (longitude - _longitude);
            // new Covarariance  matrix is (IdentityMatrix - K) * Covarariance
            _variance = (1 - kalmanGain) * _variance;
        }
    }
}
