/*
 * Keeps one process-wide DriveTracker and acts as its DriveListener, turning each callback into
 * work elsewhere. A drive start or stop switches fast location updates on or off, and a finished
 * record is sent for upload. Location requests go to AlarmLocationHelper. Each activity change is
 * recorded in both ActivityHistory and StillLocationHelp. start() must run first, because until
 * then the callbacks that need a context do nothing.
 */
package recognition

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.drive.DriveListener
import app.drive.DriveTracker
import app.recognition.ActivityRecognizer
import com.cydalin.geo.core.DriveRecordUploader
import com.cydalin.geo.core.drive.recognition.ActivityMode
import com.cydalin.geo.core.drive.wifi.ActivityHistory
import com.cydalin.geo.core.drive.wifi.StillLocationHelp
import location.AlarmLocationHelper
import location.FastLocationHelper

/**
 * Owns drive detection: one DriveTracker (driver) fed by activity recognition and by the fixes
 * LocationHelper passes on. While a drive lasts, fast fixes run; finished records are uploaded.
 */
class ActivityRecognitionManager private constructor() : DriveListener {
    var driver: DriveTracker? = null
        private set
    private var context: Context? = null

    /**
     * This is null until start() has run.
     */
    fun getRecognizer(): ActivityRecognizer? = driver?.recognizer

    /**
     * Starts detection once; later calls resubscribe to activity updates. Asks for
     * ACTIVITY_RECOGNITION (request code 17, answered in MainMapActivity) while it is missing.
     */
    @Synchronized
    fun start(activity: Activity) {
        // The tracker gets the application context, so the singleton holds no Activity.
        // @Synchronized keeps two racing calls from each building a tracker.
        val tracker = driver
        if (tracker == null) {
            context = activity.applicationContext
            driver = DriveTracker(activity.applicationContext).also {
                it.setListener(this)
                it.startActivityRecognition()
            }
        } else {
            tracker.recognizer.requestUpdates()
        }
        // SDK above 28 means API 29 and later, where ACTIVITY_RECOGNITION is a runtime permission
        // that must be granted.
        if (Build.VERSION.SDK_INT > 28 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), 17)
        }
    }

    override fun onDriveStart() {
        FastLocationHelper.getInstance().startUpdates()
    }

    override fun onDriveStop() {
        FastLocationHelper.getInstance().stopUpdates()
    }

    override fun onRecordDone() {
        context?.let { DriveRecordUploader.tryUploadDriveRecord(it) }
    }

    override fun requestLocation() {
        context?.let { AlarmLocationHelper.getInstance(it).startLocate() }
    }

    override fun onActivityChanged(activityMode: ActivityMode, certain: Boolean) {
        ActivityHistory.addMode(activityMode, certain)
        StillLocationHelp.setActivityMode(activityMode, certain)
    }

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so exactly one instance is built.
         */
        private val instance = lazy { ActivityRecognitionManager() }

        @JvmStatic
        fun getInstance() = instance.value
    }
}
