/*
 * Opens the course results file through Room. On first creation it makes TimeTable and Room's
 * master table, which holds the identity hash. On every open it hands the connection to the base
 * class and starts change tracking. It builds the DAO once, on first demand, sharing this database
 * object with it. Version 1 is the only schema.
 */
package fr.weldelia.vikazimut.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Room implementation of AppDatabaseSingleton, written in the form room-compiler generates it
 * (Room.databaseBuilder finds it by its name): it creates the TimeTable from CourseResultEntity's
 * columns and hands out the CourseResultDao_Impl.
 */
public final class AppDatabaseSingleton_Impl extends AppDatabaseSingleton {
  private static final String IDENTITY_HASH = "7c3b1d0e5f2a4b6c8d9e0f1a2b3c4d5e";
  private volatile CourseResultDao _courseResultDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 must match the @Database version, and RoomOpenHelper compares the hash
    // stored in the master table with IDENTITY_HASH when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names keep the leading underscore of the entity fields, and AUTOINCREMENT means
        // SQLite never reuses the id of a deleted result.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TimeTable` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `_totalTime` INTEGER NOT NULL, `_trackId` TEXT, `_date` TEXT, `_punchTimes` TEXT, `_gpxTrace` TEXT, `_mapName` TEXT, `_assistanceCount` INTEGER NOT NULL, `_sent` INTEGER NOT NULL)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `TimeTable`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The base class keeps this connection, and the tracker is set up on it so observers of
        // TimeTable learn of changes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Any existing schema is accepted as it stands; the columns are not compared.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only TimeTable is tracked, with no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "TimeTable");
  }

  @Override
  public void clearAllTables() {
    // Room's check throws on the main thread unless main-thread queries were allowed at build
    // time, as AppDatabaseSingleton allows them.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in one transaction, so either every row goes or none does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TimeTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  CourseResultDao courseResultDao() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check inside the lock stops two threads from each creating a DAO.
    if (_courseResultDao != null) {
      return _courseResultDao;
    }
    synchronized (this) {
      if (_courseResultDao == null) {
        _courseResultDao = new CourseResultDao_Impl(this);
      }
      return _courseResultDao;
    }
  }
}
