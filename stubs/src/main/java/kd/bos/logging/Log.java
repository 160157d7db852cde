// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    default void error(Throwable e) {
        error(String.valueOf(e), e);
    }

    void debug(String message, Object... args);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
