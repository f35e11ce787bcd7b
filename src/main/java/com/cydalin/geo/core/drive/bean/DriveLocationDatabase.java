/*
 * Defines a Room database of DriveLocation rows at schema version 3. It opens one of two database
 * files, a cache file while ActivityRecordManager reports active and the main file otherwise, and
 * both apply the same upgrade from version 2.
 */
package com.cydalin.geo.core.drive.bean;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.drive.ActivityRecordManager;

@Database(entities = DriveLocation.class, version = 3)
public abstract class DriveLocationDatabase extends RoomDatabase {

    /**
     * Room supplies the implementation, which returns the DAO bound to this database.
     */
    public abstract DriveLocationDao locationDao();

    /**
     * Each call builds a new database instance, and the active check is made at call time.
     */
    public static DriveLocationDatabase getDb(Context context) {
        if (ActivityRecordManager.INSTANCE.isActive()) {
            return getCacheDb(context);
        }
        return Room.databaseBuilder(context.getApplicationContext(), DriveLocationDatabase.class, "drive_location")
                .addMigrations(MIGRATION_2_3)
                .build();
    }

    public static DriveLocationDatabase getCacheDb(Context context) {
        return Room.databaseBuilder(context.getApplicationContext(), DriveLocationDatabase.class, "drive_cache_location")
                .addMigrations(MIGRATION_2_3)
                .build();
    }

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get NULL in the new wifi column, which the DAO reads back as a null
            // field.
            database.execSQL("ALTER TABLE tab_location  ADD COLUMN wifi TEXT");
        }
    };
}
