/*
 * Lists the circles waiting on the server, fetched once in onCreate, and lets the user delete one
 * after confirming in a dialog. The activity's items list is the one data source for the inner
 * WaitAdapter. Load and delete callbacks change that list on the main thread, then refresh the
 * adapter and the empty-state text. Every request subscription goes into one CompositeDisposable
 * that is cleared in onDestroy, so responses arriving after the screen is gone are dropped instead
 * of touching its views.
 */
package com.cydalin.geo.ui.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cydalin.geo.R.id
import app.log.KLog as DebugLog
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.ApiService
import com.cydalin.geo.core.network.bean.CircleBean
import com.cydalin.geo.core.network.bean.ResponseBean
import com.cydalin.geo.ui.BaseBackActivity
import app.ui.dialog.DialogFactory as DialogHelper
import app.ui.dialog.CustomDialog as ViewDialog
import com.cydalin.geo.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class CircleWaitActivity : BaseBackActivity() {
    private lateinit var waitAdapter: WaitAdapter
    /**
     * Backing list shared by the adapter and the response handlers; it is only changed in
     * callbacks observed on the main thread, so binding never races with updates.
     */
    private val items: MutableList<CircleBean> = ArrayList()
    private val disposables = CompositeDisposable()

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_wait
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(id.recycle_view).layoutManager = LinearLayoutManager(getContext())
        waitAdapter = WaitAdapter()
        findViewById<RecyclerView>(id.recycle_view).adapter = waitAdapter
        loadCircles()
    }

    override fun onDestroy() {
        // Clearing disposes every pending load or delete request before the views are torn down;
        // clear, unlike dispose, leaves the container reusable.
        disposables.clear()
        super.onDestroy()
    }

    private fun loadCircles() {
        disposables.add(ApiService.Builder.getApiServer()
            .getWaitingCircles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { responseBean: ResponseBean<MutableList<CircleBean>> ->
                onCirclesLoaded(responseBean)
            }, Consumer { throwable: Throwable? ->
                onLoadError(
                    throwable!!
                )
            }))
    }

    private fun onCirclesLoaded(responseBean: ResponseBean<MutableList<CircleBean>>) {
        // Only code 0 replaces the list; any other code leaves the current items and empty text as
        // they were and is just logged. A null or empty data field yields an empty list, so the
        // empty text is shown.
        if (responseBean.code == 0) {
            items.clear()
            if (responseBean.data != null && !responseBean.data.isEmpty()) {
                val data: List<CircleBean> = responseBean.data
                items.addAll(data)
            }
            updateEmptyView()
            // The whole list was replaced, so every row is redrawn rather than individual
            // positions.
            waitAdapter.notifyDataSetChanged()
        }
        DebugLog.info(responseBean.toString())
    }

    private fun onLoadError(throwable: Throwable) {
        DebugLog.info(ApiErrorHandler.handleError(throwable).toString())
        DebugLog.error(throwable.localizedMessage)
    }

    private fun updateEmptyView() {
        if (items.isEmpty()) {
            findViewById<TextView>(id.text_wait_empty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(id.text_wait_empty).visibility = View.GONE
        }
    }

    inner class WaitAdapter : RecyclerView.Adapter<WaitViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): WaitViewHolder {
            return WaitViewHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.item_wait_list, viewGroup, false)
            )
        }

        override fun onBindViewHolder(holder: WaitViewHolder, position: Int) {
            val bean = items[position]
            holder.getNameView().text = bean.name
            // Type 1 selects ic_circle_permanent; every other type value falls back to
            // ic_circle_day3.
            holder.getTypeImage().setImageResource(
                if (bean.type == 1)
                    R.mipmap.ic_circle_permanent else R.drawable.ic_circle_day3
            )
            // The listener captures the bound CircleBean rather than the position, so a confirmed
            // delete still targets this item after other rows shift; each rebind replaces the
            // previous listener.
            holder.getDeleteButton().setOnClickListener { view: View ->
                confirmDelete(
                    bean,
                    this,
                    view
                )
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        private fun confirmDelete(bean: CircleBean, adapter: WaitAdapter, view: View) {
            DialogHelper.getInstance().showDialog(
                view.context, getString(R.string.circle_wait_delete_dialog_title),
                getString(R.string.circle_wait_delete_dialog_msg), R.string.ok, R.string.cancel,
                object : DialogHelper.DialogListener {
                    override fun onCancel() {}
                    override fun onConfirm(viewDialog: ViewDialog, text: String) {
                        // The id is sent as a string. The dialog stays open while the request
                        // runs, and only the result handlers below may dismiss it.
                        disposables.add(ApiService.Builder.getApiServer()
                            .deleteWaitingCircle(bean.id.toString())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { responseBean: ResponseBean<Any?>? ->
                                handleDeleteSuccess(
                                    bean, adapter,
                                    viewDialog, responseBean!!
                                )
                            }, Consumer { throwable: Throwable? ->
                                handleDeleteError(
                                    viewDialog, bean,
                                    adapter, throwable!!
                                )
                            }))
                    }
                }
            )
        }

        private fun handleDeleteSuccess(
            bean: CircleBean, adapter: WaitAdapter,
            viewDialog: ViewDialog,
            responseBean: ResponseBean<Any?>
        ) {
            // On a non-zero code nothing is removed and the dialog is left open.
            if (responseBean.code == 0) {
                // remove drops the first element equal to bean, so the match relies on
                // CircleBean's equals; if nothing matches, only the refresh below happens.
                items.remove(bean)
                adapter.notifyDataSetChanged()
                updateEmptyView()
                viewDialog.dismiss()
            }
            DebugLog.info(responseBean.toString())
        }

        private fun handleDeleteError(
            viewDialog: ViewDialog,
            bean: CircleBean,
            adapter: WaitAdapter,
            throwable: Throwable
        ) {
            val responseBean = ApiErrorHandler.handleError(throwable)
            // Error code 30103 is handled like a successful delete: the item is removed locally
            if (responseBean.code == 30103) {
                viewDialog.dismiss()
                items.remove(bean)
                adapter.notifyDataSetChanged()
                updateEmptyView()
            }
            // For any other error code the item stays in the list and the dialog stays open; the
            // failure shows up only in the log.
            DebugLog.info(responseBean.toString())
            DebugLog.error(throwable.localizedMessage)
        }
    }

    /**
     * Looks up the three child views once per inflated row, so binding does not search the row
     * layout again.
     */
    inner class WaitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageType: ImageView = itemView.findViewById(R.id.image_type)
        private val textName: TextView = itemView.findViewById(R.id.text_name)
        private val imageDelete: ImageView = itemView.findViewById(R.id.image_delete)
        fun getTypeImage(): ImageView {
            return imageType
        }

        fun getNameView(): TextView {
            return textName
        }

        fun getDeleteButton(): ImageView {
            return imageDelete
        }
    }
}
