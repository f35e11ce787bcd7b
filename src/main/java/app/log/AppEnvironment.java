/*
 * Static helpers that expose the application Context, locale codes derived from the default
 * Locale, the app's version name and a main-thread check. Both locale helpers test the language in
 * the same fixed order and fall back to English.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cydalin.geo.common.CommonApplication;

import java.util.Locale;

public abstract class AppEnvironment {
    public static Context getContext() {
        // KLog.getLogDir dereferences this result, so the application instance must exist before
        // anything is logged to file.
        return CommonApplication.getInstance();
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleTag() {
        String result = "en-us";
        // The checks use contains in a fixed order and the first match wins. Any language not
        // listed, such as "ru", keeps "en-us".
        if (getLanguage2().contains("de")) {
            result = "de-de";
        } else if (getLanguage2().contains("pt")) {
            result = "pt-br";
        } else if (getLanguage2().contains("es")) {
            result = "es-es";
        } else if (getLanguage2().contains("fr")) {
            result = "fr-fr";
        } else if (getLanguage2().contains("it")) {
            result = "it-it";
        } else if (getLanguage2().contains("ja")) {
            result = "ja-jp";
        } else if (getLanguage2().contains("ko")) {
            result = "ko-kr";
        } else if (getLanguage2().contains("zh")) {
            // Chinese maps to zh-cn only when the country contains "CN". Any other country,
            // including an empty one, gives zh-tw.
            if (Locale.getDefault().getCountry().contains("CN"))
                result = "zh-cn";
            else
                result = "zh-tw";
        }
        return result;
    }

    /**
     * Follows the same order as getLocaleTag but returns shorter codes. Japanese yields "jp"
     * rather than "ja", and Portuguese keeps "pt-br".
     */
    public static String getLanguageCode() {
        String result = "en";
        if (getLanguage2().contains("de")) {
            result = "de";
        } else if (getLanguage2().contains("pt")) {
            result = "pt-br";
        } else if (getLanguage2().contains("es")) {
            result = "es";
        } else if (getLanguage2().contains("fr")) {
            result = "fr";
        } else if (getLanguage2().contains("it")) {
            result = "it";
        } else if (getLanguage2().contains("ja")) {
            result = "jp";
        } else if (getLanguage2().contains("ko")) {
            result = "ko";
        } else if (getLanguage2().contains("zh")) {
            if (Locale.getDefault().getCountry().contains("CN"))
                result = "zh";
            else
                result = "zh-tw";
        }
        return result;
    }

    /**
     * 获取版本号
     *
     * @param context 上下文
     */
    public static String getVersionName(Context context) {
        try {
            // Reads the version of this app's own package. On NameNotFoundException it logs the
            // error through KLog and returns an empty string.
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            KLog.error("exception:" + e.toString());
        }
        return "";
    }

    public static boolean isMainThread() {
        // True only on the thread that owns the main Looper.
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

}
