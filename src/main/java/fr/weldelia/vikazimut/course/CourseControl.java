/*
 * CourseControl turns scanned control names into course actions and feedback. punchControlPoint
 * resolves a name to an id and dispatches on whether the course is started and whether reduced
 * mode is on. Scanning the start control starts the chronometer and GPS tracking. Scanning the
 * finish stops them, stores the route on the Course and passes the course to the activity. Each
 * accepted or rejected scan shows a long toast and calls showSuccess or showFailure on the
 * activity. buildCourseResultEntity packs the finished course's results for the database.
 */
package fr.weldelia.vikazimut.course;

import android.widget.Toast;

import fr.weldelia.vikazimut.R;
import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.device.GpsTracker;
import fr.weldelia.vikazimut.map.ControlPointOutOfBoundsException;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.OrienteeringMap;

import java.util.Date;
import java.util.List;

class CourseControl {
    /**
     * Set by startCourse and cleared by stopCourse; quitCourse leaves it unchanged.
     */
    private boolean _isStarted;
    /**
     * When true, the next scan is handled as if the course had not started, and the flag is then
     * cleared.
     */
    private boolean _isReducedFunctionalityMode = false;
    private final AbstractCourseActivity _activity; // Graphical interface
    private final Course _course;
    private final GpsTracker _gpsTracker;

    CourseControl(AbstractCourseActivity activity, Course course) {
        _activity = activity;
        _course = course;
        _gpsTracker = new GpsTracker(_activity, _activity);
    }

    public Course getCourse() {
        return _course;
    }

    /**
     * Arguments in order: total time, track id as text, today's localized date, punch times, GPS
     * route, map name and assistance count.
     */
    CourseResultEntity buildCourseResultEntity() {
        return new CourseResultEntity(_course.getTotalTimeWithoutPenaltyInMilliseconds(),
                String.valueOf(_course.getTrackId()),
                VikAzimutApplication.getLocalizedDate(new Date()),
                createPunchTimesAsString(),
                _course.getGpsRouteAsString(),
                _course.getMap().getName(),
                _course.getAssistanceCount());
    }

    private String createPunchTimesAsString() {
        return createPunchTimesAsString(getCourse().getPunchTime());
    }

    /**
     * The first entry is always written as "0", whatever timesArray[0] holds, and the others
     * follow after ";". {5, 1200, 3400} gives "0;1200;3400", and an empty array still gives "0".
     */
    static String createPunchTimesAsString(long[] timesArray) {
        StringBuilder legTimes = new StringBuilder("0");
        for (int i = 1; i < timesArray.length; i++) {
            legTimes.append(";").append(timesArray[i]);
        }
        return legTimes.toString();
    }

    GeodesicPoint getCurrentLocation() {
        return _gpsTracker.getLastProvidedLocation();
    }

    /**
     * The chronometer starts before the tracker, so the tracker receives the new base and waypoint
     * times count from the start.
     */
    private void startCourse() {
        _isStarted = true;
        _course.startChronometer();
        _gpsTracker.start(_course.getBaseTimeInMillis());
        _activity.handleStartCourse();
    }

    private void stopCourse() {
        _isStarted = false;
        _course.stopChronometer();
        _gpsTracker.stop();
        // The route is read after the tracker stops, so the stored string holds the complete list
        // of waypoints.
        _course.setGpsRoute(_gpsTracker.getWayPoints());
        _activity.handleStopCourse(_course);
    }

    /**
     * Unlike stopCourse, this does not store the route, notify the activity or clear _isStarted.
     */
    void quitCourse() {
        _gpsTracker.stop();
        _course.stopChronometer();
    }

    boolean isStarted() {
        return _isStarted;
    }

    long[] getPunchedTimes() {
        return _course.getPunchTime();
    }

    int distanceToNextControlPoint(GeodesicPoint currentLocation, int missingControlPointId) {
        OrienteeringMap map = _course.getMap();
        return map.getDistance(currentLocation, missingControlPointId);
    }

    int getNextControlPoint() {
        return _course.getExpectedControlPoint();
    }

    /**
     * No order check is done here, and the expected control becomes this id plus one.
     */
    void validateControlPoint(int missingControlPointId) {
        _course.validateControlPoint(missingControlPointId);
    }

    String getControlPointName(int missingControlPointId) {
        return _course.getMap().getControlPoint(missingControlPointId).getName();
    }

    int getMapId() {
        return _course.getMap().getId();
    }

    /**
     * The returned location carries the punch time and is added to the tracked waypoints, so
     * controls appear in the saved route.
     */
    private void validate(int controlPointId, String message) {
        final GeodesicPoint controlPoint = _course.validateControlPoint(controlPointId);
        _gpsTracker.addControlPointAsWayPoint(controlPoint);
        Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
        _activity.showSuccess();
    }

    private void invalidate(String message) {
        Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
        _activity.showFailure();
    }

    /**
     * An unknown name ends in the unknown-control failure. Before the start, or in reduced mode,
     * only the start control is accepted, and it restarts the chronometer and tracker. Any other
     * scan there is rejected.
     */
    void punchControlPoint(String controlPointName) {
        try {
            int controlPointId = _course.getControlPointIdFromName(controlPointName);
            if (!_isStarted) {
                scanControlPointWhenNotStarted(controlPointId);
                // Cleared after either result, so reduced handling applies to one scan only.
                _isReducedFunctionalityMode = false;
            } else if (!_isReducedFunctionalityMode) {
                scanControlPointWhenStarted(controlPointId);
            } else {
                scanControlPointWhenNotStarted(controlPointId);
                _isReducedFunctionalityMode = false;
            }
        } catch (ControlPointOutOfBoundsException e) {
            invalidate(_activity.getString(R.string.unknown_control_point));
        }
    }

    private void scanControlPointWhenNotStarted(int controlPointId) {
        if (_course.isStartControlPoint(controlPointId)) {
            startCourse();
            validate(controlPointId, _activity.getString(R.string.scanned_control_point, _activity.getString(R.string.cp_start)));
        } else {
            invalidate(_activity.getString(R.string.course_not_started));
        }
    }

    private void scanControlPointWhenStarted(int controlPointId) {
        // The finish is tested first, so it is accepted and stops the course even when
        // intermediate controls are unpunched.
        if (_course.isLastControlPoint(controlPointId)) {
            validate(controlPointId, _activity.getString(R.string.scanned_control_point,
                    _activity.getString(R.string.cp_finish)));
            stopCourse();
        } else if (_course.isAlreadyScanned(controlPointId)) {
            String message;
            // Control 0 already punched means the course has already started.
            if (controlPointId == 0) {
                message = _activity.getString(R.string.course_already_started);
            } else {
                message = _activity.getString(R.string.already_scanned_control_point, controlPointId);
            }
            invalidate(message);
        } else if (_course.isExpectedControlPoint(controlPointId)) {
            validate(controlPointId, _activity.getString(R.string.scanned_control_point, "" + controlPointId));
        } else {
            // The message names the control expected instead, so expected 3 and scanned 5 reports
            // 3.
            int expectedControlPoint = _course.getExpectedControlPoint();
            invalidate(_activity.getString(R.string.wrong_control_point, "" + expectedControlPoint));
        }
    }

    List<GeodesicPoint> getWayPoints() {
        return _gpsTracker.getWayPoints();
    }

    /**
     * startCourse does not validate control 0, so its punch time stays 0 until a start scan
     * arrives.
     */
    void startCourseInReducedFunctionalityMode() {
        startCourse();
        _isReducedFunctionalityMode = true;
    }

    boolean isReducedFunctionalityMode() { return _isReducedFunctionalityMode; }
}
