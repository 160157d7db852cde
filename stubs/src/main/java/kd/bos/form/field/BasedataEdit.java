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

    public void setQFilter(kd.bos.orm.query.QFilter filter) {
        setQFilters(java.util.Collections.singletonList(filter));
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }
}
