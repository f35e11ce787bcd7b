/*
 * Lists every member of the current circle except its author, and lets the user hand the circle
 * over to one of them. The circle arrives from the shared CircleViewModel's curCircleLive
 * observer, which rebuilds the members list and refreshes SetHolderAdapter. Each row's button
 * opens a confirm dialog. Confirming posts the chosen member's uid for the circle in curCircleId2,
 * off the main thread. When the server answers with code 0, the circle list is requested again and
 * the screen closes.
 */
package com.cydalin.geo.ui.set

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import image.AvatarLoader
import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory
import com.cydalin.geo.R
import com.cydalin.geo.common.network.HttpParamUtils
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import com.cydalin.geo.ui.circle.CircleViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.circle_setting_holder_fragment.*
import okhttp3.RequestBody
import org.json.JSONObject

class CircleSettingAdminActivity : BaseBackActivity() {
    /**
     * Set in onCreate before any observer or dialog reads it, so every access after that is
     * initialised.
     */
    private lateinit var circleViewModel: CircleViewModel
    /**
     * Latest circle from curCircleLive; the dialog reads its name for the message.
     */
    private var circle: CircleBean? = null
    /**
     * Rows shown by the adapter; only the curCircleLive observer rewrites it.
     */
    private val members = mutableListOf<CircleBean.Member>()

    override fun getLayoutId() = R.layout.circle_setting_holder_fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application instance is the store owner, so this view model outlives the activity
        // and is shared with any screen that uses the same owner.
        circleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        ).get(CircleViewModel::class.java)
        recycle_view.layoutManager = LinearLayoutManager(this)
        recycle_view.adapter = SetHolderAdapter()

        // Each emission rebuilds the list from scratch; clearing first keeps repeated emissions
        // from duplicating rows, and a null member list leaves it empty.
        circleViewModel.curCircleLive.observe(this, {
            circle = it
            members.clear()
            // Every member except the circle's author can be chosen
            it.member?.forEach { item ->
                if (!AccountManager.getInstance().isAuthor(item.uid, it)) {
                    members.add(item)
                }
            }
            // A full refresh is needed because the list is replaced, not patched item by item.
            recycle_view.adapter?.notifyDataSetChanged()
        })
    }

    class ItemViewHolder(mView: View): RecyclerView.ViewHolder(mView) {
        val avatar: ImageView = mView.findViewById(R.id.image_avatar)
        val name: TextView = mView.findViewById(R.id.text_name)
        val button: TextView = mView.findViewById(R.id.button_set)
    }

    inner class SetHolderAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_set_holder_view, parent, false)
            )
        }

        /**
         * Button style is reset on every bind because row views are recycled between members.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = members[position]
            holder.name.text = item.username
            AvatarLoader.load(holder.itemView.context, item.avatar, item.username, holder.avatar, 14, R.mipmap.icon_avatar_default)
            holder.button.setBackgroundResource(R.drawable.shape_button_dialog_cancel)
            holder.button.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_main))
            holder.button.setOnClickListener {
                showLeaveDialog(this@CircleSettingAdminActivity, item, it)
            }
        }

        /**
         * The message is formatted with the member's username and the circle's name, so circle
         * must be set before any row can be clicked.
         */
        private fun showLeaveDialog(activity: CircleSettingAdminActivity, item: CircleBean.Member, view: View) {
            DialogFactory.getInstance().showSimpleDialog(
                view.context,
                activity.getString(R.string.leave_circle),
                activity.getString(R.string.set_holder_dialog_tip, item.username, activity.circle!!.name),
                R.string.circle_leave_dialog_ok,
                R.string.cancel,
                object : DialogFactory.DialogListener {
                    override fun onCancel() {}
                    override fun onConfirm(viewDialog: CustomDialog, content: String) {
                        // Hand the circle over to the selected member
                        val jsonObject = JSONObject()
                        // The body carries only the target uid; the circle is identified by the
                        // path argument below.
                        jsonObject.put("transfer_uid", item.uid)
                        val requestBody: RequestBody = HttpParamUtils.getInstance().getPostBody(jsonObject.toString())
                        KLog.info("json = $jsonObject")

                        // Runs on the io scheduler and delivers on the main thread, so finish()
                        // below is called on the UI thread.
                        ApiService.Builder.getApiServer()
                            .postSetCircle(activity.circleViewModel.curCircleId2.toString(), HashMap(0), requestBody)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { responseBean: ResponseBean<String> ->
                                    KLog.info(responseBean.toString())
                                    // Only code 0 counts as success; any other code is logged and
                                    // the screen stays open.
                                    if (responseBean.code == 0) {
                                        // The circle list is requested again before closing, so
                                        // screens sharing this view model can pick up the
                                        // transfer.
                                        activity.circleViewModel.requestAllCircle2(-1, null)
                                        activity.finish()
                                    }
                                },
                                { throwable: Throwable ->
                                    KLog.info(ApiErrorHandler.handleError(throwable).toString())
                                    KLog.error(throwable.localizedMessage)
                                }
                            )
                    }
                }
            )
        }

        override fun getItemCount(): Int {
            // Zero when the circle's only member is its author, so the list is then empty.
            return members.size
        }

    }
}
