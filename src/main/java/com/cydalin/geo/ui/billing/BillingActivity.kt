/*
 * Shows a subscription paywall offering a weekly and a yearly SKU, with a two-page animation pager
 * above the purchase buttons. initData loads the user type, trial expiry and both SKU
 * descriptions; initListeners builds the BillingViewModel, wires the buttons and starts a
 * once-per-second price refresh; initViews sets up the pager and its indicators. Store prices
 * arrive through skuDetailsLiveData and are written into the price TextViews. The subscribe button
 * and tip are then rebuilt from that text for whichever SKU mSelectItem holds. Purchase outcomes
 * come back through a BillingCallback that drives the progress dialog, analytics events and
 * closing the page.
 */
package com.cydalin.geo.ui.billing

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.billing.BillingCallback
import com.cydalin.geo.core.billing.BillingManager
import com.cydalin.geo.core.billing.BillingSkus
import com.cydalin.geo.core.billing.BillingViewModel
import com.cydalin.geo.core.network.bean.EventBean
import com.cydalin.geo.core.network.bean.UserInfoBean
import com.cydalin.geo.databinding.ActivityBillingBinding
import com.cydalin.geo.ui.BasevbActivity
import com.cydalin.geo.ui.SplashActivity
import com.cydalin.geo.ui.event.EventCallback
import com.cydalin.geo.ui.event.EventManager
import com.cydalin.geo.ui.login.LoginViewModel
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.AppEnvironment
import app.log.KLog
import org.json.JSONObject

open class BillingActivity : BasevbActivity<ActivityBillingBinding>(), EventCallback {


    /**
     * Copied from AccountManager whenever the shared user-info LiveData emits; the value 2
     * switches both button updaters and the purchase offer id to the non-trial branch.
     */
    private var userType: Int = 0
    /**
     * Trial expiry time, compared against System.currentTimeMillis(); 0 means no expiry is known,
     * so the "expired" checks need both trialExpire > 0 and the current time past it.
     */
    private var trialExpire: Long = 0L
    private lateinit var mBillingViewModel: BillingViewModel
    private lateinit var weeklySkuInfo: EventBean.SkuInfo
    /**
     * SKU id of the currently selected plan; it starts as the yearly SKU and is switched by the
     * two plan buttons.
     */
    private lateinit var mSelectItem: String

    private lateinit var mEventManager: EventManager
    private lateinit var yearSkuInfo: EventBean.SkuInfo
    private var loginViewModel: LoginViewModel? = null
    private lateinit var animationAdapter: BillingAnimationAdapter
    private var autoSwitchRunnable: Runnable? = null
    /**
     * True from the moment a page's animation is restarted until the adapter reports its end;
     * scheduleAutoSwitch refuses to queue a page change while it is set.
     */
    private var isAnimationPlaying = false
    private val TextList = mutableListOf<Int>(R.string.billing_new_tip0, R.string.billing_new_tip1, R.string.billing_new_tip2)
    private var from = ""
    private var isFirstShow = true
    private val dataList = ArrayList<Any>()

    companion object {

    }

    private val uiHandler = Handler(Looper.getMainLooper())
    private val handler = Handler(Looper.getMainLooper())
    private val indicators = mutableListOf<ImageView>()

    override fun inflateBinding(layoutInflater: LayoutInflater): ActivityBillingBinding = ActivityBillingBinding.inflate(layoutInflater)

    override fun initData() {
        adapterStatusBarHeight(binding?.statusViewHolderBack)
        adapterNavigationBarHeight(binding?.navigationViewHolder)
        // The ViewModel is scoped to the MainApplication store rather than this activity, so the
        // same instance outlives this page; onFinishPay relies on that when it updates user info
        // after closing.
        loginViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[LoginViewModel::class.java]
        // The emitted value is ignored; each emission re-reads userType and trialExpire from
        // AccountManager.
        loginViewModel?.getUserInfoLiveData()?.observe(this) {
            userType = AccountManager.getInstance().userType
            trialExpire = AccountManager.getInstance().expire
        }
        mEventManager = EventManager.getOrCreate(this)
        // The yearly plan is the alternate SKU and is selected by default.
        yearSkuInfo = mEventManager.buildAlternateSubscribeSku()
        weeklySkuInfo = mEventManager.buildSubscribeSku()
        mSelectItem = yearSkuInfo.sku
        // A missing "KEY_FROM" extra becomes an empty string, and that value is sent as
        // page_source or price_from in every analytics event.
        from = intent.getStringExtra("KEY_FROM") ?: ""
        if(from.isNullOrEmpty()) {
            from = ""
        }
        // Placeholder price shown until applyPrices rewrites the tip through updateYearlyButton.
        binding?.textSubscribeTip?.text = getString(R.string.billing_new_year_subscribe_tip, "$49.99")
    }

