// Stand-in for the payroll library's tax declaration helper.
package kd.swc.hsbp.business.cntax.taxdeclare.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class TaxDeclareHelper {
    public TaxDeclareHelper() {
    }

    /** The app cache key of one generation run: the pattern filled with the task id and the run's uuid. */
    public static String getTaxDeclareProgresKey(Long taskId, String pattern, String uuId) {
        return String.format(pattern, taskId + "_" + uuId);
    }

    /** Ids of the calculation persons (hsas_calperson) of a payroll task, in store order. */
    public List<Long> queryCalPersonIdsByCalTaskId(Long calTaskId, IFormView view) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject person : Store.load("hsas_calperson", new QFilter("caltask.id", "=", calTaskId))) {
            ids.add(person.getLong("id"));
        }
        return ids;
    }
}
