/*
 * Static logger that prefixes each message with the calling file, line and method. It prints to
 * logcat through ChunkedLogger and appends to a per-day text file in the cache directory. Every
 * public level method routes to print, which gets the tag, body and header from buildCallerHeader.
 * File writes are queued on a single-thread executor, so lines are appended in call order off the
 * caller's thread. setConfig and setWriteToFile change static flags that are read on every call.
 */
package app.log;

import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *
 * 日志管理类，对常用日志方法进行封装
 */
public abstract class KLog {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * 设置是否使用默认的tag
     */
    private static boolean useDefaultTag = true;
    //设置类的自定义tag
    private static String globalTag;

    //设置是否运行打印
    private static boolean allowLog = true;
    //开启写入文件
    private static boolean writeToFile = true;

    /**
     * One thread with an unbounded queue: appends run one at a time in submission order, and the
     * queue never rejects a task.
     */
    private static ExecutorService executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());

    /**
     * 设置log 的配置信息
     *
     * @param isAllowLog 是否打印log true false
     * @param globalTag  log 的tag header
     */
    public static void setConfig(boolean isAllowLog, String globalTag) {
        KLog.allowLog = isAllowLog;
        KLog.globalTag = globalTag;
        // A null or empty globalTag switches back to the default "KLog" tag.
        useDefaultTag = TextUtils.isEmpty(globalTag);
    }

    public static void debug(String msg, Object... args) {
        // With no args and a non-empty msg, msg is logged with no tag. Otherwise msg becomes the
        // tag and args the content: debug("Net", a, b) logs a and b under Net. An empty msg with
        // no args logs "null".
        if (args.length == 0 && !TextUtils.isEmpty(msg)) {
            print(2, null, msg);
        } else {
            print(2, msg, args);
        }
    }

    /**
     * A call with a single String argument, such as debug("x"), resolves to this overload, because
     * Java chooses fixed-arity methods before varargs ones.
     */
    public static void debug(Object object) {
        print(2, null, object);
    }

    public static void warn(String msg, Object... args) {
        if (args.length == 0 && !TextUtils.isEmpty(msg)) {
            print(4, null, msg);
        } else {
            print(4, msg, args);
        }
    }

    public static void warn(Object object) {
        print(4, null, object);
    }

    public static void info(String msg, Object... args) {
        if (args.length == 0 && !TextUtils.isEmpty(msg)) {
            print(3, null, msg);
        } else {
            print(3, msg, args);
        }
    }

    public static void info(Object object) {
        print(3, null, object);
    }

    public static void error(String msg, Object... args) {
        if (args.length == 0 && !TextUtils.isEmpty(msg)) {
            print(5, null, msg);
        } else {
            print(5, msg, args);
        }
    }

    public static void error(Object object) {
        print(5, null, object);
    }

    public static void verbose(String msg, Object... args) {
        if (args.length == 0 && !TextUtils.isEmpty(msg)) {
            print(1, null, msg);
        } else {
            print(1, msg, args);
        }
    }

    public static void verbose(Object object) {
        print(1, null, object);
    }

    public static void ignoredClassLog(Class clazz, Object... objects) {
        // no-op
    }

    public static void setWriteToFile(boolean enable) {
        writeToFile = enable;
    }

    // logType: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 assert
    private static void print(int logType, String tag, Object... objects) {//指定控制台打印log
        // When both outputs are off, it returns before the costly stack-trace lookup.
        if (!allowLog && !writeToFile) return;

        // Index 5 skips the logger's own frames. The caller therefore must reach print through
        // exactly one level method, or the header names the wrong caller.
        String[] contents = buildCallerHeader(5, tag, objects);

        String headString = contents[2];
        String loggerTag = contents[0];
        String msg = contents[1];

        // Verbose (1) goes to logcat only. Levels 2 to 6 go to logcat and to the file, and any
        // other type is dropped.
        if (allowLog) {
            switch (logType) {
                case 1:
                    ChunkedLogger.printChunked(logType, loggerTag, headString + msg);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    ChunkedLogger.printChunked(logType, loggerTag, headString + msg);
                    writeToFile(loggerTag + headString + msg);
                    break;
            }
        } else {
            // With logcat off, the file still records levels 2 to 6 but never verbose.
            if (writeToFile) {
                switch (logType) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        writeToFile(loggerTag + headString + msg);
                        break;
                }
            }
        }

    }

    private static void writeToFile(final Object object) {
        if (!writeToFile) return;

        // The directory, date and time are computed on the caller's thread, so a queued line lands
        // in the file for the day it was logged.
        File file = getLogDir();
        if (!file.exists()) {
            file.mkdirs();
        }
        String date = formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        String fileName = date + ".txt";
        File logFile = new File(file, fileName);
        // A line is the time of day, a space, then tag, header and message with no separator.
        // Example: tag KLog and header "[ (Main.java:12)#onCreate ] " give "KLog[
        // (Main.java:12)#onCreate ] hello".
        String msg = formatDate(System.currentTimeMillis(), "HH:mm:ss") + " " + object.toString() + "\n";
        executor.execute(() -> writeLine(logFile, msg));
    }

    private static void writeLine(File file, String msg) {
        // Opens the file in append mode and closes it for each line. A failure is reported to
        // logcat only when allowLog is on.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(msg);
        } catch (IOException e) {
            if (allowLog) ChunkedLogger.printChunked(5, "KLog", "exception:" + e.toString());
        }
    }


    /**
     * Builds the path of today's file with the same naming as writeToFile, without creating the
     * file.
     */
    public static File getLogFile() {
        File file = getLogDir();
        String date = formatDate(System.currentTimeMillis(), "yyyy-MM-dd");
        String fileName = date + ".txt";
        return new File(file, fileName);
    }

    public static File getLogDir() {
        // Needs AppEnvironment's context to be available.
        return new File(AppEnvironment.getContext().getCacheDir().getAbsoluteFile() + "/log_folder");
    }



    /**
     * 格式化数据
     */
    private static String formatObjects(Object... objects) {
        // Zero objects give "null" and one object gives its toString. Two or more objects give one
        // Param line each after a leading newline: (a, null) becomes "\nParam[0] = a\nParam[1] =
        // null\n".
        String msg = "null";
        if (objects.length > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\n");
            for (int i = 0; i < objects.length; i++) {
                Object object = objects[i];
                if (object == null) {
                    stringBuilder.append("Param").append("[").append(i).append("]").append(" = ").append("null")
                            .append("\n");
                } else {
                    stringBuilder.append("Param").append("[").append(i).append("]").append(" = ").append(object
                            .toString()).append("\n");
                }
            }
            msg = stringBuilder.toString();
        } else if (objects.length == 1) {
            msg = objects[0] == null ? "null" : objects[0].toString();
        }
        return msg;
    }

    private static String formatDate(long millis, String format) {
        // A new formatter is built on each call, so threads share no SimpleDateFormat instance. It
        // uses the default locale and time zone.
        SimpleDateFormat date = new SimpleDateFormat(format);
        return date.format(millis);
    }

    /**
     * @param stackTraceIndex 堆栈的下标
     * @param tag             日志的tag
     * @param objects         输出的内容
     * @return 返回 tag、内容 和 输出头部带行号的字符串
     * 如：[ (Utils.java:17)#parseClassPackage ]
     */
    private static String[] buildCallerHeader(int stackTraceIndex, String tag, Object... objects) {
        StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[stackTraceIndex];
        String className = stackTrace.getFileName();
        String methodName = stackTrace.getMethodName();
        int lineNumber = stackTrace.getLineNumber();
        // A negative line number, meaning the line is unknown, is shown as 0.
        lineNumber = lineNumber < 0 ? 0 : lineNumber;

        if (tag == null) tag = "";

        // Tag rules in order: in default mode, an empty tag becomes "KLog" and any other tag is
        // kept. In global mode, a tag is prefixed as in "App-Net", and an empty tag becomes
        // globalTag alone.
        if (useDefaultTag && TextUtils.isEmpty(tag)) {
            //tag 为空 并且 默认tag可用 则使用 KLog 作为 tag
            tag = "KLog";
        } else if (!useDefaultTag && !TextUtils.isEmpty(tag)) {
            //全局tag不为空，并且标志位不默认tag
            tag = globalTag + "-" + tag;
        } else if (!useDefaultTag && TextUtils.isEmpty(tag)) {
            //tag为空，则直接使用globaltag
            tag = globalTag;
        }

        String msg = objects == null ? "Log with null object" : formatObjects(objects);
        // print reads the result back by index: tag first, message second, header third.
        return new String[]{tag, msg, "[ (" + className + ":" + lineNumber + ")#" + methodName + " ] "};
    }
}
