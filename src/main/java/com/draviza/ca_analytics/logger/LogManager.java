/*
 * Routes log messages to the Android console through a lazily created singleton: log and safeLog
 * pick a destination, logToConsole checks the localLogs switch and picks the level, and the
 * largeLog helpers write the text in 4000-character pieces. The SENTRY destination produces no
 * output here, while LOCAL and ALL both reach the console. localLogs defaults to true and changes
 * only through initializeLogs, so a change affects every later call on the shared instance. The
 * private encode helpers turn text into Base64, replace its padding with a one-letter marker and
 * put a prefix in front.
 */
package com.draviza.ca_analytics.logger;

import android.util.Base64;
import android.util.Log;

public class LogManager {
    /**
     * Charset used both to turn the input into bytes and to read the Base64 bytes back as text in
     * encode.
     */
    private static final String charsetName = "utf-8";
    /**
     * NO_WRAP keeps the Base64 output on one line with no line breaks.
     */
    private static int flags = Base64.NO_WRAP;
    private static String prefix = "z";
    private static String postfixA = "a";
    private static String postfixB = "b";
    private static String postfixC = "c";

    public enum LogLevel { DEBUG, WARNING, ERROR, INFO }
    public enum LogTo { LOCAL, SENTRY, ALL }

    /**
     * Shared instance, created on the first getInstance call and never reset by this class.
     */
    private static LogManager logManager = null;

    /**
     * When false, logToConsole drops every message, whatever its level or destination.
     */
    private boolean localLogs = true; // Configuration - default

    private LogManager() {
    }

    /**
     * Later calls return the same object, so settings from initializeLogs apply to every caller.
     */
    public static LogManager getInstance(){
        if( null == logManager ) {
            logManager = new LogManager();
        }
        return logManager;
    }

    // Initialize if Client provides it
    public void initializeLogs(boolean localLogs) {
        this.localLogs = localLogs;
    }

    public void log(String tag, String content) {
        // Shorthand that logs at DEBUG level to the console only.
        log(tag, content, LogLevel.DEBUG, LogTo.LOCAL);
    }

    public void log(String tag, String content, LogLevel logLevel, LogTo logTo) {
        // A null logTo throws NullPointerException at the switch.
        switch (logTo) {
            case SENTRY:
                break;
            case LOCAL:
                logToConsole(tag, content, logLevel);
                break;
            case ALL:
                logToConsole(tag, content, logLevel);
                break;
        }
    }

    /**
     * Joins message and content with " , " before logging; string concatenation turns a null part
     * into the text null, so a null content does not reach length() in the largeLog helpers.
     */
    public void safeLog(String tag, String message, String content, LogLevel logLevel, LogTo logTo) {
        switch (logTo) {
            case SENTRY:
                break;
            case LOCAL:
                logToConsole(tag, message + " , " + content, logLevel);
                break;
            case ALL:
                logToConsole(tag, message + " , " + content, logLevel);
                break;
        }
    }

    private void logToConsole(String tag, String content, LogLevel logLevel) {
        if ( localLogs ) {
            switch (logLevel) {
                case WARNING:
                    largeLogWarning(tag, content);
                    break;
                case ERROR:
                    largeLogError(tag, content);
                    break;
                case INFO:
                    largeLogInfo(tag, content);
                    break;
                case DEBUG:
                    largeLogDebug(tag, content);
                    break;
            }
        }
    }

    private void largeLogDebug(String tag, String content) {
        final int max_str_length = 4000;

        // Android's log truncates long entries, so text over 4000 characters is written as
        // successive 4000-character entries by recursing on the rest: 9000 characters give entries
        // of 4000, 4000 and 1000. Content must not be null, since length() is called on it.
        if (content.length() > max_str_length) {
            Log.d(tag, content.substring(0, max_str_length));
            largeLogDebug(tag, content.substring(max_str_length));
        } else {
            Log.d(tag, content);
        }
    }

    private void largeLogError(String tag, String content) {
        final int max_str_length = 4000;

        // Same splitting as largeLogDebug, written at error level.
        if (content.length() > max_str_length) {
            Log.e(tag, content.substring(0, max_str_length));
            largeLogError(tag, content.substring(max_str_length));
        } else {
            Log.e(tag, content);
        }
    }

    private void largeLogInfo(String tag, String content) {
        final int max_str_length = 4000;

        // Same splitting as largeLogDebug, written at info level.
        if (content.length() > max_str_length) {
            Log.i(tag, content.substring(0, max_str_length));
            largeLogInfo(tag, content.substring(max_str_length));
        } else {
            Log.i(tag, content);
        }
    }

    private void largeLogWarning(String tag, String content) {
        final int max_str_length = 4000;

        // Same splitting as largeLogDebug, written at warning level.
        if (content.length() > max_str_length) {
            Log.w(tag, content.substring(0, max_str_length));
            largeLogWarning(tag, content.substring(max_str_length));
        } else {
            Log.w(tag, content);
        }
    }

    /**
     * Returns an empty string if encoding throws, after printing the stack trace.
     */
    private String encode(String product) {
        try {
            String res = new String(Base64.encode(product.getBytes(charsetName), flags), charsetName);
            return myEncode(res);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String myEncode(String str) {
        if(str == null){
            return "";
        }
        int count = 0;
        // Strips the trailing '=' padding and counts it; Base64 output has at most two, so count
        // ends as 0, 1 or 2, and the length check stops the loop on an empty string.
        while(str.length() > 0 && str.charAt(str.length()-1)=='='){
            str = str.substring(0, str.length()-1);
            count ++;
        }
        // Example: "hi" encodes to "aGk=", one '=' is removed, postfixA is added and prefix goes
        // in front, giving "zaGka".
        if(count == 2) {
            str = str.concat(postfixB);
        } else {
            if(count == 1) {
                str = str.concat(postfixA);
            } else {
                str = str.concat(postfixC);
            }
        }
        return prefix.concat(str);
    }

    /**
     * Static, so it writes a warning under the fixed tag CALogManager without the singleton and
     * ignores the localLogs switch.
     */
    public static void printWarningMessage(String message) {
        Log.w("CALogManager", message);
    }
}
