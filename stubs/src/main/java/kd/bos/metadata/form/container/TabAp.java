// Stand-in for the platform's tab metadata: its pages are its items.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp {
    private int tabStyle;
    private boolean showDropdownIcon;

    public void setTabStyle(int tabStyle) {
        this.tabStyle = tabStyle;
    }

    public void setShowDropdownIcon(boolean showDropdownIcon) {
        this.showDropdownIcon = showDropdownIcon;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("tabStyle", tabStyle);
        control.put("showDropdownIcon", showDropdownIcon);
        return control;
    }
}
