/*
 * Helper of the rule settings whose special rules are person-scope conditions (payroll approval
 * settings, salary-payment account configurations): the fields a condition may use and the
 * readable text of a condition.
 */
package kd.swc.hsas.business.approve;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SimpleFilterRow;

public final class ApproveSettingHelper {

    private ApproveSettingHelper() {
    }

    /**
     * Fields of the salary file that a special rule of a salary-payment account configuration may
     * test, with their captions.
     */
    public static Map<String, String> getPaySalaryAccountSpRuleMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("employee.empnumber", ResManager.loadKDString("工号", "ApproveSettingHelper_0", "swc-hsas-business"));
        map.put("employee.name", ResManager.loadKDString("姓名", "ApproveSettingHelper_1", "swc-hsas-business"));
        map.put("payrollgroup.name", ResManager.loadKDString("薪资核算组", "ApproveSettingHelper_2", "swc-hsas-business"));
        map.put("adminorg.name", ResManager.loadKDString("行政组织", "ApproveSettingHelper_3", "swc-hsas-business"));
        map.put("empgroup.name", ResManager.loadKDString("人员范围", "ApproveSettingHelper_4", "swc-hsas-business"));
        return map;
    }

    /**
     * Readable text of a condition, its rows joined by "且" (and), e.g. "工号 67 1001,1002 且 姓名 67 张三"
     * with each row's compare type and values. A field missing from fieldNameMap is shown by its own
     * name.
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        if (filterRows == null) {
            return "";
        }
        return filterRows.stream()
                .map(row -> fieldNameMap.getOrDefault(row.getFieldName(), row.getFieldName()) + " "
                        + row.getCompareType() + " "
                        + row.getValue().stream().map(String::valueOf).collect(Collectors.joining(",")))
                .collect(Collectors.joining(ResManager.loadKDString(" 且 ", "ApproveSettingHelper_5",
                        "swc-hsas-business")));
    }
}
