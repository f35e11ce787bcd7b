/*
 * Handles an SOS push for a logged-in user by posting a looping alarm to the main thread and
 * showing a notification. Tapping it opens SosShowMapActivity with extras parsed from the push's
 * ext JSON. The parsed circle and member ids are cached with a receive time, and their getters
 * blank both once the last push is over an hour old. alarmPlaying guards the sound and a delayed
 * task ends it after 10 s.
 */
package app.sos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.log.KLog
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.NotifyManager
import com.cydalin.geo.ui.notice.SosShowMapActivity
import com.cydalin.geo.ui.nps.NpsManager
import com.yhd.mediaplayer.MediaPlayerHelper
import org.json.JSONObject
import kotlin.math.abs

/**
 * Handles SOS push messages: plays the alarm sound and shows a notification
 * that opens the SOS map.
 */
object SosAlarmManager {

    private const val CACHE_TTL_MS = 60 * 60 * 1000L

    private val handler = Handler(Looper.getMainLooper())
    private var alarmPlaying = false

    /** Circle id of the last SOS push; reset once older than [CACHE_TTL_MS]. */
    var circleId: String = ""
        get() {
            expireCacheIfStale()
            return field
        }
        private set

    /** Member id of the last SOS push; reset once older than [CACHE_TTL_MS]. */
    var memberId: String = ""
        get() {
            expireCacheIfStale()
            return field
        }
        private set

    private var lastReceiveTime: Long = 0

    // ── Parsing ───────────────────────────────────────────────────────────────

    private fun parseCircleId(json: String): Int = try {
        JSONObject(json).getInt("circle_id")
    } catch (e: Exception) {
        e.printStackTrace(); 0
    }

    private fun parseLocation(json: String): String = try {
        JSONObject(json).getString("location")
    } catch (e: Exception) {
        e.printStackTrace(); ""
    }

    private fun parseUid(json: String): Int = try {
        JSONObject(json).getInt("uid")
    } catch (e: Exception) {
        e.printStackTrace(); 0
    }

    // ── Push handling ─────────────────────────────────────────────────────────

    fun handleSosPush(context: Context, data: Map<String, String>) {
        if (!AccountManager.instance.isLoggedIn()) return

        val eventTime = data["event_time"]
        val title = data["title"]
        val body = data["body"]
        val ext = data["ext"]

        playAlarm(context)

        val alarmActivity = SosShowMapActivity::class.java
        val intent = Intent(context, alarmActivity)

        ext?.let { json ->
            val circle = parseCircleId(json)
            val uid = parseUid(json)
            // Stored ids are the string forms of the parsed ints, so a failed parse caches "0";
            // lastReceiveTime starts the one-hour window the getters check.
            memberId = uid.toString()
            circleId = circle.toString()
            lastReceiveTime = System.currentTimeMillis()
            val location = parseLocation(json)

            // A non-numeric event_time makes toLong() throw, which skips only ARG_TIME because it
            // is put last.
            try {
                intent.putExtra("ARG_CIRCLE", circle)
                intent.putExtra("ARG_LOCATION", location)
                intent.putExtra("ARG_MEMBER_ID", uid)
                intent.putExtra("ARG_TIME", eventTime?.toLong())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The fixed request code 1234 with FLAG_UPDATE_CURRENT makes each push reuse one
        // PendingIntent and overwrite its extras with the latest ones.
        val pendingIntent = PendingIntent.getActivity(
            context, 1234, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        NotifyManager(context).showNotification(title, body, eventTime, pendingIntent)
    }

    // ── Alarm ─────────────────────────────────────────────────────────────────

    private fun playAlarm(context: Context) {
        handler.post { startAlarm(context) }
    }

    private fun startAlarm(context: Context) {
        // Only reached through the main-looper handler, so the flag is read and written on one
        // thread; a push arriving during the 10 s play returns here.
        if (alarmPlaying) return
        alarmPlaying = true
        val player = MediaPlayerHelper.p().q()
        var volume = false
        player.isLooping = true
        // Use the first stream that is not muted: alarm, then ring, then voice call
        if (getVolume(context, AudioManager.STREAM_ALARM) > 0) {
            player.setAudioStreamType(AudioManager.STREAM_ALARM)
            volume = true
        }
        if (!volume && getVolume(context, AudioManager.STREAM_RING) > 0) {
            player.setAudioStreamType(AudioManager.STREAM_RING)
            volume = true
        }
        // If all three streams are at volume 0, no stream type is set here and the player keeps
        // whatever it had.
        if (!volume && getVolume(context, AudioManager.STREAM_VOICE_CALL) > 0) {
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        }
        MediaPlayerHelper.p().B(context, "sos.mp3")
        KLog.debug("getMediaVolume=" + getVolume(context, AudioManager.STREAM_ALARM))
        NpsManager.show(context, 10000L)
        // Uses the same 10,000 ms as the NpsManager.show call; stopAlarm clears alarmPlaying so a
        // later push can start the sound again.
        handler.postDelayed({ stopAlarm() }, 10000L)
    }

    /** Stops the alarm sound. */
    private fun stopAlarm() {
        alarmPlaying = false
        MediaPlayerHelper.p().C()
    }

    fun getVolume(context: Context, type: Int): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamVolume(type)
    }

    private fun expireCacheIfStale() {
        // abs also resets the cache when the clock moved back over an hour; before any push,
        // lastReceiveTime 0 makes the first read reset both ids.
        if (abs(System.currentTimeMillis() - lastReceiveTime) > CACHE_TTL_MS) {
            circleId = ""; memberId = ""
        }
    }

    fun clearCache() {
        circleId = ""
        memberId = ""
    }
}
