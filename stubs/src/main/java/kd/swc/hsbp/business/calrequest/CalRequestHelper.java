// Stand-in for the payroll library's calculation request helper: the tasks whose calculation is
// running (hsas_calrecord rows of type "1" with status "1") and the list of calculation requests.
package kd.swc.hsbp.business.calrequest;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import java.util.stream.Collectors;

public final class CalRequestHelper {
    private CalRequestHelper() {
    }

    public static Set<Long> getCalingTask() {
        Set<Long> tasks = new LinkedHashSet<>();
        for (DynamicObject record : Store.load("hsas_calrecord", new QFilter("type", "=", "1"), new QFilter("status", "=", "1"))) {
            tasks.add(record.getLong("caltask.id"));
        }
        return tasks;
    }

    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calrequest");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** A new batch number. */
    public static String getBatchNum() {
        return "B" + Store.newId();
    }
}
