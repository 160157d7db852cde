/*
 * Matches imported social insurance rows to employees by employee number and name (hsbs_employee).
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmpIdentityByEmpNumMatcher extends AbstractEmpIdentityMatcher {

    @Override
    protected String getKeyField() {
        // The bill's key is read from this import field, while the employee table stores the same
        // value as empnumber.
        return "employee.number";
    }

    @Override
    protected Map<String, Map<Long, String>> queryCandidates(Set<String> keys) {
        Map<String, Map<Long, String>> candidates = new HashMap<>(keys.size());
        // One query for the whole batch; two employees sharing a number and name both land under
        // that number, so batchMatch rejects the row as not unique.
        for (DynamicObject employee : new SWCDataServiceHelper("hsbs_employee")
                .queryOriginalCollection("id,empnumber,name", new QFilter("empnumber", "in", keys).toArray())) {
            addCandidate(candidates, employee.getString("empnumber"), employee.getLong("id"), employee.getString("name"));
        }
        return candidates;
    }

    @Override
    protected String getKeyName() {
        // Text placed into the unmatched-row error message in place of the key's name.
        return ResManager.loadKDString("工号", "EmpIdentityByEmpNumMatcher_0", "swc-hsas-business", new Object[0]);
    }
}
