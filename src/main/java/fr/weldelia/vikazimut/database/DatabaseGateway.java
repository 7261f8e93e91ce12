/*
 * Forwards course-result storage calls to the instance returned by
 * AppDatabaseSingleton.getInstance: insert, delete, fetch all, fetch one by id and mark as sent.
 * Callers only need a Context, and each method passes its argument straight through and returns
 * what the database object returns.
 */
package fr.weldelia.vikazimut.database;

import android.content.Context;

import java.util.List;

public final class DatabaseGateway {

    private final AppDatabaseSingleton _appDatabase;

    public DatabaseGateway(Context applicationContext) {
        _appDatabase = AppDatabaseSingleton.getInstance(applicationContext);
    }

    public long saveCourseResult(CourseResultEntity courseResultEntity) {
        return _appDatabase.insertCourseResult(courseResultEntity);
    }

    public void deleteCourseResult(CourseResultEntity courseResultEntity) {
        _appDatabase.deleteCourseResult(courseResultEntity);
    }

    public List<CourseResultEntity> fetchAllCourseResults() {
        return _appDatabase.fetchAllCourseResults();
    }

    public CourseResultEntity fetchCourseResult(long itemId) {
        return _appDatabase.fetchCourseResult(itemId);
    }

    /**
     * Only the id is passed; the entity itself is not loaded or changed here.
     */
    public void setSentFlagForCourseResult(long itemId) {
        _appDatabase.updateSentForCourseResult(itemId);
    }
}
