/*
 * Shared part of the employee identity matchers of the social insurance import: each bill names
 * an employee by a key (credential number or employee number) together with the employee's name,
 * and is matched to the one employee that has both.
 */
package kd.swc.hsas.business.insurdataimp.matcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.swc.hsbp.business.customimport.matcher.IEmployeeMatcher;

abstract class AbstractEmpIdentityMatcher implements IEmployeeMatcher {

    /**
     * Import field holding the identifying key.
     */
    protected abstract String getKeyField();

    /**
     * Employees holding each of the given keys: key to employee id to employee name.
     */
    protected abstract Map<String, Map<Long, String>> queryCandidates(Set<String> keys);

    /**
     * Adds one employee found under a key to the candidates.
     */
    protected static void addCandidate(Map<String, Map<Long, String>> candidates, String key, long employeeId,
            String name) {
        candidates.computeIfAbsent(key, k -> new HashMap<>(2)).put(employeeId, name);
    }

    @Override
    public void batchMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args) {
        Set<String> keys = new HashSet<>(billDataList.size());
        for (SWCImportBillData billData : billDataList) {
            Object key = billData.getRowValues().get(0).get(getKeyField());
            if (key != null) {
                keys.add(String.valueOf(key));
            }
        }
        Map<String, Map<Long, String>> candidates = keys.isEmpty() ? new HashMap<>(0) : queryCandidates(keys);
        for (SWCImportBillData billData : billDataList) {
            Map<String, Object> values = billData.getRowValues().get(0);
            Object key = values.get(getKeyField());
            Object name = values.get("employee.name");
            Set<Long> employeeIds = new HashSet<>(1);
            for (Map.Entry<Long, String> candidate : candidates.getOrDefault(String.valueOf(key), new HashMap<>(0))
                    .entrySet()) {
                if (name == null || String.valueOf(name).equals(candidate.getValue())) {
                    employeeIds.add(candidate.getKey());
                }
            }
            // Only one employee may fit; none or several leave the row unmatched with an error.
            if (employeeIds.size() == 1) {
                billData.setEmployeeId(employeeIds.iterator().next());
            } else {
                billData.addParseError(new ParseError(billData.getStartIndex(), -1, null, getKeyField(), key,
                        "EMP_NOT_MATCHED", ResManager.loadKDString("未匹配到唯一的员工，请检查姓名和{0}。",
                                "AbstractEmpIdentityMatcher_0", "swc-hsas-business", new Object[] {getKeyName()})));
            }
        }
    }

    /**
     * Display name of the key used in the error message.
     */
    protected abstract String getKeyName();
}
