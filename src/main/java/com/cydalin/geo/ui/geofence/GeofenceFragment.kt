/*
 * Shows the current circle's places (geofences) as a list grouped by fence type, and sends taps on
 * it to the add, edit, notification and delete flows. onCreate fetches GeofenceViewModel and
 * CircleViewModel. onViewCreated sets up observers: a change of the current circle id requests a
 * new geofence list, and each emitted list is copied into geofenceList, which ItemAdapter reads
 * directly. The editMode flag switches the edit icon and every row between delete icons and notify
 * icons, and each change to it goes through updateEditUi, which rebinds all rows. Whether the user
 * owns the circle (isOwnCircle) decides which add screen opens and whether public fences may be
 * edited or deleted.
 */
package com.cydalin.geo.ui.geofence

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.AccountManager
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.GeofenceBean
import com.cydalin.geo.ui.BaseFragment
import com.cydalin.geo.ui.billing.BillingActivity
import com.cydalin.geo.ui.billing.DiscountHelp
import com.cydalin.geo.ui.circle.CircleViewModel

import app.log.KLog
import app.ui.dialog.CustomDialog
import app.ui.dialog.DialogFactory

/**
 * Child screens are started with request code 100, and the result handler reacts to any returning
 * activity the same way.
 */
class GeofenceFragment : BaseFragment() {
    companion object Factory {
        fun newInstance(): GeofenceFragment {
            return GeofenceFragment()
        }
    }

    /**
     * Both view models are assigned in onCreate, so nothing may read them before that callback has
     * run.
     */
    private lateinit var geofenceViewModel: GeofenceViewModel
    private lateinit var circleViewModel: CircleViewModel

    /**
     * When true, rows show a delete icon instead of the notify icon, and tapping a row asks to
     * delete it. It is reset when a child activity returns, when the list becomes empty, when "add
     * more" is tapped, or through exitEditModeIfActive.
     */
    private var editMode = false
    /**
     * Written only in onAddGeofenceClick, from the same isOwnCircle check that picks the activity
     * there.
     */
    private var isAdmin = false

    /**
     * Id of the circle whose list was last requested. It starts at 0, so the first circle observed
     * with a non-zero id triggers a request. A circle with id 0 would not trigger one on first
     * observation.
     */
    private var selectedCircleId = 0

    override fun getLayoutId(): Int {
        return R.layout.circle_geofence_fragment
    }

    fun getToolbarId(): Int {
        return 0
    }

