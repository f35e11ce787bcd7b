/*
 * Converts Android Location fixes into DriveLocation rows, adding a wifi identifier, and stores
 * them. recordLocation inserts on the caller's thread into the database from getDb.
 * recordLocationAsync inserts on a single worker thread into the cache database and then refreshes
 * LocationBadFilter's still list. getInstance returns a shared instance, but the public
 * constructor lets callers create others, each with its own worker thread.
 */
package app.drive;

import android.content.Context;
import android.location.Location;

import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;
import com.cydalin.geo.core.drive.wifi.LocationBadFilter;
import com.cydalin.geo.core.drive.wifi.WifiLocationHelp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocationRecorder {
    private final ExecutorService executor;
    private static LocationRecorder instance = new LocationRecorder();

    public LocationRecorder(){
        // One thread with an unbounded queue, so async writes run one at a time in submission
        // order. AbortPolicy only comes into play if the executor is shut down or the queue
        // reaches its capacity.
        executor = new ThreadPoolExecutor(1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    public static LocationRecorder getInstance() {
        return instance;
    }

    private DriveLocation buildDriveLocation(Location location,Context context){
        DriveLocation driveLocation = new DriveLocation();

        driveLocation.mTime = location.getTime();
        driveLocation.mHAcc = location.getAccuracy();
        driveLocation.mProvider = location.getProvider();
        driveLocation.mLatitude = location.getLatitude();
        driveLocation.mLongitude = location.getLongitude();
        driveLocation.mAltitude = location.getAltitude();
        driveLocation.mSpeed = location.getSpeed();
        driveLocation.mBearing = location.getBearing();
        driveLocation.wifi = WifiLocationHelp.INSTANCE.getWifiUid(context);
        return driveLocation;
    }

    private void saveLocation(Location location,Context context){
        DriveLocation driveLocation = buildDriveLocation(location,context);
        DriveLocationDatabase db = DriveLocationDatabase.getDb(context);
        db.locationDao().insertAll(driveLocation);
        db.close();
    }

    /**
     * 同步落盘
     */
    public void recordLocation(Location location,Context context){
        // Opens and closes the database for each fix.
        saveLocation(location,context);
    }


    /**
     * 异步落盘
     */
    public void recordLocationAsync(final Location location,final Context context){
        // The still-list refresh gets the current wall-clock time, not the fix time.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DriveLocation driveLocation = buildDriveLocation(location,context);
                DriveLocationDatabase dbCache = DriveLocationDatabase.getCacheDb(context);
                dbCache.locationDao().insertAll(driveLocation);
                dbCache.close();
                LocationBadFilter.INSTANCE.refreshStillList(context, System.currentTimeMillis(), false);
            }
        });
    }
}
