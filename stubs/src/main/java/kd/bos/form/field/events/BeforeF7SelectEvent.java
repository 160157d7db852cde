// Stand-in for the platform's before-F7 event: the field, its row, and the filters for the pick list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.CancelableEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.control.Control;

public class BeforeF7SelectEvent extends CancelableEventArgs {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, String fieldKey, int row, FormShowParameter formShowParameter) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The property of the field whose pick list opens. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        Object src = getSource();
        kd.bos.entity.datamodel.IDataModel model = src instanceof kd.bos.form.control.Control
            ? ((kd.bos.form.control.Control) src).getModel() : null;
        kd.bos.dataentity.metadata.IDataEntityProperty p = model == null ? null : model.getProperty(fieldKey);
        return p != null ? p : new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(fieldKey, Object.class);
    }

    public void setCustomQFilters(List<QFilter> filters) {
        customQFilters.clear();
        customQFilters.addAll(filters);
    }
}
