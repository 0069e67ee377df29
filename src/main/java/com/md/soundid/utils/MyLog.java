/*
 * Wraps android.util.Log with one process-wide threshold: each message goes out under the single
 * tag EPrint, with the caller's tag prefixed to the text. A message is written only when its level
 * is at or above the last value given to setLogLevel. The default NOTHING (255) is above every
 * level, so nothing is logged until the threshold is lowered.
 */
package com.md.soundid.utils;

import android.util.Log;

public class MyLog {

    public final static int ALL = 0;
    public final static int VERBOSE = 2;
    public final static int DEBUG = 3;
    public final static int INFO = 4;
    public final static int WARN = 5;
    public final static int ERROR = 6;
    public final static int NOTHING = 255;
    
    
    private static int m_logLevel=NOTHING;
    
    public static void setLogLevel(int level) {
        m_logLevel = level;
    }
    
    /**
     * The tag does not affect the result; e.g. at threshold INFO (4), DEBUG (3) is dropped and
     * WARN (5) passes.
     */
    public static boolean isLoggable(String tag, int level) {
        return level >= m_logLevel;
    }
    
    public static void v(String tag, String msg) {
        if (isLoggable(tag, VERBOSE)) {
            Log.v("EPrint", tag+": "+msg);
        }
    }
    
    public static void d(String tag, String msg) {
        if (isLoggable(tag, DEBUG)) {
            Log.d("EPrint", tag+": "+msg);
        }
    }
    
    public static void i(String tag, String msg) {
        if (isLoggable(tag, INFO)) {
            Log.i("EPrint", tag+": "+msg);
        }
    }
    
    public static void w(String tag, String msg) {
        if (isLoggable(tag, WARN)) {
            Log.w("EPrint", tag+": "+msg);
        }
    }
    
    public static void e(String tag, String msg) {
        if (isLoggable(tag, ERROR)) {
            Log.e("EPrint", tag+": "+msg);
        }
    }
    
    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, ERROR)) {
            Log.e("EPrint", tag+": "+msg, tr);
        }
    }

}
