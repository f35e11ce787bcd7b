/*
 * Room DAO over tab_record: every record in startTime order, plus batch insert and delete.
 */
package com.cydalin.geo.core.drive.bean;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DriveRecordDao {
    @Query("SELECT * FROM tab_record ORDER BY startTime")
    List<UserActivityRecord> getAll();

    @Insert
    void insertAll(UserActivityRecord... records);

    @Delete
    void delete(UserActivityRecord... records);
}
