// Stand-in for the platform's filter panel of a list: the filter values the user last applied.
package kd.bos.filter;

import kd.bos.entity.filter.FilterValue;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private final FilterValue cachedFilterValues = new FilterValue();

    public FilterValue getCachedFilterValues() {
        return cachedFilterValues;
    }
}
