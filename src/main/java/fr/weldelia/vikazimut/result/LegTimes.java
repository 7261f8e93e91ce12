/*
 * Keeps one run's punch time per control point, with index 0 the start and a zero meaning not
 * punched, along with a total time and an assistance count. Penalties are never stored; each
 * assistance adds five minutes only when the total with penalty is read. An instance starts
 * zero-filled from a control count, is loaded from a database entity whose punch times are a
 * semicolon-separated string, or is rebuilt from a Parcel whose read order must mirror
 * writeToParcel.
 */
package fr.weldelia.vikazimut.result;

import android.os.Parcel;
import android.os.Parcelable;

import fr.weldelia.vikazimut.database.CourseResultEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class LegTimes implements Parcelable {
    private static final String TIME_FORMAT_AS_STRING = "%d:%02d:%02d";
    /**
     * 5 x 60 x 1000 = 300000 ms, five minutes per assistance.
     */
    private static final long TIME_PENALTY_PER_ASSISTANCE = 5 * 60 * 1000;

    private int  _assistanceCount;
    private long _totalTimeWithoutPenaltyInMilliseconds;
    private final long[] _punchTimes; // In milliseconds

    /**
     * The new array is zero-filled, so every control point counts as unpunched until a time is
     * written into it.
     */
    LegTimes(int numberOfControlPoints) {
        _punchTimes = new long[numberOfControlPoints]; // [0] = start, [n] = 'finish'
    }

    LegTimes(CourseResultEntity entity) {
        _assistanceCount = entity.getAssistanceCount();
        _totalTimeWithoutPenaltyInMilliseconds = entity.getTotalTime();
        _punchTimes = readPunchTimes(entity.getPunchTimes());
    }

    /**
     * Reads a long, a long array and an int, the same order writeToParcel writes them; changing
     * one side without the other scrambles the fields.
     */
    private LegTimes(Parcel in) {
        _totalTimeWithoutPenaltyInMilliseconds = in.readLong();
        _punchTimes = in.createLongArray();
        _assistanceCount = in.readInt();
    }

    public static final Creator<LegTimes> CREATOR = new Creator<LegTimes>() {
        @Override
        public LegTimes createFromParcel(Parcel in) {
            return new LegTimes(in);
        }

        @Override
        public LegTimes[] newArray(int size) {
            return new LegTimes[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_totalTimeWithoutPenaltyInMilliseconds);
        dest.writeLongArray(_punchTimes);
        dest.writeInt(_assistanceCount);
    }

    long[] readPunchTimes(String punchedTimesAsString) {
        // "0;65000;130000" gives {0, 65000, 130000}; any non-numeric piece, including the single
        // empty piece of an empty string, throws NumberFormatException.
        String[] leg = punchedTimesAsString.split(";");
        long[] punchTimes = new long[leg.length];
        punchTimes[0] = Long.parseLong(leg[0]);
        for (int i = 1; i < leg.length; i++) {
            punchTimes[i] = Long.parseLong(leg[i]);
        }
        return punchTimes;
    }

    int getAssistanceCount() {
        return _assistanceCount;
    }

    String getPenaltyTimeAsString() {
        // Two assistances give 600000 ms, shown as "0:10:00".
        long time = TIME_PENALTY_PER_ASSISTANCE * _assistanceCount;
        return getTimeAsString(time);
    }

    /**
     * Penalty = {assistance count} x TIME_PENALTY_PER_ASSISTANCE
     *
     * @param assistanceCount  Number of assistance
     */
    void setPenalty(int assistanceCount) {
        _assistanceCount = assistanceCount;
    }

    boolean isControlPointsAllScanned() {
        return _isControlPointsAllScanned(_punchTimes);
    }

    /**
     * The start at index 0 is not checked, so an array of length 0 or 1 counts as fully scanned.
     */
    boolean _isControlPointsAllScanned(long[] cumulativeTimes) {
        for (int i = 1; i < cumulativeTimes.length; i++) {
            if (cumulativeTimes[i] == 0) return false;
        }
        return true;
    }

    void setTotalTime(long time) {
        _totalTimeWithoutPenaltyInMilliseconds = time;
    }

    long getTotalTimeWithPenaltyInMilliseconds() {
        // For 3600000 ms and one assistance this gives 3900000 ms, shown as "1:05:00".
        return _totalTimeWithoutPenaltyInMilliseconds + _assistanceCount * TIME_PENALTY_PER_ASSISTANCE;
    }

    long getTotalTimeWithoutPenaltyInMilliseconds() {
        return _totalTimeWithoutPenaltyInMilliseconds;
    }
    String getTotalTimeWithPenaltyAsString() {
        long cumulativeTimeInMilliseconds = getTotalTimeWithPenaltyInMilliseconds();
        return getTimeAsString(cumulativeTimeInMilliseconds);
    }

    static String getTimeAsString(final long timeInMilliseconds) {
        // Hours are unbounded, minutes and seconds are remainders, and leftover milliseconds are
        // dropped: 3725999 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
        // "1:02:05".
        long hours   = TimeUnit.MILLISECONDS.toHours(timeInMilliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliseconds));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds));
        return String.format(Locale.US, TIME_FORMAT_AS_STRING, hours, minutes, seconds);
    }

    long[] getPunchTimes() {
        // Returns the field array itself, so writes through it change this object.
        return _punchTimes;
    }

    /**
     * Returns the times on the legs computed from the punch times.
     *
     * @return Leg times
     */
    long[] getLegTimes() {
        return _computeLegTimes(_punchTimes);
    }

    long[] _computeLegTimes(long[] punchTimes) {
        // A leg is timed only when both of its ends are punched, except the first leg, which
        // always subtracts the start value; index 0 stays 0. For {0, 60000, 0, 200000, 260000} the
        // result is {0, 60000, 0, 0, 60000}: the zero at index 2 blanks leg 2 and, through
        // previousTime = 0, also leg 3.
        long[] legTimes = new long[punchTimes.length];
        long previousTime = punchTimes[0];
        for (int i = 1; i < punchTimes.length; i++) {
            if (punchTimes[i] == 0) { // Skipped control point
                legTimes[i] = 0;
                previousTime = 0;
                continue;
            }
            if (i <= 1) {  // First leg
                legTimes[i] = punchTimes[i] - previousTime;
            } else if (previousTime == 0) { // Previous control point skipped
                legTimes[i] = 0; // Skip leg
                previousTime = punchTimes[i];
                continue;
            } else {
                legTimes[i] = punchTimes[i] - previousTime;
            }
            previousTime = punchTimes[i];
        }
        return legTimes;
    }

    /**
     * Covers indices 1 to length - 2, leaving out the start and the last entry. It formats each
     * punch value directly rather than a difference, and adds null where the value is not
     * positive: {0, 60000, 0, 200000} gives ["0:01:00", null].
     */
    List<String> _getLegTimesAsString(long[] punchedTimes) {
        List<String> legTimesAsString = new ArrayList<>();
        // First leg starts with index 1
        for (int i = 1; i < punchedTimes.length - 1; i++) {
            if (punchedTimes[i] > 0) { // Correctly punched
                String punchTime = getTimeAsString(punchedTimes[i]);
                legTimesAsString.add(punchTime);
            } else { // Unpunched
                legTimesAsString.add(null);
            }
        }
        return legTimesAsString;
    }
}
