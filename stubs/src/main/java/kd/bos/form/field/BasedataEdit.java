// Stand-in for the platform's base data field: before its pick list opens, its before-F7
// listeners may add filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** A user opening the pick list: each listener hears it until one cancels. */
    public BeforeF7SelectEvent beforeF7Select(int row, kd.bos.form.FormShowParameter parameter) {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, key, row, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        return evt;
    }
    private final List<kd.bos.orm.query.QFilter> qFilters = new ArrayList<>();

    /** Filters that always narrow the pick list of this field. */
    public void setQFilters(List<kd.bos.orm.query.QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
        log("qfilters " + filters);
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    private kd.bos.orm.query.QFilter qFilter;

    /** A filter the pick list always applies. */
    public void setQFilter(kd.bos.orm.query.QFilter qFilter) {
        this.qFilter = qFilter;
        kd.bos.host.Host.log("control " + key, "qFilter", String.valueOf(qFilter));
    }

    public kd.bos.orm.query.QFilter getQFilter() {
        return qFilter;
    }

    private final List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> viewDetailListeners =
        new ArrayList<>();

    public void addBeforeF7ViewDetailListener(java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    /** A user opening the detail of the field's value: listeners may cancel it and show their own page. */
    public void viewDetail() {
        Object value = getModel().getValue(key);
        Object pk = value instanceof kd.bos.dataentity.entity.DynamicObject
            ? ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue() : value;
        kd.bos.form.field.events.BeforeF7ViewDetailEvent evt = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, key, pk);
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l : new ArrayList<>(viewDetailListeners)) {
            l.accept(evt);
        }
        if (!evt.isCancel()) {
            log("viewDetail", pk);
        }
    }

    /**
     * Opening the field's pick list from code: the click listeners hear it, then the pick list of
     * the base data opens (for an entry field, on the entry's current row) unless a listener
     * cancels it.
     */
    @Override
    public void click() {
        super.click();
        String entry = kd.bos.host.Metadata.entryOf(view.getFormId(), key);
        openF7(entry == null ? -1 : getModel().getEntryCurrentRowIndex(entry));
    }

    /** Host: the user opens the pick list of the field's base data on an entry row (-1 for a header field). */
    public void openF7(int row) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel().getProperty(key);
        if (p instanceof kd.bos.entity.property.BasedataProp) {
            parameter.setBillFormId(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
        }
        BeforeF7SelectEvent evt = beforeF7Select(row, parameter);
        if (!evt.isCancel()) {
            parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
            parameter.setLookUp(true);
            parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
            view.showForm(parameter);
        }
    }
}
