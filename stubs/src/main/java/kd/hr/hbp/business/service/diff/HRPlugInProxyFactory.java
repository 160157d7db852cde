// Stand-in for the HR library's extension proxy factory: extensions are registered per extension
// point name for the host run (the host clears them on reset).
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public final class HRPlugInProxyFactory {
    private static final Map<String, List<Object>> EXTENSIONS = new LinkedHashMap<>();

    static {
        Host.onReset(EXTENSIONS::clear);
    }

    private HRPlugInProxyFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> extensions = new ArrayList<>();
        for (Object e : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            extensions.add((T) e);
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }

    /** Host: registers an extension for an extension point. */
    public static void register(String extPointName, Object extension) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(extension);
    }
}
