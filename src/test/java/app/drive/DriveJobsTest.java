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
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.drive.bean.DriveLocation;
import com.cydalin.geo.core.drive.bean.DriveLocationDatabase;
import com.cydalin.geo.core.drive.bean.DriveRecordDatabase;
import com.cydalin.geo.core.drive.bean.UserActivityRecord;
import com.cydalin.geo.core.network.DriveApiService;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.core.network.bean.DriveBean;
import com.cydalin.geo.core.network.bean.DriveRecordBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** H4: drive detection from device fixes, the stored record with its events, its upload; and the rules beneath. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the location singletons keep the first test's context
public class DriveJobsTest {
    private static final double M = 1 / 111_195.0; // degrees of latitude per metre
    private String base, token;

    private JsonObject call(String method, String path, String body) throws Exception {
        return Screens.call(base + path, token, method, body);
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
    public void a_driveFromDeviceFixesIsRecordedAndUploaded() throws Exception {
        StubServer server = Screens.server();
        base = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        JsonObject user = Screens.signUp(server, "ann@example.com", "Ann");
        token = user.get("access_token").getAsString();
        int uid = user.get("uid").getAsInt();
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

    /** Room refuses the main thread; the app works on its own threads too. */
    private static <T> T bg(java.util.concurrent.Callable<T> work) throws Exception {
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static void store(List<DriveLocation> points) throws Exception {
        DriveLocationDatabase db = DriveLocationDatabase.getDb(RuntimeEnvironment.getApplication());
        bg(() -> { db.locationDao().insertAll(points.toArray(new DriveLocation[0])); return null; });
        db.close();
    }

    private static List<UserActivityRecord> records() throws Exception {
        DriveRecordDatabase db = DriveRecordDatabase.getDb(RuntimeEnvironment.getApplication());
        List<UserActivityRecord> all = bg(() -> db.recordDao().getAll());
        db.close();
        return all;
    }

    private static String times(String json) {
        List<Long> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : JsonParser.parseString(json).getAsJsonArray()) out.add(e.getAsJsonObject().get("time").getAsLong());
        return out.toString();
    }

    /** Speeding: the first fix of a run above 33.4 m/s, runs within 5 minutes of the last event skipped.
     *  Hard braking: below -4.5 m/s² against the first fix over 800 ms later, events 10 s apart. */
    @Test
    public void b_speedingAndHardBraking() throws Exception {
        long t0 = System.currentTimeMillis() - 3600_000;
        List<DriveLocation> points = new ArrayList<>();
        for (int i = 0; i <= 50; i++) {
            long t = t0 + i * 12_000L;
            float speed = i == 5 || i == 7 || i == 40 ? 34 : i == 6 ? 33.4f : i == 10 || i == 30 ? 20 : i == 20 ? 16 : 15;
            points.add(point(t, i * 180, speed));
            if (i == 10) { // 20 -> 14 in 1 s: braking; the fix 0.5 s in is too close to pair with
                points.add(point(t + 500, i * 180 + 9, 19));
                points.add(point(t + 1000, i * 180 + 18, 14));
                points.add(point(t + 3000, i * 180 + 40, 2)); // braking again within 10 s: not counted
            }
            if (i == 20) points.add(point(t + 1000, i * 180 + 16, 12)); // -4 m/s²: not braking
            if (i == 30) points.add(point(t + 1000, i * 180 + 20, 14));
        }
        store(points);
        UserActivityRecord record = bg(() -> new DriveRecorder().buildRecord(RuntimeEnvironment.getApplication(), t0, t0 + 600_000));
        assertEquals("[" + (t0 + 60_000) + ", " + (t0 + 480_000) + "]", times(record.overSpeed));
        assertEquals("[" + (t0 + 120_000) + ", " + (t0 + 360_000) + "]", times(record.brake));
        assertEquals(34, record.highSpeed, 0.01);
    }

    /** A drive ends 5 minutes after its last sign with a fix of the last 5 minutes, else after 10;
     *  only drives over 3 minutes are analysed. */
    @Test
    public void c_stopDetection() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        DriveTracker tracker = new DriveTracker(RuntimeEnvironment.getApplication());
        tracker.setListener(new DriveListener() {
            public void onDriveStart() { events.add("start"); }
            public void onDriveStop() { events.add("stop"); }
            public void onRecordDone() { events.add("record"); }
            public void requestLocation() { }
            public void onActivityChanged(com.cydalin.geo.core.drive.recognition.ActivityMode mode, Boolean certain) { }
        });
        long now = System.currentTimeMillis();
        tracker.updateLocation(fix(now, 0, 10)); // a gps fix above 2 m/s starts a drive
        assertTrue(waitFor(() -> events.contains("start")));
        tracker.checkStopDrive(now + 4 * 60_000);
        assertEquals("[start]", events.toString());
        tracker.checkStopDrive(now + 5 * 60_000 + 1000);
        assertTrue(waitFor(() -> events.size() == 3));
        assertEquals("[start, stop, record]", events.toString());

        long old = now - 30 * 60_000; // no recent fix: 10 minutes
        tracker.updateLocation(fix(old, 1000, 10));
        assertTrue(waitFor(() -> events.size() == 4));
        tracker.checkStopDrive(old + 6 * 60_000);
        assertEquals(4, events.size());
        tracker.checkStopDrive(old + 10 * 60_000 + 1000);
        assertTrue(waitFor(() -> events.size() == 6));

        tracker.updateLocation(fix(old, 2000, 10)); // stopped 2 minutes in: no record
        assertTrue(waitFor(() -> events.size() == 7));
        tracker.checkStopDrive(old + 2 * 60_000);
        tracker.checkStopDrive(old + 11 * 60_000);
        Thread.sleep(500);
        assertEquals("[start, stop, record, start, stop, record, start, stop]", events.toString());
    }

    /** TrackFilter drops a fix reached far faster than the track's average speed, not slow ones;
     *  LocationFilter rejects fixes of 100 m accuracy or worse and far jumps, keeps near ones and a far spot repeated. */
    @Test
    public void d_trackFiltering() {
        long t0 = System.currentTimeMillis() - 3600_000;
        List<DriveLocation> track = new ArrayList<>();
        for (int i = 0; i < 30; i++) track.add(point(t0 + i * 12_000L, i < 20 ? i * 180 : 19 * 180, 15));
        DriveLocation spike = track.get(10);
        spike.mLongitude += 0.03; // 2 km aside
        List<?> kept = TrackFilter.filterTrack(track);
        assertEquals(29, kept.size());
        assertTrue(!kept.contains(spike) && kept.contains(track.get(25)));

        Location first = fix(t0, 0, 1), poor = fix(t0 + 10_000, 5, 1), near = fix(t0 + 20_000, 20, 1), far = fix(t0 + 30_000, 3000, 1);
        poor.setAccuracy(100);
        far.setProvider(LocationManager.NETWORK_PROVIDER);
        far.setAccuracy(30);
        assertTrue(LocationFilter.INSTANCE.isBadLocation(first, ""));
        assertTrue(!LocationFilter.INSTANCE.isBadLocation(poor, ""));
        assertTrue(LocationFilter.INSTANCE.isBadLocation(near, ""));
        assertTrue(!LocationFilter.INSTANCE.isBadLocation(far, ""));
        Calendar noon = Calendar.getInstance(); // a daytime spot 5 km off, seen once a minute: taken past 2 minutes
        noon.add(Calendar.DATE, 1);
        noon.set(Calendar.HOUR_OF_DAY, 12);
        StringBuilder taken = new StringBuilder();
        for (int i = 0; i < 4; i++) taken.append(LocationFilter.INSTANCE.isBadLocation(fix(noon.getTimeInMillis() + i * 60_000L, -5000, 0), "")).append(' ');
        assertEquals("false false false true ", taken.toString());
    }

    /** BehaviorAnalyzer makes a drive from vehicle activity over 2 minutes and 200 m; without activity,
     *  DriveBehaviorDetector calls a span over 3 minutes with top speed 3.5-8.5 m/s a ride. Both empty the fixes. */
    @Test
    public void e_behaviorAnalyzerAndDetector() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        long t0 = System.currentTimeMillis() - 7200_000;
        List<DriveLocation> drive = new ArrayList<>();
        List<com.cydalin.geo.core.drive.bean.ActivityBean> beans = new ArrayList<>();
        for (int i = 0; i <= 50; i++) drive.add(point(t0 + i * 12_000L, i * 180, 15));
        for (int i = 0; i <= 10; i++) beans.add(new com.cydalin.geo.core.drive.bean.ActivityBean(com.cydalin.geo.core.drive.recognition.ActivityMode.IN_VEHICLE, t0 + i * 60_000L));
        store(drive);
        bg(() -> { new BehaviorAnalyzer(app).analyzeBehavior(t0, t0 + 600_000, beans); return null; });
        assertEquals(1, records().size());
        assertEquals(1, records().get(0).type);

        long t1 = t0 + 3600_000;
        List<DriveLocation> ride = new ArrayList<>();
        for (int i = 0; i <= 30; i++) ride.add(point(t1 + i * 12_000L, i * 48, i % 5 == 0 ? 5 : 4));
        store(ride);
        bg(() -> { new DriveBehaviorDetector(app).detectBehaviors(t1, t1 + 360_000); return null; });
        assertEquals(2, records().size());
        assertEquals(2, records().get(1).type);
        DriveLocationDatabase db = DriveLocationDatabase.getDb(app);
        assertEquals(0, (int) bg(() -> db.locationDao().getAll().size()));
        db.close();
    }
}
