package com.cydalin.geo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.core.network.bean.UserBean;
import com.cydalin.geo.core.network.bean.UserInfoBean;
import com.cydalin.geo.stub.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts activities the way the app starts them and prints each screen reached. */
public final class Screens {
    private static int shot;

    private Screens() {
    }

    /** Starts the manifest's launcher, then each activity the previous one started, up to max. */
    public static List<Activity> fromLauncher(int max) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> reached = new ArrayList<>();
        while (intent != null && reached.size() < max) {
            Activity activity = open(intent);
            reached.add(activity);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return reached;
    }

    /** Starts the activity an intent names, prints it and saves a picture of it. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        return activity;
    }

    /** The texts a person sees on the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static void print(Activity activity) {
        System.out.println("SCREEN " + activity.getClass().getName() + " " + texts(activity));
        try {
            View root = activity.getWindow().getDecorView();
            int width = root.getWidth() > 0 ? root.getWidth() : 1080;
            int height = root.getHeight() > 0 ? root.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            File png = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture " + png.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("  no picture: " + e);
        }
    }

    /** Starts the stand-in server and points every API host at it (geo.api.host). */
    public static StubServer server() throws Exception {
        StubServer server = new StubServer().start();
        System.setProperty("geo.api.host", server.baseUrl());
        return server;
    }

    /** Makes a named account on the stand-in server and signs the app in as it: user, user info, token. Returns the account (uid, access_token). */
    public static JsonObject signUp(StubServer server, String email, String name) throws Exception {
        Gson gson = new Gson();
        JsonObject user = call(server.baseUrl() + "/v1/accounts", null, "POST", "{\"email\":\"" + email + "\",\"password\":\"pw\"}");
        String token = user.get("access_token").getAsString();
        AccountManager.getInstance().saveUser(gson.fromJson(user, UserBean.class));
        AccountManager.getInstance().saveUserInfo(gson.fromJson(call(server.baseUrl() + "/v1/users/" + user.get("uid").getAsInt(), token, "PUT", "{\"username\":\"" + name + "\"}"), UserInfoBean.class));
        AuthHeaderProvider.INSTANCE.setAccessToken(token);
        return user;
    }

    /** Calls the stand-in server as a signed-in client would and returns the answer's data object. */
    public static JsonObject call(String url, String token, String method, String body) throws Exception {
        return (JsonObject) data(url, token, method, body);
    }

    /** Calls the stand-in server as a signed-in client would and returns the answer's data, an object or a list. */
    public static JsonElement data(String url, String token, String method, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
    }
}
