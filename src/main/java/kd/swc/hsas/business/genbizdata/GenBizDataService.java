/*
 * Business data generated from calculation results: which of the chosen calculation persons the
 * user may work on under the data rules of a permission item.
 */
package kd.swc.hsas.business.genbizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class GenBizDataService {

    /** The calculation persons among the ids that the user's data rules allow; none without a rule. */
    public List<DynamicObject> getCalPersonObjs(List<Long> calPersonIds, String permItemId, String appId) {
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", permItemId);
        if (ruleFilters == null) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(ruleFilters);
        filters.add(new QFilter("id", "in", calPersonIds));
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,calstatus,caltask.id",
            filters.toArray(new QFilter[0]));
        return new ArrayList<>(Arrays.asList(persons));
    }
}
