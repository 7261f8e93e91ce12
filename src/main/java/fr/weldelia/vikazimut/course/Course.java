/*
 * Course holds the map, one punch time per control point and the chronometer for a single run.
 * startChronometer must run before validateControlPoint, because each punch time is measured from
 * the chronometer base. Validating a control records its elapsed time in CourseLegs and stamps
 * that time on the control's location. It then moves the expected control to the next id.
 * setGpsRoute turns the tracked waypoints into one text string for saving.
 */
package fr.weldelia.vikazimut.course;

import android.os.SystemClock;
import android.widget.Chronometer;

import fr.weldelia.vikazimut.map.ControlPointOutOfBoundsException;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.OrienteeringMap;

import java.util.List;
import java.util.Locale;

/** The container class managing course data */
final class Course {
    /**
     * Each point is written as latitude and longitude with six decimals and then the time in
     * milliseconds, for example "48.123456,-1.654321,125000".
     */
    private static final String GPS_COORDINATE_TIMED_FORMAT = "%.6f,%.6f,%d";

    private final OrienteeringMap _map;
    private final CourseLegs _courseSections;
    private Chronometer _chronometer;
    /**
     * Reset to 1 on start, because control 0 is the start and is punched when the course begins.
     */
    private int _nextControlPointIndex; //< Expected control point for the orienteering course
    private String _gpsRoute;      //< String that represents a recorded GPS route
    private int _assistanceCount;

    /**
     * Leaves map and legs null, so any method that touches them here throws a
     * NullPointerException.
     */
    Course() {
        _map = null;
        _courseSections = null;
    }

    Course(OrienteeringMap map) {
        _map = map;
        // One slot per control point, indexed by control id, all starting at zero.
        _courseSections = new CourseLegs(_map.getControlPointsCount());
    }

    void setChronometer(Chronometer chronometer) {
        _chronometer = chronometer;
    }

    void startChronometer() {
        _nextControlPointIndex = 1;
        // The base is set to the current elapsed realtime, so later differences give milliseconds
        // since the start.
        _chronometer.setBase(SystemClock.elapsedRealtime());
        _chronometer.start();
    }

    void stopChronometer() {
        _chronometer.stop();
    }

    /**
     * A ";" follows every point, including the last one, so an empty list gives an empty string.
     * Locale.US keeps the decimal separator a dot whatever the device language is.
     */
    void setGpsRoute(List<GeodesicPoint>wayPoints) {
        StringBuilder gpxString = new StringBuilder();
        for (GeodesicPoint geodesicPoint: wayPoints) {
            double latitude = geodesicPoint.getLatitude();
            double longitude = geodesicPoint.getLongitude();
            long relativePunchedTime = geodesicPoint.getTimeInMillis();
            gpxString.append(String.format(Locale.US, GPS_COORDINATE_TIMED_FORMAT,
                    latitude, longitude, relativePunchedTime)).append(";");
        }
        _gpsRoute = gpxString.toString();
    }

    String getGpsRouteAsString() {
        return _gpsRoute;
    }

    boolean isStartControlPoint(int controlPointId) {
        return controlPointId == 0;
    }

    boolean isLastControlPoint(int controlPointId) {
        // The finish is the highest id: with 8 control points it is id 7.
        return controlPointId == getMap().getControlPointsCount() - 1;
    }

    boolean isAlreadyScanned(int controlPointId) {
        return _courseSections.isPunched(controlPointId);
    }

    int getExpectedControlPoint() {
        return _nextControlPointIndex;
    }

    boolean isExpectedControlPoint(int controlPointId) {
        return controlPointId == _nextControlPointIndex;
    }

    GeodesicPoint validateControlPoint(int controlPointId) {
        // The elapsed time uses the same clock that set the base, so it is milliseconds since
        // startChronometer.
        long elapsedTime = SystemClock.elapsedRealtime() - _chronometer.getBase();
        GeodesicPoint controlPoint = _map.getControlPointLocation(controlPointId);
        return _validateControlPoint(controlPointId, controlPoint, elapsedTime);
    }

    /**
     * Takes the time and location as arguments instead of reading the clock and map. It does not
     * check that the id is the expected one, and that decision is left to callers. Validating
     * control 3 makes control 4 the expected one, even if 1 and 2 were skipped.
     */
    GeodesicPoint _validateControlPoint(int controlPointId, GeodesicPoint controlPoint, long elapsedTime) {
        _courseSections.updateLegTime(controlPointId, elapsedTime);
        // With no location, only the leg time is recorded.
        if (controlPoint != null) {
            controlPoint.setTimeInMillis(elapsedTime);
        }
        _nextControlPointIndex = controlPointId + 1;
        return controlPoint;
    }

    int getControlPointIdFromName(String controlPointId) throws ControlPointOutOfBoundsException {
        // The map lookup also receives the index of the control expected next.
        return _map.getIdFromName(controlPointId, _nextControlPointIndex);
    }

    /**
     * This is the finish control's punch time, so it stays 0 until the finish is validated.
     */
    long getTotalTimeWithoutPenaltyInMilliseconds() {
        return _courseSections.getTotalTimeWithoutPenaltyInMilliseconds();
    }

    long[] getPunchTime() {
        return _courseSections.getPunchTimes();
    }

    public OrienteeringMap getMap() { return _map; }

    int getTrackId() { return _map.getId(); }

    long getBaseTimeInMillis() {
        return _chronometer.getBase();
    }

    int getAssistanceCount() { return _assistanceCount; }

    void setAssistanceCount(int assistanceCount) { _assistanceCount = assistanceCount;  }
}
