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
}
