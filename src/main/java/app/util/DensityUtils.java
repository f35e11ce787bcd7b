package app.util;

import android.content.Context;
import android.content.res.Resources;

/** dp to pixel conversion, rounded to the nearest pixel. */
public final class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** Uses the system display density. */
    public static int dp2px(float dp) {
        return dpToPx(null, dp);
    }
}
