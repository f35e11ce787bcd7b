/*
 * Runs one end-to-end history scenario against the server from Screens.server(). It signs up a
 * user, creates a circle and stores its AES key locally, then uploads six encrypted GPS points and
 * one encrypted drive before opening the history screens and checking what they show. The helper
 * call sends authenticated requests through the shared base and token fields, so both must be set
 * before its first use. settle pumps the main looper so asynchronous loads land before assertions,
 * and rows reads item view types off a page's drawer list.
 */
package com.cydalin.geo.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.json.AesUtils;
import app.json.CipherManager;
import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.MainApplication;
import com.cydalin.geo.core.network.bean.CircleBean;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.billing.BillingActivity;
import com.cydalin.geo.ui.circle.CircleViewModel;
import com.cydalin.geo.ui.safety.DriveDetailActivity;
import com.cydalin.geo.ui.safety.DriveSingleActivity;
import com.cydalin.geo.ui.safety.SafetyFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** H1-H3, H5: history tabs, stay and drive detail, safety tab and the member gate on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Set at the start of the test and read by call, so every request in the test goes out as the
     * signed-up user.
     */
    private String base, token;

    /**
     * Prefixes path with the server base URL and sends it with the current token through
     * Screens.call, returning the parsed JSON reply.
     */
    private JsonObject call(String method, String path, String body) throws Exception {
        return Screens.call(base + path, token, method, body);
    }

    /**
     * Idles the main looper forty times with a 50 ms real sleep after each, about two seconds in
     * all, so work finishing on background threads can post back and run before the next
     * assertion.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    /**
     * Returns one item view type per adapter position of the fragment's drawer_recycle_view; it
     * reads the adapter directly, so it needs no layout pass, but the fragment's view must exist.
     */
    private static List<Integer> rows(Fragment f) {
        RecyclerView.Adapter<?> a = ((RecyclerView) f.requireView().findViewById(R.id.drawer_recycle_view)).getAdapter();
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) out.add(a.getItemViewType(i));
        return out;
    }

    @Test
    public void historyStaysDrivesAndSafety() throws Exception {
        StubServer server = Screens.server();
        base = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        JsonObject user = Screens.signUp(server, "ann@example.com", "Ann");
        token = user.get("access_token").getAsString();
        int uid = user.get("uid").getAsInt();
        // The returned circle id keys the local cipher key and every upload below.
        int circle = call("POST", "/v1/circles", "{\"name\":\"Home\"}").get("id").getAsInt();
        // Thirty-two ASCII bytes, saved for the circle so the app decrypts with the same bytes the
        // test encrypts with.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        CipherManager.getInstance().saveCircleKey(circle, key);

        // Two stays of 30 minutes (three points each) with a drive between them.
        long now = System.currentTimeMillis();
        // Points are 900000 ms (15 min) apart: i=0..2 at latitude 52.5 "Street 1" (now−90, −75,
        // −60 min), i=3..5 at 52.55 "Street 2" (now−45, −30, −15 min), each place encrypted into
        // its data field.
        StringBuilder gps = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            String place = "{\"latitude\":" + (i < 3 ? 52.5 : 52.55) + ",\"longitude\":13.4,\"address\":\"Street " + (i < 3 ? 1 : 2) + "\"}";
            gps.append(i > 0 ? "," : "").append("{\"time\":").append(now - (6 - i) * 900_000L).append(",\"data\":\"").append(AesUtils.encryptAes(place, key)).append("\"}");
        }
        // Sends all six points for the circle in a single batch with upload_mode=3.
        call("POST", "/v1/gps?upload_mode=3", "[{\"circle_id\":" + circle + ",\"gps\":[" + gps + "]}]");
        // The route runs from now−60 min to now−45 min, matching the last Street 1 point and the
        // first Street 2 point, so the drive sits between the two stays.
        String data = "{\"start_address\":\"Street 1\",\"end_address\":\"Street 2\",\"location\":[{\"latitude\":52.5,\"longitude\":13.4,\"time\":" + (now - 3600_000)
                + "},{\"latitude\":52.55,\"longitude\":13.4,\"time\":" + (now - 2700_000) + "}],\"brake\":[],\"over_speed\":[]}";
        // The same drive and data strings are later passed unchanged as DriveDetailActivity
        // extras.
        String drive = "{\"circle_id\":" + circle + ",\"type\":1,\"start_time\":" + (now - 3600_000) + ",\"end_time\":" + (now - 2700_000)
                + ",\"distance\":5600,\"high_speed\":20,\"brake_num\":0,\"over_speed_num\":0,\"data\":\"" + AesUtils.encryptAes(data, key) + "\"}";
        call("POST", "/v1/drives", "[" + drive + "]");
        // Puts the circle fetched from the server into the application-scoped CircleViewModel, so
        // screens created afterwards find it as the current circle.
        new ViewModelProvider(MainApplication.getInstance(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(CircleViewModel.class).curCircleLive.setValue(gson.fromJson(call("GET", "/v1/circles/" + circle, null), CircleBean.class));

        // H1: footprint lists the day's places; the report has a stay and a drive.
        FragmentActivity tab = (FragmentActivity) Screens.open(new Intent(app, HistoryTabActivity.class)
                .putExtra("KEY_CIRCLE", String.valueOf(circle)).putExtra("KEY_MEMBER", String.valueOf(uid)));
        settle();
        tab.findViewById(R.id.btn_report).performClick();
        settle();
        // The activity's first fragment holds the pages in its child manager; index 0 is used as
        // the footprint page and index 1 as the report page.
        List<Fragment> pages = tab.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments();
        assertTrue(rows(pages.get(0)).size() > 1);
        List<Integer> report = rows(pages.get(1));
        // The report must contain both view type 5 and view type 1; on failure the message prints
        // the actual list.
        assertTrue(report.toString(), report.contains(5) && report.contains(1));
        RecyclerView list = pages.get(1).requireView().findViewById(R.id.drawer_recycle_view);
        // Measuring and laying out at exactly 1080×10000 px makes the RecyclerView bind rows into
        // child views; without this pass getChildCount would be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View address = list.getChildAt(i).findViewById(R.id.text_address);
            // Rows without a text_address view are skipped.
            if (address != null) addresses.add(((TextView) address).getText().toString());
        }
        assertTrue(addresses.toString(), addresses.contains("Drive to Street 2"));

        // H5: a non-member cannot change the footprint's day; the paywall opens.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        pages.get(0).requireView().findViewById(R.id.image_date_left).performClick();
        settle();
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // H2: a stay and a drive in detail.
        Activity still = Screens.open(new Intent(app, StillDetailActivity.class)
                .putExtra("KEY_STILL_BEAN", "{\"name\":\"Street 1\",\"durationTime\":\"45 min\",\"latitude\":52.5,\"longitude\":13.4}"));
        // The stay page must show the name given in the KEY_STILL_BEAN JSON.
        assertTrue(Screens.texts(still).contains("Street 1"));
        // Gets the uploaded drive JSON and the unencrypted route; the page must show the end
        // address from the route data.
        Activity detail = Screens.open(new Intent(app, DriveDetailActivity.class).putExtra("KEY_DRIVE", drive).putExtra("KEY_DATA", data));
        assertTrue(Screens.texts(detail).contains("Street 2"));

        // H3: the week's report counts the drive; a non-member's drive list is behind the gate.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, SafetyFragment.Companion.create()).commitNow();
        settle();
        // One drive was uploaded, so the weekly count must read 1.
        assertEquals("1", ((TextView) host.findViewById(R.id.text_count_number)).getText().toString());
        // Circle and member go in as ints here, unlike the string extras given to
        // HistoryTabActivity.
        Activity single = Screens.open(new Intent(app, DriveSingleActivity.class).putExtra("KEY_CIRCLE", circle).putExtra("KEY_MEMBER", uid));
        settle();
        assertEquals(View.VISIBLE, single.findViewById(R.id.layout_no_billing).getVisibility());
        server.stop();
    }
}
