// Stand-in for the payroll library's event before the template is written: the rows it will hold.
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforeWriteTemplateEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private DynamicObjectCollection dynamicObjectCollection;

    public BeforeWriteTemplateEvent(Object source, DynamicObjectCollection rows) {
        super(source);
        this.dynamicObjectCollection = rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return dynamicObjectCollection;
    }

    public void setDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        this.dynamicObjectCollection = dynamicObjectCollection;
    }
}
