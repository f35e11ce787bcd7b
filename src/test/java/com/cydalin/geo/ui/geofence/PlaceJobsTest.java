/*
 * Runs the places (geofence) flows under Robolectric against one StubServer and one set of
 * accounts shared by all tests. signedIn creates the accounts, circle and circle key only on its
 * first call, while on every call it grants permissions again and resets the simulated fix to 52.6
 * N. Tests run in name order, and each relies on what earlier ones left on the server: a_ deletes
 * its place, b_ starts empty and deletes the place it adds, c_ leaves "House", d_ adds "Far", and
 * e_ edits the first place. Results are checked through places(), the server's geofence list for
 * the circle.
 */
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

import app.json.AesUtils;
import app.json.CipherManager;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.geofence.GeoFencingManager;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.billing.BillingActivity;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** P1-P5: places tab, add/edit/delete, alerts, guide and device geofences, from the launcher on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // one user and server for all; the geofence singletons keep the first test's context
public class PlaceJobsTest {
    /**
     * A fixed 32-byte AES key saved as the circle key, so tests can encrypt fence_data themselves
     * and decrypt the server's copies.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static StubServer server;
    /**
     * token stays null until the first signedIn finishes the account setup; after that it is Ann's
     * access token for direct API calls.
     */
    private static String base, token;
    private static int circleId;
    /**
     * Per-test instance fields, filled in by signedIn on every test.
     */
    private Application app;
    private LocationManager lm;

    /**
     * Returns the response's data element; an empty token is used for the registration call.
     */
    private static JsonElement call(String token, String method, String path, String body) throws Exception {
        return Screens.data(base + path, token, method, body);
    }

    private static JsonArray places() throws Exception {
        return call(token, "GET", "/v1/geofences?circle_id=" + circleId, null).getAsJsonArray();
    }

