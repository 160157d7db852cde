// Stand-in for the HR library's extension proxy factory: the extensions of an extension point are
// the classes named in the resource extensions/<extension point>.properties, then those registered
// for the extension point, which stay until they are removed.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extension.ExtensionFactory;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> extensions = new ArrayList<>(ExtensionFactory.getExtensionFacotry(type).getExtensions(extPointName).values());
        for (Object e : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            extensions.add(type.cast(e));
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }

    private static final Map<String, List<Object>> EXTENSIONS = new LinkedHashMap<>();

    /** Host: registers an extension for an extension point. */
    public static void register(String extPointName, Object extension) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(extension);
    }

    /** Host: removes the extensions of an extension point. */
    public static void unregister(String extPointName) {
        EXTENSIONS.remove(extPointName);
    }
}
