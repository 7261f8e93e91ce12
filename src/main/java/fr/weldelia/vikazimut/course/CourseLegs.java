/*
 * CourseLegs stores each control's punch time in milliseconds from the start; zero means not
 * punched, and the last slot is the finish time.
 */
package fr.weldelia.vikazimut.course;

final class CourseLegs {
    private final long[] _punchTimes;

    CourseLegs(int controlPointsCount) {
        _punchTimes = new long[controlPointsCount];
    }

    boolean isPunched(int controlPointId) {
        return _punchTimes[controlPointId] > 0;
    }

    long getTotalTimeWithoutPenaltyInMilliseconds() {
        return _punchTimes[_punchTimes.length - 1];
    }

    void updateLegTime(int index, long time) {
        _punchTimes[index] = time;
    }

    /**
     * Returns the internal array itself, so later punches show up in it.
     */
    long[] getPunchTimes() {
        return _punchTimes;
    }
}
