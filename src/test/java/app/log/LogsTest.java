/*
 * Robolectric tests of the logging helpers. A crash on a new thread must appear in KLog's day file
 * and still reach the default handler that was installed before CrashHandler. LogCleaner must
 * delete a file last modified five days ago and keep one from three days ago. waitForLog polls the
 * file instead of assuming a write has finished when KLog returns.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalin.geo.common.CommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** A2: KLog writes the day's log file, CrashHandler records a crash, LogCleaner drops old logs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CommonApplication.class)
public class LogsTest {

    /**
     * Polls up to 100 times at 50 ms, about 5 s, and returns the whole file once it contains the
     * text. A missing file counts as empty.
     */
    private static String waitForLog(String text) throws Exception {
        File log = KLog.getLogFile();
        for (int i = 0; i < 100; i++) {
            String content = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
            if (content.contains(text)) return content;
            Thread.sleep(50);
        }
        throw new AssertionError(text + " not in " + log);
    }

    @Test
    public void crashIsWrittenToTheDaysLogAndHandedOn() throws Exception {
        KLog.info("started");
        waitForLog("started");

        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // This handler is installed before CrashHandler.init so the test can check that
        // CrashHandler passes the exception on to it. The original handler is restored in finally
        // so later tests see the usual one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        CrashHandler.getInstance().init();
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(waitForLog("crash+java.lang.IllegalStateException: boom").contains("crash="));
        assertEquals("boom", handedOn.get().getMessage());
    }

    @Test
    public void cleanerRemovesLogsOlderThanFourDays() throws Exception {
        File dir = KLog.getLogDir();
        dir.mkdirs();
        File old = new File(dir, "old.txt");
        File recent = new File(dir, "recent.txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Five and three days old fall on either side of the four-day limit the test name gives.
        old.setLastModified(System.currentTimeMillis() - 5L * 24 * 60 * 60 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);

        LogCleaner.cleanOldLogs();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