    /**
     * requestCode and resultCode are not checked. A return from any child activity leaves edit
     * mode, whose updateEditUi also rebinds the rows. Otherwise it just rebinds the rows so they
     * show fresh state.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (editMode) {
            editMode = false
            updateEditUi()
        } else {
            requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Both providers use MainApplication as the store owner, so these view model instances are
     * shared with any other screen using that owner and outlive this fragment.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        geofenceViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.requireActivity().application)
        ).get(GeofenceViewModel::class.java)
        circleViewModel = ViewModelProvider(
            MainApplication.getInstance(),
            ViewModelProvider.AndroidViewModelFactory.getInstance(this.requireActivity().application)
        ).get(CircleViewModel::class.java)
    }

    /**
     * Rebinding on every start re-reads membership and the circle's VIP flag, which decide the
     * disable icon during binding. It also covers returns from GeofenceAddActivity, which is
     * opened without a result in startGeofenceAdd.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the placeholder views by the system bar heights so content stays clear of the
        // status and navigation bars.
        adapterStatusBarHeight(view.findViewById(R.id.status_view_other))
        adapterNavigationBarHeight(view.findViewById(R.id.navigation_view_other))

        observeCircles(view)

        requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).layoutManager =
            LinearLayoutManager(view.context)

        requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).adapter = ItemAdapter()

        // Each emission replaces the whole list. The empty layout and the "add more" button are
        // mutually exclusive. For example, an empty list shows layout_empty, hides
        // add_more_geofence and forces editMode off before the icon is updated.
        geofenceViewModel.getGeofences().observe(viewLifecycleOwner, Observer { geofences ->
            geofenceList.clear()
            geofenceList.addAll(geofences)
            requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).adapter?.notifyDataSetChanged()
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility =
                if (geofenceList.isNotEmpty()) View.GONE else View.VISIBLE

            requireView().findViewById<LinearLayout>(R.id.add_more_geofence).visibility =
                if (geofenceList.isNotEmpty()) View.VISIBLE else View.GONE

            if (editMode && geofenceList.isEmpty()) {
                editMode = false
            }
            updateEditUi()
            // Records how many places were loaded, as a string parameter.
            AnalyticsTracker.getInstance().trackEventParams("PlaceList", "place_number", geofences.size.toString())
        })

        requireView().findViewById<LinearLayout>(R.id.button_add_geofence).setOnClickListener {
            onAddGeofenceClick(it, view)
        }

        // Edit mode is closed before opening the add flow, so the list is not left showing delete
        // icons.
        requireView().findViewById<LinearLayout>(R.id.add_more_geofence).setOnClickListener {
            editMode = false
            updateEditUi()
            onAddGeofenceClick(it, view)
        }

        // Entering edit mode turns the icon into a save icon. Tapping it again returns to normal
        // mode.
        requireView().findViewById<ImageView>(R.id.image_edit).setOnClickListener {
            editMode = !editMode
            updateEditUi()
        }

        // Each preset passes a localized name as KEY_GEOFENCE_NAME. The English tag is used only
        // as the analytics Source, and only on the owner path.
        requireView().findViewById<LinearLayout>(R.id.layout_add_home).setOnClickListener {
            startGeofenceAdd(it.context, getString(R.string.geofence_home), "Home")
        }

        requireView().findViewById<LinearLayout>(R.id.layout_add_school).setOnClickListener {
            startGeofenceAdd(it.context, getString(R.string.geofence_school), "School")
        }

        requireView().findViewById<LinearLayout>(R.id.layout_add_work).setOnClickListener {
            startGeofenceAdd(it.context, getString(R.string.geofence_work), "Work")
        }

        requireView().findViewById<LinearLayout>(R.id.layout_add_gym).setOnClickListener {
            startGeofenceAdd(it.context, getString(R.string.geofence_gym), "GYM")
        }

        requireView().findViewById<LinearLayout>(R.id.layout_add_grocery_store).setOnClickListener {
            startGeofenceAdd(it.context, getString(R.string.geofence_grocery_store), "Grocey Store")
        }
    }

    /**
     * Returns true only when it actually left edit mode, and false when nothing changed, so a
     * caller can tell whether anything was done.
     */
    fun exitEditModeIfActive(): Boolean {
        return if (editMode) {
            editMode = false
            updateEditUi()
            true
        } else {
            false
        }
    }

