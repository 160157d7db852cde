// Stand-in for the HR library's extension proxy: calls the extensions registered for an extension
// point, or the default plug-in when none is registered.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions;

    public HRPluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    /** Calls the registered extensions in place of the default plug-in, or the default alone. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (extensions.isEmpty()) {
            results.add(call.apply(defaultPlugin));
        } else {
            for (T extension : extensions) {
                results.add(call.apply(extension));
            }
        }
        return results;
    }

    /** Calls the default plug-in, then every registered extension, before the caller's own logic. */
    public <R> List<R> callBefore(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        results.add(call.apply(defaultPlugin));
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }
}
