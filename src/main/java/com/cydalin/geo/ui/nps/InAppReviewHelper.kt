/*
 * Shows the Play in-app review flow. showInAppReview asks a ReviewManager for ReviewInfo, and
 * onReviewFlowRequested launches the flow over the given activity only when that request succeeds;
 * onReviewFlowLaunched just logs the outcome.
 */
package com.cydalin.geo.ui.nps

import android.app.Activity
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import app.log.KLog

object InAppReviewHelper {
    private fun onReviewFlowRequested(manager: ReviewManager, activity: Activity, task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            KLog.info("requestReviewFlow ${task.isSuccessful}")
            // A failed request or a null result skips the launch without notice, and no caller
            // sees the launch result.
            task.result?.let { manager.launchReviewFlow(activity, it).addOnCompleteListener(this::onReviewFlowLaunched) }
        }
    }

    private fun onReviewFlowLaunched(task: Task<Void>) {
        KLog.info("launchReviewFlow ${task.isSuccessful}")
    }

    fun showInAppReview(activity: Activity) {
        KLog.info("showInnerReview")
        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { onReviewFlowRequested(manager, activity, it) }
    }
}
