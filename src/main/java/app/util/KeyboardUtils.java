/*
 * Helpers for dismissing the soft keyboard when a touch lands outside a text field.
 */
package app.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class KeyboardUtils {
    /** True when view is an EditText and the touch lies outside it on screen. */
    public static boolean isTouchOutside(View view, MotionEvent event) {
        if (!(view instanceof EditText)) return false;
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        float x = event.getRawX(), y = event.getRawY();
        // Raw touch coordinates and getLocationOnScreen share screen space. Edges count as inside:
        // a field at x 100 and 200 wide treats x 300 as inside and 301 as outside.
        return x < xy[0] || x > xy[0] + view.getWidth() || y < xy[1] || y > xy[1] + view.getHeight();
    }

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
