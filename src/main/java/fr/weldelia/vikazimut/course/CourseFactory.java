/*
 * Chooses the course activity: only an exact WALK_MODE match opens the walk activity, and any
 * other value, null included, opens the sport activity.
 */
package fr.weldelia.vikazimut.course;

import android.content.Context;
import android.content.Intent;

public final class CourseFactory {
    private CourseFactory() {}

    /**
     * Key under which the chosen map is expected to be passed in the intent extras.
     */
    public static final String EXTRA_SELECTED_MAP = "selectedMap";
    public static final String WALK_MODE = "Walk Mode";
    public static final String SPORT_MODE = "Sport Mode\'";

    public static Intent createCourse(Context baseContext, String courseType) {
        if (WALK_MODE.equals(courseType)) {
            return new Intent(baseContext, WalkModeCourseActivity.class);
        }
        else {
            return new Intent(baseContext, SportModeCourseActivity.class);
        }
    }
}
