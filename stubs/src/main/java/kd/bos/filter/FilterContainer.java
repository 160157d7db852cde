// Stand-in for the platform's filter panel of a list: the filter values the user last applied.
package kd.bos.filter;

import kd.bos.entity.filter.FilterValue;
import kd.bos.form.control.Control;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {
    private final FilterValue cachedFilterValues = new FilterValue();

    public FilterValue getCachedFilterValues() {
        return cachedFilterValues;
    }

    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    /** The host building the panel. */
    public void init() {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
    }

    private final List<kd.bos.form.control.events.SearchClickListener> searchClickListeners = new ArrayList<>();

    public void addSearchClickListener(kd.bos.form.control.events.SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    /**
     * Host: the user types text in the fast filter and clicks search; the text is sought in the
     * fast filter fields the form's metadata names ("fastFilterColumns" of the page's form, else
     * of its bill form).
     */
    public void search(String text) {
        List<Object> fields = new ArrayList<>();
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(view.getFormId());
        if ((meta == null || meta.raw.getJSONObject("fastFilterColumns") == null) && view instanceof kd.bos.list.IListView) {
            meta = kd.bos.host.Metadata.form(((kd.bos.list.IListView) view).getBillFormId());
        }
        if (meta != null && meta.raw.getJSONObject("fastFilterColumns") != null) {
            fields.addAll(meta.raw.getJSONObject("fastFilterColumns").keySet());
        }
        java.util.Map<String, List<Object>> condition = new java.util.LinkedHashMap<>();
        condition.put("FieldName", fields);
        condition.put("Value", new ArrayList<>(java.util.Collections.singletonList(text)));
        cachedFilterValues.addCondition("fastfilter", condition);
        kd.bos.form.control.events.SearchClickEvent evt =
            new kd.bos.form.control.events.SearchClickEvent(this, cachedFilterValues.createMapFilterValues());
        for (kd.bos.form.control.events.SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(evt);
        }
    }

    /** The host building the panel with its common and filter scheme columns, which the listeners may trim. */
    public void init(List<kd.bos.filter.FilterColumn> commonColumns, List<kd.bos.filter.FilterColumn> schemeColumns) {
        FilterContainerInitEvent evt = new FilterContainerInitEvent(this, commonColumns, schemeColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(evt);
        }
    }
}
