/*
 * Robolectric tests drive the app's paywall, discount prompt, event dialog, NPS survey and upgrade
 * check against one stub server, which is shared by the whole class. Before each test, a freshly
 * registered account and its access token are saved into AccountManager, and a product catalog is
 * set through a system property. The tests then open screens and let queued work run through
 * settle. They reach private objects by reflection or walk view trees to find texts and click
 * them. They set or read server state such as the event, the version and the recorded payments
 * directly.
 */
package com.cydalin.geo.ui.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.CircleCacheManager;
import com.cydalin.geo.core.drive.wifi.GlobalTinyDbHelper;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.ui.account.AccountNameActivity;
import com.cydalin.geo.ui.circle.MainMapActivity;
import com.cydalin.geo.ui.event.EventDialogFragment;
import com.cydalin.geo.ui.event.EventManager;
import com.cydalin.geo.ui.nps.NpsDialog;
import com.cydalin.geo.ui.nps.NpsManager;
import androidx.fragment.app.FragmentActivity;
import com.cydalin.geo.core.billing.BillingManager;
import com.cydalin.geo.core.billing.BillingViewModel;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** F1-F5: paywall and purchase report, discount prompt, event dialog, NPS survey, update check. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {
    /**
     * Static so the static class-level hooks can start it once and stop it after the last test.
     */
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so nanoTime gives each test its own address and the
     * sign-up POST never meets an existing account.
     */
    private final String email = "u" + System.nanoTime() + "@example.com";

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A signed-in user with no name yet, as after sign-up. */
    @Before
    public void signIn() throws Exception {
        // The catalog lists semicolon-separated sku=price currency entries; setting it before
        // every test restores USD prices after the event test switches them to BRL.
        System.setProperty("geo.billing.catalog", "geo_week_subscribe=4.99 USD;geo_year_subscribe=49.99 USD;geo_year_holiday=29.99 USD");
        // The same sign-up response is parsed into both UserBean and UserInfoBean, and it also
        // carries the access_token.
        JsonObject user = Screens.call(server.baseUrl() + "/v1/accounts", null, "POST", "{\"email\":\"" + email + "\",\"password\":\"pw\"}");
        AccountManager.getInstance().saveUser(new Gson().fromJson(user, UserBean.class));
        AccountManager.getInstance().saveUserInfo(new Gson().fromJson(user, UserInfoBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(user.get("access_token").getAsString());
    }

    /**
     * Thirty rounds of running the main looper and sleeping 50 ms give about 1.5 s for background
     * replies to post back and be run.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    /**
     * Climbs from the runtime class to the first class declaring the name and stops at the root;
     * if no class declares it, getDeclaredField throws.
     */
    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c.getSuperclass() != null && !Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void paywallShowsPricesStaysUnpaidAndReportsAPurchase() throws Exception {
        // The last screen reached from the launcher is expected to be the paywall.
        List<Activity> screens = Screens.fromLauncher(2);
        Activity paywall = screens.get(screens.size() - 1);
        assertEquals(GuideBillingActivity.class, paywall.getClass());
        // Advancing the looper clock three seconds runs the delayed posts before prices are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // page animations start
        settle();
        assertEquals("$4.99", ((TextView) paywall.findViewById(R.id.text_weekly_price)).getText().toString());
        assertEquals("$49.99", ((TextView) paywall.findViewById(R.id.text_year_price)).getText().toString());

        // The stand-in store answers unpaid: nothing is reported and nothing unlocks.
        paywall.findViewById(R.id.button_subscribe).performClick();
        settle();
        assertTrue(server.payments().isEmpty());
        assertFalse(AccountManager.getInstance().isMember());

        // The BillingManager inside the view model is reached by reflection so the test can feed
        // it a purchase directly.
        BillingViewModel model = (BillingViewModel) field(paywall, "mBillingViewModel");
        BillingManager manager = (BillingManager) field(model, "billingManager");
        // Minimal purchase JSON: an order id, the app's own package and the yearly product.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\"geo_year_subscribe\"}";
        List<Purchase> paid = new ArrayList<>();
        paid.add(new Purchase(json, "sig"));
        // The store reports a paid purchase (played here by the test, the stand-in stays unpaid).
        // While the server is down the report is tried four times, then a retry is offered.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        // Response code 0 is the billing library's OK code, so the app treats the list as paid.
        manager.onPurchasesUpdated(new BillingResult(0), paid);
        settle();
        // The restart uses the same port so the retry reaches the address the app already holds.
        server.start(port);
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(texts(retry.getWindow().getDecorView()).contains(app.getString(R.string.pay_fail)));
        click(retry.getWindow().getDecorView(), app.getString(R.string.retry));
        settle();
        // Only the retry after the restart is recorded, because the attempts made while the server
        // was down never arrived.
        assertEquals(1, server.payments().size());
        assertTrue(server.payments().get(0).toString().contains("geo_year_subscribe"));
        assertEquals(app.getString(R.string.pay_success), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString());
        assertFalse(AccountManager.getInstance().isMember());
        // The next started activity is the name screen, because the signed-in account has no name
        // yet.
        assertEquals(AccountNameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void discountPromptOpensOnlyForOldFreeAccounts() {
        UserInfoBean info = AccountManager.getInstance().getUserInfo();
        List<String> ran = new ArrayList<>();
        DiscountHelp.INSTANCE.showCircleDiscount("Home", false);
        // The account was just created, so this call runs neither callback; the list stays empty
        // until the account is aged.
        DiscountHelp.INSTANCE.showDiscount(app, true, 0, () -> ran.add("calc"), () -> ran.add("billing"));
        // 4 × 86,400,000 ms puts the creation four days back, old enough for the prompt, which
        // then runs calc before billing.
        info.created_at_timestamp = System.currentTimeMillis() - 4 * 86_400_000L;
        DiscountHelp.INSTANCE.showDiscount(app, true, 0, () -> ran.add("calc"), () -> ran.add("billing"));
        assertEquals(Arrays.asList("calc", "billing"), ran);
        assertTrue(app.getSharedPreferences("DiscountHelp", 0).getLong("keyDiscountShow", 0) > 0);
    }

    /** The event dialog on the map, or null. */
    private static EventDialogFragment eventDialog() throws Exception {
        // Each call opens a new map and returns the first EventDialogFragment among its fragments.
        FragmentActivity map = (FragmentActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainMapActivity.class));
        settle();
        return (EventDialogFragment) map.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EventDialogFragment).findFirst().orElse(null);
    }

    @Test
    public void serverEventShowsOnTheMapUpToItsCountAndIsClearedWithIt() throws Exception {
        server.event = JsonParser.parseString("{\"alert\":{\"id\":7,\"alert_url\":\"https://event.example/sale\",\"sku\":\"geo_year_holiday\",\"sku_off\":0.6,\"start_alert_count\":1}}");
        Screens.fromLauncher(1); // the start asks for the event, then the store for its prices
        settle();
        EventDialogFragment dialog = eventDialog();
        WebView web = dialog.requireView().findViewById(R.id.webView);
        // The original price $49.98 matches 29.99 / 0.6, not the catalog's $49.99 yearly price.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://event.example/sale?platform=1&original_price=$49.98&discount_price=$29.99"));
        // No paid purchase comes back from the store here, so buying records no payment.
        dialog.onBuy();
        settle();
        assertTrue(server.payments().isEmpty());
        dialog.onClose();
        // With start_alert_count 1 the single showing is used up, so a new map shows no dialog.
        assertNull(eventDialog());

        // In the regions whose local prices keep no ratio, the yearly plan's price is the one before.
        System.setProperty("geo.billing.catalog", "geo_year_subscribe=199.90 BRL;geo_year_holiday=99.90 BRL");
        server.event = JsonParser.parseString("{\"alert\":{\"id\":8,\"alert_url\":\"https://event.example/sale\",\"sku\":\"geo_year_holiday\",\"sku_off\":0.6,\"start_alert_count\":1}}");
        Screens.fromLauncher(1);
        settle();
        SharedPreferences prefs = EventManager.Companion.getPrefs(EventManager.Companion.getOrCreate(app));
        assertEquals("R$199.90", prefs.getString("alert_price_original", ""));

        // With no event on the server, the next start clears the cached event, and the map shows
        // nothing.
        server.event = null;
        Screens.fromLauncher(1);
        settle();
        assertFalse(prefs.contains("event_cache_key"));
        assertNull(eventDialog());
    }

    @Test
    public void npsSurveyAsksOldAccountsWithCirclesAndPostpones() throws Exception {
        // The server's copy of the account is dated sixteen days back, so the app loads it as an
        // old account.
        server.account(email).created_at_timestamp = System.currentTimeMillis() - 16 * 86_400_000L;
        FragmentActivity host = (FragmentActivity) Screens.open(new Intent(app, MainMapActivity.class));
        settle();
        CircleBean circle = new CircleBean();
        // A circle with two members meets the survey's requirement of circles.
        circle.setMember_count(2);
        CircleCacheManager.Companion.getInstance().onUpdate(Collections.singletonList(circle));
        NpsManager.show(host, 0);
        settle();
        NpsDialog nps = (NpsDialog) host.getSupportFragmentManager().findFragmentByTag("nps");
        WebView web = nps.requireView().findViewById(R.id.web_view_nps);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://survey.example/nps2/"));
        // The page bridge is fetched by name and called by reflection, with setAccessible in case
        // its class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJavascriptBridge");
        Method call = bridge.getClass().getMethod("callHandler", String.class, String.class, String.class);
        call.setAccessible(true);
        // This plays the survey page submitting a rating of 10 at step 3.
        call.invoke(bridge, "WSClientFunction",
                "{\"mode\":\"h5_to_app\",\"action\":\"WS_APP_SUBMIT\",\"params\":{\"user\":{\"rating\":10,\"step\":3}}}", null);
        settle();
        // After a submit the next showing is pushed more than 80 days ahead, and the dialog is
        // removed.
        assertTrue(NpsManager.getInstance().getShowTime() > System.currentTimeMillis() + 80 * 86_400_000L);
        assertFalse(nps.isAdded());
    }

    @Test
    public void newerServerVersionOffersTheUpgrade() throws Exception {
        // The server reports a version above the app's own, which triggers the upgrade dialog on
        // the map.
        server.version = "3.0.0";
        Activity map = Screens.open(new Intent(app, MainMapActivity.class));
        settle();
        View upgrade = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(upgrade).contains(app.getString(R.string.version, "3.0.0")));
        upgrade.findViewById(R.id.tv_cancel).performClick();
        // Cancelling stores the offered version, so that version can be recognised as already
        // offered.
        assertEquals("3.0.0", GlobalTinyDbHelper.INSTANCE.getTinyDb().getString("KEY_PRE_NEW_VERSION"));
    }

    /**
     * Collects texts depth first in child order; buttons count as well, because they are
     * TextViews.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static boolean click(View view, String text) {
        // contentEquals compares styled text as well; a match whose performClick returns false,
        // because no listener ran, lets the search go on.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
