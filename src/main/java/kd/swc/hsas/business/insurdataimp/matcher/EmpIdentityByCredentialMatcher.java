/*
 * Matches imported social insurance rows to employees by credential number (percrenum) and name,
 * through the employees' credential records in hrpi_percre.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class EmpIdentityByCredentialMatcher extends AbstractEmpIdentityMatcher {

    @Override
    protected String getKeyField() {
        // Candidates come from the employees' credential records, so an employee holding the same
        // credential number on several records is still one candidate, since the inner map is
        // keyed by employee id.
        return "percrenum";
    }

    @Override
    protected Map<String, Map<Long, String>> queryCandidates(Set<String> keys) {
        Map<String, Map<Long, String>> candidates = new HashMap<>(keys.size());
        // A single query covers every key of the batch; a number found on no credential record
        // yields no entry, and batchMatch then reports that row unmatched.
        for (DynamicObject record : new SWCDataServiceHelper("hrpi_percre")
                .queryOriginalCollection("number,employee.id,employee.name", new QFilter("number", "in", keys).toArray())) {
            addCandidate(candidates, record.getString("number"), record.getLong("employee.id"),
                    record.getString("employee.name"));
        }
        return candidates;
    }

    @Override
    protected String getKeyName() {
        // Shown in the unmatched-row error message, which asks the user to check the name and this
        // key.
        return ResManager.loadKDString("证件号码", "EmpIdentityByCredentialMatcher_0", "swc-hsas-business", new Object[0]);
    }
}
