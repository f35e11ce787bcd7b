package com.cydalin.geo.core.drive.bean;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Finished activity records until DriveRecordUploader has sent them. Every call builds a new
 * instance; callers close it.
 */
@Database(entities = UserActivityRecord.class, version = 1)
public abstract class DriveRecordDatabase extends RoomDatabase {

    public abstract DriveRecordDao recordDao();

    public static DriveRecordDatabase getDb(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), DriveRecordDatabase.class, "drive_record").build();
    }
}
