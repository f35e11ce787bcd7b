/*
 * Uploads the stored activity records in one background request and removes them only after a
 * success code. tryUploadDriveRecord reads all records on the io scheduler and skips the request
 * when there are none. Otherwise it expands each record through toBeans into one encrypted bean
 * per eligible circle and posts the flattened list. The uploading flag blocks overlapping runs and
 * is cleared when the stream completes or fails.
 */
package com.cydalin.geo.core

import android.annotation.SuppressLint
import android.content.Context
import app.json.AesUtils
import app.json.CipherManager
import app.log.KLog
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.drive.bean.DriveRecordDatabase
import com.cydalin.geo.core.drive.bean.DriveRecordLocation
import com.cydalin.geo.core.drive.bean.UserActivityRecord
import com.cydalin.geo.core.network.DriveApiService
import com.cydalin.geo.core.network.bean.DriveRecordBean
import com.cydalin.geo.core.network.bean.DriveRecordDataBean
import com.cydalin.geo.ui.set.LocationType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Sends the stored drive, ride and walk records to every circle that sees this user's location,
 * each encrypted with that circle's key, and deletes them once the server has them.
 */
object DriveRecordUploader {
    private const val TAG = "drive_record_upload"
    /**
     * Volatile, so a reset made on the io thread is seen by the next caller's check.
     */
    @Volatile
    private var uploading = false

    @SuppressLint("CheckResult")
    fun tryUploadDriveRecord(context: Context) {
        // When logged out nothing runs and the flag stays as it was.
        if (uploading || !AccountManager.instance.isLoggedIn()) return
        uploading = true
        val app = context.applicationContext
        // An empty table is dropped by the filter, so the stream completes without a request and
        // the completion handler clears the flag.
        Observable.fromCallable { readRecords(app) }
            .filter { it.isNotEmpty() }
            .flatMap { records ->
                val body = HttpParamUtils.getInstance().getPostBody(Gson().toJson(records.flatMap { toBeans(it) }))
                DriveApiService.Builder.getApiServer().postDriveRecord(body).map { response ->
                    // Records stay stored for the next try unless the server took them.
                    if (response.code == 0) deleteRecords(app, records)
                    response
                }
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ KLog.info(TAG, it.toString()) }, {
                uploading = false
                KLog.error(TAG, it.toString())
            }, { uploading = false })
    }

    private fun readRecords(context: Context): List<UserActivityRecord> {
        val db = DriveRecordDatabase.getDb(context)
        try {
            return db.recordDao().getAll()
        } finally {
            // Closed in finally, so a failing query still releases the database.
            db.close()
        }
    }

    private fun deleteRecords(context: Context, records: List<UserActivityRecord>) {
        val db = DriveRecordDatabase.getDb(context)
        db.recordDao().delete(*records.toTypedArray())
        db.close()
    }

    /**
     * A null or empty column gives an empty list, so its count becomes 0.
     */
    private fun points(json: String?): List<DriveRecordLocation> =
        if (json.isNullOrEmpty()) ArrayList()
        else Gson().fromJson(json, object : TypeToken<List<DriveRecordLocation>>() {}.type)

    private fun toBeans(record: UserActivityRecord): List<DriveRecordBean> {
        val data = DriveRecordDataBean()
        data.start_address = record.startAddress
        data.end_address = record.endAddress
        data.location = points(record.location)
        data.brake = points(record.brake)
        data.over_speed = points(record.overSpeed)
        // Serialised once and then encrypted separately with each circle's own key.
        val json = Gson().toJson(data)
        val cache = CircleCacheManager.instance
        val beans = ArrayList<DriveRecordBean>()
        for (circle in cache.circleList) {
            // Circles whose location state is HIDE are skipped, as are circles without a key
            // below. Example: with three circles, one hidden and one keyless, each record yields
            // one bean.
            if (cache.getCircleLocationState(circle.id) == LocationType.HIDE.value) continue
            val key = CipherManager.getInstance().getCircleKey(circle.id)
            if (key.isEmpty()) continue
            val bean = DriveRecordBean()
            bean.circle_id = circle.id
            bean.type = record.type
            bean.start_time = record.startTime
            bean.end_time = record.endTime
            bean.distance = record.distance
            bean.high_speed = record.highSpeed.toDouble()
            // Counts come from the parsed lists: a brake column holding 3 points gives brake_num
            // 3.
            bean.brake_num = data.brake.size
            bean.over_speed_num = data.over_speed.size
            bean.data = AesUtils.encryptAes(json, key)
            beans.add(bean)
        }
        return beans
    }
}