    /**
     * Always runs all 30 rounds of idle plus 50 ms sleep (about 1.5 s) instead of polling for a
     * condition.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        settle();
    }

    private Activity next() throws Exception {
        return Screens.open(shadowOf(app).getNextStartedActivity());
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // A measure spec of 0 is UNSPECIFIED with size 0; the fixed-size layout that follows is
        // what makes the list create its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Only latitude varies, longitude stays 13.4; 0.1 degree of latitude is about 11.1 km, so 52.6
     * is far outside a 300 m place centred at 52.5.
     */
    private void fix(double lat) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(13.4);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        settle();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
        base = server.baseUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Ann owns a circle Bob has joined, and is signed in on this device with the location allowed at 52.6 N. */
    private void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, "android.permission.ACTIVITY_RECOGNITION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.POST_NOTIFICATIONS");
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(52.6);
        // commit writes the preference synchronously, before any screen opened afterwards reads
        // it.
        app.getSharedPreferences("KEY_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_PERMISSION", true).commit();
        // Everything above runs for each test; the account, circle and key setup below runs only
        // once.
        if (token != null) return;
        JsonObject bob = call("", "POST", "/v1/accounts", "{\"email\":\"bob@example.com\",\"password\":\"pw\"}").getAsJsonObject();
        String bobToken = bob.get("access_token").getAsString();
        call(bobToken, "PUT", "/v1/users/" + bob.get("uid").getAsInt(), "{\"username\":\"Bob\"}");
        // Ann is created through Screens.signUp, and her token is the one kept for all later
        // calls.
        token = Screens.signUp(server, "ann@example.com", "Ann").get("access_token").getAsString();
        JsonObject circle = call(token, "POST", "/v1/circles", "{\"name\":\"Home\"}").getAsJsonObject();
        circleId = circle.get("id").getAsInt();
        call(bobToken, "POST", "/v1/circle-join", "{\"match_code\":\"" + circle.get("match_code").getAsString() + "\"}");
        // The key is stored on this device and the circle is made current, so the screens open on
        // this circle and can read its encrypted places.
        CipherManager.getInstance().saveCircleKey(circleId, KEY);
        CircleCacheManager.Companion.lazyGet().updateCircleId(circleId);
    }

    /** The launcher opens the map; then the places tab. */
    private View placesTab() throws Exception {
        signedIn();
        // The launcher flow yields two screens, and the second must be the map.
        List<Activity> screens = Screens.fromLauncher(2);
        FragmentActivity main = (FragmentActivity) screens.get(1);
        assertEquals(MainMapActivity.class, main.getClass());
        settle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        settle();
        // Returns the view of the GeofenceFragment hosted by the map activity, failing the test if
        // none is there.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof GeofenceFragment) return f.requireView();
        throw new AssertionError("no places tab");
    }

    @Test
    public void b_p1_placesTabQuickAddEditModeDelete() throws Exception {
        View tab = placesTab();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_empty).getVisibility());
        // The quick "school" entry leads to the type screen, then the add screen, then a confirm
        // dialog that saves the place.
        tab.findViewById(R.id.layout_add_school).performClick();
        next().findViewById(R.id.button_ok).performClick();
        next().findViewById(R.id.image_save).performClick();
        confirm();
        RecyclerView list = laidOut(tab.findViewById(R.id.geo_recycle_view));
        assertEquals("School", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        // In edit mode, a row's view_click deletes that place after the confirm dialog, leaving
        // the server list empty.
        tab.findViewById(R.id.image_edit).performClick();
        list.getChildAt(0).findViewById(R.id.view_click).performClick();
        confirm();
        assertEquals(0, places().size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_empty).getVisibility());
    }

    @Test
    public void c_p2_addWithAddressAndRadiusThenEdit() throws Exception {
        View tab = placesTab();
        tab.findViewById(R.id.button_add_geofence).performClick();
        next().findViewById(R.id.button_ok).performClick();
        Activity add = next();
        settle();
        ((EditText) add.findViewById(R.id.text_geofence_name)).setText("Home");
        ((SeekBar) add.findViewById(R.id.seekbar)).setProgress(300);
        Address address = new Address(Locale.US);
        address.setFeatureName("Town Hall");
        address.setAddressLine(0, "1 Main St");
        address.setLatitude(52.5);
        address.setLongitude(13.4);
        add.findViewById(R.id.et_place_address).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        Activity search = Screens.open(pick);
        // The search screen holds its own Geocoder in a field, so the single answer is set on that
        // instance's shadow.
        shadowOf((Geocoder) ReflectionHelpers.getField(search, "geocoder")).setFromLocation(List.of(address));
        ((EditText) search.findViewById(R.id.text_title)).setText("");
        settle();
        laidOut(search.findViewById(R.id.notify_recycle_view)).getChildAt(0).performClick();
        // The search screen's result is delivered to the add screen as the answer to its pick
        // request.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        add.findViewById(R.id.image_save).performClick();
        confirm();
        JsonObject placed = places().get(0).getAsJsonObject();
        assertEquals(300, placed.get("radius").getAsInt());
        // fence_data decrypts with KEY to JSON containing the chosen address line.
        assertTrue(AesUtils.decryptAes(placed.get("fence_data").getAsString(), KEY).contains("1 Main St"));

        RecyclerView list = laidOut(tab.findViewById(R.id.geo_recycle_view));
        list.getChildAt(0).findViewById(R.id.layout_geofence).performClick();
        Activity edit = next();
        edit.findViewById(R.id.image_save).performClick();
        ((EditText) edit.findViewById(R.id.text_geofence_name)).setText("House");
        edit.findViewById(R.id.image_save).performClick();
        settle();
        assertEquals("House", places().get(0).getAsJsonObject().get("fence_name").getAsString());
    }

    /** A place needs a name; past the free places a non-member is offered the upgrade. */
    @Test
    public void d_p2_namelessPlaceAndMemberLimit() throws Exception {
        View tab = placesTab();
        // With "House" left by the previous test, this second place brings the count to two before
        // the add screen opens.
        call(token, "POST", "/v1/geofences", "{\"circle_id\":" + circleId + ",\"fence_name\":\"Far\",\"fence_data\":\"" + AesUtils.encryptAes("{\"latitude\":1,\"longitude\":1}", KEY) + "\"}");
        tab.findViewById(R.id.add_more_geofence).performClick();
        next().findViewById(R.id.button_ok).performClick();
        Activity third = next();
        settle();
        third.findViewById(R.id.image_save).performClick();
        assertEquals(app.getString(R.string.geofence_name_empty), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString());
        ((EditText) third.findViewById(R.id.text_geofence_name)).setText("Gym");
        third.findViewById(R.id.image_save).performClick();
        // Drains earlier intents so the intent read after the confirm is the billing screen.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        confirm();
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Still two places: "Gym" was not saved.
        assertEquals(2, places().size());
    }

    @Test
    public void e_p3_alertsForAnotherMember() throws Exception {
        View tab = placesTab();
        laidOut(tab.findViewById(R.id.geo_recycle_view)).getChildAt(0).findViewById(R.id.view_click).performClick();
        Activity notify = next();
        settle();
        // Selecting "all" and then clearing the first member's leave box turns notification on
        // while departure is saved as false.
        notify.findViewById(R.id.all_checkbox).performClick();
        settle();
        CheckBox leave = laidOut(notify.findViewById(R.id.notify_recycle_view)).getChildAt(0).findViewById(R.id.leave_checkbox);
        leave.setPressed(true);
        leave.performClick();
        settle();
        JsonObject set = places().get(0).getAsJsonObject();
        assertEquals(1, set.get("notification").getAsInt());
        assertTrue(set.toString(), set.get("setting").toString().contains("\"departure\":false"));
    }

    @Test
    public void f_p4_guideOffersNamedPlaces() throws Exception {
        signedIn();
        Activity guide = Screens.open(new Intent(app, GeofenceGuideActivity.class));
        while (shadowOf(app).getNextStartedActivity() != null) { }
        guide.findViewById(R.id.layout_add_school).performClick();
        Intent type = shadowOf(app).getNextStartedActivity();
        assertEquals(GeofenceTypeActivity.class.getName(), type.getComponent().getClassName());
        // The guide passes KEY_GUID true to the type screen.
        assertTrue(type.getBooleanExtra("KEY_GUID", false));
    }

    @Test
    public void a_p5_deviceInAndOutOfAPlaceUploadsArrivalAndDeparture() throws Exception {
        signedIn();
        String house = AesUtils.encryptAes("{\"latitude\":52.5,\"longitude\":13.4,\"address\":\"1 Main St\"}", KEY);
        // A 300 m place centred at 52.5 N, 13.4 E; the fixes below move the device to its centre
        // and then back to 52.6 N, about 11 km away.
        int id = call(token, "POST", "/v1/geofences", "{\"circle_id\":" + circleId + ",\"fence_name\":\"House\",\"radius\":300,\"fence_data\":\"" + house + "\"}")
                .getAsJsonObject().get("id").getAsInt();
        // Refreshing loads the new place into the device's geofences before the fixes arrive.
        GeoFencingManager.INSTANCE.refreshGeofenceList();
        settle();
        fix(52.5);
        fix(52.6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the uploader waits a second for more events
        settle();
        JsonArray notices = call(token, "GET", "/v1/circles/" + circleId + "/notices", null).getAsJsonObject().getAsJsonArray("items");
        assertEquals(notices.toString(), 2, notices.size()); // the exit found on registering is not news
        assertTrue(notices.toString(), notices.toString().contains("Ann arrived at House") && notices.toString().contains("Ann left House"));
        // Deleting the place leaves the list empty, which the next test in name order asserts
        // first.
        call(token, "DELETE", "/v1/geofences/" + id, null);
    }
}
