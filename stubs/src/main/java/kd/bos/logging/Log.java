// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void debug(String message, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    /** Logs an exception as an error. */
    default void error(Throwable t) {
        error(String.valueOf(t));
    }
}
