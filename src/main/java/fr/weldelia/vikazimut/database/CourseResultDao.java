/*
 * Declares the Room operations on the TimeTable results table: insert-or-replace returning the row
 * id, delete by entity, mark a row as sent by id, and read one row or all rows.
 */
package fr.weldelia.vikazimut.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/** Access Object for CRUD operations on result table */
@Dao
public interface CourseResultDao {

    /**
     * REPLACE means an insert whose _id already exists replaces that row rather than failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertCourseResult(CourseResultEntity courseResult);

    @Delete
    void deleteCourseResult(CourseResultEntity courseResult);

    @Query("UPDATE TimeTable SET _sent=1 WHERE _id=:id")
    void updateSentForCourseResult(long id);

    @Query("SELECT * FROM TimeTable WHERE _id=:id")
    List<CourseResultEntity> findCourseResult(long id);

    @Query("SELECT * FROM TimeTable")
    List<CourseResultEntity> fetchAllCourseResult();
}
