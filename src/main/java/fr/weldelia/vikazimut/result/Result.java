/*
 * Holds one run of an orienteering course and turns it into totals, paces and per-leg rows for
 * display. The data is the leg and punch times, the GPS track as text and the course map. A result
 * is built in one of three ways: from a live map and track, from a stored database row (which also
 * reloads the map from its files), or from a Parcel. The GPS track is kept as a string and parsed
 * into points when needed. Per-leg detail matches those points to control points by punch time to
 * measure how far the runner actually went on each leg.
 */
package fr.weldelia.vikazimut.result;

import android.os.Parcel;
import android.os.Parcelable;

import fr.weldelia.vikazimut.VikAzimutApplication;
import fr.weldelia.vikazimut.database.CourseResultEntity;
import fr.weldelia.vikazimut.map.GeodesicPoint;
import fr.weldelia.vikazimut.map.MapFactory;
import fr.weldelia.vikazimut.map.OrienteeringMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Result implements Parcelable {

    private static final String EMPTY_TIME_DISPLAY = "--:--:--";

    /**
     * Stays null when the first constructor is given a null map.
     */
    private final LegTimes _legTimes;
    private final String _gpsRoute;
    private OrienteeringMap _map;
    private boolean _isSent;
    private int _routeId;
    private String _mapName;

    Result(OrienteeringMap map, String route) {
        this._map = map;
        if (map == null) {
            _legTimes = null;
        } else {
            _legTimes = new LegTimes(map.getControlPointsCount());
        }
        _gpsRoute = route;
    }

    Result(CourseResultEntity entity) {
        // The stored track id must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        _routeId = Integer.parseInt(entity.getTrackId());
        _mapName = entity.getMapName();
        _isSent = entity.getSent();
        _gpsRoute = entity.getGpxTrace();
        _legTimes = new LegTimes(entity);

        // If the map files cannot be read, the result keeps its times and track but holds a null
        // map.
        try {
            _map = MapFactory.createMapFromXmlAndKmlAndImgFiles(_routeId, entity.getMapName());
        } catch (IOException e) {
            _map = null;
        }
    }

    /**
     * Reads the map, the leg times and the track in the same order that writeToParcel writes them.
     * The sent flag, route id and map name are not read here and keep their default values.
     */
    private Result(Parcel in) {
        _map = in.readParcelable(OrienteeringMap.class.getClassLoader());
        _legTimes = in.readParcelable(LegTimes.class.getClassLoader());
        _gpsRoute = in.readString();

    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
        public Result createFromParcel(Parcel in) {
            return new Result(in);
        }

        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(_map, flags);
        dest.writeParcelable(_legTimes, flags);
        dest.writeString(_gpsRoute);
    }

    int getAssistanceCount() {
        return _legTimes.getAssistanceCount();
    }

    boolean isSent() {
        return _isSent;
    }

    String getGpsRouteAsString() {
        return _gpsRoute;
    }

    /**
     * Expects lat,lon,time entries separated by semicolons, so "45.1,5.7,1200;45.2,5.8,1260" gives
     * two points. Null or empty input gives an empty list. An entry with fewer than three fields
     * or with non-numeric parts throws.
     */
    static List<GeodesicPoint> getGpsRouteAsGeodesicPoints(String trackRoute) {
        List<GeodesicPoint> gpsPoints = new ArrayList<>();
        if (trackRoute != null && !trackRoute.isEmpty()) {
            String[] trackElements = trackRoute.split(";");
            for (String trackElement : trackElements) {
                String[] field = trackElement.split(",");
                double latitude = Double.parseDouble(field[0]);
                double longitude = Double.parseDouble(field[1]);
                int timeStamp = Integer.parseInt(field[2]);
                gpsPoints.add(new GeodesicPoint(latitude, longitude, timeStamp));
            }
        }
        return gpsPoints;
    }

    String getTotalTimeWithPenaltyAsString() {
        return _legTimes.getTotalTimeWithPenaltyAsString();
    }

    long getTotalTimeWithPenaltyInMilliseconds() {
        return _legTimes.getTotalTimeWithPenaltyInMilliseconds();
    }

    long[] getPunchTimes() {
        return _legTimes.getPunchTimes();
    }

    long getGlobalReductionToKilometerInMillis() {
        long totalTimeInMilliseconds = _legTimes.getTotalTimeWithPenaltyInMilliseconds();
        return _getReductionToKilometerInMillis(totalTimeInMilliseconds, _map.getTheoreticalCourseLengthInMeters(), _map.getClimbInMeters());
    }

    double getTheoreticalRouteLengthInMeters() {
        return _map.getTheoreticalCourseLengthInMeters();
    }

    double getActualRouteLengthInMeters() {
        return _getActualRouteLengthInMeters(_gpsRoute);
    }

    boolean isCompleted() {
        return _legTimes.isControlPointsAllScanned();
    }

    public OrienteeringMap getMap() {
        return _map;
    }

    int getMapId() {
        return _routeId;
    }

    String getMapName() {
        return _mapName;
    }

    String getPenaltyTimeAsString() {
        return _legTimes.getPenaltyTimeAsString();
    }

    /**
     * Example: 3,600,000 ms over 5000 m with 100 m of climb gives (10*100 + 5000)/1000 = 6
     * equivalent km, so 3,600,000/6 = 600,000 ms (10 minutes) per kilometre.
     */
    static long _getReductionToKilometerInMillis(long totalTimeInMilliseconds, double lengthInMeters, double climbInMeters) {
        // Each meter of climb counts as this many meters of flat distance
        double elevationCostInMeter = 10.0;
        double estimateDistance = (elevationCostInMeter * climbInMeters + lengthInMeters) / 1000.0;
        // A course with zero length and zero climb would divide by zero, so the pace is reported
        // as 0.
        if (estimateDistance == 0) return 0L;
        return (long) (totalTimeInMilliseconds  /  estimateDistance);
    }

    /**
     * Sums straight-line distances between consecutive track points, so a track with a single
     * point gives 0.
     */
    static double _getActualRouteLengthInMeters(String gpsRoute) {
        List<GeodesicPoint> gpsList = getGpsRouteAsGeodesicPoints(gpsRoute);
        if (gpsList.isEmpty()) return 0;
        double distance = 0.0;
        for (int index=1; index < gpsList.size(); index++) {
            GeodesicPoint gpsCurrent = gpsList.get(index-1);
            GeodesicPoint gpsNext = gpsList.get(index);
            distance += gpsCurrent.distanceToInMeters(gpsNext);
        }
        return distance;
    }

    /**
     * Builds five strings per control point, in this order: leg time, actual leg distance,
     * theoretical leg distance, pace per kilometre and punch time. Index 0 is the start, so its
     * theoretical distance is 0. Any leg with a non-positive duration shows dashes instead of its
     * time, distance and pace.
     */
    List<String> getDetailedResult() {
        GeodesicPoint[] controlPoints = _map.getAllControlPoints();
        int[] theoreticalLegDistances = _computeTheoreticalLegDistances(controlPoints);
        long[] legsDuration = _legTimes.getLegTimes();
        long[] punchTimes = _legTimes.getPunchTimes();
        long[] legsPaceInMillis = _getLegReductionToKilometerInMillis(legsDuration, theoreticalLegDistances);
        List<GeodesicPoint> wayPoints = getGpsRouteAsGeodesicPoints(_gpsRoute);
        double[] actualLegDistance = _getActualLegDistance(wayPoints, controlPoints, punchTimes);

        List<String> details = new ArrayList<>();
        for (int i=0; i < controlPoints.length; ++i) {
            String legTime = legsDuration[i] <= 0 ? EMPTY_TIME_DISPLAY : LegTimes.getTimeAsString(legsDuration[i]);
            details.add(legTime);
            String distanceInMeter = legsDuration[i] <= 0 ? "----" : (int) actualLegDistance[i] + "m";
            details.add(distanceInMeter);
            details.add(theoreticalLegDistances[i] + "m");
            String pace = legsDuration[i] <= 0 ? "--:--" : VikAzimutApplication.timeInMillisAsString(legsPaceInMillis[i]);
            details.add(pace);
            String punch = punchTimes[i] <= 0 ? EMPTY_TIME_DISPLAY : LegTimes.getTimeAsString(punchTimes[i]);
            details.add(punch);
        }
        return details;
    }

    /**
     * Entry i is the straight-line distance from control i-1 to control i, truncated to whole
     * meters. Entry 0 stays 0 because nothing comes before the start.
     */
    int[] _computeTheoreticalLegDistances(GeodesicPoint[] legs) {
        int[] distances = new int[legs.length];
        for (int i = 1; i < legs.length; i++) {
            distances[i] = (int) legs[i - 1].distanceToInMeters(legs[i]);
        }
        return distances;
    }

    /**
     * Leg paces use no climb. Leg 0 is not a leg and gets 0, and a leg of 0 meters also gets 0
     * through the zero-distance guard.
     */
    long[] _getLegReductionToKilometerInMillis(long[] legTimes, int[] legDistance) {
        long[] pace = new long[legTimes.length];
        pace[0] = 0;
        for (int i = 1; i < legTimes.length; i++) {
            pace[i] = _getReductionToKilometerInMillis(legTimes[i], legDistance[i], 0.0);
        }
        return pace;
    }
    
    /**
     * Returns the meters actually run on each leg by splitting the track at the punch times. Entry
     * 0 stays 0, and legs[0] is never created.
     */
    double[] _getActualLegDistance(List<GeodesicPoint> wayPoints, GeodesicPoint[] controlPoints, long[] punchTimes) {
        List<GeodesicPoint>[] legs = new List[controlPoints.length];
        for (int i = 1; i < controlPoints.length; i++) {
            // Stamps each control with its punch time so that the split below can compare track
            // times against it.
            controlPoints[i].setTimeInMillis(punchTimes[i]);
            legs[i] = new ArrayList<>();
        }

        // Example: with punch times 100 and 200 for controls 1 and 2, track points at 50, 150 and
        // 250 fall into leg 1, leg 2 and no leg.
        int currentLegNumber = 1;
        for (int i = 0; i < wayPoints.size(); i++) {
            GeodesicPoint wayPoint = wayPoints.get(i);
            long controlTime = controlPoints[currentLegNumber].getTimeInMillis();
            long trackTime = wayPoint.getTimeInMillis();
            // The track is expected in time order. A point goes to the current leg until its time
            // passes that control's punch time, and each later point then moves on by one leg
            // only. Points past the last leg belong to no leg.
            if (trackTime <= controlTime) {
                legs[currentLegNumber].add(wayPoint);
            } else if (currentLegNumber < controlPoints.length - 1) {
                ++currentLegNumber;
                legs[currentLegNumber].add(wayPoint);
            }
        }
        // Putting the start control first and the end control last in each leg counts the distance
        // from the previous control to the first track point and from the last point to the
        // control. A leg with no track points then gets the straight control-to-control distance.
        for (int i = 1; i < controlPoints.length; i++) {
            legs[i].add(0, controlPoints[i - 1]);
            legs[i].add(controlPoints[i]);
        }

        double[] distances = new double[controlPoints.length];
        for (int leg = 1; leg < controlPoints.length; leg++) {
            List<GeodesicPoint> waypointsBetweenControl = legs[leg];
            for (int i = 1; i < waypointsBetweenControl.size(); i++) {
                GeodesicPoint gp1 = waypointsBetweenControl.get(i - 1);
                GeodesicPoint gp2 = waypointsBetweenControl.get(i);
                distances[leg] += gp1.distanceToInMeters(gp2);
            }
        }
        return distances;
    }
}
