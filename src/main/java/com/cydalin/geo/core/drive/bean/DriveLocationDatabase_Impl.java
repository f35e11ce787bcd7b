/*
 * Supplies the open helper for the location database at schema version 3. Creating the file makes
 * tab_location and Room's master table, and after creation or migration the live table is compared
 * with the expected shape. Alongside it come the invalidation tracker watching tab_location and a
 * clear that empties the table, then checkpoints and vacuums. It also provides one lazily built
 * DriveLocationDao_Impl that every caller shares.
 */
package com.cydalin.geo.core.drive.bean;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the form Room 2.3 generates, so no annotation processor is needed. The table
 * SQL matches the columns DriveLocationDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveLocationDatabase_Impl extends DriveLocationDatabase {
  // Volatile, so the double-checked locking in locationDao publishes a fully built DAO to other
  // threads.
  private volatile DriveLocationDao _driveLocationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version. Room compares the hash stored by createAllTables with the two
    // strings passed below, and it rejects the file if the hash equals neither.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types and NOT NULL flags must match onValidateSchema: the primitive fields are NOT NULL
        // and the two Strings are nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mProvider` TEXT, `mTime` INTEGER NOT NULL, `mLatitude` REAL NOT NULL, `mLongitude` REAL NOT NULL, `mAltitude` REAL NOT NULL, `mHAcc` REAL NOT NULL, `mSpeed` REAL NOT NULL, `mBearing` REAL NOT NULL, `mVAcc` REAL NOT NULL, `wifi` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f1c3b0e8a7d4c2b9e6f1a3d7c8b2e40')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration: the table is dropped, then each registered callback is
        // told.
        _db.execSQL("DROP TABLE IF EXISTS `tab_location`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks stays null when none were registered on the builder, hence the check.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database before the tracker and callbacks run, so work started from an onOpen
        // callback finds it set.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears Room's FTS sync triggers ahead of a migration; this schema declares no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTabLocation = new HashMap<String, TableInfo.Column>(11);
        // Arguments: name, type, notNull, position in the primary key (1 for id, 0 elsewhere),
        // default value and origin.
        _columnsTabLocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mProvider", new TableInfo.Column("mProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mTime", new TableInfo.Column("mTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mLatitude", new TableInfo.Column("mLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mLongitude", new TableInfo.Column("mLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mAltitude", new TableInfo.Column("mAltitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mHAcc", new TableInfo.Column("mHAcc", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mSpeed", new TableInfo.Column("mSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mBearing", new TableInfo.Column("mBearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("mVAcc", new TableInfo.Column("mVAcc", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabLocation.put("wifi", new TableInfo.Column("wifi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTabLocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTabLocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTabLocation = new TableInfo("tab_location", _columnsTabLocation, _foreignKeysTabLocation, _indicesTabLocation);
        // Reads the table as it exists in the file. equals compares columns, foreign keys and
        // indices, so an extra column or index also fails.
        final TableInfo _existingTabLocation = TableInfo.read(_db, "tab_location");
        if (! _infoTabLocation.equals(_existingTabLocation)) {
          // The message names the table and its entity and shows both shapes; RoomOpenHelper
          // throws with it.
          return new RoomOpenHelper.ValidationResult(false, "tab_location(com.cydalin.geo.core.drive.bean.DriveLocation).\n"
                  + " Expected:\n" + _infoTabLocation + "\n"
                  + " Found:\n" + _existingTabLocation);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5f1c3b0e8a7d4c2b9e6f1a3d7c8b2e40", "a41e6c0f3d2b9e8c7f5a1b0d4e3c2f19");
    // A null name from the builder gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches tab_location alone and observers
    // hear of writes to it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tab_location");
  }

  @Override
  public void clearAllTables() {
    // Room throws here on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tab_location`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the log is checkpointed into the main file even after a failed delete,
      // letting VACUUM shrink the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the converters the DAO needs, as DriveLocationDao_Impl reports them.
    _typeConvertersMap.put(DriveLocationDao.class, DriveLocationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public DriveLocationDao locationDao() {
    if (_driveLocationDao != null) {
      return _driveLocationDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so threads that raced past the first check still share one
        // DAO.
        if(_driveLocationDao == null) {
          _driveLocationDao = new DriveLocationDao_Impl(this);
        }
        return _driveLocationDao;
      }
    }
  }
}
