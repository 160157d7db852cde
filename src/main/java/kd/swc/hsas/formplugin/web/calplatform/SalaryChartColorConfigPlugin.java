/*
 * Colour picker: each clickable control's key is a colour code. A click returns that code to the
 * parent form as color, among this form's custom parameters, and then closes the form.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class SalaryChartColorConfigPlugin extends AbstractFormPlugin {

    private static String[] colorKeys = {"#40a9ff", "#45dad1", "#73d13d", "#ffa940", "#f57582", "#9f69e2", "#6682f5",
        "#ffc53d", "#f273b5"};

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(colorKeys);
    }

    @Override
    public void click(final EventObject evt) {
        Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // The prefix check keeps clicks on controls whose key isn't a colour from returning
        // anything.
        if (key.startsWith("#")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("color", key);
            this.getView().setReturnData(customParams);
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }
}
