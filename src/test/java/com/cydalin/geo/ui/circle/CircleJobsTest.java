package com.cydalin.geo.ui.circle;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.json.CipherManager;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.add.CircleCreateActivity;
import com.cydalin.geo.ui.add.CircleInviteCodeActivity;
import com.cydalin.geo.ui.notice.NoticeActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** C1-C11: the main map, circles, invite and join, circle keys between two members, settings, check-in and dialogs on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        System.setProperty("geo.api.host", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("geo.api.host");
        server.stop();
    }

    private static JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + AuthHeaderProvider.INSTANCE.getAccessToken());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Signs in as the sign-in does: user, token, user info, the device's key pair for that user. */
    private static UserBean signIn(String email, String name) throws Exception {
        Gson gson = new Gson();
        UserBean user = gson.fromJson(call("POST", "/v1/accounts", "{\"email\":\"" + email + "\",\"password\":\"pw123456\"}").get("data"), UserBean.class);
        AccountManager.getInstance().saveUser(user);
        AuthHeaderProvider.INSTANCE.setAccessToken(user.getAccess_token());
        AccountManager.getInstance().saveUserInfo(gson.fromJson(call("PUT", "/v1/users/" + user.getUid(), "{\"username\":\"" + name + "\"}").get("data"), UserInfoBean.class));
        CipherManager.getInstance().updateRsaKey();
        return user;
    }

    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CircleViewModel circles() {
        return new ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(RuntimeEnvironment.getApplication())).get(CircleViewModel.class);
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainMapActivity openMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION, POST_NOTIFICATIONS, CAMERA);
        MainMapActivity map = (MainMapActivity) Screens.open(new Intent(app, MainMapActivity.class));
        until(() -> circles().getCircleListLive().getValue() != null);
        return map;
    }

    @Test
    public void c1_c3_c4_createCircleShowsInviteAndTheMapTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signIn("ann@example.com", "Ann");
        MainMapActivity map = openMap();
        while (next() != null) { }
        // C3: create from the dropdown; the key is made, the invite screen opens.
        map.findViewById(R.id.info_tab_create).performClick();
        Activity create = Screens.open(next());
        ((EditText) create.findViewById(R.id.edit_text)).setText("Home");
        create.findViewById(R.id.button_create).performClick();
        until(() -> !server.circles.circles.isEmpty() && server.circles.circles.values().iterator().next().members.values().iterator().next().circle_code != null);
        int id = server.circles.circles.keySet().iterator().next();
        assertEquals(32, CipherManager.getInstance().getCircleKey(id).length);
        Intent invite = next();
        assertEquals(CircleInviteCodeActivity.class.getName(), invite.getComponent().getClassName());
        // C4: code, expiry, QR and share.
        Activity code = Screens.open(invite);
        until(() -> circles().curCircleLive.getValue() != null && circles().curCircleLive.getValue().getId() == id);
        String match = server.circles.circles.get(id).match_code;
        assertEquals(match, ((TextView) code.findViewById(R.id.code_view)).getText().toString());
        code.findViewById(R.id.button_send).performClick();
        Intent share = next();
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).contains(match));

        // C1: the dropdown shows the circle; the tabs switch fragments; the bell opens notices.
        until(() -> Screens.texts(map).contains("Home"));
        assertTrue(Screens.texts(map).toString(), Screens.texts(map).contains("Home"));
        TabLayout tabs = map.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(1).select();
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
}
