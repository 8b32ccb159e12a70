/*
 * Routes every log call to one shared StartModule set by init. Each method is synchronized on the
 * class, so messages from different threads are passed on one at a time. init must run before any
 * log call, since sm starts as null.
 */
package kz.dorrelio.clientloader;

public class GlobalLogger {
    static StartModule sm;

    public static void init(StartModule sm) {
        GlobalLogger.sm = sm;
    }

    public synchronized static void log(String val) {
        sm.log(val);
    }

    /**
     * A null object is logged as the text "null".
     */
    public synchronized static void log(Object obj) {
        sm.log(obj == null ? "null" : obj.toString());
    }

    public synchronized static void log(int b) {
        sm.log(b);
    }

    public synchronized static void logStackTrace(Throwable ex) {
        sm.logStackTrace(ex);
    }
}
