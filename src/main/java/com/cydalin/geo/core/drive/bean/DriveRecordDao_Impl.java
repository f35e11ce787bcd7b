/*
 * Implements DriveRecordDao over a RoomDatabase. Two adapters compile the insert and delete
 * statements once, and getAll maps each cursor row onto a new UserActivityRecord. Each write call
 * runs its whole batch in one transaction. The read always closes its cursor and releases its
 * pooled statement, even when mapping throws.
 */
package com.cydalin.geo.core.drive.bean;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the form Room 2.3 generates for DriveRecordDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DriveRecordDao_Impl implements DriveRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<UserActivityRecord> __insertionAdapterOfUserActivityRecord;

  private final EntityDeletionOrUpdateAdapter<UserActivityRecord> __deletionAdapterOfUserActivityRecord;

  public DriveRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserActivityRecord = new EntityInsertionAdapter<UserActivityRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the next AUTOINCREMENT id. An
        // id of 7 is stored as 7, and OR ABORT fails the statement if 7 already exists.
        return "INSERT OR ABORT INTO `tab_record` (`id`,`type`,`startTime`,`endTime`,`distance`,`highSpeed`,`startAddress`,`endAddress`,`location`,`overSpeed`,`brake`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserActivityRecord value) {
        // Bind positions follow the column list in createQuery; reordering one without the other
        // puts values in the wrong columns.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        stmt.bindLong(3, value.startTime);
        stmt.bindLong(4, value.endTime);
        stmt.bindLong(5, value.distance);
        stmt.bindDouble(6, value.highSpeed);
        bindText(stmt, 7, value.startAddress);
        bindText(stmt, 8, value.endAddress);
        bindText(stmt, 9, value.location);
        bindText(stmt, 10, value.overSpeed);
        bindText(stmt, 11, value.brake);
      }
    };
    this.__deletionAdapterOfUserActivityRecord = new EntityDeletionOrUpdateAdapter<UserActivityRecord>(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone: other fields of the passed record are ignored, and an unknown id
        // deletes nothing.
        return "DELETE FROM `tab_record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserActivityRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  // Nullable text needs bindNull, since bindString does not accept null.
  private static void bindText(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  // Empty: every field maps straight to a SQLite type.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final UserActivityRecord... records) {
    // Room's guard against running this blocking call inside a suspending transaction; it throws
    // there.
    __db.assertNotSuspendingTransaction();
    // One transaction per call: if any insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserActivityRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final UserActivityRecord... records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per record; the affected-row count it returns is dropped.
      __deletionAdapterOfUserActivityRecord.handleMultiple(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserActivityRecord> getAll() {
    final String _sql = "SELECT * FROM tab_record ORDER BY startTime";
    // Zero bind arguments, so the statement taken from Room's pool needs no slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks DBUtil not to copy the cursor; null means no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by name once, so the table's column order does not matter; a missing
      // column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
      final int _cursorIndexOfHighSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "highSpeed");
      final int _cursorIndexOfStartAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "startAddress");
      final int _cursorIndexOfEndAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "endAddress");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
      final int _cursorIndexOfOverSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "overSpeed");
      final int _cursorIndexOfBrake = CursorUtil.getColumnIndexOrThrow(_cursor, "brake");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<UserActivityRecord> _result = new ArrayList<UserActivityRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserActivityRecord _item = new UserActivityRecord();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.startTime = _cursor.getLong(_cursorIndexOfStartTime);
        _item.endTime = _cursor.getLong(_cursorIndexOfEndTime);
        _item.distance = _cursor.getInt(_cursorIndexOfDistance);
        _item.highSpeed = _cursor.getFloat(_cursorIndexOfHighSpeed);
        // Nullable text is checked with isNull first, so a NULL reads back as null.
        _item.startAddress = _cursor.isNull(_cursorIndexOfStartAddress) ? null : _cursor.getString(_cursorIndexOfStartAddress);
        _item.endAddress = _cursor.isNull(_cursorIndexOfEndAddress) ? null : _cursor.getString(_cursorIndexOfEndAddress);
        _item.location = _cursor.isNull(_cursorIndexOfLocation) ? null : _cursor.getString(_cursorIndexOfLocation);
        _item.overSpeed = _cursor.isNull(_cursorIndexOfOverSpeed) ? null : _cursor.getString(_cursorIndexOfOverSpeed);
        _item.brake = _cursor.isNull(_cursorIndexOfBrake) ? null : _cursor.getString(_cursorIndexOfBrake);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
