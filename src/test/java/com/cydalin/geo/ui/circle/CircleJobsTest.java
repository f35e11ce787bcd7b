/*
 * Drives the app's circle screens under Robolectric against one StubServer that all tests share.
 * Accounts are created over HTTP through call, then signIn loads them into AccountManager,
 * AuthHeaderProvider and CipherManager so the screens act as that user. Each test opens
 * MainMapActivity with openMap, clicks views, and opens the activities those clicks start via next
 * and Screens.open. It then uses until to wait for the server's circle records or the
 * CircleViewModel LiveData to reach the expected state. Server state outlives each test, and every
 * test uses its own email addresses and circle names.
 */
package com.cydalin.geo.ui.circle;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.json.AesUtils;
import app.json.CipherManager;
import app.util.DateUtils2;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountActionFacade;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.CircleKeyHandle;
import com.cydalin.geo.core.LocationUploader;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.add.CircleInviteCodeActivity;
import com.cydalin.geo.ui.SplashActivity;
import com.cydalin.geo.ui.add.CircleJoinActivity;
import com.cydalin.geo.ui.add.scan.LiteCaptureActivity;
import com.cydalin.geo.ui.billing.BillingActivity;
import com.cydalin.geo.ui.notice.NoticeActivity;
import com.cydalin.geo.ui.set.CircleSettingAdminActivity;
import com.cydalin.geo.ui.widget.code.VerificationCodeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.cydalin.geo.ui.history.HistoryTabActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** C1-C11: the main map, circles, invite and join, circle keys between two members, settings, check-in and dialogs on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
    /**
     * Started once for the class by Screens.server and stopped in stopServer; tests assert on its
     * in-memory circles map directly rather than through the API.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        // c11_startupChecksAndMemberLocationProblemDialogs points this property at a local socket
        // and back; clearing it here removes it before anything else in the JVM reads it.
        System.clearProperty("geo.api.host");
        server.stop();
    }

    /**
     * Authenticates with whatever token AuthHeaderProvider holds at the moment, so the acting user
     * is whoever signIn (or its registration branch) set last.
     */
    private static JsonObject call(String method, String path, String body) throws Exception {
        return Screens.call(server.baseUrl() + path, AuthHeaderProvider.INSTANCE.getAccessToken(), method, body);
    }

    /**
     * Maps email to {registration response, profile-update response}; a second signIn for the same
     * email reuses them, keeping the same uid and token instead of registering again, which the
     * tests that switch between users rely on.
     */
    private static final Map<String, JsonObject[]> accounts = new HashMap<>();

    /** Signs in (a new account the first time) as the sign-in does: user, token, user info, the device's key pair for that user. */
    private static UserBean signIn(String email, String name) throws Exception {
        Gson gson = new Gson();
        JsonObject[] a = accounts.get(email);
        // First use of an email: the token must be set before the PUT, because that request to
        // /v1/users/{uid} is sent with the current token and has to come from the new account.
        if (a == null) {
            a = new JsonObject[]{call("POST", "/v1/accounts", "{\"email\":\"" + email + "\",\"password\":\"pw123456\"}"), null};
            AuthHeaderProvider.INSTANCE.setAccessToken(a[0].get("access_token").getAsString());
            a[1] = call("PUT", "/v1/users/" + a[0].get("uid").getAsInt(), "{\"username\":\"" + name + "\"}");
            accounts.put(email, a);
        }
        // Runs for new and cached accounts alike, so switching back to an earlier user overwrites
        // the saved user, token, user info and RSA key pair with that user's.
        UserBean user = gson.fromJson(a[0], UserBean.class);
        AccountManager.getInstance().saveUser(user);
        AuthHeaderProvider.INSTANCE.setAccessToken(user.getAccess_token());
        AccountManager.getInstance().saveUserInfo(gson.fromJson(a[1], UserInfoBean.class));
        CipherManager.getInstance().updateRsaKey();
        return user;
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Checks up to 100 times, idling the main looper and sleeping 50 ms between checks (about
        // 5 s in all); a timeout does not fail here, so the assert that follows reports it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // The final idle runs callbacks posted by the last background reply even when the
        // condition was already true on the first check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CircleViewModel circles() {
        // Keyed on MainApplication as the ViewModelStoreOwner, so every call returns the same
        // CircleViewModel instance rather than a new one per activity.
        return new ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication())).get(CircleViewModel.class);
    }

    private static Intent next() {
        // Pops the next recorded startActivity intent, or null once none are left; the `while
        // (next() != null)` loops use this to drain intents started earlier before a click whose
        // intent is checked.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainMapActivity openMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS, CAMERA);
        MainMapActivity map = (MainMapActivity) Screens.open(new Intent(app, MainMapActivity.class));
        // A non-null list, even an empty one, means the first circle list load has been delivered
        // to the LiveData.
        until(() -> circles().getCircleListLive().getValue() != null);
        return map;
    }

    @Test
    public void c1_c3_c4_createCircleShowsInviteAndTheMapTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("ann@example.com", "Ann");
        MainMapActivity map = openMap();
        // Drains any activities the map started on opening, so the next intent read is the one the
        // dropdown click starts.
        while (next() != null) { }
        // C3: create from the dropdown; the key is made, the invite screen opens.
        map.findViewById(R.id.info_tab_create).performClick();
        Activity create = Screens.open(next());
        ((EditText) create.findViewById(R.id.edit_text)).setText("Home");
        create.findViewById(R.id.button_create).performClick();
        // Polls the server's records rather than the screen: the circle named Home exists and its
        // first member record has a non-null circle_code.
        until(() -> server.circles.circles.values().stream().anyMatch(c -> c.name.equals("Home") && c.members.values().iterator().next().circle_code != null));
        int id = server.circles.circles.values().stream().filter(c -> c.name.equals("Home")).findFirst().get().id;
        // The device keeps a 32-byte circle key under the new circle's id.
        assertEquals(32, CipherManager.getInstance().getCircleKey(id).length);
        Intent invite = next();
        assertEquals(CircleInviteCodeActivity.class.getName(), invite.getComponent().getClassName());
        // C4: code, expiry, QR and share.
        Activity code = Screens.open(invite);
        // The code screen's text is read only after curCircleLive holds the new circle, since
        // before that the match code shown may not be this circle's.
        until(() -> circles().curCircleLive.getValue() != null && circles().curCircleLive.getValue().getId() == id);
        String match = server.circles.circles.get(id).match_code;
        assertEquals(match, ((TextView) code.findViewById(R.id.code_view)).getText().toString());
        code.findViewById(R.id.button_send).performClick();
        Intent share = next();
        // The share intent is a chooser that wraps the real send intent in EXTRA_INTENT; that
        // inner intent's text must carry the match code.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).contains(match));

        // C1: the dropdown shows the circle; the tabs switch fragments; the bell opens notices.
        until(() -> Screens.texts(map).contains("Home"));
        assertTrue(Screens.texts(map).toString(), Screens.texts(map).contains("Home"));
        TabLayout tabs = map.findViewById(R.id.tab_layout);
        // Tab index and fragment index line up: selecting tab 1 or 3 makes getFragments() entry 1
        // or 3 visible.
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(1).select();
        // Idling lets the fragment transaction started by the tab selection commit before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getFragments().get(1).isVisible());
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getFragments().get(3).isVisible());
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.image_notify).performClick();
        assertEquals(NoticeActivity.class.getName(), next().getComponent().getClassName());
    }

    /** The map the map tab's SupportMapFragment hands out. */
    private static GoogleMap googleMap(MainMapActivity map) {
        // A one-element array holds the result because the lambda cannot assign a local;
        // getMapAsync delivers through the main looper, so the idle runs the callback, and null
        // comes back if no SupportMapFragment child exists.
        GoogleMap[] out = new GoogleMap[1];
        for (Fragment f : map.getFragments().get(0).getChildFragmentManager().getFragments())
            if (f instanceof SupportMapFragment) ((SupportMapFragment) f).getMapAsync(m -> out[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void c5_c6_c2_joinByCodeGetsTheKeyAndSeesTheOwnerOnTheMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserBean ann = signIn("amy@example.com", "Amy");
        // The circle is created over HTTP, not through the screens, so no circle key exists until
        // openMap runs on the owner's device.
        int id = call("POST", "/v1/circles", "{\"name\":\"Family\"}").get("id").getAsInt();
        openMap();   // the owner's device makes the circle key
        byte[] key = CipherManager.getInstance().getCircleKey(id);
        assertEquals(32, key.length);
        // These values come back in the assertions below: latitude 48.2 on the marker, the address
        // "Ring 1" and electricity 77 shown as "77%" in the drawer row.
        String place = "{\"latitude\":48.2,\"longitude\":16.37,\"address\":\"Ring 1\",\"electricity\":77,\"accuracy\":10}";
        // Uploaded as the owner's GPS point, encrypted with the circle key and stamped 120000 ms
        // (two minutes) in the past, so the joiner can only read it once they hold the same key.
        call("POST", "/v1/gps", "[{\"circle_id\":" + id + ",\"gps\":[{\"time\":" + (System.currentTimeMillis() - 120_000) + ",\"data\":\"" + AesUtils.encryptAes(place, key) + "\"}]}]");

        // C5: Bob joins with the code from the dropdown's join entry.
        UserBean bob = signIn("bob@example.com", "Bob");
        MainMapActivity map = openMap();
        while (next() != null) { }
        map.findViewById(R.id.info_tab_join).performClick();
        Activity join = Screens.open(next());
        ((VerificationCodeView) join.findViewById(R.id.code_view)).getEditText().setText(server.circles.circles.get(id).match_code);
        // The join counts as complete once the joiner is a member with pending at 0.
        until(() -> server.circles.circles.get(id).members.containsKey(bob.getUid()) && server.circles.circles.get(id).members.get(bob.getUid()).pending == 0);
        assertEquals(0, server.circles.circles.get(id).members.get(bob.getUid()).pending);

        // C6: Amy's device answers the join request with the key sealed for Bob.
        signIn("amy@example.com", "Amy");
        // Signed in again as the owner, refreshing circle data makes the owner's device answer the
        // join request; the wait ends when the joiner's member record has a msg_key.
        CircleKeyHandle.INSTANCE.refreshCircleData();
        until(() -> server.circles.circles.get(id).members.get(bob.getUid()).msg_key != null);
        signIn("bob@example.com", "Bob");
        // Back as the joiner, reloading the circle makes the device store the circle key, which
        // must equal the owner's bytes.
        circles().requestAllCircle2(id, null);
        until(() -> CipherManager.getInstance().getCircleKey(id).length > 0);
        assertArrayEquals(key, CipherManager.getInstance().getCircleKey(id));

        // C2: after the map's 1 s pause between redraws, Amy's marker at her decrypted place; her drawer row has address, battery and time.
        GoogleMap gm = googleMap(map);
        // Markers are tagged with the member's uid as an Integer; both the owner's marker and the
        // "Ring 1" row must be present.
        BooleanSupplier shown = () -> gm.markers.stream().anyMatch(m -> Integer.valueOf(ann.getUid()).equals(m.getTag())) && Screens.texts(map).contains("Ring 1");
        // Up to five rounds, each sleeping 1100 ms (just over the map's 1 s pause between redraws)
        // and then reloading and polling, so a redraw skipped by the pause gets another chance.
        for (int i = 0; i < 5 && !shown.getAsBoolean(); i++) {
            Thread.sleep(1100);
            circles().requestAllCircle2(id, null);
            until(shown);
        }
        Marker amy = gm.markers.stream().filter(m -> Integer.valueOf(ann.getUid()).equals(m.getTag())).findFirst().get();
        assertEquals(48.2, amy.getPosition().latitude, 1e-6);
        List<String> texts = Screens.texts(map);
        // The drawer row shows the address, the battery level with a % suffix, and a time text
        // starting with "Since".
        assertTrue(texts.toString(), texts.contains("Ring 1") && texts.contains("77%") && texts.stream().anyMatch(t -> t.startsWith("Since")));
    }

    @Test
    public void c5_joinByQrAndByLinkThenTheThirdCircleNeedsMembership() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("dan@example.com", "Dan");
        // The first account creates circles A and B, and a second account creates C, so the
        // joining account is a member of none of them yet.
        JsonObject a = call("POST", "/v1/circles", "{\"name\":\"A\"}"), b = call("POST", "/v1/circles", "{\"name\":\"B\"}");
        signIn("fay@example.com", "Fay");
        String third = call("POST", "/v1/circles", "{\"name\":\"C\"}").get("match_code").getAsString();
        UserBean eve = signIn("eve@example.com", "Eve");
        openMap();
        while (next() != null) { }

        // By QR: the scanner screen hands the scanned invite link back; its code is joined.
        Activity join = Screens.open(new Intent(app, CircleJoinActivity.class));
        join.findViewById(R.id.text_scan).performClick();
        // The scanner is started for a result; its intent is kept so the result can be delivered
        // back against the same request.
        Intent scan = shadowOf(join).getNextStartedActivityForResult().intent;
        LiteCaptureActivity capture = (LiteCaptureActivity) Screens.open(scan);
        // A camera "0" that reports a flash is registered, so the torch switch has a camera to
        // turn on.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(capture.getSystemService(CameraManager.class)).addCamera("0", flash);
        capture.findViewById(R.id.switch_light).performClick(); // the first tap lights the torch
        assertTrue(shadowOf(capture.getSystemService(CameraManager.class)).getTorchMode("0"));
        // The circle's share_url is handed to the capture screen as if scanned; the next line
        // delivers the capture screen's result code and intent to the join screen as the answer to
        // the scan request.
        capture.onResultCallback(a.get("share_url").getAsString());
        shadowOf(join).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        until(() -> server.circles.circles.get(a.get("id").getAsInt()).members.containsKey(eve.getUid()));
        assertTrue(server.circles.circles.get(a.get("id").getAsInt()).members.containsKey(eve.getUid()));

        // By invite link: the app opened by the link joins at once.
        String referrer = "utm_source=Invite&name=B&code=" + b.get("match_code").getAsString();
        // The whole referrer string (utm_source, name and code) is URL-encoded into a single
        // referrer parameter of a VIEW intent sent to SplashActivity.
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://geo-service.example/invite?referrer=" + Uri.encode(referrer))).setClass(app, SplashActivity.class));
        until(() -> server.circles.circles.get(b.get("id").getAsInt()).members.containsKey(eve.getUid()));
        assertTrue(server.circles.circles.get(b.get("id").getAsInt()).members.containsKey(eve.getUid()));

        // A third circle is for members only (40102): the paywall opens.
        while (next() != null) { }
        Activity join3 = Screens.open(new Intent(app, CircleJoinActivity.class));
        ((VerificationCodeView) join3.findViewById(R.id.code_view)).getEditText().setText(third);
        // After the joins by QR and by link, C would be this account's third circle; the server
        // refuses it, the code error becomes visible and the billing screen is started.
        until(() -> join3.findViewById(R.id.text_code_error).getVisibility() == View.VISIBLE);
        Intent pay = next();
        assertEquals(BillingActivity.class.getName(), pay.getComponent().getClassName());

        // A new user's join screen follows the keyboard: a layout pass with it down hides the bottom bar.
        View bottom = Screens.open(new Intent(app, CircleJoinActivity.class).putExtra("KEY_GUID", true)).findViewById(R.id.view_bottom);
        bottom.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bottom.getVisibility());
    }

    /** Robolectric's ShadowGeocoder keeps its answer per instance, and the app makes a new Geocoder per lookup: this one answers every lookup. */
    @Implements(Geocoder.class)
    public static class Streets {
        /**
         * Answers every lookup with one address line, "Main St 5", whatever the coordinates or
         * max; because the shadow is bound to the class, each new Geocoder instance gets it.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address street = new Address(Locale.US);
            street.setAddressLine(0, "Main St 5");
            return List.of(street);
        }
    }

    @Test
    @Config(shadows = Streets.class)
    public void c8_c9_c10_checkInMapTypeAndSecurePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("gus@example.com", "Gus");
        int id = call("POST", "/v1/circles", "{\"name\":\"Trip\"}").get("id").getAsInt();
        MainMapActivity map = openMap();
        // The check-in location is encrypted with the circle key, so the test waits until the
        // device holds it.
        until(() -> CipherManager.getInstance().getCircleKey(id).length > 0);
        while (next() != null) { }

        // C8: a fresh fix, the geocoder's address; confirm sends the check-in.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7);
        fix.setLongitude(-74.0);
        fix.setTime(System.currentTimeMillis());
        // The fix is passed straight to LocationUploader instead of through LocationManager,
        // becoming the fresh fix the check-in dialog starts with.
        LocationUploader.getInstance().upload(fix);
        map.findViewById(R.id.image_location_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Holds a reference to the server's live list, so each poll of until sees new check-ins.
        List<JsonObject> checkIns = server.circles.circles.get(id).check_ins;
        until(() -> !checkIns.isEmpty());
        assertEquals("Main St 5", checkIns.get(0).get("address").getAsString());
        // The location field is AES-encrypted with the circle key; decrypted, its JSON latitude
        // must be 40.7.
        assertEquals(40.7, JsonParser.parseString(AesUtils.decryptAes(checkIns.get(0).get("location").getAsString(), CipherManager.getInstance().getCircleKey(id))).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        // Confirmed before the dialog's map is ready, a check-in still sends the fix it opened with.
        fix.setLatitude(40.8);
        LocationUploader.getInstance().upload(fix);
        // Unlike the first round, nothing is idled between opening the dialog and confirming, so
        // confirm runs before the dialog's map callback; the check-in must still carry latitude
        // 40.8.
        map.findViewById(R.id.image_location_check).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        until(() -> checkIns.size() >= 2);
        assertEquals(40.8, JsonParser.parseString(AesUtils.decryptAes(checkIns.get(1).get("location").getAsString(), CipherManager.getInstance().getCircleKey(id))).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);

        // C9: satellite is chosen, saved and set on the map.
        map.findViewById(R.id.image_map_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.image_type_earth).performClick();
        // The earth image selects MAP_TYPE_HYBRID, both stored for the app and applied to the live
        // GoogleMap.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, MapTypeDialog.Companion.getMapType(app));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap(map).getMapType());

        // C10: the secure page opens from the map and closes with its back image.
        map.findViewById(R.id.image_secure).performClick();
        Activity secure = Screens.open(next());
        assertEquals(SecureActivity.class, secure.getClass());
        secure.findViewById(R.id.map_back).performClick();
        assertTrue(secure.isFinishing());
    }

    /** The row of a laid-out list that shows the name. */
    private static View row(RecyclerView list, String name) {
        // Measures and lays out at exactly 1080 by 1920 so the RecyclerView binds its rows;
        // because each call lays out again, the result reflects adapter changes, and null is
        // returned when no row's text_name matches, which callers use to assert removal.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text_name)).getText().toString())) return list.getChildAt(i);
        return null;
    }

    @Test
    public void c7_circleSettingsRenameSharingMembersHandOverLeaveAndDisband() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("hal@example.com", "Hal");
        JsonObject c = call("POST", "/v1/circles", "{\"name\":\"Club\"}");
        int id = c.get("id").getAsInt();
        UserBean ivy = signIn("ivy@example.com", "Ivy");
        // Both other accounts join with the match code using their own tokens, so the circle has
        // three members before the owner opens the settings.
        call("POST", "/v1/circle-join", "{\"match_code\":\"" + c.get("match_code").getAsString() + "\"}");
        UserBean ned = signIn("ned@example.com", "Ned");
        call("POST", "/v1/circle-join", "{\"match_code\":\"" + c.get("match_code").getAsString() + "\"}");
        UserBean hal = signIn("hal@example.com", "Hal");
        // Runs the app's login-success handling for the owner after the bare signIn.
        AccountActionFacade.INSTANCE.onLoginSuccess(hal);
        MainMapActivity map = openMap();
        while (next() != null) { }
        ((TabLayout) map.findViewById(R.id.tab_layout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.layout_circle_settings).performClick();
        Activity settings = Screens.open(next());

        // Rename.
        settings.findViewById(R.id.layout_circle_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Chess club");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        until(() -> server.circles.circles.get(id).name.equals("Chess club"));
        assertEquals("Chess club", server.circles.circles.get(id).name);

        // Location sharing: hidden.
        settings.findViewById(R.id.layout_location_sharing).performClick();
        Activity sharing = Screens.open(next());
        sharing.findViewById(R.id.layout_radio_two).performClick();
        // The second radio option on the sharing screen makes the server store gps_status 3 for
        // the owner.
        until(() -> server.circles.circles.get(id).members.get(hal.getUid()).gps_status == 3);
        assertEquals(3, server.circles.circles.get(id).members.get(hal.getUid()).gps_status);

        // Members: a nickname for Ivy is kept on this device; Ned is removed.
        settings.findViewById(R.id.layout_circle_member).performClick();
        Activity members = Screens.open(next());
        RecyclerView list = members.findViewById(R.id.member_recycle_view);
        row(list, "Ivy").findViewById(R.id.layout_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text)).setText("Sis");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(row(list, "Sis") != null);
        // The nickname is kept in CircleCacheManager's remark map for this circle, keyed by the
        // member's uid.
        assertEquals("Sis", CircleCacheManager.Companion.lazyGet().getCircleRemarkNameMap(id).get(ivy.getUid()));
        row(list, "Ned").findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // Both conditions must hold: the server has dropped the member and a new layout pass no
        // longer finds the row.
        until(() -> !server.circles.circles.get(id).members.containsKey(ned.getUid()) && row(list, "Ned") == null);
        assertTrue(row(list, "Ned") == null);

        // The owner leaving with a member left hands the circle over first, then leaves.
        settings.findViewById(R.id.layout_leave_circle).performClick();
        // With another member still present, confirming leave opens the admin hand-over screen
        // instead of leaving.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Activity admin = Screens.open(next());
        assertEquals(CircleSettingAdminActivity.class, admin.getClass());
        row(admin.findViewById(R.id.recycle_view), "Ivy").findViewById(R.id.button_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The hand-over screen finishes itself once the new owner is set; the server's author_uid
        // is then the new owner's uid.
        until(admin::isFinishing);
        assertEquals(ivy.getUid(), server.circles.circles.get(id).author_uid);
        until(() -> settings.findViewById(R.id.layout_disband_circle).getVisibility() == View.GONE); // the list refresh shows Hal no longer owner
        settings.findViewById(R.id.layout_leave_circle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        until(() -> !server.circles.circles.get(id).members.containsKey(hal.getUid()));
        assertTrue(!server.circles.circles.get(id).members.containsKey(hal.getUid()));

        // Disband, by the new owner. Hal's nickname for Ivy stays with Hal's sign-in on this device.
        AccountActionFacade.INSTANCE.onLoginSuccess(signIn("ivy@example.com", "Ivy"));
        // Signed in as the new owner, the remark map holds no nickname for that uid, so nicknames
        // are stored per signed-in account.
        assertEquals(null, CircleCacheManager.Companion.lazyGet().getCircleRemarkNameMap(id).get(ivy.getUid()));
        circles().requestAllCircle2(id, null);
        until(() -> !circles().getCircleListLive().getValue().isEmpty());
        Activity own = Screens.open(new Intent(app, com.cydalin.geo.ui.set.CircleSettingActivity.class));
        own.findViewById(R.id.layout_disband_circle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        until(() -> !server.circles.circles.containsKey(id));
        assertTrue(!server.circles.circles.containsKey(id));
        AccountActionFacade.INSTANCE.onLoginSuccess(signIn("hal@example.com", "Hal"));
        assertEquals("Sis", CircleCacheManager.Companion.lazyGet().getCircleRemarkNameMap(id).get(ivy.getUid()));
    }

    @Test
    public void c11_startupChecksAndMemberLocationProblemDialogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserBean jo = signIn("jo@example.com", "Jo");
        call("POST", "/v1/circles", "{\"name\":\"Den\"}");
        MainMapActivity map = openMap();
        // GPS off: the startup checks (notification permission granted) ask to turn it on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // Automatic time off and a network clock an hour behind: the time dialog offers the date settings.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AUTO_TIME, 0);
        // One hour back, rounded down to a whole second because the HTTP Date header carries only
        // seconds; for example 10:15:42.678 becomes 09:15:42.000.
        long hourAgo = (System.currentTimeMillis() - 3_600_000) / 1000 * 1000;
        // A loopback socket on a free port with a backlog of 1; the thread answers exactly one
        // request by reading header lines up to the blank line and replying 200 with the Date
        // header, and any error is ignored.
        try (ServerSocket clock = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = clock.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (!in.readLine().isEmpty()) { }
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(hourAgo).atZone(ZoneOffset.UTC)) + "\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) { }
            }).start();
            // The time checker asks this host for the network time; resetPrompt lets the prompt
            // show again even if it was shown earlier in the process.
            System.setProperty("geo.api.host", "http://localhost:" + clock.getLocalPort());
            NetworkTimeChecker.INSTANCE.resetPrompt();
            NetworkTimeChecker.INSTANCE.runStartupChecks(map);
            String skew = "Your phone clock is off. Network time: " + DateUtils2.get24MinTimeString(app, hourAgo);
            until(() -> dialogTexts().contains(skew));
            // Restored before the asserts so later calls reach the stub server again; the socket
            // itself closes with the try block.
            System.setProperty("geo.api.host", server.baseUrl());
            assertTrue(dialogTexts().toString(), dialogTexts().contains("Turn on GPS") && dialogTexts().contains(skew));
        }
        // The latest dialog is the time dialog; confirming it starts the date settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, next().getAction());

        // Another member's battery saver: offer to text them; no error: the caller handles the member.
        CircleBean.Member kim = new CircleBean.Member();
        // Any uid other than the signed-in user's makes this "another member".
        kim.setUid(jo.getUid() + 1);
        kim.setUsername("Kim");
        kim.setError(5);
        // Error 5 returns true and shows a dialog offering a text message with the member's name;
        // error 0 returns false and shows nothing.
        assertTrue(MemberLocationChecker.INSTANCE.checkMemberLocation(map, kim));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Hi Kim, please open the app."));
        kim.setError(0);
        assertTrue(!MemberLocationChecker.INSTANCE.checkMemberLocation(map, kim));
    }

    @Test
    public void c11_aMembersLocationPermissionOffShowsInTheOthersHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("lea@example.com", "Lea");
        int id = call("POST", "/v1/circles", "{\"name\":\"Loft\"}").get("id").getAsInt();
        UserBean max = signIn("max@example.com", "Max");
        call("POST", "/v1/circle-join", "{\"match_code\":\"" + server.circles.circles.get(id).match_code + "\"}");
        // Max's phone: location permission off; his map's check sends it to the server.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Screens.open(new Intent(app, MainMapActivity.class));
        until(() -> server.account("max@example.com").error == 3);
        // Lea's phone: Max's history tells her, and offers to text him.
        signIn("lea@example.com", "Lea");
        openMap();
        // Waits until the current circle lists both members, so the history screen can find the
        // other member.
        until(() -> circles().curCircleLive.getValue() != null && circles().curCircleLive.getValue().getMember().size() == 2);
        // Circle and member ids are passed as strings under KEY_CIRCLE and KEY_MEMBER.
        Screens.open(new Intent(app, HistoryTabActivity.class).putExtra("KEY_CIRCLE", String.valueOf(id)).putExtra("KEY_MEMBER", String.valueOf(max.getUid())));
        // The expected text is the resource string with its literal placeholder "username"
        // replaced by the member's name.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(app.getString(R.string.permission_close_tip).replace("username", "Max")));
    }

    /** The texts of every dialog shown so far. */
    private static List<String> dialogTexts() {
        // Depth-first walk using a stack over the decor views of every dialog shown so far,
        // including dismissed ones; every TextView, buttons included, adds its text, and the order
        // is not meaningful since callers only use contains.
        List<String> out = new java.util.ArrayList<>();
        Deque<View> views = new ArrayDeque<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) views.push(d.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.pop();
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.push(((ViewGroup) v).getChildAt(i));
        }
        return out;
    }
}
