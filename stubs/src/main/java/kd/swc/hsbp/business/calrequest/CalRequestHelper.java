// Stand-in for the payroll library's calculation request helper: batch numbers of calculation requests, the tasks with a calculation running (hsas_calrecord of type 1 with status 1), and the request list page.
package kd.swc.hsbp.business.calrequest;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class CalRequestHelper {
    private CalRequestHelper() {
    }

    /** A new batch number. */
    public static String getBatchNum() {
        return "B" + Store.newId();
    }

    public static Set<Long> getCalingTask() {
        return Store.load("hsas_calrecord", new QFilter("type", "=", "1"), new QFilter("status", "=", "1")).stream()
            .map(r -> r.getLong("caltask.id")).collect(Collectors.toSet());
    }

    public static ListShowParameter getCalRequestListForm() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_calrequest");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
