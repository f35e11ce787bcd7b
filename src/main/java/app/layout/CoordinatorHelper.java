/*
 * Reports the scroll position of a CoordinatorLayout's app bar to a ScrollStateListener as two
 * flags, top and bottom. bindAppBarListener first turns off scrolling on the behavior it gets from
 * the provider. attachOffsetListeners then registers one offset listener on each AppBarLayout that
 * is a direct child. The bottom flag also reads the behavior's isBottomEnabled on every callback.
 */
package app.layout;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.behavior.AppBarBehavior;
import app.behavior.BehaviorProvider;

public abstract class CoordinatorHelper {
    public static void bindAppBarListener(@NonNull View view, @NonNull BehaviorProvider behavior, @NonNull
            ScrollStateListener listener) {
        // Any Throwable thrown during setup is swallowed, so a failing provider leaves the view
        // unbound and nothing is reported.
        try {
            if (view instanceof CoordinatorLayout) {
                behavior.getBehavior().setScrollEnabled(false);
                attachOffsetListeners((ViewGroup) view, behavior.getBehavior(), listener);
            }
        } catch (Throwable e) {
            // ignored
        }
    }

    private static void attachOffsetListeners(ViewGroup group, @NonNull final AppBarBehavior behavior,
                                              @NonNull final ScrollStateListener listener) {

        // Only direct children are scanned, from last to first. Every AppBarLayout found gets its
        // own listener, so calling this again adds duplicate listeners.
        for (int i = (group.getChildCount() - 1); i >= 0; --i) {
            View child = group.getChildAt(i);
            if (child instanceof AppBarLayout) {
                final AppBarLayout layout = (AppBarLayout) child;
                layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                        // The offset is 0 when the bar is fully expanded and -totalScrollRange
                        // when it is fully collapsed. Example: with a range of 200 and an offset
                        // of -200, 200 + -200 = 0, so bottom is true when enabled. Top needs an
                        // offset of 0 or more.
                        listener.onScrollStateChanged(offset >= 0, behavior.isBottomEnabled() && (appBarLayout.getTotalScrollRange() + offset <= 0));
                    }
                });
            }
        }
    }
}
