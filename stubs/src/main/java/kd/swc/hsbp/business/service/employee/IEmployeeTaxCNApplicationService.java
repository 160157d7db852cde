// Stand-in for the payroll library's application service of employees' China tax data, answered
// from the host store: employees (hrpi_employee), their major credentials (hrpi_percre), assignments
// (hrpi_assignment) and main position records (hsbs_empposorgrel); whether an assignment may hold
// one normal record at a time comes from bos_customparam "employeetaxcn_assignmentunique".
package kd.swc.hsbp.business.service.employee;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class IEmployeeTaxCNApplicationService {
    private static final IEmployeeTaxCNApplicationService INSTANCE = new IEmployeeTaxCNApplicationService();

    private IEmployeeTaxCNApplicationService() {
    }

    public static IEmployeeTaxCNApplicationService getInstance() {
        return INSTANCE;
    }

    public boolean isAssignmentUnique() {
        List<DynamicObject> rows = Store.load("bos_customparam", new QFilter("number", "=", "employeetaxcn_assignmentunique"));
        return rows.isEmpty() || !"false".equals(rows.get(0).getString("value"));
    }

    /** Employee id to the data the tax record takes from the employee in the given period. */
    public Map<Long, Map<String, Object>> queryEmployeeInfoForTaxCN(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long employeeId = (Long) param.get("employee");
            DynamicObject employee = Store.find("hrpi_employee", employeeId);
            if (employee == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>();
            List<DynamicObject> creds = Store.load("hrpi_percre", new QFilter("employee", "=", employeeId),
                new QFilter("ismajor", "=", Boolean.TRUE));
            if (!creds.isEmpty()) {
                DynamicObject cre = creds.get(0);
                info.put("credentialstype", cre.getLong("credentialstype.id"));
                info.put("credentialstypename", cre.getString("credentialstype.name"));
                info.put("percrenumber", cre.getString("number"));
            }
            info.put("education", employee.getLong("education.id") == 0L ? null : employee.getLong("education.id"));
            info.put("phone", employee.getString("phone"));
            info.put("email", employee.getString("email"));
            info.put("empdate", employee.getDate("entrydate"));
            info.put("quitdate", employee.getDate("quitdate"));
            List<DynamicObject> assignments = Store.load("hrpi_assignment", new QFilter("employee", "=", employeeId),
                new QFilter("isprimary", "=", Boolean.TRUE));
            info.put("assignment", assignments.isEmpty() ? null : assignments.get(0).getLong("id"));
            result.put(employeeId, info);
        }
        return result;
    }

    /** Assignment id to the admin org of its main position record that overlaps the period. */
    public Map<Long, Map<String, Object>> queryMainEmpPosOrgRelMap(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long assignmentId = (Long) param.get("assignment");
            Date start = (Date) param.get("startdate");
            Date end = (Date) param.get("enddate");
            for (DynamicObject rel : Store.load("hsbs_empposorgrel", new QFilter("assignment", "=", assignmentId),
                new QFilter("isprimary", "=", "1"))) {
                Date relStart = rel.getDate("startdate");
                Date relEnd = rel.getDate("enddate");
                if ((relStart == null || end == null || !relStart.after(end)) && (relEnd == null || start == null || !relEnd.before(start))) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("adminorg", rel.getLong("adminorg.id"));
                    result.put(assignmentId, info);
                    break;
                }
            }
        }
        return result;
    }
}
