/*
 * Runs the result-table operations against a RoomDatabase with explicit SQL and cursor mapping.
 * The constructor builds three reusable statement holders on the same database: insert, delete and
 * the sent flag. The two reads build a fresh query on each call. Each write method first checks it
 * is not inside a suspending transaction, then opens a transaction, runs its statement and marks
 * success before ending it, so a thrown error ends the transaction without committing. Both reads
 * map every cursor row, column by column, into a new CourseResultEntity and always close the
 * cursor and release the query.
 */
package fr.weldelia.vikazimut.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class CourseResultDao_Impl implements CourseResultDao {
  /**
   * The database that every statement and transaction in this class runs against.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CourseResultEntity> __insertionAdapterOfCourseResultEntity;

  private final EntityDeletionOrUpdateAdapter<CourseResultEntity> __deletionAdapterOfCourseResultEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSentForCourseResult;

  public CourseResultDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds the entity's nine values in the column order of the INSERT text, which puts _gpxTrace
    // before _punchTimes regardless of the entity's field order.
    this.__insertionAdapterOfCourseResultEntity = new EntityInsertionAdapter<CourseResultEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. For example,
        // a new entity with id 0 gets a fresh id, while an entity with id 7 replaces the row whose
        // _id is 7 because of OR REPLACE.
        return "INSERT OR REPLACE INTO `TimeTable` (`_id`,`_totalTime`,`_trackId`,`_date`,`_gpxTrace`,`_punchTimes`,`_mapName`,`_assistanceCount`,`_sent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CourseResultEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTotalTime());
        // A null String has to go through bindNull. Each nullable text column below follows the
        // same pattern.
        if (value.getTrackId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTrackId());
        }
        if (value.getDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDate());
        }
        if (value.getGpxTrace() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGpxTrace());
        }
        if (value.getPunchTimes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPunchTimes());
        }
        if (value.getMapName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getMapName());
        }
        stmt.bindLong(8, value.getAssistanceCount());
        final int _tmp;
        // SQLite has no boolean type, so the sent flag is stored as 1 or 0.
        _tmp = value.getSent() ? 1 : 0;
        stmt.bindLong(9, _tmp);
      }
    };
    // Deletion matches on _id alone, so every other field of the passed entity is ignored. An id
    // with no row deletes nothing.
    this.__deletionAdapterOfCourseResultEntity = new EntityDeletionOrUpdateAdapter<CourseResultEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TimeTable` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CourseResultEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // This statement is compiled once and reused, so each acquire must be paired with a release
    // after use.
    this.__preparedStmtOfUpdateSentForCourseResult = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE TimeTable SET _sent=1 WHERE _id=?";
        return _query;
      }
    };
  }

  @Override
  public long insertCourseResult(CourseResultEntity courseResult) {
    // Rejects the call if a suspending transaction is active, so this blocking write does not run
    // inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the written row, which is the newly assigned _id when the entity's id
      // was 0.
      long _result = __insertionAdapterOfCourseResultEntity.insertAndReturnId(courseResult);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If setTransactionSuccessful was not reached because the insert threw, ending the
      // transaction rolls the insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCourseResult(CourseResultEntity flashback) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE bound with this entity's id.
      __deletionAdapterOfCourseResultEntity.handle(flashback);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSentForCourseResult(long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is bound before the transaction opens. Releasing it in finally lets later
    // calls reuse it even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSentForCourseResult.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // An id with no matching row changes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSentForCourseResult.release(_stmt);
    }
  }

  @Override
  public List<CourseResultEntity> findCourseResult(long id) {
    // Returns a list, but since _id is the primary key it holds zero or one entity.
    final String _sql = "SELECT * FROM TimeTable WHERE _id=?";
    // The second argument is the number of bind parameters, here one.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    // The cursor is read as returned, without copying and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws
      // instead of yielding -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_totalTime");
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "_trackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_date");
      final int _cursorIndexOfGpxTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "_gpxTrace");
      final int _cursorIndexOfPunchTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "_punchTimes");
      final int _cursorIndexOfMapName = CursorUtil.getColumnIndexOrThrow(_cursor, "_mapName");
      final int _cursorIndexOfAssistanceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "_assistanceCount");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "_sent");
      // The row count sizes the list up front. No rows gives an empty list, not null.
      final List<CourseResultEntity> _result = new ArrayList<CourseResultEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CourseResultEntity _item;
        _item = new CourseResultEntity();
        final int _tmp_id;
        // _id is read as an int to match the entity's int field.
        _tmp_id = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmp_id);
        final long _tmp_totalTime;
        _tmp_totalTime = _cursor.getLong(_cursorIndexOfTotalTime);
        _item.setTotalTime(_tmp_totalTime);
        final String _tmp_trackId;
        // getString returns null for a NULL column, so absent text values come back as null
        // fields.
        _tmp_trackId = _cursor.getString(_cursorIndexOfTrackId);
        _item.setTrackId(_tmp_trackId);
        final String _tmp_date;
        _tmp_date = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmp_date);
        final String _tmp_gpxTrace;
        _tmp_gpxTrace = _cursor.getString(_cursorIndexOfGpxTrace);
        _item.setGpxTrace(_tmp_gpxTrace);
        final String _tmp_punchTimes;
        _tmp_punchTimes = _cursor.getString(_cursorIndexOfPunchTimes);
        _item.setPunchTimes(_tmp_punchTimes);
        final String _tmp_mapName;
        _tmp_mapName = _cursor.getString(_cursorIndexOfMapName);
        _item.setMapName(_tmp_mapName);
        final int _tmp_assistanceCount;
        _tmp_assistanceCount = _cursor.getInt(_cursorIndexOfAssistanceCount);
        _item.setAssistanceCount(_tmp_assistanceCount);
        final boolean _tmp_sent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        // Any nonzero stored value counts as sent.
        _tmp_sent = _tmp != 0;
        _item.setSent(_tmp_sent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when mapping throws. Release returns the
      // query object for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CourseResultEntity> fetchAllCourseResult() {
    final String _sql = "SELECT * FROM TimeTable";
    // Zero bind arguments, since this query has no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same direct read as the single-row lookup, but over the whole table.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfTotalTime = CursorUtil.getColumnIndexOrThrow(_cursor, "_totalTime");
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "_trackId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "_date");
      final int _cursorIndexOfGpxTrace = CursorUtil.getColumnIndexOrThrow(_cursor, "_gpxTrace");
      final int _cursorIndexOfPunchTimes = CursorUtil.getColumnIndexOrThrow(_cursor, "_punchTimes");
      final int _cursorIndexOfMapName = CursorUtil.getColumnIndexOrThrow(_cursor, "_mapName");
      final int _cursorIndexOfAssistanceCount = CursorUtil.getColumnIndexOrThrow(_cursor, "_assistanceCount");
      final int _cursorIndexOfSent = CursorUtil.getColumnIndexOrThrow(_cursor, "_sent");
      // An empty table yields an empty list.
      final List<CourseResultEntity> _result = new ArrayList<CourseResultEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CourseResultEntity _item;
        _item = new CourseResultEntity();
        final int _tmp_id;
        _tmp_id = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmp_id);
        final long _tmp_totalTime;
        _tmp_totalTime = _cursor.getLong(_cursorIndexOfTotalTime);
        _item.setTotalTime(_tmp_totalTime);
        final String _tmp_trackId;
        _tmp_trackId = _cursor.getString(_cursorIndexOfTrackId);
        _item.setTrackId(_tmp_trackId);
        final String _tmp_date;
        _tmp_date = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmp_date);
        final String _tmp_gpxTrace;
        _tmp_gpxTrace = _cursor.getString(_cursorIndexOfGpxTrace);
        _item.setGpxTrace(_tmp_gpxTrace);
        final String _tmp_punchTimes;
        _tmp_punchTimes = _cursor.getString(_cursorIndexOfPunchTimes);
        _item.setPunchTimes(_tmp_punchTimes);
        final String _tmp_mapName;
        _tmp_mapName = _cursor.getString(_cursorIndexOfMapName);
        _item.setMapName(_tmp_mapName);
        final int _tmp_assistanceCount;
        _tmp_assistanceCount = _cursor.getInt(_cursorIndexOfAssistanceCount);
        _item.setAssistanceCount(_tmp_assistanceCount);
        final boolean _tmp_sent;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSent);
        // Stored 1 or 0 from insert becomes true or false again here.
        _tmp_sent = _tmp != 0;
        _item.setSent(_tmp_sent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closed and released on every path, as in the single-row lookup.
      _cursor.close();
      _statement.release();
    }
  }
}
