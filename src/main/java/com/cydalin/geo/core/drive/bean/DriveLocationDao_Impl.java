/*
 * Stores, deletes and reads location rows in the SQLite table tab_location through the
 * RoomDatabase passed to the constructor. The constructor builds four reusable statements once:
 * one insert, one delete-by-id and two bulk deletes. Each write method wraps its statement in a
 * transaction, so a failure part-way leaves the table unchanged. Each read method binds its
 * arguments into a pooled query and walks the cursor. It maps every row into a new DriveLocation
 * by looking up each column by name, and closes the cursor and releases the query in a finally
 * block.
 */
package com.cydalin.geo.core.drive.bean;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveLocationDao_Impl implements DriveLocationDao {
  // Every statement and query below runs against this database, and every write opens and ends its
  // transaction here.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by insertAll, which hands it the whole array in one
  // call.
  private final EntityInsertionAdapter<DriveLocation> __insertionAdapterOfDriveLocation;

  // Matches rows only by id, so a DriveLocation passed to delete needs nothing but a correct id.
  private final EntityDeletionOrUpdateAdapter<DriveLocation> __deletionAdapterOfDriveLocation;

  // Shared statements compile their SQL once; acquire and release around each use let the next
  // call reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllBefore;

  public DriveLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDriveLocation = new EntityInsertionAdapter<DriveLocation>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a clash on the id abort the statement with an exception instead of
        // replacing the row. nullif turns an id of 0 into NULL, so an entity still holding 0 is
        // not inserted with a literal 0 key.
        return "INSERT OR ABORT INTO `tab_location` (`id`,`mProvider`,`mTime`,`mLatitude`,`mLongitude`,`mAltitude`,`mHAcc`,`mSpeed`,`mBearing`,`mVAcc`,`wifi`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveLocation value) {
        // Bind indexes are 1-based and follow the column list in the SQL above, so adding a column
        // means renumbering every later bind.
        stmt.bindLong(1, value.id);
        // A String field cannot be bound directly when null, so NULL is bound explicitly; reads
        // reverse this with isNull.
        if (value.mProvider == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mProvider);
        }
        stmt.bindLong(3, value.mTime);
        stmt.bindDouble(4, value.mLatitude);
        stmt.bindDouble(5, value.mLongitude);
        stmt.bindDouble(6, value.mAltitude);
        stmt.bindDouble(7, value.mHAcc);
        stmt.bindDouble(8, value.mSpeed);
        stmt.bindDouble(9, value.mBearing);
        stmt.bindDouble(10, value.mVAcc);
        if (value.wifi == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.wifi);
        }
      }
    };
    this.__deletionAdapterOfDriveLocation = new EntityDeletionOrUpdateAdapter<DriveLocation>(__db) {
      @Override
      public String createQuery() {
        // Only the id is compared, so an entity whose id has no row deletes nothing and raises no
        // error.
        return "DELETE FROM `tab_location` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DriveLocation value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete FROM tab_location";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is strict: with time = 1000, a row with mTime 1000 is kept and a row with
        // mTime 999 is removed.
        final String _query = "delete FROM tab_location WHERE mTime < ?";
        return _query;
      }
    };
  }

  // An empty list means no type converters are needed, since every column maps straight to a long,
  // double, float or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final DriveLocation... locations) {
    // A blocking call made from inside a suspending transaction fails here, before any statement
    // runs.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter inserts each element in turn inside the open transaction. If the second of
      // three entities clashes on its id, the exception skips the success mark below and the first
      // row is rolled back as well.
      __insertionAdapterOfDriveLocation.insert(locations);
      // Only reached when every insert succeeded; without it endTransaction would roll back the
      // whole batch.
      __db.setTransactionSuccessful();
    } finally {
      // Runs even after an exception, so the transaction is always closed and, if unmarked, rolled
      // back.
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DriveLocation... locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete-by-id statement once per element. Because of the shared
      // transaction, an exception on any element undoes the earlier deletions too.
      __deletionAdapterOfDriveLocation.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released only after it ends, so
    // no other caller reuses it while it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // No argument is bound, so every row in the table is removed in one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction so the statement goes back for reuse even when the delete
      // threw.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteAll(final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllBefore.acquire();
    int _argIndex = 1;
    // The cutoff is bound before the transaction opens; index 1 is the only placeholder in the
    // shared SQL.
    _stmt.bindLong(_argIndex, time);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllBefore.release(_stmt);
    }
  }

  @Override
  public List<DriveLocation> getAll() {
    // No WHERE or ORDER BY, so every row is returned in whatever order SQLite yields them; an
    // empty table gives an empty list, not null.
    final String _sql = "SELECT * FROM tab_location";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query is run through the same database, and the last two arguments leave cancellation
    // unset.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name rather than position, so a table missing one of them, such as
      // wifi before migration to version 3, throws here instead of misreading data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      // The list is presized to the cursor's row count so adding rows does not grow it.
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveLocation _item;
        _item = new DriveLocation();
        // The id is read with getInt although it was bound with bindLong, so only values that fit
        // in an int round-trip unchanged.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        // A NULL provider becomes null on the entity rather than an empty string, mirroring the
        // insert binding.
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item.mProvider = null;
        } else {
          _item.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        // These four columns are bound as doubles on insert but read back as floats here, so they
        // return with float precision.
        _item.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item.wifi = null;
        } else {
          _item.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item);
      }
      // The list is returned from inside try; the finally block still closes the cursor before the
      // caller receives it.
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to its pool after the cursor is closed; using it afterwards is
      // not allowed.
      _statement.release();
    }
  }

  @Override
  public List<DriveLocation> getAll(final long start, final long end) {
    // BETWEEN includes both ends: with start = 100 and end = 200, rows at mTime 100 and 200 are
    // returned. With start greater than end, no row matches and the list is empty.
    final String _sql = "SELECT * FROM tab_location WHERE mTime BETWEEN ? AND ?";
    // The 2 sizes the pooled query for exactly the two placeholders bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveLocation _item;
        _item = new DriveLocation();
        // Each row is mapped exactly as in getAll(); a change to one column's mapping has to be
        // made in every read method.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item.mProvider = null;
        } else {
          _item.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        _item.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item.wifi = null;
        } else {
          _item.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DriveLocation> loadAllByIds(final int[] locationIds) {
    // The IN list is built at run time because its length depends on the array: three ids give "IN
    // (?,?,?)".
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM tab_location WHERE id IN (");
    // A null array throws NullPointerException here, before any query is acquired.
    final int _inputSize = locationIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per id and no others, so the pooled query is acquired with exactly that many
    // slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in array order starting at index 1, matching the placeholders left to right.
    for (int _item : locationIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      // Rows come back in table order, not the order of the ids passed in, and an id repeated in
      // the array still yields its row once.
      while(_cursor.moveToNext()) {
        final DriveLocation _item_1;
        _item_1 = new DriveLocation();
        _item_1.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item_1.mProvider = null;
        } else {
          _item_1.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item_1.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item_1.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item_1.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item_1.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        _item_1.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item_1.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item_1.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item_1.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item_1.wifi = null;
        } else {
          _item_1.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DriveLocation> findByProvider(final String name) {
    // LIKE uses SQLite pattern rules: % and _ in name act as wildcards, and ASCII letters match
    // case-insensitively, so "GPS" matches a stored "gps".
    final String _sql = "SELECT * FROM tab_location WHERE mProvider LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL, and "mProvider LIKE NULL" is never true, so the result is then an
    // empty list.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveLocation _item;
        _item = new DriveLocation();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item.mProvider = null;
        } else {
          _item.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        _item.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item.wifi = null;
        } else {
          _item.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DriveLocation> findByProvider(final String name, final long start, final long end) {
    // Combines the provider pattern with the inclusive time range, so a row must pass both: for
    // name "gps", start 100 and end 200, a gps row at mTime 250 is left out.
    final String _sql = "SELECT * FROM tab_location WHERE mProvider LIKE ? AND mTime BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The argument index is reset explicitly for each placeholder, so the order here must match
    // the order of ? in the SQL.
    _argIndex = 2;
    _statement.bindLong(_argIndex, start);
    _argIndex = 3;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveLocation _item;
        _item = new DriveLocation();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item.mProvider = null;
        } else {
          _item.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        _item.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item.wifi = null;
        } else {
          _item.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<DriveLocation> getFineAll(final long start, final long end) {
    // A row is kept when its provider matches 'gps' (case-insensitive) or its mHAcc is below 100,
    // and its mTime lies in the inclusive range. A "network" row with mHAcc 150 is dropped, while
    // a "GPS" row with mHAcc 500 or a row with NULL provider and mHAcc 50 is kept.
    final String _sql = "SELECT * FROM tab_location WHERE (mProvider LIKE 'gps' OR mHAcc < 100) AND mTime BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Only the time bounds are bound; the provider and accuracy limits are fixed in the SQL text.
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "mProvider");
      final int _cursorIndexOfMTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mTime");
      final int _cursorIndexOfMLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLatitude");
      final int _cursorIndexOfMLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mLongitude");
      final int _cursorIndexOfMAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "mAltitude");
      final int _cursorIndexOfMHAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mHAcc");
      final int _cursorIndexOfMSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "mSpeed");
      final int _cursorIndexOfMBearing = CursorUtil.getColumnIndexOrThrow(_cursor, "mBearing");
      final int _cursorIndexOfMVAcc = CursorUtil.getColumnIndexOrThrow(_cursor, "mVAcc");
      final int _cursorIndexOfWifi = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi");
      // Presized from the filtered cursor's count, which is zero when nothing in the range passes
      // the filter.
      final List<DriveLocation> _result = new ArrayList<DriveLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DriveLocation _item;
        _item = new DriveLocation();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        if (_cursor.isNull(_cursorIndexOfMProvider)) {
          _item.mProvider = null;
        } else {
          _item.mProvider = _cursor.getString(_cursorIndexOfMProvider);
        }
        _item.mTime = _cursor.getLong(_cursorIndexOfMTime);
        _item.mLatitude = _cursor.getDouble(_cursorIndexOfMLatitude);
        _item.mLongitude = _cursor.getDouble(_cursorIndexOfMLongitude);
        _item.mAltitude = _cursor.getDouble(_cursorIndexOfMAltitude);
        _item.mHAcc = _cursor.getFloat(_cursorIndexOfMHAcc);
        _item.mSpeed = _cursor.getFloat(_cursorIndexOfMSpeed);
        _item.mBearing = _cursor.getFloat(_cursorIndexOfMBearing);
        _item.mVAcc = _cursor.getFloat(_cursorIndexOfMVAcc);
        if (_cursor.isNull(_cursorIndexOfWifi)) {
          _item.wifi = null;
        } else {
          _item.wifi = _cursor.getString(_cursorIndexOfWifi);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing here also covers a column lookup that threw, so no cursor is left open on failure.
      _cursor.close();
      _statement.release();
    }
  }
}
