// Stand-in for the platform's configuration reader: settings come from the JVM's system
// properties (-Dkey=value), as the platform reads them from its configuration centre.
package kd.bos.util;

public final class ConfigurationUtil {
    private ConfigurationUtil() {
    }

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static Integer getInteger(String key) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String v = System.getProperty(key);
        return v == null || v.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(v.trim());
    }
}
