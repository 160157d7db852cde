// Stand-in for the HR library's extension proxy factory: the extensions of an extension point are
// the classes named in the resource extensions/<extension point>.properties.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extension.ExtensionFactory;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        List<T> extensions = new ArrayList<>(ExtensionFactory.getExtensionFacotry(type).getExtensions(extPointName).values());
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }
}
