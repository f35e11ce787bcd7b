/*
 * Walks a signed-in account through the splash screen's routing. Each route call saves fresh user
 * info from the server, starts the launcher again and returns the activity the splash started. The
 * single test changes one condition at a time: membership, name, a saved permission flag, then
 * granted location permissions. Each expected screen therefore follows from the state left by the
 * step before.
 */
package com.cydalin.geo;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.account.AccountNameActivity;
import com.cydalin.geo.ui.billing.GuideBillingActivity;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.cydalin.geo.ui.permission.PermissionDeniedActivity;
import com.cydalin.geo.ui.permission.PermissionNewActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** A1, signed in: the launcher's splash routes through StartupNavigator by membership, name and permissions. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {
    private String base, token;

    /**
     * Every request is a POST to the test server with the current token. base must be set first,
     * and the first call goes out before token is known.
     */
    private JsonObject call(String path, String body) throws Exception {
        return Screens.call(base + path, token, "POST", body);
    }

    /** Saves the server's user info as the login code does, then starts the launcher and names the screen splash opened. */
    private String route(int uid, String info) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The info is read from the answer's user_info. Changes made to the server's account
        // object between calls, such as user_type and expire, reach the app this way.
        AccountManager.getInstance().saveUserInfo(new Gson().fromJson(call("/v1/users/" + uid, info).get("user_info"), UserInfoBean.class));
        // Empties the queue of started activities, so the read below returns the one the splash
        // opened and not one left from an earlier route.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Screens.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedInUserIsRoutedFromSplash() throws Exception {
        StubServer server = Screens.server();
        base = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        JsonObject user = call("/v1/accounts", "{\"email\":\"ann@example.com\",\"password\":\"pw\"}");
        token = user.get("access_token").getAsString();
        int uid = user.get("uid").getAsInt();
        AccountManager.getInstance().saveUser(new Gson().fromJson(user, UserBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(token);

        // With no membership yet, the splash sends the user to the billing guide.
        assertEquals(GuideBillingActivity.class.getName(), route(uid, "{}"));
        StubServer.Account account = server.account("ann@example.com");
        account.user_type = 1;
        // Expiry one day ahead keeps the membership current for the rest of the test.
        account.expire = System.currentTimeMillis() + 86_400_000L;
        assertEquals(AccountNameActivity.class.getName(), route(uid, "{}"));
        // Sending a username clears the name step. The later routes send an empty object and still
        // skip it, so the name stays stored on the server.
        assertEquals(PermissionNewActivity.class.getName(), route(uid, "{\"username\":\"Ann\"}"));
        // A stored KEY_PERMISSION flag, with the permissions still not granted, turns the
        // permission prompt into the denied screen.
        app.getSharedPreferences("KEY_PERMISSION", Context.MODE_PRIVATE).edit().putBoolean("KEY_PERMISSION", true).apply();
        assertEquals(PermissionDeniedActivity.class.getName(), route(uid, "{}"));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        assertEquals(MainMapActivity.class.getName(), route(uid, "{}"));
        server.stop();
    }
}
