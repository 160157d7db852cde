/*
 * Lookups and permission checks of the accumulator result import, in one app: accumulators,
 * employees and salary files by number, and which of them the user may use for accumulator
 * results (the orgs holding the query right of hsas_accresult and the data rules on its
 * employee field).
 */
package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class AccResultPermService {
    private static final String ACC_RESULT = "hsas_accresult";
    /** Query right. */
    private static final String PERM_QUERY = "47150e89000000ac";
    private final String appId;

    public AccResultPermService(String appId) {
        this.appId = appId;
    }

    /** Audited accumulators with these numbers, whole, keyed by number. */
    public Map<String, DynamicObject> getAccDataMap(Set<String> accNumberSet) {
        QFilter filter = new QFilter("number", "in", accNumberSet);
        filter.and(new QFilter("status", "=", "C"));
        Map<String, DynamicObject> result = new HashMap<>(accNumberSet.size());
        for (DynamicObject acc : new SWCDataServiceHelper("hsas_accumulator").query("*", new QFilter[] {filter})) {
            result.put(acc.getString("number"), acc);
        }
        return result;
    }

    /** Ids of the accumulators that one of the user's permitted orgs created. */
    public Set<Long> getHasPermsAccDataSet(Map<String, DynamicObject> accDataMap) {
        return permitted(accDataMap.values(), "createorg.id");
    }

    /**
     * Employees (hsbs_employee) with these numbers, grouped by number; their ids go into
     * employeeIdSet.
     */
    public Map<String, List<DynamicObject>> getEmployeeDataMap(Set<String> empNumberSet, Set<Long> employeeIdSet) {
        Map<String, List<DynamicObject>> result = new HashMap<>(empNumberSet.size());
        for (DynamicObject emp : new SWCDataServiceHelper("hsbs_employee").queryOriginalCollection(
            "id,empnumber,name,globalperson.id", new QFilter[] {new QFilter("empnumber", "in", empNumberSet)})) {
            result.computeIfAbsent(emp.getString("empnumber"), k -> new ArrayList<>(2)).add(emp);
            employeeIdSet.add(emp.getLong("id"));
        }
        return result;
    }

    /** The employees among these that the user's data rule on the employee of results lets through. */
    public Set<Long> getHasPermsEmployeeDataSet(Set<Long> employeeIdSet) {
        if (!SWCPermissionServiceHelper.hasPerm(appId, ACC_RESULT, PERM_QUERY)) {
            return new HashSet<>(0);
        }
        QFilter rule = SWCPermissionServiceHelper.getDataRuleForBdProp(appId, ACC_RESULT, "employee");
        if (rule == null) {
            return new HashSet<>(employeeIdSet);
        }
        Set<Long> result = new HashSet<>(employeeIdSet.size());
        QFilter filter = new QFilter("id", "in", employeeIdSet);
        filter.and(rule);
        for (DynamicObject emp : new SWCDataServiceHelper("hsbs_employee").queryOriginalCollection("id",
            new QFilter[] {filter})) {
            result.add(emp.getLong("id"));
        }
        return result;
    }

    /** Salary files with these numbers, keyed by number. */
    public Map<String, DynamicObject> getSalaryFileData(Set<String> fileNumberSet) {
        Map<String, DynamicObject> result = new HashMap<>(fileNumberSet.size());
        for (DynamicObject file : new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection(
            "id,number,employee.id,org.id", new QFilter[] {new QFilter("number", "in", fileNumberSet)})) {
            result.put(file.getString("number"), file);
        }
        return result;
    }

    /** Ids of the salary files whose org is one of the user's permitted orgs. */
    public Set<Long> getHasPermsSalaryFileDataSet(Map<String, DynamicObject> salaryFileMap) {
        return permitted(salaryFileMap.values(), "org.id");
    }

    private Set<Long> permitted(Iterable<DynamicObject> rows, String orgField) {
        Set<Long> result = new HashSet<>(16);
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs(appId, ACC_RESULT, PERM_QUERY);
        for (DynamicObject row : rows) {
            if (orgs == null || orgs.hasAllOrgPerm() || orgs.getHasPermOrgs() != null
                && orgs.getHasPermOrgs().contains(row.getLong(orgField))) {
                result.add(row.getLong("id"));
            }
        }
        return result;
    }
}
