package fr.weldelia.vikazimut.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * GeodesicPoint specifies a location on the ellipsoid WGS-84 and the
 * corresponding time.
 * It extends its geographic coordinates to record the time when the point is registered.
 */
public class GeodesicPoint implements Parcelable, Serializable {
    /**
     * @serial A serial ID for  instance {@link GeodesicPoint}.
     */
    static final long serialVersionUID = 1L;

    /** Converts decimal degrees to radians. */
    private static final double DEG2RAD = Math.PI / 180;

    /**
     * Equatorial radius of the Earth in meters.
     */
    private final static int RADIUS_EARTH_METERS = 6378137;

    /**
     * The GPS geographic latitude in decimal degrees.
     */
    private final double _latitude;

    /**
     * The GPS geographic longitude in decimal degrees.
     */
    private final double _longitude;

    /**
     * The time when the gps position is registered.
     */
    private long _timeInMillis;

    /**
     * <p> A {@link GeodesicPoint} represents a position associated with the
     * corresponding time. The time is set to 0.</p>
     * @param latitude Latitude in decimal degrees.
     * @param longitude Longitude in decimal degrees.
     */
    public GeodesicPoint(double latitude, double longitude) {
        // A time of 0 stands for a point with no recorded time.
        this(latitude, longitude, 0);
    }

    /**
     * Create a {@link GeodesicPoint}.
     * @param latitude Latitude in decimal degrees.
     * @param longitude Longitude in decimal degrees.
     * @param time The relative time of the {@link GeodesicPoint}.
     */
    public GeodesicPoint(double latitude, double longitude, long time) {
        _latitude = latitude;
        _longitude = longitude;
        _timeInMillis = time;
    }

    /**
     * @return The longitude in decimal degrees.
     */
    public double getLongitude() {return _longitude;}

    /**
     * @return The latitude in decimal degrees.
     */
    public double getLatitude() {return _latitude;}

    /**
     *
     * @return The relative time in milliseconds of a gps position.
     */
    public long getTimeInMillis() { return _timeInMillis; }

    /**
     * Time is the only mutable field, and equals and hashCode depend on it. Changing it while the
     * point is a hash key or set element hides the point from that collection.
     */
    public void setTimeInMillis(long timeInMillis) {
        _timeInMillis = timeInMillis;
    }

    /**
     * @return A string with the latitude, longitude and the time.
     */
    @Override
    public String toString() {
        return _latitude + "," + _longitude +", " + _timeInMillis;
    }

    /**
     * Compare two geodesic point.
     * @param o Object to be compare to {@link GeodesicPoint}.
     * @return True if the objects have the same position and the same time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeodesicPoint that = (GeodesicPoint) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. That matches
        // the boxed doubles hashed in hashCode, which keeps equals and hashCode consistent.
        if (Double.compare(that._longitude, _longitude) != 0) return false;
        if (Double.compare(that._latitude, _latitude) != 0) return false;
        return _timeInMillis == that._timeInMillis;
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares.
        return Objects.hash(_longitude, _latitude, _timeInMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten a GeodesicPoint into a Parcel
     * @param out The parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order latitude, longitude, time must match the private Parcel constructor.
        out.writeDouble(_latitude);
        out.writeDouble(_longitude);
        out.writeLong(_timeInMillis);
    }

    /**
     * Constructor to use when re-constructing the object from a parcel.
     * @param in A parcel from which to read this object.
     */
    private GeodesicPoint(Parcel in) {
        _latitude = in.readDouble();
        _longitude = in.readDouble();
        _timeInMillis = in.readLong();
    }

    // Haversine great-circle distance on a sphere of radius RADIUS_EARTH_METERS.
    public double distanceToInMeters(GeodesicPoint otherPoint) {
        double otherLatitudeR =  otherPoint.getLatitude() * DEG2RAD;
        double currentLatitudeR =  getLatitude() * DEG2RAD;

        double deltaLatitudeR = otherLatitudeR - currentLatitudeR ;
        // The longitude difference needs no wrapping across the antimeridian, because sin² of half
        // the difference repeats every 360 degrees.
        double deltaLongitudeR = otherPoint.getLongitude() * DEG2RAD - getLongitude() * DEG2RAD;
        double a = (Math.pow(Math.sin(deltaLatitudeR / 2), 2))
            + (Math.cos(currentLatitudeR) * Math.cos(otherLatitudeR) *
             (Math.pow(Math.sin(deltaLongitudeR / 2), 2)));
        // Math.min clamps sqrt(a) to 1, since rounding can push it slightly above 1 for
        // near-antipodal points and asin would then return NaN. Example: one degree of longitude
        // on the equator gives 2 * asin(0.008727) * 6378137, about 111319 m.
        return 2 * Math.asin(Math.min(1, Math.sqrt(a))) * RADIUS_EARTH_METERS;
    }

    public static final Parcelable.Creator<GeodesicPoint> CREATOR =
        new Parcelable.Creator<>() {
            public GeodesicPoint createFromParcel(Parcel in) {
                return new GeodesicPoint(in);
            }

            public GeodesicPoint[] newArray(int size) {
                return new GeodesicPoint[size];
            }
        };
}
