/*
 * Supplies the open helper for the record database at schema version 1. Creating the file makes
 * tab_record and Room's master table, and after creation or migration the live table must match
 * the expected columns, foreign keys and indices exactly. It also gives the invalidation tracker
 * watching tab_record and a clear that empties the table, then checkpoints and vacuums. A single
 * lazily built DriveRecordDao_Impl is shared by all callers.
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
 * SQL matches the columns DriveRecordDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveRecordDatabase_Impl extends DriveRecordDatabase {
  // Volatile, so the double-checked locking in recordDao hands other threads a fully built DAO.
  private volatile DriveRecordDao _driveRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version, matching @Database on DriveRecordDatabase. Room compares the hash
    // stored by createAllTables with the two strings passed below, and it rejects the file if the
    // hash equals neither.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column types and NOT NULL flags must equal those in onValidateSchema: the primitive
        // fields are NOT NULL and the five Strings are nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tab_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `highSpeed` REAL NOT NULL, `startAddress` TEXT, `endAddress` TEXT, `location` TEXT, `overSpeed` TEXT, `brake` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d2f4a6c1e3b5d7f9a0c2e4b6d8f1a3c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called on a destructive migration: drops the table, then notifies each registered
        // callback.
        _db.execSQL("DROP TABLE IF EXISTS `tab_record`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks are optional, so the list can be null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Set before the tracker and callbacks run, so work started from an onOpen callback sees
        // the open database.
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
        // Clears Room's FTS sync triggers before migrating; tab_record is not an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTabRecord = new HashMap<String, TableInfo.Column>(11);
        // Arguments: name, SQL type, notNull, primary-key position (1 for id, 0 for the rest),
        // default and origin.
        _columnsTabRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("distance", new TableInfo.Column("distance", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("highSpeed", new TableInfo.Column("highSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("startAddress", new TableInfo.Column("startAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("endAddress", new TableInfo.Column("endAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("overSpeed", new TableInfo.Column("overSpeed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTabRecord.put("brake", new TableInfo.Column("brake", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTabRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTabRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTabRecord = new TableInfo("tab_record", _columnsTabRecord, _foreignKeysTabRecord, _indicesTabRecord);
        // Reads the table's actual shape from the file; any difference, even an extra column or
        // index, fails the check.
        final TableInfo _existingTabRecord = TableInfo.read(_db, "tab_record");
        if (! _infoTabRecord.equals(_existingTabRecord)) {
          // Names the table and its entity and prints both shapes; RoomOpenHelper throws with this
          // text.
          return new RoomOpenHelper.ValidationResult(false, "tab_record(com.cydalin.geo.core.drive.bean.UserActivityRecord).\n"
                  + " Expected:\n" + _infoTabRecord + "\n"
                  + " Found:\n" + _existingTabRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8d2f4a6c1e3b5d7f9a0c2e4b6d8f1a3c", "3b7e1d9f5c2a8e4b0d6f3a1c7e9b5d2f");
    // configuration.name is the file name given to the builder, which getDb sets to drive_record.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so the tracker watches tab_record alone and notifies
    // observers of writes to it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tab_record");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed on the builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tab_record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so it happens even if the delete failed; the checkpoint moves logged
      // pages into the main file so VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is not allowed in a transaction, so it is skipped while an outer one remains open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the DAO with its converter list, which DriveRecordDao_Impl.getRequiredConverters
    // returns empty.
    _typeConvertersMap.put(DriveRecordDao.class, DriveRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public DriveRecordDao recordDao() {
    // No locking once the DAO exists.
    if (_driveRecordDao != null) {
      return _driveRecordDao;
    } else {
      synchronized(this) {
        // Rechecked under the lock, so two racing threads still end up with one DAO.
        if(_driveRecordDao == null) {
          _driveRecordDao = new DriveRecordDao_Impl(this);
        }
        return _driveRecordDao;
      }
    }
  }
}
