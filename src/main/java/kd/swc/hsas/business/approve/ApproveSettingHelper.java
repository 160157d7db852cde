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
import kd.bos.entity.filter.FilterValue;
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
     * Readable text of a condition, one clause per row, e.g. "(工号 = 1001 或 工号 = 1002) 且 姓名 like 张".
     * A field missing from fieldNameMap is shown by its own name.
     */
    public static String getConditionTxt(List<SimpleFilterRow> filterRows, Map<String, String> fieldNameMap) {
        StringBuilder text = new StringBuilder();
        if (filterRows == null) {
            return text.toString();
        }
        for (int i = 0; i < filterRows.size(); i++) {
            SimpleFilterRow row = filterRows.get(i);
            if (i > 0) {
                // The logic of a row joins it to the row before: "1" is or, anything else and.
                text.append("1".equals(filterRows.get(i - 1).getLogic())
                        ? ResManager.loadKDString(" 或 ", "ApproveSettingHelper_5", "swc-hsas-business")
                        : ResManager.loadKDString(" 且 ", "ApproveSettingHelper_6", "swc-hsas-business"));
            }
            String values = row.getValue().stream().map(FilterValue::getValue).map(String::valueOf)
                    .collect(Collectors.joining(","));
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket())
                    .append(fieldNameMap.getOrDefault(row.getFieldName(), row.getFieldName()))
                    .append(' ').append(row.getCompareType()).append(' ').append(values)
                    .append(row.getRightBracket() == null ? "" : row.getRightBracket());
        }
        return text.toString();
    }
}
