/*
 * Forwards every call to Timber at the level its name picks: log, d and debug go to Timber.d,
 * trace to Timber.v, info to Timber.i, warn to Timber.w and error to Timber.e. Message forms hand
 * the format string and arguments to Timber unchanged, so formatting and tagging follow the Timber
 * trees that are planted.
 */
package logging.core;

import timber.log.Timber;

/**
 * The app's logging facade: every call goes to Timber.
 */
public final class Logger {
    /**
     * Private, so the class serves only as a holder of static methods.
     */
    private Logger() {
    }

    public static void log(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void log(Throwable t) {
        Timber.d(t);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void d(Throwable t) {
        Timber.d(t);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void debug(Throwable t) {
        Timber.d(t);
    }

    /**
     * The only method that logs at verbose level.
     */
    public static void trace(Throwable t) {
        Timber.v(t);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void warn(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void warn(Throwable t) {
        Timber.w(t);
    }

    public static void warn(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }

    public static void error(Throwable t, String message, Object... args) {
        Timber.e(t, message, args);
    }
    public static void d(Throwable t, String message, Object... args) {
        Timber.d(t, message, args);
    }
}
