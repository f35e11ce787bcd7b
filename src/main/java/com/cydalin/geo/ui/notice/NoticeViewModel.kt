package com.cydalin.geo.ui.notice

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.log.KLog
import com.cydalin.geo.core.ApiErrorHandler
import com.cydalin.geo.core.network.GeofenceApiService
import com.cydalin.geo.core.network.bean.NoticeBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class NoticeViewModel(application: Application) : AndroidViewModel(application) {

    private var noticeLiveData = MutableLiveData<MutableList<NoticeBean.NoticeItemBean>>()

    fun getNoticeLiveData() = noticeLiveData

    /**
     * An empty key means no further page is known, either before the first load or after the
     * server returns an empty next_pk.
     */
    private var nextPageKey = ""

    private val notices = ArrayList<NoticeBean.NoticeItemBean>()

    private val disposables = CompositeDisposable()

    fun isNextPageKeyEmpty(): Boolean {
        return nextPageKey.isEmpty()
    }


    /**
     * Loads the notice list, or the next page when loadMore is set.
     *
     */
    fun requestNotice(
        mCircleId: String,
        loadMore: Boolean,
        noticeType: Int,
        callBack: (Boolean) -> Unit
    ) {
        // LinkedHashMap keeps insertion order, so the logged map shows next_pk before notice_type.
        // next_pk is sent only when loadMore is set and a cursor exists; otherwise the server gets
        // a first-page request.
        val map = LinkedHashMap<String, String>()
        if (nextPageKey.isNotEmpty()) {
            if (loadMore) {
                map["next_pk"] = nextPageKey
            }
        }
        map["notice_type"] = noticeType.toString()

        KLog.info("requestNotice $map")

        val disposable = GeofenceApiService.Builder.getApiServer()
            .getCircleNoticeList(mCircleId, map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A nonzero code leaves the list and cursor untouched, yet the callback below
                // still gets true; false is reported only when the request itself fails.
                if (it.code == 0) {
                    nextPageKey = it.data.next_pk
                    if (it.data.items == null) {
                        it.data.items = listOf()
                    }
                    // A first-page load replaces the list, while loadMore appends. The same
                    // ArrayList instance is posted each time, so observers see one shared list.
                    if (!loadMore) {
                        notices.clear()
                    }
                    notices.addAll(it.data.items)
                    noticeLiveData.postValue(notices)
                }
                callBack.invoke(true)
                KLog.info(it.toString())
            }, {
                callBack.invoke(false)
                KLog.info(ApiErrorHandler.handleErrorWithBody(it, nextPageKey.isNotEmpty()).toString())
                KLog.error(it.localizedMessage)
                it.printStackTrace()
            })
        disposables.add(disposable)
    }

    override fun onCleared() {
        // Disposing pending requests stops results from reaching the list or callbacks after the
        // ViewModel is gone.
        disposables.clear()
        super.onCleared()
    }
}
