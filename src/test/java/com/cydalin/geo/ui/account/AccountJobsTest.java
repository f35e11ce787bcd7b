/*
 * Drives the sign-in and account screens against a StubServer started once for the class. It
 * checks both what the screens show and what the server's account records hold afterwards. The
 * helpers wrap Robolectric's main looper and shadows: await runs posted work until a condition
 * holds, next and drain read or discard started activities, answer delivers an activity result,
 * and dialog and toast read the latest dialog or custom toast. The server and the saved sign-in
 * state carry over between tests, so tests that need an account call signUp with an e-mail of
 * their own.
 */
package com.cydalin.geo.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.cydalin.geo.R;
import com.cydalin.geo.Screens;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.core.AccountActionFacade;
import com.cydalin.geo.ui.login.LoginActivity;
import com.cydalin.geo.ui.login.GuestRegisterActivity;
import com.cydalin.geo.ui.login.GuestLoginActivity;
import com.cydalin.geo.ui.login.RegisterActivity;
import com.cydalin.geo.ui.login.LoginCodeActivity;
import com.cydalin.geo.ui.login.NewLoginActivity;
import com.cydalin.geo.ui.widget.WsidPasswordEditText;
import com.cydalin.geo.ui.widget.clip.ClipViewLayout;
import com.cydalin.geo.ui.widget.code.VerificationCodeView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import app.json.CipherManager;
import app.log.KLog;
import com.cydalin.geo.core.ApiErrorHandler;
import com.cydalin.geo.core.AuthHeaderProvider;
import com.cydalin.geo.ui.login.DeleteAccountActivity;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import retrofit2.HttpException;
import retrofit2.Response;
import java.util.function.BooleanSupplier;

