/*
 * Room DAO over tab_location: it reads fixes by time window, id or provider, inserts them, and
 * deletes them one by one, all at once or by age.
 */
package com.cydalin.geo.core.drive.bean;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DriveLocationDao {
    @Query("SELECT * FROM tab_location")
    List<DriveLocation> getAll();

    /**
     * BETWEEN includes both ends: start 1000 and end 2000 also return rows stamped exactly 1000 or
     * 2000.
     */
    @Query("SELECT * FROM tab_location WHERE mTime BETWEEN :start AND :end")
    List<DriveLocation> getAll(long start, long end);

    /** Fixes from gps or better than 100 m. */
    @Query("SELECT * FROM tab_location WHERE (mProvider LIKE 'gps' OR mHAcc < 100) AND mTime BETWEEN :start AND :end")
    List<DriveLocation> getFineAll(long start, long end);

    @Query("SELECT * FROM tab_location WHERE id IN (:locationIds)")
    List<DriveLocation> loadAllByIds(int[] locationIds);

    /**
     * LIKE treats % and _ in name as wildcards, and SQLite's LIKE ignores ASCII case, so 'GPS'
     * matches 'gps'.
     */
    @Query("SELECT * FROM tab_location WHERE mProvider LIKE :name")
    List<DriveLocation> findByProvider(String name);

    @Query("SELECT * FROM tab_location WHERE mProvider LIKE :name AND mTime BETWEEN :start AND :end")
    List<DriveLocation> findByProvider(String name, long start, long end);

    @Insert
    void insertAll(DriveLocation... locations);

    @Delete
    void delete(DriveLocation... locations);

    @Query("delete FROM tab_location")
    void deleteAll();

    /** Deletes the rows older than time. */
    @Query("delete FROM tab_location WHERE mTime < :time")
    void deleteAll(long time);
}
