// Stand-in for the HR library's extension proxy: a call goes to every extension registered for
// the extension point, or to the product's default implementation when there is none.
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

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : extensions.isEmpty() ? List.of(defaultPlugin) : extensions) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
