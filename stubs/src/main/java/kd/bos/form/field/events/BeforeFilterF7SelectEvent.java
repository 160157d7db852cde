// Stand-in for the platform's filter-panel F7 event: the filter field and the filters to add.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> qfilters = new ArrayList<>();
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    /** The base data entity the filter field refers to, read from the list's entity type. */
    public String getRefEntityId() {
        if (!(getSource() instanceof kd.bos.form.IFormView)) {
            return null;
        }
        String head = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        Object p = kd.bos.host.Store.type(((kd.bos.form.IFormView) getSource()).getEntityId()).getProperty(head);
        return p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getBaseEntityId() : null;
    }
    private final java.util.Map<String, Object> customParams = new java.util.LinkedHashMap<>();

    /** A parameter handed to the pick list that opens. */
    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }
}
