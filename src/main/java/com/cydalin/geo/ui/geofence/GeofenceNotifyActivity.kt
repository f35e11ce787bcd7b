/*
 * Shows and edits arrival and departure notifications of one geofence for each member of the
 * current circle. onCreate takes two application-scoped ViewModels, picks the geofence whose id
 * matches the intent's KEY_ID, and fills the list with circle members other than the signed-in
 * user. The master checkbox and each row's enter and leave checkboxes change the shared
 * geofenceBean in place, and postNotifySet then sends the whole bean to the server. The listeners
 * and row binding read geofenceBean, which only the geofence observer assigns.
 */
package com.cydalin.geo.ui.geofence

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.core.network.bean.GeofenceNotifySetBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import image.AvatarLoader
import app.log.KLog

class GeofenceNotifyActivity : BaseBackActivity() {
    companion object

    private lateinit var geofenceViewModel: GeofenceViewModel
    private lateinit var circleViewModel: CircleViewModel
    private lateinit var geofenceBean: GeofenceBean
    /**
     * Stays 0 until the circle observer first fires, and is sent as circle_id.
     */
    private var circleId = 0
    /**
     * Backing list for ItemAdapter; it holds the current circle's members minus the signed-in
     * user.
     */
    private val members: MutableList<CircleBean.Member> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application object is the ViewModelStoreOwner here, so both ViewModels outlive this
        // activity instead of being cleared with it.
        geofenceViewModel = ViewModelProvider(MainApplication.getInstance(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(GeofenceViewModel::class.java)
        circleViewModel = ViewModelProvider(MainApplication.getInstance(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(CircleViewModel::class.java)
        // With no extra the id is -1, so no geofence matches and geofenceBean stays unassigned.
        val geofenceId = intent.getIntExtra("KEY_ID", -1)
        // Each emission rescans the whole list, so the last bean with a matching id becomes
        // geofenceBean and refreshes the title and master checkbox.
        geofenceViewModel.getGeofences().observe(this) { geofenceBeanList ->
            for (bean in geofenceBeanList) {
                if (bean.id == geofenceId) {
                    geofenceBean = bean
                    val titleTextView = findViewById<TextView>(R.id.text_title)
                    titleTextView.text = bean.fence_name
                    // Only notification == 1 counts as on; any other value unchecks the box and
                    // hides the member list.
                    findViewById<CheckBox>(R.id.all_checkbox).isChecked = geofenceBean.notification == 1
                    if (findViewById<CheckBox>(R.id.all_checkbox).isChecked) {
                        findViewById<RecyclerView>(R.id.notify_recycle_view).visibility = View.VISIBLE
                    } else {
                        findViewById<RecyclerView>(R.id.notify_recycle_view).visibility = View.GONE
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.notify_recycle_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.notify_recycle_view).adapter = ItemAdapter()
        circleViewModel.curCircleLive.observe(this) { circleBean ->
            members.clear()
            circleBean?.member?.let {
                for (member in it) {
                    if (!AccountManager.getInstance().isUid(member.uid)) {
                        members.add(member)
                    }
                }
            }
            circleId = circleBean!!.id
            // The whole list is rebound, since members may have changed in any position.
            findViewById<RecyclerView>(R.id.notify_recycle_view).adapter?.notifyDataSetChanged()
        }
        // A click listener rather than a checked-change listener, so setting isChecked from the
        // observer does not trigger a post.
        findViewById<CheckBox>(R.id.all_checkbox).setOnClickListener {
            val checked = findViewById<CheckBox>(R.id.all_checkbox).isChecked
            if (checked) {
                geofenceBean.notification = 1
                findViewById<RecyclerView>(R.id.notify_recycle_view).visibility = View.VISIBLE
            } else {
                geofenceBean.notification = 0
                findViewById<RecyclerView>(R.id.notify_recycle_view).visibility = View.GONE
            }
            postNotifySet(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the final on or off state; the isInitialized check covers the case where no
        // geofence matched.
        AnalyticsTracker.getInstance().trackEventParams("PlaceNoticePage_Result",
                "is_open", if (::geofenceBean.isInitialized && geofenceBean.notification == 1) "true" else "false")
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_notify_set
    }

    inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_notify_set, parent, false)
            return ItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val member = members[position]
            AvatarLoader.requestAvatar(holder.itemView.context, member.avatar, member.username, holder.avatarView, 11, R.mipmap.avatar_11)
            holder.nameView.text = member.username
            // The divider is hidden on the first row only.
            if (position == 0) {
                holder.lineView.visibility = View.GONE
            } else {
                holder.lineView.visibility = View.VISIBLE
            }
            // isChecked is set while the previous binding's listener is still attached; that
            // listener ignores the change because isPressed is false when it is set from code.
            holder.enterCheckBox.isChecked = getArrival(member.uid)
            holder.leaveCheckBox.isChecked = getDeparture(member.uid)

            // Listeners are reattached on every bind because holders are recycled for other
            // members; only a user press saves the change and posts it.
            holder.enterCheckBox.setOnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->
                if (buttonView!!.isPressed) {
                    findOrCreateSetting(member.uid).arrival = isChecked
                    postNotifySet(false)
                }
            }
            holder.leaveCheckBox.setOnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->
                if (buttonView!!.isPressed) {
                    findOrCreateSetting(member.uid).departure = isChecked
                    postNotifySet(false)
                }
            }
        }

        override fun getItemCount(): Int {
            return members.size
        }

        /**
         * Returns the member's existing entry or appends a new one, so later posts include it. For
         * example, with setting null and uid 7, a list [uid 7] is created and its entry is
         * returned.
         */
        fun findOrCreateSetting(uid: Int): GeofenceNotifySetBean {
            geofenceBean.setting?.let {
                for (setting in it) {
                    if (setting.uid == uid) {
                        return setting
                    }
                }
            }
            val setting = GeofenceNotifySetBean()
            setting.uid = uid
            if (geofenceBean.setting == null) {
                geofenceBean.setting = mutableListOf()
            }
            geofenceBean.setting.add(setting)
            return setting
        }

        /**
         * Missing entries default to enabled. For example, with setting [{uid 5, arrival false}],
         * uid 5 gives false and uid 7 gives true.
         */
        fun getArrival(uid: Int): Boolean {
            geofenceBean.setting?.let {
                for (setting in it) {
                    if (setting.uid == uid) {
                        return setting.arrival
                    }
                }
            }
            return true
        }

        /**
         * Same lookup as getArrival, but for the departure flag, which also defaults to true.
         */
        fun getDeparture(uid: Int): Boolean {
            geofenceBean.setting?.let {
                for (setting in it) {
                    if (setting.uid == uid) {
                        return setting.departure
                    }
                }
            }
            return true
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val avatarView: ImageView = mView.findViewById(R.id.image_avatar)
        val nameView: TextView = mView.findViewById(R.id.text_name)
        val lineView: View = mView.findViewById(R.id.line_view)
        val enterCheckBox: CheckBox = mView.findViewById(R.id.enter_checkbox)
        val leaveCheckBox: CheckBox = mView.findViewById(R.id.leave_checkbox)
    }

    /**
     * Serializes the entire geofenceBean, including notification and every per-member setting, so
     * one call covers the master toggle and row changes alike.
     */
    private fun postNotifySet(isAll: Boolean) {
        val gson = Gson()
        val json = gson.toJson(geofenceBean)
        KLog.info(json)
        val body = HttpParamUtils.getInstance().getPostBody(json)
        val params: MutableMap<String, String> = mutableMapOf()
        params["circle_id"] = circleId.toString()
        // The request is keyed by the geofence id, runs on the IO scheduler, and delivers its
        // result on the main thread.
        GeofenceApiService.Builder.getApiServer().postNewGeofenceNotifySet(geofenceBean.id.toString(), params, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ responseBean ->
                    KLog.info("postNotifySet", responseBean.toString())
                }, {
                    // A failure is only logged, and the local geofenceBean keeps the change the
                    // server rejected.
                    KLog.info("postNotifySet error", ApiErrorHandler.handleErrorWithBody(it, true).toString())
                    KLog.error(it.localizedMessage)
                })
    }
}
