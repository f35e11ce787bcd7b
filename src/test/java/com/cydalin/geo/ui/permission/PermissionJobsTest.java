package com.cydalin.geo.ui.permission;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.cmp.CmpHelper;
import com.cydalin.geo.ui.add.CircleGuideActivity;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.cydalin.geo.ui.login.GlobalWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Locale;

/** G1-G3: permission onboarding with consent, the denied screens and foreground re-check, keep-alive guide and battery prompt. */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String next() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : String.valueOf(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
    }

    /** Denies the page's last request, with or without the system's rationale; names the page it opens for a result. */
    private static String deny(Activity page, int code, boolean rationale) {
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        for (String p : asked) shadowOf(page.getPackageManager()).setShouldShowRequestPermissionRationale(p, rationale);
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, -1);
        page.onRequestPermissionsResult(code, asked, denied);
        IntentForResult opened = opened(page);
        return opened == null ? null : opened.intent.getComponent().getClassName();
    }

    /** The next screen started for a result, past plain starts and the system's permission prompts. */
    private static IntentForResult opened(Activity screen) {
        IntentForResult i;
        do i = shadowOf(screen).getNextStartedActivityForResult();
        while (i != null && (i.requestCode < 0 || "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.intent.getAction())));
        return i;
    }

    /** The system settings answer the battery optimisation request. */
    private void batterySettings() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Battery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + app.getPackageName())), settings);
    }

    /** Clicks the view with this text (an XML onClick), returns the intent the screen started for a result. */
    private static IntentForResult click(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !screen.getString(text).equals(((TextView) v).getText().toString()));
        found.get(0).performClick();
        return opened(screen);
    }

    @Test
    public void onboardingAsksEachPermissionWithConsent() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        System.setProperty("geo.consent", "accept");
        // Consent is asked over the page and answered; skipping without the permissions asks first, then goes to the map.
        Activity page = Screens.open(new Intent(app, PermissionNewActivity.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each item is labelled with what it asks for.
        assertEquals(app.getString(R.string.drive_activity_title), ((TextView) ((ViewGroup) page.findViewById(R.id.text_item2_enable).getParent()).getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.permission_white_doze), ((TextView) ((ViewGroup) page.findViewById(R.id.text_item3_enable).getParent()).getChildAt(0)).getText().toString());
        assertFalse(new CmpHelper(page).shouldShowCmp());
        assertFalse(page.findViewById(R.id.button_continue).isEnabled());
        page.findViewById(R.id.text_skip).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(MainMapActivity.class.getName(), next());
        assertTrue(page.isFinishing());

        // Asked again: the layer is not offered again; a denial the system may still ask about counts, a final one opens the denied page.
        page = Screens.open(new Intent(app, PermissionNewActivity.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        page.findViewById(R.id.text_item1_enable).performClick();
        assertNull(deny(page, 1, true));
        page.findViewById(R.id.text_item1_enable).performClick();
        assertEquals(PermissionLocationDeniedActivity.class.getName(), deny(page, 1, false));
        page.findViewById(R.id.text_item2_enable).performClick();
        assertEquals(PermissionRecognitionDeniedActivity.class.getName(), deny(page, 3, false));
        assertEquals(View.VISIBLE, page.findViewById(R.id.permission_item2_error).getVisibility());

        // Granted in settings and the battery screen: every item is ticked and continue opens the map.
        batterySettings();
        page.findViewById(R.id.text_item3_enable).performClick();
        IntentForResult asked = opened(page);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.getAction());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
        for (int id : new int[]{R.id.image_item1_enable, R.id.image_item2_enable, R.id.image_item3_enable}) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        assertTrue(page.findViewById(R.id.button_continue).isEnabled());
        page.findViewById(R.id.button_continue).performClick();
        assertEquals(MainMapActivity.class.getName(), next());

        // Consent the SDK already holds while the app would offer it again: the layer does not open, and the page is not left behind its loading dialog.
        app.getSharedPreferences("CmpHelper", Context.MODE_PRIVATE).edit().clear().apply();
        Screens.open(new Intent(app, PermissionNewActivity.class));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deniedScreensGoOnOnceGrantedInSettings() throws Exception {
        // The old one-step page asks through its XML onClick.
        Activity old = Screens.open(new Intent(app, PermissionActivity.class));
        click(old, R.string.permission_allow);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(old).getLastRequestedPermission().requestedPermissions[0]);

        Activity[] screens = {
                Screens.open(new Intent(app, PermissionDeniedActivity.class).putExtra("KEY_CLOSE", true)),
                Screens.open(new Intent(app, PermissionLocationDeniedActivity.class)),
                Screens.open(new Intent(app, PermissionRecognitionDeniedActivity.class))};
        IntentForResult[] settings = new IntentForResult[3];
        for (int i = 0; i < 3; i++) {
            settings[i] = click(screens[i], R.string.permission_denied_set);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings[i].intent.getAction());
            // Back from settings without the permission: the screen stays.
            shadowOf(screens[i]).receiveResult(settings[i].intent, Activity.RESULT_CANCELED, null);
            assertFalse(screens[i].isFinishing());
        }
        while (next() != null) { }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION);
        for (int i = 0; i < 3; i++) {
            shadowOf(screens[i]).receiveResult(settings[i].intent, Activity.RESULT_CANCELED, null);
            assertTrue(screens[i].isFinishing());
        }
        // Only the screen opened from the start goes on to the map; the others return to their caller.
        assertEquals(MainMapActivity.class.getName(), next());
        assertNull(next());
    }

    @Test
    public void backInForegroundWithoutLocationShowsDeniedScreen() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION);
        ActivityController<MainMapActivity> map = Robolectric.buildActivity(MainMapActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        map.pause().stop();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        while (next() != null) { }
        map.start().resume();
        Intent denied = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionDeniedActivity.class.getName(), denied.getComponent().getClassName());
        assertTrue(denied.getBooleanExtra("KEY_FOREGROUND", false));
        assertFalse(denied.getBooleanExtra("KEY_TO_MAP", true));
    }

    @Test
    public void keepAliveGuideOnceADayAndBatteryPrompt() throws Exception {
        // Battery: the guide screen asks to stop optimising, confirm opens the system request.
        batterySettings();
        Activity host = Screens.open(new Intent(app, CircleGuideActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(BatteryOptimizationHelper.requestIgnoreBatteryOptimization(host));

        // Keep-alive guide on a named brand: shown, "get guide" opens the brand's page.
        String brand = Build.BRAND;
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "HUAWEI");
        int shown = ShadowDialog.getShownDialogs().size();
        KeepAliveFaqTool2.INSTANCE.checkAndShow(host);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(GlobalWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("KEY_WEB_URL").endsWith("single_huawei.html"));

        // Few location updates recorded (two in four hours): not again the same day, again a day later.
        SharedPreferences prefs = app.getSharedPreferences("KeepAliveFaqV2", Context.MODE_PRIVATE);
        long shownAt = prefs.getLong("SELF _SHOW_TIME", 0);
        prefs.edit().putString("COUNT_LIST", "[" + (shownAt - 4 * 3_600_000L) + "]").apply();
        KeepAliveFaqTool2.INSTANCE.recordShowTime(host);
        KeepAliveFaqTool2.INSTANCE.checkAndShow(host);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        prefs.edit().putLong("SELF _SHOW_TIME", shownAt - 25 * 3_600_000L).apply();
        KeepAliveFaqTool2.INSTANCE.checkAndShow(host);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        // A brand the guide does not name never gets it.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Pixel");
        prefs.edit().putLong("SELF _SHOW_TIME", shownAt - 25 * 3_600_000L).apply();
        KeepAliveFaqTool2.INSTANCE.checkAndShow(host);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }
}