    open fun closeActivity() {
        finish()
    }

    /**
     * Any exception from startActivity, such as ActivityNotFoundException when no app handles the
     * link, is only printed, so a tap on the link can silently do nothing.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 动画结束后延时切换到另一页。
     */
    private fun scheduleAutoSwitch() {
        // The adapter's end callback clears the flag and calls back here, so a switch is only
        // queued once the current page's animation has finished.
        if (isAnimationPlaying) {
            KLog.info("BillingActivity", "Animation still playing, skip scheduling")
            return
        }
        // Removing the previous runnable keeps at most one pending switch on the handler.
        autoSwitchRunnable?.let { handler.removeCallbacks(it) }
        autoSwitchRunnable = Runnable { advancePage() }
        handler.postDelayed(autoSwitchRunnable!!, 500)
    }

    private fun advancePage() {
        val vp = binding?.viewPagerAnimation ?: return
        // Toggles between the two pages: from page 0 it goes to 1, and from any other page it goes
        // back to 0.
        val nextItem = if (vp.currentItem == 0) 1 else 0
        vp.setCurrentItem(nextItem, true)
    }

    private fun cancelAutoSwitch() {
        // Only clears a pending switch; a page change that has already fired still restarts its
        // animation through onPageSelected.
        autoSwitchRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun updateIndicators(selectedIndex: Int) {
        // Indicator index i is the dot for pager position i, as added in initViews.
        indicators.forEachIndexed { index, indicator ->
            if (index == selectedIndex) {
                indicator.setBackgroundResource(R.drawable.billing_indicator_selected)
            } else {
                indicator.setBackgroundResource(R.drawable.billing_indicator_unselected)
            }
        }
    }

    override fun initListeners() {
        binding?.imageClose?.setOnClickListener {
            closeActivity()
        }
        binding?.textTermsOfUse?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openUrl("https://www.company.example/company/terms_conditions.html")
            }
        }
        binding?.textPrivacyPolicy?.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                openUrl("https://www.company.example/privacy.html")
            }
        }
        // Logs the page view together with whether DiscountHelp reports an active discount; a JSON
        // failure is printed and does not stop listener setup.
        try {
            val jsonObject = JSONObject()
            jsonObject.put("price_from", from)
            jsonObject.put("page_type", if (DiscountHelp.hasDiscount()) "MidYear-Discount" else "Normal")
            AnalyticsTracker.getInstance().trackEvent("PricePage", jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Must be assigned before refresh() and before any button click, because both, and
        // onDestroy, read this lateinit property.
        mBillingViewModel = BillingViewModel(this, object : BillingCallback {

            override fun onPurchaseFailed(purchase: Purchase) {
                progressDialogHelper.dismiss()
                // Retry re-sends the same purchase to the payment server with the progress dialog
                // shown again; cancel closes the page.
                DialogFactory.getInstance().showDialog(getActivityContext(), "", getString(R.string.pay_fail), R.string.retry, R.string.cancel, object : DialogFactory.DialogListener {
                    override fun onCancel() {
                        closeActivity()
                    }

                    override fun onConfirm(viewDialog: CustomDialog, text: String) {
                        viewDialog.dismiss()
                        progressDialogHelper.show()
                        mBillingViewModel.notifyPaymentServer(purchase)
                    }
                })
            }

            override fun onPaymentStarted() {
                progressDialogHelper.show()
            }

            override fun onHandleCode(code: Int) {
                KLog.info("onHandleCode " + code + " " + AppEnvironment.isMainThread())
                // The toast is posted to the main thread in case this callback arrives on another
                // thread, as the logged isMainThread value suggests can happen.
                runOnUiThread {
                    ToastUtil.showResToast(getActivityContext(), R.string.pay_load_fail, Toast.LENGTH_LONG)
                }
            }

            override fun onBuyFailed(code: Int) {
                // Failure analytics: payment_status 0 and the store code as fail_reason.
                // user_status is "not_tried" whenever trialExpire is positive, otherwise
                // "order_expired".
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        var jsonObject = JSONObject()
                        jsonObject.put("page_source", from)
                        jsonObject.put("startup_type", if (SplashActivity.isFirstLaunch) "first_start" else "start")
                        jsonObject.put("user_status", if (trialExpire > 0) "not_tried" else "order_expired")
                        jsonObject.put("geo_sku_id", mSelectItem)
                        jsonObject.put("payment_status", 0)
                        jsonObject.put("fail_reason", code)
                        AnalyticsTracker.getInstance().trackEvent("geo_subscribepage_result", jsonObject)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFinishPay(userInfo: UserInfoBean, orderId: String?) {
                KLog.info("Event_Manager", "onFinishPay")
                progressDialogHelper.dismiss()
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        var jsonObject = JSONObject()
                        jsonObject.put("page_source", from)
                        jsonObject.put("startup_type", if (SplashActivity.isFirstLaunch) "first_start" else "start")
                        jsonObject.put("user_status", if (trialExpire > 0) "not_tried" else "order_expired")
                        jsonObject.put("geo_sku_id", mSelectItem)
                        // order_id is only added when the store returned one; payment_status 1
                        // with an empty fail_reason marks success.
                        if (orderId != null) {
                            jsonObject.put("order_id", orderId)
                        }
                        jsonObject.put("payment_status", 1)
                        jsonObject.put("fail_reason", "")
                        AnalyticsTracker.getInstance().trackEvent("geo_subscribepage_result", jsonObject)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The page is finished before updateUserInfo runs; the app-scoped ViewModel
                // receives the update regardless.
                ToastUtil.showResToast(getActivityContext(), R.string.pay_success, Toast.LENGTH_LONG)
                closeActivity()
                loginViewModel?.updateUserInfo(userInfo)
            }
        })
        binding?.buttonSubscribe?.setOnClickListener {
            // The weekly plan requests the "7-days-trial" offer and the yearly plan requests
            // BillingSkus.discount60. Users of type 2, or with a known trial expiry already
            // passed, get an empty offer id instead.
            var skuDetailsId = if (mSelectItem == weeklySkuInfo.sku) "7-days-trial" else BillingSkus.discount60
            if (userType == 2 || (trialExpire > 0 && System.currentTimeMillis() > trialExpire)) {
                skuDetailsId = ""
            }
            lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        var jsonObject = JSONObject()
                        jsonObject.put("page_source", from)
                        jsonObject.put("startup_type", if (SplashActivity.isFirstLaunch) "first_start" else "start")
                        jsonObject.put("user_status", if (trialExpire > 0) "not_tried" else "order_expired")
                        jsonObject.put("geo_sku_id", mSelectItem)
                        AnalyticsTracker.getInstance().trackEvent("geo_subscribepage_cart", jsonObject)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            // The cart analytics event is launched on IO and is not awaited, so it may be sent
            // after the purchase flow has started.
            mBillingViewModel.initiatePurchaseFlow(mSelectItem, skuDetailsId)
        }

        // Starts the self-rescheduling refresh loop; the observer below also applies prices as
        // soon as new details are posted.
        refresh()
        mBillingViewModel.skuDetailsLiveData.observe(this) { data ->
            applyPrices(data)
        }
        binding?.buttonWeekly?.setOnClickListener {
            mSelectItem = weeklySkuInfo.sku
            binding?.buttonWeekly?.setBackgroundResource(R.drawable.shape_buy_stroke_selected)
            binding?.buttonYear?.setBackgroundResource(R.drawable.shape_buy_stroke_nor)
            binding?.textSubscribeTip?.visibility = View.VISIBLE
            // The tip and button text are rebuilt from the weekly price already shown in
            // textWeeklyPrice.
            updateWeeklyButton()
        }

        binding?.buttonYear?.setOnClickListener {
            mSelectItem = yearSkuInfo.sku
            binding?.buttonYear?.setBackgroundResource(R.drawable.shape_buy_stroke_selected)
            binding?.buttonWeekly?.setBackgroundResource(R.drawable.shape_buy_stroke_nor)
            binding?.textSubscribeTip?.visibility = View.VISIBLE
            updateYearlyButton()
        }

    }

    private fun updateWeeklyButton() {
        // The price is read back from the TextView, so this gives the current price only after
        // applyPrices has written it; before that it holds whatever text the layout shows.
        val newPrice = binding?.textWeeklyPrice?.text.toString()
        // The first two branches produce the same output: a type 2 user or an expired trial sees
        // the plain subscribe text and weekly price. Everyone else sees the SKU's own button_text
        // with the trial-style tip.
        if (userType == 2) {
            binding?.buttonSubscribe?.setText(R.string.billing_new_subscribe_month)
            binding?.textSubscribeTip?.text = getString(R.string.subscription_price_week, newPrice)
        } else if (trialExpire > 0 && System.currentTimeMillis() > trialExpire) {
            binding?.buttonSubscribe?.setText(R.string.billing_new_subscribe_month)
            binding?.textSubscribeTip?.text = getString(R.string.subscription_price_week, newPrice)
        } else {
            binding?.buttonSubscribe?.text = weeklySkuInfo.button_text
            binding?.textSubscribeTip?.text = getString(R.string.billing_new_week_subscribe_tip, newPrice)
        }
    }

    private fun updateYearlyButton() {
        val newPrice = binding?.textYearPrice?.text.toString()
        // Same three-way choice as updateWeeklyButton, using the yearly price and tip strings.
        if (userType == 2) {
            binding?.buttonSubscribe?.setText(R.string.billing_new_subscribe_month)
            binding?.textSubscribeTip?.text = getString(R.string.subscription_price_year, newPrice)
        } else if (trialExpire > 0 && System.currentTimeMillis() > trialExpire) {
            binding?.buttonSubscribe?.setText(R.string.billing_new_subscribe_month)
            binding?.textSubscribeTip?.text = getString(R.string.subscription_price_year, newPrice)
        } else {
            binding?.buttonSubscribe?.text = yearSkuInfo.button_text
            binding?.textSubscribeTip?.text = getString(R.string.billing_new_year_subscribe_tip, newPrice)
        }
    }

    /**
     * Converts the phase price from micros and divides it by 52. For example, 49,990,000 micros
     * becomes 49.99, then about 0.961, which BillingManager.formatPrice formats against that
     * phase.
     */
    fun formatMonthlyPrice(pricingPhase: ProductDetails.PricingPhase): String {
        val weekNumber = 52
        val weeklyPrice = pricingPhase.priceAmountMicros / 1_000_000.0
        val monthlyPrice = weeklyPrice / weekNumber
        return BillingManager.formatPrice(pricingPhase, monthlyPrice)
    }

    /**
     * A SKU chosen through the EventManager callback is bought directly, bypassing mSelectItem and
     * the offer-id logic of the subscribe button.
     */
    override fun onResult(sku: String) {
        mBillingViewModel.purchase(sku)
    }

    override fun initViews() {
        animationAdapter = BillingAnimationAdapter()
        binding?.viewPagerAnimation?.setAdapter(animationAdapter)
        binding?.viewPagerAnimation?.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL)
        // Keeping one offscreen page means both animation pages stay bound, so stopAnimationAt and
        // restartAnimationAt can reach either position.
        binding?.viewPagerAnimation?.setOffscreenPageLimit(1)
        animationAdapter.setAnimationEndListener(object : BillingAnimationAdapter.AnimationEndListener {
            override fun onAnimationEnd(position: Int) {
                KLog.info("BillingActivity", "Animation completed at position: $position, scheduling auto switch")
                isAnimationPlaying = false
                scheduleAutoSwitch()
            }
        })
        binding?.indicator0?.let { indicators.add(it) }
        binding?.indicator1?.let { indicators.add(it) }
        binding?.viewPagerAnimation?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicators(position)
                // Every page except the newly selected one is stopped; the selected one then
                // restarts from the beginning. Each manual swipe or auto switch therefore replays
                // that page's animation.
                for (i in 0 until animationAdapter.getItemCount()) {
                    if (i != position) {
                        animationAdapter.stopAnimationAt(i)
                    }
                }
                isAnimationPlaying = true
                animationAdapter.restartAnimationAt(position)
            }
        })
        updateIndicators(0)
        // onPageSelected is not expected to fire for the initial page, so the first animation is
        // started here, 200 ms after layout is posted.
        binding?.viewPagerAnimation?.postDelayed({
            KLog.info("BillingActivity", "Triggering first animation")
            isAnimationPlaying = true
            animationAdapter.restartAnimationAt(0)
        }, 200)
    }

    private fun applyPrices(data: HashMap<String, ProductDetails>) {
        // Skipped while the activity is finishing, so neither refresh nor the LiveData observer
        // touches views of a closing page.
        if (isFinishing) {
            return
        }
        data[weeklySkuInfo.sku]?.let { productDetails ->
            val pricingPhase = BillingManager.getFirstPricingPhase(productDetails)
            if (pricingPhase != null) {
                binding?.textWeeklyPrice?.text = pricingPhase.formattedPrice
                binding?.textPreWeeklyPrice?.text = pricingPhase.formattedPrice
            }
        }
        data[yearSkuInfo.sku]?.let { productDetails ->
            val pricingPhase = BillingManager.getFirstPricingPhase(productDetails)
            // Unlike the weekly branch, the yearly price text is set even when no pricing phase
            // exists, which clears it.
            binding?.textYearPrice?.text = pricingPhase?.formattedPrice
            if (pricingPhase != null) {
                binding?.textPreYearPrice?.text = formatMonthlyPrice(pricingPhase)
            }
        }
        // The button is refreshed only after the price TextViews are written, because both
        // updaters read their price from those views. An mSelectItem matching neither SKU leaves
        // the button unchanged.
        if (mSelectItem == yearSkuInfo.sku) {
            updateYearlyButton()
        } else if (mSelectItem == weeklySkuInfo.sku) {
            updateWeeklyButton()
        }
    }

    /**
     * 每秒重新应用一次已加载的价格。
     */
    private fun refresh() {
        if (isFinishing) {
            return
        }
        // Re-applies the last loaded details even when nothing new was posted, so the button text
        // keeps following userType and trialExpire changes and the passage of the trial expiry
        // time.
        val data = mBillingViewModel.skuDetailsLiveData.value
        if (data != null) {
            applyPrices(data)
        }
        // Reschedules itself on the same handler every 1000 ms; the loop only stops once
        // isFinishing is true on a later tick.
        handler.postDelayed({ refresh() }, 1000)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view event is sent on IO after super.onCreate; it reads from and trialExpire as they
        // are when the coroutine runs.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                var jsonObject = JSONObject()
                jsonObject.put("page_source", from)
                jsonObject.put("startup_type", if (SplashActivity.isFirstLaunch) "first_start" else "start")
                jsonObject.put("user_status", if (trialExpire > 0) "not_tried" else "order_expired")
                AnalyticsTracker.getInstance().trackEvent("geo_subscribepage_view", jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending page switch before the billing connection is released through
        // disconnect().
        cancelAutoSwitch()
        mBillingViewModel.disconnect()
        // Launched after super.onDestroy, so the close event depends on lifecycleScope still
        // accepting the launch at this point.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                var jsonObject = JSONObject()
                jsonObject.put("page_source", from)
                jsonObject.put("startup_type", if (SplashActivity.isFirstLaunch) "first_start" else "start")
                jsonObject.put("user_status", if (trialExpire > 0) "not_tried" else "order_expired")
                AnalyticsTracker.getInstance().trackEvent("geo_subscribepage_close", jsonObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
