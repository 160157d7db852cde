// Stand-in for the platform's flex panel (container) metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ControlAp {

    private final java.util.List<ControlAp> items = new java.util.ArrayList<>();
    private String alignContent;

    public java.util.List<ControlAp> getItems() {
        return items;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    /** The panel with its alignment and the metadata of its items. */
    @Override
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> map = super.createControl();
        if (alignContent != null) {
            map.put("alignContent", alignContent);
        }
        java.util.List<java.util.Map<String, Object>> children = new java.util.ArrayList<>();
        for (ControlAp item : items) {
            java.util.Map<String, Object> child = item.createControl();
            if (item.getParentId() != null) {
                child.put("parentId", item.getParentId());
            }
            children.add(child);
        }
        map.put("items", children);
        return map;
    }
}