    /**
     * Nothing happens if the circle key check fails or the current circle LiveData has no value
     * yet. Owners open the type picker for a result. Other users go straight to
     * GeofenceAddActivity with plain startActivity, so onActivityResult is not called for that
     * path.
     */
    private fun startGeofenceAdd(context: Context, name: String, source: String) {
        if (!CircleKeyValidator.checkCircleKey(context, circleViewModel.curCircleId2)) {
            return
        }
        circleViewModel.getCurCircleLive().value?.let {
            if (AccountManager.getInstance().isOwnCircle(it)) {
                AnalyticsTracker.getInstance().trackEventParams("PlaceTypePage", "Source", source)
                val intent = Intent(context, GeofenceTypeActivity::class.java).apply {
                    putExtra("KEY_GEOFENCE_NAME", name)
                }
                startActivityForResult(intent, 100)
            } else {
                val intent = Intent(context, GeofenceAddActivity::class.java).apply {
                    putExtra("KEY_GEOFENCE_NAME", name)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Both observers are bound to the view lifecycle, so they are dropped and re-registered when
     * the view is recreated.
     */
    private fun observeCircles(view: View) {
        // Observe current circle changes
        circleViewModel.getCurCircleLive().observe(viewLifecycleOwner, Observer() {
            // Handle circle selection changes
            val curCircleId = it.id
            // Only a real change of circle id triggers a reload. A re-emission of the same circle,
            // for example after an update to its fields, does not fetch the list again.
            if (selectedCircleId != curCircleId) {
                geofenceViewModel.requestGeofenceList(null);
                selectedCircleId = curCircleId
            }
        })

        // Observe circle list changes
        circleViewModel.circleListLive.observe(viewLifecycleOwner, Observer { circleList ->
            // No circles left, close the screen
            if (circleList.isNullOrEmpty()) {
                // An empty or null circle list closes the host activity, since there is no circle
                // whose places could be shown.
                requireActivity().finish()
            }
        })
    }

    /**
     * Unlike startGeofenceAdd, this passes no preset name, and both branches start for a result,
     * so returning always runs onActivityResult.
     */
    private fun onAddGeofenceClick(it: View?, view: View) {
        if (!CircleKeyValidator.checkCircleKey(it!!.context, circleViewModel.curCircleId2)) {
            return
        }
        circleViewModel.getCurCircleLive().value?.let {
            isAdmin = AccountManager.getInstance().isOwnCircle(it)
            if (AccountManager.getInstance().isOwnCircle(it)){
                AnalyticsTracker.getInstance().trackEventParams("PlaceTypePage", "Source", "Place")
                val intent = Intent(view.context, GeofenceTypeActivity::class.java)
                startActivityForResult(intent, 100)
            }else{
                val intent = Intent(view.context, GeofenceAddActivity::class.java)
                startActivityForResult(intent, 100)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * In edit mode the icon is always visible, so the user can leave the mode. Outside it, the
     * icon shows only when there is at least one place. Rebinding every row afterwards applies the
     * delete or notify icons.
     */
    private fun updateEditUi() {
        val editIcon = requireView().findViewById<ImageView>(R.id.image_edit)
        if (editMode) {
            editIcon.visibility = View.VISIBLE
            editIcon.setImageResource(R.drawable.ic_place_save)
        } else {
            editIcon.visibility = if (geofenceList.isNotEmpty()) View.VISIBLE else View.GONE
            editIcon.setImageResource(R.drawable.ic_place_edit)
        }
        requireView().findViewById<RecyclerView>(R.id.geo_recycle_view).adapter?.notifyDataSetChanged()
    }

    /**
     * This is the adapter's backing list and is filled only by the getGeofences observer. Grouping
     * assumes entries of the same fence_type are adjacent.
     */
    private val geofenceList = mutableListOf<GeofenceBean>()

    inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {

        // A row starts a group when it is first or its fence_type differs from the row above. For
        // example, types [1,1,0] put headers on rows 0 and 2, but [1,0,1] puts a header on every
        // row.
        fun isGroupStart(geofenceList: List<GeofenceBean>, position: Int): Boolean {
            if (position == 0) {
                return true
            }
            val bean = geofenceList[position]
            val lastBean = geofenceList[position - 1]
            return bean.fence_type != lastBean.fence_type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_geofence_list, parent, false)
            return ItemViewHolder(view)
        }

        // A group start shows the type header and hides the divider line. Other rows do the
        // opposite. Only the last row shows the bottom section.
        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            val bean = geofenceList[position]
            if (isGroupStart(geofenceList, position)) {
                viewHolder.lineView.visibility = View.GONE
                viewHolder.layoutType.visibility = View.VISIBLE
                viewHolder.topPlace.visibility = View.VISIBLE
                viewHolder.layoutTop.visibility = View.VISIBLE
            } else {
                viewHolder.layoutTop.visibility = View.GONE
                viewHolder.lineView.visibility = View.VISIBLE
                viewHolder.layoutType.visibility = View.GONE
                viewHolder.topPlace.visibility = View.GONE
            }
            if (position == itemCount - 1) {
                viewHolder.layoutBottom.visibility = View.VISIBLE
            } else {
                viewHolder.layoutBottom.visibility = View.GONE
            }

            // Only fence_type 1 is labelled as a public place. Every other value gets the "your
            // places" header.
            if (bean.fence_type == 1) {
                viewHolder.textTypeName.setText(R.string.geofence_public_places)
                viewHolder.textTypeTip.setText(R.string.geofence_public_places_tip)
                viewHolder.imageType.setImageResource(R.drawable.ic_geofence_type_public)
            } else {
                viewHolder.textTypeName.setText(R.string.geofence_your_places)
                viewHolder.textTypeTip.setText(R.string.geofence_your_places_tip)
                viewHolder.imageType.setImageResource(R.drawable.ic_geofence_type_private)
            }
            viewHolder.textName.text = bean.fence_name

            // The fence travels to the edit screen as JSON under KEY_BEAN. For a public fence the
            // circle is read with !!, so the current circle must be loaded. KEY_CAN_EDIT is added
            // as false only for a public fence when the user does not own the circle; otherwise
            // the extra is absent.
            viewHolder.layoutGeofence.setOnClickListener {
                if (!CircleKeyValidator.checkCircleKey(it.context, circleViewModel.curCircleId2)) {
                    return@setOnClickListener
                }
                val intent = Intent(it.context, GeofenceEditActivity::class.java)
                intent.putExtra("KEY_BEAN", Gson().toJson(bean))

                // If it is a public fence and not an admin, you have no permission to edit it.
                if (bean.fence_type == 1) {
                    if (!AccountManager.getInstance().isOwnCircle(circleViewModel.getCurCircleLive().value!!)) {
                        intent.putExtra("KEY_CAN_EDIT", false)
                    }
                }
                startActivityForResult(intent, 100)
            }

            // Edit mode shows only the delete icon. In normal mode the disable icon is hidden when
            // the circle has a VIP member or the user is a member, and shown otherwise.
            if (editMode) {
                viewHolder.imageDelete.visibility = View.VISIBLE
                viewHolder.imageNotify.visibility = View.GONE
                viewHolder.imageDisable.visibility = View.GONE
            } else {
                viewHolder.imageDelete.visibility = View.GONE
                viewHolder.imageNotify.visibility = View.VISIBLE

                if (circleViewModel.getCurCircleLive().value?.has_vip_member == true) {
                    // Has a member and hides the disable icon.
                    viewHolder.imageDisable.visibility = View.GONE
                } else {
                    // No VIP member in the circle: show the disable icon unless the user is a member.
                    if (AccountManager.getInstance().isMember()) {
                        viewHolder.imageDisable.visibility = View.GONE
                    } else {
                        viewHolder.imageDisable.visibility = View.VISIBLE
                    }
                }
            }

            // The listener is always attached, but the same condition is checked again when
            // tapped, so a tap does nothing once the circle or user has membership.
            viewHolder.imageDisable.setOnClickListener { view ->
                // Without a VIP member in the circle or own membership, offer the discount
                if (circleViewModel.getCurCircleLive().value?.has_vip_member != true
                    && !AccountManager.getInstance().isMember()
                ) {
                    DiscountHelp.showDiscount(view.context) {
                        val intent = Intent(view.context, BillingActivity::class.java)
                        intent.putExtra("KEY_FROM", "Place")
                        view.context.startActivity(intent)
                    }
                }
            }

            // Only a notification value of 1 counts as enabled. Any other value shows the unset
            // icon.
            if (bean.notification == 1) {
                viewHolder.imageNotify.setBackgroundResource(R.drawable.ic_notify_set)
            } else {
                viewHolder.imageNotify.setBackgroundResource(R.drawable.ic_notify_unset)
            }
            // The position is captured at bind time. This stays correct because every list change
            // is followed by notifyDataSetChanged, which rebinds all rows.
            viewHolder.viewClick.setOnClickListener { it ->
                if (editMode) {
                    confirmDelete(position, it.context)
                } else {
                    // The notify screen opens only when the circle lists more than one member.
                    // With one member an info dialog is shown instead. With a missing circle or
                    // member list nothing opens, but the analytics event below is still sent.
                    val circle = circleViewModel.getCurCircleLive().value
                    if (circle != null) {
                        val members = circle.member
                        if (members != null) {
                            if (members.size > 1) {
                                val intent = Intent(it.context, GeofenceNotifyActivity::class.java)
                                intent.putExtra("KEY_ID", bean.id)
                                startActivityForResult(intent, 100)
                            } else {
                                DialogFactory.getInstance().showDialogWithFlag(
                                    context,
                                    getString(R.string.geofence_notify_no_member_title),
                                    getString(R.string.geofence_notify_no_member_msg),
                                    R.string.ok,
                                    R.string.cancel,
                                    true,
                                    NoMemberDialogListener()
                                )
                            }
                        }
                    }

                    // Upload tracking data
                    AnalyticsTracker.getInstance().trackEventParams("PlaceNoticePage")
                }
                KLog.info("click")
            }
        }

        override fun getItemCount(): Int {
            return geofenceList.size
        }

        // A public fence (type 1) in a circle the user does not own only gets an explanatory
        // dialog and returns early. In every other case a confirmation dialog opens, with a
        // listener that holds the bean itself rather than the position.
        fun confirmDelete(position: Int, context: Context) {
            val bean = geofenceList[position]
            if (bean.fence_type == 1) {
                // Public places, only admin can delete them.
                if (!AccountManager.getInstance().isOwnCircle(circleViewModel.getCurCircleLive().value!!)) {
                    DialogFactory.getInstance().showDialogWithFlag(
                        context,
                        getString(R.string.geofence_public_places),
                        getString(R.string.geofence_delete_admin_tip),
                        R.string.ok,
                        R.string.cancel,
                        true,
                        AdminTipDialogListener()
                    )
                    return
                }
            }
            DialogFactory.getInstance().showSimpleDialog(context,
                getString(R.string.geofence_delete_title),
                getString(R.string.geofence_delete_tip),
                R.string.ok,
                R.string.cancel,
                DeleteGeofenceListener(this@GeofenceFragment, bean)
            )
        }
    }

    /**
     * Both buttons only close the dialog. Cancelling does nothing extra.
     */
    class AdminTipDialogListener : DialogFactory.DialogListener{
        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
        }

        override fun onCancel() {
        }

    }

    /**
     * Informational only: confirming dismisses the dialog, and no screen is opened.
     */
    class NoMemberDialogListener : DialogFactory.DialogListener {
        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            viewDialog.dismiss()
        }

        override fun onCancel() {
        }
    }

    /**
     * As a nested class, this can reach the fragment's private geofenceViewModel. It does not
     * touch geofenceList, which changes only when the getGeofences observer receives a new list.
     */
    class DeleteGeofenceListener(
        private val fragment: GeofenceFragment,
        private val bean: GeofenceBean
    ) : DialogFactory.DialogListener {
        override fun onConfirm(viewDialog: CustomDialog, text: String) {
            fragment.geofenceViewModel.deleteGeofence(bean, null)
            viewDialog.dismiss()
        }

        override fun onCancel() {
        }
    }

    /**
     * Looks up every row view once per holder, so binding does no further findViewById calls.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val imageType: ImageView = mView.findViewById(R.id.image_type)
        val textTypeName: TextView = mView.findViewById(R.id.text_type_name)
        val textTypeTip: TextView = mView.findViewById(R.id.text_type_tip)

        val textName: TextView = mView.findViewById(R.id.text_name)
        val imageDelete: ImageView = mView.findViewById(R.id.image_delete)
        val imageNotify: ImageView = mView.findViewById(R.id.image_notify)
        val lineView: View = mView.findViewById(R.id.line_view)
        val layoutType: View = mView.findViewById(R.id.layout_type)
        val layoutTop: View = mView.findViewById(R.id.layout_top)
        val layoutGeofence: View = mView.findViewById(R.id.layout_geofence)
        val viewClick: View = mView.findViewById(R.id.view_click)
        val layoutBottom: View = mView.findViewById(R.id.layout_bottom)
        val topPlace: View = mView.findViewById(R.id.top_place)
        /**
         * Typed as a plain View, since it only has its visibility set and a click listener
         * attached.
         */
        val imageDisable: View = mView.findViewById(R.id.image_disable)
    }
}
