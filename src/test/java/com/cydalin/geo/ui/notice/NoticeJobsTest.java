/*
 * Exercises notices between two accounts sharing one circle on a server started once for the class
 * and stopped after it. Before each test, circle() makes a fresh pair of accounts, with Ann
 * creating the circle and Bob joining it by its match code, so tests never share users. signIn
 * then loads one account into the app's singletons and current circle, and it reads the circle id,
 * so it must follow circle(). until polls a condition while advancing the main looper, and marker
 * reads the first map marker on a screen.
 */
package com.cydalin.geo.ui.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.json.AesUtils;
import app.json.CipherManager;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AppMessagingService;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.circle.CircleViewModel;
import com.cydalin.geo.ui.sos.SosActivity;
import com.cydalin.geo.ui.sos.SosFailActivity;
import com.cydalin.geo.ui.sos.SosMainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/** N1-N3: Ann (sender) and Bob (receiver) share a circle and its key on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    /**
     * One 32-byte key used both by the test's own encryption and by signIn, so app and test agree
     * on the circle key.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    /**
     * Encrypted with KEY before posting; its coordinates are the marker position every map screen
     * is expected to show.
     */
    private static final String PLACE = "{\"latitude\":52.5,\"longitude\":13.4,\"address\":\"Street 1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static because start and stop run at class level; all three tests use this one server.
     */
    private static StubServer server;
    private JsonObject ann, bob;
    private int circle;
    /**
     * Incremented after each pair is named, giving Ann0/Bob0, Ann1/Bob1 and so on, so account
     * emails never repeat within the run.
     */
    private static int count;

    private JsonObject call(JsonObject user, String method, String path, String body) throws Exception {
        // A null user sends the request without a token, as account creation needs.
        return Screens.call(server.baseUrl() + path, user == null ? null : user.get("access_token").getAsString(), method, body);
    }

    private JsonObject account(String name) throws Exception {
        JsonObject u = call(null, "POST", "/v1/accounts", "{\"email\":\"" + name + "@example.com\",\"password\":\"pw\"}");
        u.add("info", call(u, "PUT", "/v1/users/" + u.get("uid").getAsInt(), "{\"username\":\"" + name + "\"}"));
        return u;
    }

    /** The app signed in as the user, in the circle, holding its key. */
    private void signIn(JsonObject u) throws Exception {
        Gson gson = new Gson();
        // Stores both beans and the access token in the app's singletons so the app's own requests
        // go out as this user.
        AccountManager.getInstance().saveUser(gson.fromJson(u, UserBean.class));
        AccountManager.getInstance().saveUserInfo(gson.fromJson(u.get("info"), UserInfoBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(u.get("access_token").getAsString());
        CipherManager.getInstance().saveCircleKey(circle, KEY);
        CircleViewModel circles = new ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(CircleViewModel.class);
        // The circle load finishes asynchronously, so the method waits until both the selected id
        // and the live circle are set.
        circles.requestAllCircle(circle, null);
        until(() -> circles.getCurCircleId() == circle && circles.curCircleLive.getValue() != null);
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Checks up to 100 times, advancing 50 ms of looper time and sleeping 50 ms real time
        // after each miss, about 5 s at most; the final assertTrue fails the test if the condition
        // still doesn't hold.
        for (int i = 0; i < 100 && !done.call(); i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        assertTrue(done.call());
    }

    private static LatLng marker(Activity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0].markers.get(0).getPosition();
    }

    @BeforeClass
    public static void start() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void circle() throws Exception {
        ann = account("Ann" + count);
        bob = account("Bob" + count++);
        JsonObject c = call(ann, "POST", "/v1/circles", "{\"name\":\"Home\"}");
        circle = c.get("id").getAsInt();
        // Bob joins with the match code from Ann's create reply, so both are circle members before
        // every test.
        call(bob, "POST", "/v1/circle-join", "{\"match_code\":\"" + c.get("match_code").getAsString() + "\"}");
    }

    /** N2: guide → countdown → the place goes encrypted to the server → success; a refused SOS opens the fail page. */
    @Test
    public void sendSos() throws Exception {
        signIn(ann);
        Activity guide = Screens.open(new Intent(app, SosActivity.class));
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
        guide.findViewById(R.id.button_start).performClick();
        Activity sos = Screens.open(shadowOf(app).getNextStartedActivity());
        assertEquals(SosMainActivity.class, sos.getClass());
        sos.findViewById(R.id.layout_center).performClick();
        // Advances looper time by 10 s to run out the countdown begun by the centre click, then
        // waits for the success button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> sos.findViewById(R.id.button_ok).getVisibility() == View.VISIBLE);
        // Reads the first notice the server stored for the circle; it must have notice_type 3.
        JsonObject n = server.notices(circle).get(0);
        assertEquals(3, n.get("notice_type").getAsInt());
        // The location must decrypt with the shared key and contain latitude 0.0, showing the app
        // encrypted it with the circle key before sending.
        assertTrue(AesUtils.decryptAes(n.get("location").getAsString(), KEY).contains("\"latitude\":0.0"));

        // With the circle deleted the next SOS is refused, so the screen must finish and start
        // SosFailActivity.
        call(ann, "DELETE", "/v1/circles/" + circle, null);
        Activity again = Screens.open(new Intent(app, SosMainActivity.class));
        again.findViewById(R.id.layout_center).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> again.isFinishing());
        assertEquals(SosFailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** N1: Ann's check-in and SOS are listed in Bob's notice centre; each row opens its map at the decrypted place. */
    @Test
    public void noticeCentre() throws Exception {
        // Ann posts both notices directly, with the location encrypted under KEY, before Bob signs
        // in and opens the notice centre.
        String location = AesUtils.encryptAes(PLACE, KEY);
        call(ann, "POST", "/v1/circles/" + circle + "/check-in", "{\"location\":\"" + location + "\",\"address\":\"Street 1\"}");
        call(ann, "POST", "/v1/circles/" + circle + "/sos", "{\"location\":\"" + location + "\"}");
        signIn(bob);
        FragmentActivity notices = (FragmentActivity) Screens.open(new Intent(app, NoticeActivity.class));
        Fragment tabs = notices.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String[] opened = {CheckInShowMapActivity.class.getName(), SosShowMapActivity.class.getName()};
        // Tab 1 is check-in and tab 2 SOS; each page is found by tag f1 or f2 in the host
        // fragment's child manager and must hold exactly one row.
        for (int tab = 1; tab <= 2; tab++) {
            notices.findViewById(tab == 1 ? R.id.tab_check_in : R.id.tab_sos).performClick();
            String tag = "f" + tab;
            until(() -> tabs.getChildFragmentManager().findFragmentByTag(tag) != null && ((RecyclerView) tabs.getChildFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.notify_recycle_view)).getAdapter().getItemCount() == 1);
            RecyclerView rows = tabs.getChildFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.notify_recycle_view);
            // measure(0, 0) passes unspecified specs; the layout pass that follows creates the row
            // views so child 0 exists to click.
            rows.measure(0, 0);
            rows.layout(0, 0, 1080, 1920);
            rows.getChildAt(0).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            // The row click must start the map activity listed for that tab in opened.
            assertEquals(opened[tab - 1], next.getComponent().getClassName());
            assertEquals(new LatLng(52.5, 13.4), marker(Screens.open(next)));
        }
    }

    /** N3: Ann's SOS reaches Bob's registered device: sound, notification, and the SOS map from it. */
    @Test
    public void receiveSos() throws Exception {
        // Gives every media source a 10000 ms duration so the alarm player can prepare and play
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only Bob registers a push token, so the server records pushes for him and none for Ann,
        // checked at the end.
        call(bob, "POST", "/v1/system/client", "{\"push_token\":\"t\"}");
        call(ann, "POST", "/v1/circles/" + circle + "/sos", "{\"location\":\"" + AesUtils.encryptAes(PLACE, KEY) + "\"}");
        signIn(bob);
        // Takes the first push recorded for Bob and delivers its data map to the messaging service
        // as a RemoteMessage.
        Map<String, String> push = server.push.sent.get(bob.get("uid").getAsInt()).get(0);
        Robolectric.setupService(AppMessagingService.class).onMessageReceived(new RemoteMessage(push));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(com.yhd.mediaplayer.MediaPlayerHelper.p().q().isPlaying());
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // The notification text must use Ann's username as stored in her info.
        assertEquals(ann.get("info").getAsJsonObject().get("username").getAsString() + " sent an SOS", shown.extras.getString(Notification.EXTRA_TEXT));
        // Unwraps the notification's content PendingIntent to the intent it would start, then
        // opens it to check the SOS map marker.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(new LatLng(52.5, 13.4), marker(Screens.open(open)));
        // Ann registered no push token, so nothing was sent to her.
        assertNull(server.push.sent.get(ann.get("uid").getAsInt()));
    }
}
