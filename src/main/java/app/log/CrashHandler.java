/*
 * Process-wide uncaught-exception hook. init records the current default handler and installs this
 * singleton. Each crash is logged through KLog and then handed to the recorded handler.
 */
package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }



    private String stackTraceToString(Throwable throwable) {
        // Renders the whole stack trace into a string; any exception during rendering yields an
        // empty string.
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            throwable.printStackTrace(pw);
            return sw.toString();
        } catch (Exception e1) {
            return "";
        }
    }

    public void init() {
        // defaultHandler is assigned only here, so init must run before any crash reaches
        // uncaughtException.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        KLog.error("crash=" + stackTraceToString(e));
        KLog.error("crash+" + e.toString());
        defaultHandler.uncaughtException(t, e);
    }

}
