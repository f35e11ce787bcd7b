/*
 * Decides, for accounts whose expiry (or creation, when no expiry is set) passed more than
 * 259200000 ms, or three days, ago, whether a 12-hour discount window is open.
 * checkAndShowDiscount stores the window start in private preferences at most once per 24 hours.
 * It then compares that start with a stored take time and the cached vip flag to choose which
 * callbacks run.
 */
package app.discount

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log.AppEnvironment
import app.log.KLog
import app.util.DateUtils2
import com.cydalin.geo.core.AccountManager

/**
 * Decides when the discount offer is shown, based on the account's creation
 * and expiry times and the stored show/take times.
 */
abstract class DiscountHelper {

    private val tag = javaClass.simpleName
    private val prefName = "DiscountHelp"
    private val keyShowTime = "keyDiscountShow"
    private val keyTakeTime = "keyTakeDiscount"
    private val showDiscountTime = 12 * 60 * 60 * 1000
    private val resetShowDiscountTime = 24 * 60 * 60 * 1000
    /**
     * Starts true, so no offer is shown until updateVipState reports neither a VIP state nor
     * membership.
     */
    private var vip = true
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun getPrefs() =
        AppEnvironment.getContext().getSharedPreferences(prefName, android.content.Context.MODE_PRIVATE)

    fun getShowTime(): Long = getPrefs().getLong(keyShowTime, 0L)

    fun getTakeTime(): Long = getPrefs().getLong(keyTakeTime, 0L)

    fun shouldShowDiscount(): Boolean {
        val showTime = getShowTime()
        val takeTime = getTakeTime()
        val currentTime = System.currentTimeMillis()
        // True only when the show time is newer than the take time and now falls in [showTime,
        // showTime + 12 h); with neither stored, 0 > 0 fails.
        return showTime > takeTime &&
                currentTime >= showTime &&
                currentTime < showTime + showDiscountTime
    }

    private fun getRemainTime(): Long {
        val takeTime = getTakeTime()
        // This is the rest of the 12 h window counted from the take time, returned in whole
        // seconds. A take time 2 h ago gives 36,000. A future take time (over 12 h left) or a
        // window that has passed gives 0.
        var disTime = takeTime + showDiscountTime - System.currentTimeMillis()
        if (disTime > showDiscountTime) {
            disTime = 0L
        }
        if (disTime < 0L) {
            disTime = 0L
        }
        return disTime / 1000
    }

    fun updateVipState(circleName: String, vipState: Boolean) {
        KLog.info(tag, "circleName=$circleName hasVip=$vipState")
        vip = vipState || AccountManager.instance.isMember()
    }

    fun isDiscountActive(): Boolean = getRemainTime() > 0L

    private fun saveDiscountTime() {
        getPrefs().edit().putLong(keyShowTime, System.currentTimeMillis()).apply()
    }

    private fun updateDiscountTime() {
        val time = getShowTime()
        KLog.info(tag, "showTime=$time ${DateUtils2.formatDateTimeFull(time)}")
        // Reopens the window only when none was stored or the last one began over 24 h ago, so
        // repeated checks within that span keep the same start.
        if (time == 0L || System.currentTimeMillis() > time + resetShowDiscountTime) {
            saveDiscountTime()
        }
    }

    fun checkAndShowDiscount(
        context: Context,
        showDialog: Boolean,
        source: Int,
        discountCalculation: Runnable?,
        nextStep: Runnable
    ) {
        val bean = AccountManager.instance.getUserInfo()
        var createAt: Long = 0
        var expire: Long = 0
        if (bean != null) {
            expire = bean.expire
            createAt = bean.created_at_timestamp
        }

        var expire7Day = false
        if (expire > 0 && System.currentTimeMillis() > expire + 259200000L) {
            expire7Day = true
        }

        var create7Day = false
        // Requires expire == 0, so accounts that ever had an expiry are judged only by the expiry
        // test above.
        if (createAt > 0 && System.currentTimeMillis() > createAt + 259200000L && expire == 0L) {
            create7Day = true
        }

        KLog.debug(
            tag,
            "createAt=${DateUtils2.formatDateTimeFull(createAt)} " +
                    "expire=${DateUtils2.formatDateTimeFull(expire)} " +
                    "expire7Day=$expire7Day create7Day=$create7Day"
        )

        if (expire7Day || create7Day) {
            updateDiscountTime()
        }

        // On the offer path nextStep runs without discountCalculation. Otherwise
        // discountCalculation runs, and nextStep follows only when no dialog is requested.
        if ((expire7Day || create7Day) && shouldShowDiscount() && !vip) {
            nextStep.run()
            KLog.info(tag, "DiscountHelp showDiscount")
        } else {
            discountCalculation?.run()
            if (!showDialog) {
                nextStep.run()
            }
        }
    }
}
