/*
 * Shows and hides a loading overlay whose image spins with the rotate_loading animation. The
 * loading flag makes repeated show calls do nothing while the overlay is visible, and hide clears
 * that flag.
 */
package com.cydalin.geo.ui.history;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cydalin.geo.R;

import app.log.KLog;

/**
 * 显示正在加载历史的指示
 */
public class LoadingIndicator {
    private View rootView;
    private ImageView imageView;
    private Animation animation;
    /**
     * True from a successful show until the next hide.
     */
    boolean loading = false;

    public LoadingIndicator(View rootView) {
        this.rootView = rootView;
        imageView = rootView.findViewById(R.id.dialog_img);
    }

    public void hide() {
        try {
            loading = false;
            if (animation != null) {
                animation.cancel();
            }
            // INVISIBLE rather than GONE, so the overlay keeps its layout space; any failure is
            // only logged.
            rootView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }

    public void show() {
        try {
            // Returning early here avoids reloading and restarting the animation on repeated
            // calls.
            if (loading) return;
            rootView.setVisibility(View.VISIBLE);
            animation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.rotate_loading);
            imageView.startAnimation(animation);
            loading = true;
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }
}
