/*
 * Provides logging overloads whose bodies are empty, so every call has no effect.
 */
package app.pool;

public final class PoolLogger {
    public static void log() {
    }

    public static void log(String str) {
    }

    public static void log(String str, Object obj) {
    }

    public static void log(String str, Object obj, Object obj2, Object obj3) {
    }
}