/** B1-B13 and A3: sign-in, account screens and server error codes on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * One server serves every test, and accounts made by earlier tests stay on it, which is why
     * each test uses a distinct e-mail.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs posted work until the condition holds (about 5 s at most). */
    static void await(BooleanSupplier done) throws Exception {
        // Each round idles the main looper before sleeping 50 ms, so work posted back from other
        // threads gets run. After 100 rounds it returns quietly and leaves the failure to the
        // assertion that follows.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        // A final idle runs work queued just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next() throws Exception {
        Intent[] out = new Intent[1];
        // The lambda keeps the intent it polls, because getNextStartedActivity removes it from the
        // queue. The result is null if nothing starts within the await limit.
        await(() -> (out[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return out[0];
    }

    /** The text of the latest (custom-view) toast. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // The app's toasts use a custom layout, so the text is read from R.id.text_toast. Returns
        // null when no toast has been shown.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text_toast)).getText().toString();
    }

    /** Forgets the activities started so far. */
    static void drain() {
        // Each call removes one intent. Looping until null empties the queue, so later next calls
        // see only new activities.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    /** Signs up a new account through RegisterActivity and forgets the screens it opened. */
    static void signUp(String email) throws Exception {
        Activity reg = main(RegisterActivity.class);
        type(reg, R.id.text_email, email);
        type(reg, R.id.text_password, "secret1");
        reg.findViewById(R.id.layout_login).performClick();
        // The register screen finishing is taken as the sign-up being complete; the register test
        // checks that the account is then signed in.
        await(() -> reg.isFinishing());
        drain();
    }

    static void clickSpan(TextView text) {
        Spanned s = (Spanned) text.getText();
        // Clicks the first ClickableSpan, which opens the screen's inline link. It throws if the
        // text has no span.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(text);
    }

    static void type(Activity a, int id, String text) {
        ((WsidPasswordEditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the dialog last shown, from its TextViews. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Joins the text of every TextView, titles and buttons included, with "|" so a contains
        // check can match any one of them. The empty string for no dialog keeps such checks false.
        return d == null ? "" : String.join("|", texts(d.getWindow().getDecorView()));
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // Recurses depth first and, unlike Screens.texts, keeps hidden and empty TextViews.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** B1 and B6: sign-in link, wrong password, unverified e-mail verified by a sent code, then signed in. */
    @Test
    public void emailSignInAndCode() throws Exception {
        Activity start = main(NewLoginActivity.class);
        // The second line of NewLoginActivity links to LoginActivity. That screen is kept and
        // reused once the account exists.
        clickSpan(start.findViewById(R.id.text_new_login_2));
        Activity login = Screens.open(next());
        assertEquals(LoginActivity.class, login.getClass());
        // The account is made after the login screen is open. Logout then drops the session
        // sign-up created, and marking the account unverified forces the code step.
        signUp("bo@example.com");
        AccountActionFacade.INSTANCE.logout();
        server.account("bo@example.com").verified = false;

        type(login, R.id.text_email, "bo@example.com");
        type(login, R.id.text_password, "wrong");
        login.findViewById(R.id.layout_login).performClick();
        // A wrong password is shown inline under the password field.
        await(() -> login.findViewById(R.id.text_password_error).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.wrong_password), text(login, R.id.text_password_error));
        type(login, R.id.text_password, "secret1");
        login.findViewById(R.id.layout_login).performClick();
        // With the right password, an unverified account is sent to LoginCodeActivity with its
        // e-mail in KEY_EMAIL.
        Intent ask = next();
        assertEquals(LoginCodeActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("bo@example.com", ask.getStringExtra("KEY_EMAIL"));

        // Confirming opens the code entry screen. The test then waits until the server has
        // recorded a code for the e-mail.
        Screens.open(ask).findViewById(R.id.text_ok).performClick();
        Activity verify = Screens.open(next());
        await(() -> server.lastCaptcha("bo@example.com") != null);
        String code = server.lastCaptcha("bo@example.com");
        VerificationCodeView view = verify.findViewById(R.id.code_view);
        // Chooses a code that cannot equal the real one: 111111 if the real code is 000000, else
        // 000000.
        view.getEditText().setText(code.equals("000000") ? "111111" : "000000");
        await(() -> text(verify, R.id.text_code_error).length() > 0);
        assertEquals("Wrong verification code", text(verify, R.id.text_code_error));
        // The real code verifies the account and finishes the screen with the success toast.
        view.getEditText().setText(code);
        await(() -> verify.isFinishing());
        assertEquals(verify.getString(R.string.login_code_verified_succcess), toast());

        // Pressing sign-in again on the first login screen reuses the fields typed earlier and now
        // signs in.
        login.findViewById(R.id.layout_login).performClick();
        await(() -> login.isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("bo@example.com", AccountManager.getInstance().getUserInfo().email);
    }

    /** B2: a new account is created and signed in; the same e-mail again gets the "account exists" dialog. */
    @Test
    public void register() throws Exception {
        signUp("cy@example.com");
        assertTrue(AccountManager.getInstance().isLoggedIn());
        // The saved uid must equal the server account's, which shows that the app stored this
        // sign-up's answer.
        assertEquals(server.account("cy@example.com").uid, AccountManager.getInstance().getUserInfo().uid);
        Activity reg = main(RegisterActivity.class);
        type(reg, R.id.text_email, "cy@example.com");
        type(reg, R.id.text_password, "secret1");
        reg.findViewById(R.id.layout_login).performClick();
        // Registering an e-mail that already exists shows a dialog instead of making a second
        // account.
        await(() -> dialog().contains(reg.getString(R.string.account_exists_login_tip)));
        assertTrue(dialog().contains(reg.getString(R.string.account_exists_login_tip)));
    }

    static Activity main(Class<? extends Activity> type) throws Exception {
        return Screens.open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Hands the activity's last request for a result the answer RESULT_OK with data. */
    static Intent answer(Activity a, Intent data) {
        // Takes the next pending request for a result and feeds RESULT_OK with the data back to
        // the activity. It then idles so the result's work runs. It fails if nothing was
        // requested.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }

    /** A picture file as the gallery would hand it back. */
    static Uri picture() throws Exception {
        // A real 64x64 PNG in the cache directory, so code that decodes the picked file gets a
        // valid image.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return Uri.fromFile(f);
    }

    /** Opens the crop screen, waits for the picture to load and confirms the crop. */
    static Activity crop(Intent intent) throws Exception {
        Activity clip = Screens.open(intent);
        ClipViewLayout view = clip.findViewById(R.id.clipViewLayout);
        // clip is polled until it is non-null, meaning the picture has loaded, before the crop is
        // confirmed.
        await(() -> view.clip() != null);
        clip.findViewById(R.id.tv_confirm).performClick();
        return clip;
    }

    /** B3 and B7: Google sign-in, account deletion by e-mail code, then the unlinked Google sign-in's dialog. */
    @Test
    public void googleSignInAndDeleteAccount() throws Exception {
        // The property names the account the sign-in yields. The result Intent passed below is
        // empty, yet the asserted e-mail matches this property.
        System.setProperty("geo.signin.account", "gu@example.com");
        Activity start = main(NewLoginActivity.class);
        start.findViewById(R.id.image_google).performClick();
        answer(start, new Intent());
        await(() -> start.isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        assertEquals("gu@example.com", AccountManager.getInstance().getUserInfo().email);
        drain();

        Activity settings = main(AccountSettingsActivity.class);
        settings.findViewById(R.id.layout_delete_account).performClick();
        Intent ask = next();
        // Deletion goes through the code screen with DELETE_ACCOUNT set, so a verified code leads
        // to the delete screen instead of a sign-in.
        assertTrue(ask.getBooleanExtra("DELETE_ACCOUNT", false));
        Activity verify = Screens.open(ask);
        await(() -> server.lastCaptcha("gu@example.com") != null);
        ((VerificationCodeView) verify.findViewById(R.id.code_view)).getEditText().setText(server.lastCaptcha("gu@example.com"));
        Activity delete = Screens.open(next());
        assertEquals(delete.getString(R.string.delete_account_title), text(delete, R.id.text_title));
        delete.findViewById(R.id.text_ok).performClick();
        // The server drops the account first, then the app signs out; by then the title shows the
        // success text.
        await(() -> server.account("gu@example.com") == null);
        await(() -> !AccountManager.getInstance().isLoggedIn());
        assertEquals(delete.getString(R.string.delete_account_success_title), text(delete, R.id.text_title));
        assertTrue(!AccountManager.getInstance().isLoggedIn());

        Activity again = main(NewLoginActivity.class);
        again.findViewById(R.id.image_google).performClick();
        answer(again, new Intent());
        // Signing in again as the deleted account shows the unlinked-account dialog instead of
        // signing in.
        await(() -> dialog().contains(again.getString(R.string.login_third_unbind)));
        assertTrue(dialog().contains(again.getString(R.string.login_third_unbind)));
    }

    /** B4 and B5: a guest signs in, then binds an e-mail (GuestRegisterActivity). */
    @Test
    public void guestSignInAndBind() throws Exception {
        Activity guest = main(GuestLoginActivity.class);
        guest.findViewById(R.id.layout_guest).performClick();
        await(() -> guest.isFinishing());
        assertTrue(AccountManager.getInstance().isLoggedIn());
        // A guest session reports hasNoWsUid as true; binding an e-mail below turns it false.
        assertTrue(AccountManager.getInstance().hasNoWsUid());
        drain();

        Activity bind = main(GuestRegisterActivity.class);
        type(bind, R.id.text_email, "gi@example.com");
        type(bind, R.id.text_password, "secret1");
        bind.findViewById(R.id.layout_login).performClick();
        await(() -> bind.isFinishing());
        // Binding keeps the guest's uid: the server account made for the e-mail carries the uid
        // the app already holds.
        assertEquals(AccountManager.getInstance().getUserInfo().uid, server.account("gi@example.com").uid);
        assertTrue(!AccountManager.getInstance().hasNoWsUid());
    }

    /** B8: the name step sends the name and the public key; the avatar step picks, crops and sends a picture. */
    @Test
    public void nameAndAvatarSteps() throws Exception {
        signUp("na@example.com");
        Activity name = main(AccountNameActivity.class);
        ((TextView) name.findViewById(R.id.text_name)).setText("Nadia");
        name.findViewById(R.id.button_ok).performClick();
        await(() -> name.isFinishing());
        StubServer.Account a = server.account("na@example.com");
        assertEquals("Nadia", a.username);
        // The name step also uploads CipherManager's public key, which is compared with what the
        // server stored.
        assertEquals(CipherManager.getInstance().getPublicKey(), a.public_key);
        drain();

        Activity avatar = main(AccountAvatarActivity.class);
        avatar.findViewById(R.id.layout_avatar_add).performClick();
        avatar.findViewById(R.id.btn_photo).performClick();
        // The first answer returns the picked picture, and the avatar screen then asks the crop
        // screen for a result. peek leaves that request queued, so the second answer can reply to
        // it with the crop's result intent.
        answer(avatar, new Intent().setData(picture()));
        Activity clip = crop(shadowOf(avatar).peekNextStartedActivityForResult().intent);
        answer(avatar, shadowOf(clip).getResultIntent());
        avatar.findViewById(R.id.button_ok).performClick();
        await(() -> avatar.isFinishing());
        // A length above 10 only shows that some encoded picture reached the server.
        assertTrue(a.avatar.length() > 10);
    }

    /** B9: rename, password page, membership page and an avatar picked, cropped and uploaded. */
    @Test
    public void accountSettings() throws Exception {
        signUp("ra@example.com");
        StubServer.Account a = server.account("ra@example.com");
        // A server account with membership, a day left and a SKU name lets the test see the app's
        // refresh through isMember and the name on the membership page.
        a.user_type = 1;
        a.expire = System.currentTimeMillis() + 86_400_000L;
        a.sku_name = "Yearly";
        Activity settings = main(AccountSettingsActivity.class);
        settings.findViewById(R.id.layout_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_text)).setText(" Rae ");
        // The name was typed with surrounding spaces; the server and the settings screen both end
        // up with it trimmed.
        edit.findViewById(R.id.tv_confirm).performClick();
        await(() -> AccountManager.getInstance().isMember());
        assertEquals("Rae", a.username);
        assertEquals("Rae", text(settings, R.id.text_name));

        settings.findViewById(R.id.layout_password).performClick();
        // The password page is a web screen whose URL ends with the URL-encoded e-mail, @ written
        // as %40.
        assertTrue(next().getStringExtra("KEY_WEB_URL").endsWith("email=ra%40example.com"));
        settings.findViewById(R.id.layout_membership).performClick();
        Activity membership = Screens.open(next());
        await(() -> text(membership, R.id.text_membership_type).equals("Yearly"));
        assertEquals("Yearly", text(membership, R.id.text_membership_type));

        settings.findViewById(R.id.layout_number).performClick();
        settings.findViewById(R.id.btn_photo).performClick();
        answer(settings, new Intent().setData(picture()));
        Intent crop = shadowOf(settings).peekNextStartedActivityForResult().intent;
        // KEY_UPLOAD makes the crop screen upload the picture itself. Settings need not be
        // answered, so the test only waits for the crop screen to finish.
        assertTrue(crop.getBooleanExtra("KEY_UPLOAD", false));
        Activity clip = crop(crop);
        await(() -> clip.isFinishing());
        assertTrue(a.avatar.length() > 10);
    }

    /** B13 and B10: the settings tab shares a location link through the chooser, then logs out. */
    @Test
    public void shareLinkAndLogOut() throws Exception {
        signUp("lo@example.com");
        // A plain AppCompatActivity hosts CommonSettingsFragment, and commitNow makes its views
        // findable at once.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CommonSettingsFragment()).commitNow();
        host.findViewById(R.id.layout_share_location).performClick();
        // The share dialog starts on the 15-minute option, which matches minutes=15 in the link
        // below.
        assertEquals(host.getString(R.string.label_15_mins), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_share_time)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShare).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT. Its EXTRA_TEXT is the link,
        // which ends with the uid and the minutes.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.endsWith("/share/" + server.account("lo@example.com").uid + "?minutes=15"));

        host.findViewById(R.id.layout_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(NewLoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(!AccountManager.getInstance().isLoggedIn());
    }

    /** B11: feedback with the log attached goes through the OSS stand-in to the server. */
    @Test
    public void feedbackWithLog() throws Exception {
        // Points the file upload endpoint at the test server, so the attachment can be found
        // through server.file by bucket and path.
        System.setProperty("geo.oss.endpoint", server.baseUrl());
        signUp("fe@example.com");
        KLog.getLogDir().mkdirs();
        // Writes the day's log file so there is a log to attach.
        Files.writeString(KLog.getLogFile().toPath(), "log line\n");
        Activity feedback = main(FeedbackActivity.class);
        ((TextView) feedback.findViewById(R.id.text_email)).setText("fe@example.com");
        ((TextView) feedback.findViewById(R.id.edit_content)).setText("The map is slow");
        feedback.findViewById(R.id.button_send).performClick();
        await(() -> feedback.isFinishing());
        JsonObject sent = server.feedback().get(0).getAsJsonObject();
        assertEquals("The map is slow", sent.get("contents").getAsString());
        JsonObject file = sent.getAsJsonArray("attachment").get(0).getAsJsonObject();
        assertNotNull(server.file(file.get("bucket").getAsString() + "/" + file.get("path").getAsString()));
    }

    /** B12: About's links and log export, Help's pages, each web screen loading its page. */
    @Test
    public void aboutAndHelp() throws Exception {
        KLog.getLogDir().mkdirs();
        Files.writeString(KLog.getLogFile().toPath(), "log line\n");
        Activity about = main(AboutActivity.class);
        clickSpan(about.findViewById(R.id.about_text_3));
        Activity web = Screens.open(next());
        assertEquals("https://www.vendor.example/privacy.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // A long press on the version copies the day's log into Downloads/log_folder under the
        // same file name.
        about.findViewById(R.id.about_version).performLongClick();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "log_folder/" + KLog.getLogFile().getName());
        await(copy::exists);
        assertTrue(copy.exists());

        Activity help = main(HelpActivity.class);
        help.findViewById(R.id.layout_install).performClick();
        Activity page = Screens.open(next());
        assertEquals("https://help.example/install-and-register.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * Builds the HTTP 400 HttpException Retrofit raises for a JSON body with the given code and
     * msg, so ApiErrorHandler can be called directly.
     */
    static Throwable refused(int code, String msg) {
        return new HttpException(Response.error(400, ResponseBody.create(MediaType.parse("application/json"),
                "{\"code\":" + code + ",\"msg\":\"" + msg + "\"}")));
    }

    /** A3: a stale token (140013) signs out to NewLoginActivity; 10109 to LoginActivity; other codes and a failed connection are toasted. */
    @Test
    public void serverErrorCodes() throws Exception {
        signUp("er@example.com");
        // With an invalid token, the membership screen's request is refused. The app signs out and
        // opens NewLoginActivity.
        AuthHeaderProvider.INSTANCE.setAccessToken("stale");
        main(AccountMembershipActivity.class);
        assertEquals(NewLoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(!AccountManager.getInstance().isLoggedIn());

        signUp("er2@example.com");
        // For 10109, handleError returns an error with code 4000, signs out and starts
        // LoginActivity with OTHER_LOGIN set.
        assertEquals(4000, ApiErrorHandler.INSTANCE.handleError(refused(10109, "Signed in elsewhere")).code);
        Intent other = next();
        assertEquals(LoginActivity.class.getName(), other.getComponent().getClassName());
        assertTrue(other.getBooleanExtra("OTHER_LOGIN", false));
        assertTrue(!AccountManager.getInstance().isLoggedIn());

        // Called directly with 140013, handleError keeps that code and toasts the message. The
        // null read below shows that no screen was started.
        assertEquals(140013, ApiErrorHandler.INSTANCE.handleError(refused(140013, "Token invalid")).code);
        await(() -> "Token invalid".equals(toast()));
        assertEquals("Token invalid", toast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A failed connection is toasted once, by the error callback.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        // The port taken above lets the server restart on the address the app already uses. The
        // toast count before the stop is compared with the count afterwards to show exactly one
        // toast.
        int shown = ShadowToast.shownToastCount();
        server.stop();
        main(AccountMembershipActivity.class);
        await(() -> ShadowToast.shownToastCount() > shown);
        // An always-false await idles for the full limit of about 5 s, giving any late or repeated
        // error toast time to appear before the count is checked.
        server.start(port);
        await(() -> false);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertTrue(toast(), toast().startsWith("Failed to connect"));
    }

    /** Refusals: empty or malformed sign-in fields send nothing; a wrong deletion code keeps the account; a blank rename is dropped. */
    @Test
    public void refusals() throws Exception {
        Activity login = main(LoginActivity.class);
        // With both fields empty, each field gets its own inline error.
        login.findViewById(R.id.layout_login).performClick();
        assertEquals(login.getString(R.string.email_empty), text(login, R.id.text_email_error));
        assertEquals(login.getString(R.string.password_empty), text(login, R.id.text_password_error));
        type(login, R.id.text_email, "no-at-sign");
        type(login, R.id.text_password, "secret1");
        login.findViewById(R.id.layout_login).performClick();
        // A malformed e-mail is reported by toast, and the progress bar stays GONE, so no request
        // was started.
        assertEquals(login.getString(R.string.login_email_error), toast());
        assertEquals(View.GONE, login.findViewById(R.id.progress_bar).getVisibility());

        signUp("wr@example.com");
        // Opened directly with a code the server refuses, the delete screen shows the failure
        // title and the user stays signed in.
        Activity delete = Screens.open(new Intent(login, DeleteAccountActivity.class).putExtra("KEY_CODE", "000000"));
        delete.findViewById(R.id.text_ok).performClick();
        await(() -> text(delete, R.id.text_title).equals(delete.getString(R.string.delete_account_fail_title)));
        assertEquals(delete.getString(R.string.delete_account_fail_title), text(delete, R.id.text_title));
        assertTrue(AccountManager.getInstance().isLoggedIn());

        server.account("wr@example.com").username = "Wren";
        Activity settings = main(AccountSettingsActivity.class);
        settings.findViewById(R.id.layout_name).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_text)).setText("   ");
        // A name of spaces only is confirmed. After the full wait the server still holds the old
        // name.
        edit.findViewById(R.id.tv_confirm).performClick();
        await(() -> false);
        assertEquals("Wren", server.account("wr@example.com").username);
    }
}
