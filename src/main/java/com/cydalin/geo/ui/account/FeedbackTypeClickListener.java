/*
 * Click listener bound to one list position: each tap passes the position, the adapter and the
 * clicked view to the adapter's onItemClick, with null as the first argument.
 */
package com.cydalin.geo.ui.account;

import android.view.View;

public final class FeedbackTypeClickListener implements View.OnClickListener {

    public final FeedbackTypeView.TypeAdapter adapter;
    public final int position;

    public FeedbackTypeClickListener(FeedbackTypeView feedbackTypeView, int position, FeedbackTypeView.TypeAdapter adapter) {
        this.position = position;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.onItemClick(null, this.position, this.adapter, view);
    }
}
