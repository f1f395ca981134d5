/*
 * Logger whose threshold defaults to Log.INFO or is set through the constructor. isLoggable
 * ignores the tag and accepts a level at or above the threshold: with the default INFO, WARN and
 * ERROR pass while DEBUG and VERBOSE do not. The two-argument level methods delegate to
 * three-argument overloads with a null throwable, and each of those only evaluates isLoggable for
 * its fixed level and writes nothing.
 */
package app.support;

import android.util.Log;

public class LevelLogger implements Logger {

    private int level;

    public LevelLogger() {
        level = Log.INFO;
    }

    public LevelLogger(int level) {
        this.level = level;
    }

    @Override
    public boolean isLoggable(String tag, int level) {
        return this.level <= level;
    }

    @Override
    public void log(int level, String tag, String message) {
        log(level, tag, message, false);
    }

    /**
     * With start true nothing is evaluated; with false the level check runs and its result is
     * discarded.
     */
    public void log(int level, String tag, String message, boolean start) {
        if (!start) {
            isLoggable(tag, level);
        }
    }

    @Override
    public void info(String tag, String message) {
        info(tag, message, null);
    }

    @Override
    public void error(String tag, String message) {
        error(tag, message, null);
    }

    @Override
    public void verbose(String tag, String message) {
        verbose(tag, message, null);
    }

    @Override
    public void debug(String tag, String message) {
        debug(tag, message, null);
    }

    @Override
    public void warn(String tag, String message) {
        warn(tag, message, null);
    }


    @Override
    public void warn(String tag, String message, Throwable throwable) {
        isLoggable(tag, Log.WARN);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        isLoggable(tag, Log.ERROR);
    }

    public void verbose(String tag, String message, Throwable throwable) {
        isLoggable(tag, Log.VERBOSE);
    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {
        isLoggable(tag, Log.DEBUG);
    }

    public void info(String tag, String message, Throwable throwable) {
        isLoggable(tag, Log.INFO);
    }


}
