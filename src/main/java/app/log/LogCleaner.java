/*
 * Deletes files in the log directory whose last-modified time is more than four days from now, and
 * logs each delete result through KLog.
 */
package app.log;

import java.io.File;

public abstract class LogCleaner {
    /**
     * 4*24*60*60*1000 = 345,600,000 ms, which fits in an int.
     */
    private static final int SPAN_FOUR_DAY = 4 * 24 * 60 * 60 * 1000;

    public static void cleanOldLogs() {
        File file = KLog.getLogDir();
        File[] files = file.listFiles();
        if (files != null && files.length > 0) {
            deleteExpired(files);
        }
    }

    private static void deleteExpired(File[] files) {
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Because of abs, files stamped more than four days in the future are deleted too. A
            // lastModified of 0 also counts as expired.
            if (Math.abs(now - file.lastModified()) > SPAN_FOUR_DAY) {
                boolean ret = file.delete();
                KLog.info("delete " + file.getName() + " " + ret);
            }
        }
    }
}
