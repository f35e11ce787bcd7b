/*
 * Splits a message into pieces of at most 4000 characters and sends each piece to android.util.Log
 * at a numeric priority.
 */
package app.log;

import android.util.Log;

import androidx.annotation.NonNull;

public abstract class ChunkedLogger {
    public static void printChunked(int type, @NonNull String tag, @NonNull String msg) {
        final int MAX_LENGTH = 4000;

        int msgLength = msg.length();
        // Example: a 9000-character message gives chunkCount 2. The loop prints [0,4000) and
        // [4000,8000), and [8000,9000) is printed after the loop. A message of exactly 8000
        // characters ends with an empty piece.
        int chunkCount = msgLength / MAX_LENGTH;

        if (chunkCount > 0) {
            int start = 0;
            int end = 0;
            for (int i = 0; i < chunkCount; i++) {
                end = start + MAX_LENGTH;
                printLine(type, tag, msg.substring(start, end));
                start = end;
            }
            //剩余的字符串
            printLine(type, tag, msg.substring(start, msgLength));
        } else {
            // Messages shorter than 4000 characters, including empty ones, are printed as one
            // line.
            printLine(type, tag, msg);
        }
    }

    // type: 1 verbose, 2 debug, 3 info, 4 warn, 5 error, 6 assert
    private static void printLine(int type, String tag, String msg) {
        // A type outside 1 to 6 matches no case and prints nothing.
        switch (type) {
            case 1:
                Log.v(tag, msg);
                break;
            case 2:
                Log.d(tag, msg);
                break;
            case 3:
                Log.i(tag, msg);
                break;
            case 4:
                Log.w(tag, msg);
                break;
            case 5:
                Log.e(tag, msg);
                break;
            case 6:
                Log.wtf(tag, msg);
                break;
        }
    }
}
