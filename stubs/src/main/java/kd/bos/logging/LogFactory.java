// Stand-in for the platform's log factory: errors go to standard error, other levels are dropped.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        // Info, warn and debug messages are dropped here and both enabled checks give false,
        // unlike the platform's configured logger.
        return new Log() {
            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
            }

            @Override
            public void error(String message, Object... args) {
                System.err.println("ERROR " + name + ": " + message);
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        ((Throwable) a).printStackTrace();
                    }
                }
            }

            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public boolean isDebugEnabled() {
                return false;
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }
        };
    }
}
