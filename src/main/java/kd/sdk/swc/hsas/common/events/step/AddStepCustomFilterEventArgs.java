/*
 * Event args handed to a step's filter plug-in: the calculation task of the step, and the filters
 * the plug-in adds, which the step then applies to the list it opens.
 */
package kd.sdk.swc.hsas.common.events.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class AddStepCustomFilterEventArgs {

    private final Long calTaskId;

    private final List<QFilter> filters = new ArrayList<>(4);

    public AddStepCustomFilterEventArgs(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void addFilter(QFilter filter) {
        filters.add(filter);
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
