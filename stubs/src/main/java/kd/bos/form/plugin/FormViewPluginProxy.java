// Stand-in for the platform's proxy that fires events on the plug-ins of a view.
package kd.bos.form.plugin;

import java.util.List;
import java.util.function.Consumer;

public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins;

    public FormViewPluginProxy(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            event.accept(p);
        }
    }
}
