package com.cydalin.geo.ui.geofence;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.json.CipherManager;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.geofence.GeoFencingManager;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.billing.BillingActivity;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** P1-P5: places tab, add/edit/delete, alerts, guide and device geofences, from the launcher on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {
    private String base;

    private JsonElement call(String token, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        settle();
    }

    private static Activity next(Application app) throws Exception {
        return Screens.open(shadowOf(app).getNextStartedActivity());
    }

    private static void fix(LocationManager lm, double lat) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.4);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        settle();
    }

    @Test
    public void placesFromTheLauncher() throws Exception {
        StubServer server = new StubServer().start();
        base = server.baseUrl();
        System.setProperty("geo.api.host", base);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, "android.permission.ACTIVITY_RECOGNITION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS");
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(lm, 52.6);
        Gson gson = new Gson();

        // Ann owns a circle Bob has joined; Ann is signed in on this device.
        JsonObject bob = call("", "POST", "/v1/accounts", "{\"email\":\"bob@example.com\",\"password\":\"pw\"}").getAsJsonObject();
        String bobToken = bob.get("access_token").getAsString();
        call(bobToken, "PUT", "/v1/users/" + bob.get("uid").getAsInt(), "{\"username\":\"Bob\"}");
        JsonObject user = call("", "POST", "/v1/accounts", "{\"email\":\"ann@example.com\",\"password\":\"pw\"}").getAsJsonObject();
        String token = user.get("access_token").getAsString();
        AccountManager.getInstance().saveUser(gson.fromJson(user, UserBean.class));
        AccountManager.getInstance().saveUserInfo(gson.fromJson(call(token, "PUT", "/v1/users/" + user.get("uid").getAsInt(), "{\"username\":\"Ann\"}"), UserInfoBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(token);
        JsonObject circle = call(token, "POST", "/v1/circles", "{\"name\":\"Home\"}").getAsJsonObject();
        int circleId = circle.get("id").getAsInt();
        call(bobToken, "POST", "/v1/circle-join", "{\"match_code\":\"" + circle.get("match_code").getAsString() + "\"}");
        CipherManager.getInstance().saveCircleKey(circleId, "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
        CircleCacheManager.Companion.lazyGet().updateCircleId(circleId);
        app.getSharedPreferences("KEY_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_PERMISSION", true).commit();

        // P1: the launcher opens the map; the places tab shows the empty list with quick adds.
        List<Activity> screens = Screens.fromLauncher(2);
        FragmentActivity main = (FragmentActivity) screens.get(1);
        assertEquals(MainMapActivity.class, main.getClass());
        settle();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        settle();
        Fragment places = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof GeofenceFragment) places = f;
        View tab = places.requireView();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_empty).getVisibility());

        // P2: quick add "Home" → type → add; the pin is the device fix, radius 300 m, an address picked by name.
        tab.findViewById(R.id.layout_add_home).performClick();
        next(app).findViewById(R.id.button_ok).performClick();
        Activity add = next(app);
        settle();
        ((SeekBar) add.findViewById(R.id.seekbar)).setProgress(300);
        Address address = new Address(Locale.US);
        address.setFeatureName("Town Hall");
        address.setAddressLine(0, "1 Main St");
        address.setLatitude(52.5);
        address.setLongitude(13.4);
        add.findViewById(R.id.et_place_address).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        Activity search = Screens.open(pick);
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(List.of(address));
        ((EditText) search.findViewById(R.id.text_title)).setText("");
        settle();
        RecyclerView found = search.findViewById(R.id.notify_recycle_view);
        found.measure(0, 0);
        found.layout(0, 0, 1080, 1920);
        found.getChildAt(0).performClick();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        add.findViewById(R.id.image_save).performClick();
        confirm();
        JsonObject placed = call(token, "GET", "/v1/geofences?circle_id=" + circleId, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Home", placed.get("fence_name").getAsString());
        assertEquals(300, placed.get("radius").getAsInt());
        RecyclerView list = tab.findViewById(R.id.geo_recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // P2: edit the name from the list row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.layout_geofence).performClick();
        Activity edit = next(app);
        edit.findViewById(R.id.image_save).performClick();
        ((EditText) edit.findViewById(R.id.text_geofence_name)).setText("House");
        edit.findViewById(R.id.image_save).performClick();
        settle();
        assertEquals("House", call(token, "GET", "/v1/geofences?circle_id=" + circleId, null).getAsJsonArray().get(0).getAsJsonObject().get("fence_name").getAsString());

        // P3: alerts on, Bob's departures off.
        list.getChildAt(0).findViewById(R.id.view_click).performClick();
        Activity notify = next(app);
        settle();
        notify.findViewById(R.id.all_checkbox).performClick();
        settle();
        RecyclerView members = notify.findViewById(R.id.notify_recycle_view);
        members.measure(0, 0);
        members.layout(0, 0, 1080, 1920);
        CheckBox leave = members.getChildAt(0).findViewById(R.id.leave_checkbox);
        leave.setPressed(true);
        leave.performClick();
        settle();
        JsonObject set = call(token, "GET", "/v1/geofences?circle_id=" + circleId, null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1, set.get("notification").getAsInt());
        assertTrue(set.toString(), set.get("setting").toString().contains("\"departure\":false"));

        // P5: the device's places are registered; moving in and out uploads an arrival and a departure.
        GeoFencingManager.INSTANCE.refreshGeofenceList();
        settle();
        fix(lm, 52.5);
        fix(lm, 52.6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the uploader waits a second for more events
        settle();
        JsonArray notices = call(token, "GET", "/v1/circles/" + circleId + "/notices", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(notices.toString(), 2, notices.size()); // the exit found on registering is not news
        assertTrue(notices.toString(), notices.toString().contains("Ann arrived at House") && notices.toString().contains("Ann left House"));

        // P1: edit mode, delete the place.
        tab.findViewById(R.id.image_edit).performClick();
        list.getChildAt(0).findViewById(R.id.view_click).performClick();
        confirm();
        assertEquals(0, call(token, "GET", "/v1/geofences?circle_id=" + circleId, null).getAsJsonArray().size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_empty).getVisibility());

        // The member-only limit: a third place offers the upgrade; a place without a name is refused first.
        call(token, "POST", "/v1/geofences", "{\"circle_id\":" + circleId + ",\"fence_name\":\"A\",\"fence_data\":\"x\"}");
        call(token, "POST", "/v1/geofences", "{\"circle_id\":" + circleId + ",\"fence_name\":\"B\",\"fence_data\":\"x\"}");
        tab.findViewById(R.id.add_more_geofence).performClick();
        next(app).findViewById(R.id.button_ok).performClick();
        Activity third = next(app);
        settle();
        third.findViewById(R.id.image_save).performClick();
        assertEquals(app.getString(R.string.geofence_name_empty), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString());
        ((EditText) third.findViewById(R.id.text_geofence_name)).setText("Gym");
        third.findViewById(R.id.image_save).performClick();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        confirm();
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // P4: the guide's "School" opens the type picker with the name.
        Activity guide = Screens.open(new Intent(app, GeofenceGuideActivity.class));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        guide.findViewById(R.id.layout_add_school).performClick();
        Intent type = shadowOf(app).getNextStartedActivity();
        assertEquals(GeofenceTypeActivity.class.getName(), type.getComponent().getClassName());
        assertTrue(type.getBooleanExtra("KEY_GUID", false));
        server.stop();
    }
}
