package app.drive;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.json.AesUtils;
import app.json.CipherManager;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;
import com.cydalin.geo.core.drive.bean.UserActivityRecord;
import com.cydalin.geo.core.network.DriveApiService;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.core.network.bean.DriveBean;
import com.cydalin.geo.core.network.bean.DriveRecordBean;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** H4: drive detection from device fixes, the stored record with its events, its upload; and the rules beneath. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
    private static final double M = 1 / 111_195.0; // degrees of latitude per metre
    private String base, token;

    private JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
    }

    private static Location fix(long time, double metres, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.5 + metres * M);
        l.setLongitude(13.4);
        l.setAccuracy(5);
        l.setSpeed(speed);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1_000_000L);
        return l;
    }

    private static DriveLocation point(long time, double metres, float speed) {
        DriveLocation d = new DriveLocation();
        d.mProvider = "gps";
        d.mTime = time;
        d.mLatitude = 52.5 + metres * M;
        d.mLongitude = 13.4;
        d.mHAcc = 5;
        d.mSpeed = speed;
        return d;
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        return done.getAsBoolean();
    }

    @Test
    public void driveFromDeviceFixesIsRecordedAndUploaded() throws Exception {
        StubServer server = new StubServer().start();
        base = server.baseUrl();
        System.setProperty("geo.api.host", base);
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        JsonObject user = call("POST", "/v1/accounts", "{\"email\":\"ann@example.com\",\"password\":\"pw\"}");
        token = user.get("access_token").getAsString();
        int uid = user.get("uid").getAsInt();
        AccountManager.getInstance().saveUser(gson.fromJson(user, UserBean.class));
        AccountManager.getInstance().saveUserInfo(gson.fromJson(call("PUT", "/v1/users/" + uid, "{\"username\":\"Ann\"}"), UserInfoBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(token);
        CircleBean circle = gson.fromJson(call("POST", "/v1/circles", "{\"name\":\"Home\"}"), CircleBean.class);
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        CipherManager.getInstance().saveCircleKey(circle.getId(), key);
        CircleCacheManager.Companion.getInstance().onUpdate(Collections.singletonList(circle));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The map screen starts drive detection and the map's fixes.
        Screens.open(new Intent(app, MainMapActivity.class));
        int listening = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size();
        // 14 minutes at 15 m/s (a fix every 12 s) that ended 6 minutes ago, one stretch above
        // 33.4 m/s and one hard brake (20 to 8 m/s in 2 s); then a fix standing still, now.
        long now = System.currentTimeMillis(), t0 = now - 20 * 60_000;
        shadowOf(lm).simulateLocation(fix(t0, 0, 15));
        // The first fast gps fix starts a drive, which starts the one-second fixes.
        assertTrue(waitFor(() -> shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size() > listening));
        for (int i = 1; i <= 70; i++) {
            long t = t0 + i * 12_000L;
            shadowOf(lm).simulateLocation(fix(t, i * 180, i >= 30 && i <= 32 ? 36 : i == 50 ? 20 : 15));
            if (i == 50) shadowOf(lm).simulateLocation(fix(t + 2000, i * 180 + 28, 8));
        }
        shadowOf(lm).simulateLocation(fix(now, 70 * 180 + 50, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(waitFor(() -> !server.history.records.isEmpty()));
        Map<String, String> query = new HashMap<>();
        query.put("circle_id", String.valueOf(circle.getId()));
        query.put("uid", String.valueOf(uid));
        query.put("type", "1");
        DriveBean drives = DriveApiService.Builder.getApiServer().requestCircleDrive(query).blockingFirst().data;
        assertEquals(1, drives.total_drives);
        DriveRecordBean drive = drives.drives.get(0);
        assertEquals(1, drive.over_speed_num);
        assertEquals(1, drive.brake_num);
        assertEquals(36, drive.high_speed, 0.01);
        assertTrue(drive.distance > 11_000 && drive.distance < 13_000);
        JsonObject data = JsonParser.parseString(AesUtils.decryptAes(drive.data, key)).getAsJsonObject();
        assertEquals(t0 + 50 * 12_000L, data.getAsJsonArray("brake").get(0).getAsJsonObject().get("time").getAsLong());
        assertTrue(data.getAsJsonArray("location").size() > 2);
        server.stop();
    }
}
