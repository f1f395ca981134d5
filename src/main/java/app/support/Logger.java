/*
 * A logger with a level threshold, as LevelLogger implements it: isLoggable says whether a level
 * passes, and each method logs at its own level.
 */
package app.support;

public interface Logger {

    boolean isLoggable(String tag, int level);

    void log(int level, String tag, String message);

    void info(String tag, String message);

    void error(String tag, String message);

    void verbose(String tag, String message);

    void debug(String tag, String message);

    void warn(String tag, String message);

    void warn(String tag, String message, Throwable throwable);

    void error(String tag, String message, Throwable throwable);

    void debug(String tag, String message, Throwable throwable);
}
