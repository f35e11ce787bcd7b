/*
 * Runs the location features under Robolectric against one StubServer, in name order, because
 * later tests build on earlier ones. a_circleKeyAesRoundTrip runs first, since a_c sorts before
 * a_o, and c_ runs before d_ even though it is declared after it. d_ creates and signs in an
 * account. e_ and f_ rely on that sign-in, and g_ also relies on the circle and the fix from f_.
 * Fixes are injected through the shadow LocationManager and gathered by the listener from collect.
 * Server-side results are read from the server's recorded push clients and circle members, polled
 * with short sleeps and main-looper idling until they appear.
 */
package location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.WorkManager;

import com.cydalin.geo.Screens;
import com.cydalin.geo.common.CommonApplication;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.LocationUploader;
import com.cydalin.geo.core.history.LocationHistoryCacheHelp;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.stub.CircleRoutes;
import com.cydalin.geo.core.AppMessagingService;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cydalin.geo.core.PushMessageCenter;
import com.cydalin.geo.core.location.keepalive.LocationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.junit.runners.MethodSorters;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.json.AesUtils;
import app.json.CipherManager;
import app.sos.SosAlarmManager;
import app.location.LocationReceiver;

/** L1-L3: map-open and background fixes, the encrypted upload, its offline cache, pushes and the push token, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the location singletons keep the first test's context
@Config(application = CommonApplication.class)
public class LocationJobsTest {
    /**
     * Shared by every test. Later tests read the accounts, push clients and circle members that
     * earlier tests created on it.
     */
    private static StubServer server;

    /** Every service goes to the stand-in server, also the calls MainApplication makes on start. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        // Clears geo.api.host before stopping, so later classes in the same JVM do not read this
        // property's value.
        System.clearProperty("geo.api.host");
        server.stop();
    }

    @Test
    public void a_openMapStartsUpdatesAndForwardsFixes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // GPS is enabled on the shadow manager so that the simulated GPS fix below is delivered to
        // listeners.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Location> fixes = new ArrayList<>();
        ForegroundLocationHelper helper = ForegroundLocationHelper.getInstance();
        // The listener is set before openMap, so no fix delivered after opening is missed.
        helper.setListener(collect(fixes));
        helper.openMap();
        // Runs anything openMap posted to the main looper before a fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The shadow manager hands the fix to registered listeners. The idle that follows runs any
        // callbacks queued on the main looper, after which exactly one fix must be in the list.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(52.52, fixes.get(0).getLatitude(), 1e-9);
        // A non-null last location shows the helper kept the fix as well as forwarding it.
        assertTrue(helper.getLastLocation() != null);
    }

    @Test
    public void a_circleKeyAesRoundTrip() {
        // The key is 32 ASCII characters, so 32 bytes. The test checks only that decrypting the
        // output of encryptAes gives back the same text.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String sealed = AesUtils.encryptAes("{\"lat\":1}", key);
        assertEquals("{\"lat\":1}", AesUtils.decryptAes(sealed, key));
    }

    @Test
    public void b_pushIsQueuedForThePendingListener() {
        List<PushMessageCenter.PushMessage> got = new ArrayList<>();
        // The pending listener receives queued messages as a collection, hence got::addAll. One
        // push must yield exactly one message.
        PushMessageCenter.getInstance().registerPendingListener(got::addAll);
        Map<String, String> data = new HashMap<>();
        data.put("event", "join_request");
        data.put("title", "Circle");
        data.put("body", "Ann wants to join");
        // onMessageReceived is called directly on a service built by Robolectric. The assertion
        // checks that the body entry of the data map reaches the queued PushMessage.
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage(data));
        assertEquals(1, got.size());
        assertEquals("Ann wants to join", got.get(0).body);
    }

    @Test
    @Config(application = MainApplication.class)
    public void d_newPushTokenIsUploadedForTheSignedInUser() throws Exception {
        // The account POST returns envelope data that Gson maps to a UserBean. Its access token
        // and uid are used for the rest of this test and the tests after it.
        UserBean user = new Gson().fromJson(post("/v1/accounts", "{\"email\":\"a@b.example\",\"password\":\"pw123456\"}"), UserBean.class);
        AccountManager.getInstance().saveUser(user);
        // Set before the next post, which reads the token from AuthHeaderProvider and so calls as
        // the new user.
        AuthHeaderProvider.INSTANCE.setAccessToken(user.getAccess_token());
        // as the sign-in does: user info saved, then the device's key pair
        AccountManager.getInstance().saveUserInfo(new Gson().fromJson(post("/v1/users/" + user.getUid(), "{}").getAsJsonObject().get("user_info"), UserInfoBean.class));
        CipherManager.getInstance().updateRsaKey();

        // The token upload completes asynchronously. The loop polls up to 100 times at 50 ms,
        // about 5 s, and idles the main looper each round until the server records a client.
        Robolectric.setupService(AppMessagingService.class).onNewToken("tok-1");
        for (int i = 0; i < 100 && server.push.clients.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Clients are keyed by uid. push_token is itself a JSON string, so it is parsed again to
        // read the google field.
        String pushToken = server.push.clients.get(user.getUid()).get("push_token").getAsString();
        assertEquals("tok-1", JsonParser.parseString(pushToken).getAsJsonObject().get("google").getAsString());
    }

    @Test
    @Config(application = MainApplication.class)
    public void c_alarmSchedulesWorkAndTheWorkEventLocates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A sticky battery broadcast at level 80 of scale 100 means any read of
        // ACTION_BATTERY_CHANGED finds a value. f_ and g_ send the same broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AlarmLocationHelper helper = AlarmLocationHelper.getInstance(app);
        helper.startAlarm();
        // startAlarm must have enqueued exactly one work request tagged KeepWorkRequest. get()
        // blocks on the returned future.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("KeepWorkRequest").get().size());

        List<Location> fixes = new ArrayList<>();
        helper.setLocationListener(collect(fixes));
        // onWorkEvent is called directly, in place of the scheduled work firing. After idling, the
        // next service started must be LocationService.
        helper.onWorkEvent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to whatever listener the location service registered, and exactly one must
        // reach the collected list.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
    }

    @Test
    @Config(application = MainApplication.class)
    public void e_sosPushNotifiesTheSignedInUser() { // signed in by d_
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("event", "sos");
        data.put("event_time", "1700000000");
        data.put("title", "SOS");
        data.put("body", "Ann needs help");
        // ext is a JSON string. The check on getCircleId shows its circle_id 7 is kept as the
        // string "7".
        data.put("ext", "{\"circle_id\":7,\"uid\":1001,\"location\":\"x\"}");
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The text of the first notification posted must equal the push body.
        assertEquals("Ann needs help", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("7", SosAlarmManager.INSTANCE.getCircleId());
    }

    @Test
    @Config(application = MainApplication.class)
    public void f_fixIsUploadedEncryptedWithTheCircleKey() throws Exception { // signed in by d_
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The circle is created on the server and fed to the local cache, so the upload below goes
        // to it, encrypted with the key CipherManager holds for its id.
        CircleBean circle = new Gson().fromJson(post("/v1/circles", "{\"name\":\"Home\",\"type\":\"1\"}"), CircleBean.class);
        CircleCacheManager.Companion.getInstance().onUpdate(Collections.singletonList(circle));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        fix.setAccuracy(6);
        fix.setTime(System.currentTimeMillis());
        LocationUploader.getInstance().upload(fix);
        // The member entry already exists from creating the circle. The loop then waits, up to
        // about 5 s, for its last_gps to be set.
        CircleRoutes.Member me = server.circles.circles.get(circle.getId()).members.get(AccountManager.getInstance().getMemberId());
        for (int i = 0; i < 100 && me.last_gps == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Decrypting data with the circle key must give latitude 41.9, which shows the upload used
        // that key.
        String place = AesUtils.decryptAes(me.last_gps.get("data").getAsString(), CipherManager.getInstance().getCircleKey(circle.getId()));
        assertEquals(41.9, JsonParser.parseString(place).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    @Config(application = MainApplication.class)
    public void g_failedFixIsCachedAndSentWhenBackOnline() throws Exception { // signed in by d_, in f_'s circle
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Saved so the online state can be restored after the offline phase.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A disconnected Wi-Fi network is reported and CONNECTIVITY_ACTION is broadcast, so
        // receivers for that action see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Drops everything up to the last colon, so a base URL ending in :8080 gives 8080. The
        // server can then restart on the same address.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4);
        fix.setLongitude(9.2);
        fix.setTime(System.currentTimeMillis() + 900_000); // 15 min after f_'s point: a history point
        LocationUploader.getInstance().upload(fix);
        LocationHistoryCacheHelp cache = LocationHistoryCacheHelp.Companion.getInstance();
        // No looper idling here. The loop waits up to about 5 s for the failed fix to reach the
        // history cache, whose first entry must carry the fix's time.
        for (int i = 0; i < 100 && cache.getCloneHistoryList().isEmpty(); i++) Thread.sleep(50);
        assertEquals(fix.getTime(), cache.getCloneHistoryList().get(0).time);

        // Restarts on the saved port and restores the saved network info. It then broadcasts
        // CONNECTIVITY_ACTION again, which is expected to send the cached point.
        server.start(port);
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The restarted server still holds the circle from f_ in server.circles, and this test
        // takes the first circle it holds.
        CircleRoutes.Member me = server.circles.circles.values().iterator().next().members.get(AccountManager.getInstance().getMemberId());
        // Polls up to about 5 s until the cache is emptied by the resend.
        for (int i = 0; i < 100 && !cache.getCloneHistoryList().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cache.getCloneHistoryList().isEmpty());
        assertEquals(2, me.gps.stream().filter(g -> g.get("time").getAsLong() == fix.getTime()).count()); // the live resend and the cached point
    }

    /** A listener that keeps each changed fix. */
    private static LocationReceiver collect(List<Location> fixes) {
        // onLocationFound drops its fix, so every size assertion counts onLocationChanged calls
        // only.
        return new LocationReceiver() {
            @Override
            public void onLocationFound(Location location) {
            }

            @Override
            public void onLocationChanged(Location location) {
                fixes.add(location);
            }
        };
    }

    /** POSTs JSON to the stand-in server with the signed-in token; returns the envelope's data. */
    private static JsonElement post(String path, String json) throws Exception {
        // The token is read at call time. d_ therefore posts its first request with whatever token
        // AuthHeaderProvider held before sign-in.
        return Screens.data(server.baseUrl() + path, AuthHeaderProvider.INSTANCE.getAccessToken(), "POST", json);
    }
}
