/*
 * Gives the whole process one Room database of course results. The database is built on the first
 * request, using the application context. The DAO calls are wrapped in package-private methods, so
 * only the database package reaches the table. Reads and writes run on the calling thread.
 */
package fr.weldelia.vikazimut.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.List;

/**
 * The Room database of the course results, one instance per process. Its TimeTable is read and
 * written through CourseResultDao; the implementation is AppDatabaseSingleton_Impl.
 */
@Database(entities = {CourseResultEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabaseSingleton extends RoomDatabase {
    private static final String DATABASE_NAME = "vikazimut_results";
    private static AppDatabaseSingleton _instance;

    abstract CourseResultDao courseResultDao();

    /**
     * The callers query on the main thread (mode choice, history and result screens), so main
     * thread queries are allowed.
     */
    public static synchronized AppDatabaseSingleton getInstance(Context context) {
        // The method is synchronized, so two threads asking at once still get the same instance,
        // and the application context keeps the database from holding on to an activity.
        if (_instance == null) {
            _instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabaseSingleton.class, DATABASE_NAME)
                    .allowMainThreadQueries()
                    .build();
        }
        return _instance;
    }

    long insertCourseResult(CourseResultEntity courseResultEntity) {
        return courseResultDao().insertCourseResult(courseResultEntity);
    }

    void deleteCourseResult(CourseResultEntity courseResultEntity) {
        courseResultDao().deleteCourseResult(courseResultEntity);
    }

    List<CourseResultEntity> fetchAllCourseResults() {
        return courseResultDao().fetchAllCourseResult();
    }

    /**
     * Returns null when no result has this id.
     */
    CourseResultEntity fetchCourseResult(long itemId) {
        List<CourseResultEntity> results = courseResultDao().findCourseResult(itemId);
        // The DAO returns a list: an empty list means no row has this id, and otherwise the first
        // row is taken.
        return results.isEmpty() ? null : results.get(0);
    }

    void updateSentForCourseResult(long itemId) {
        courseResultDao().updateSentForCourseResult(itemId);
    }
}
