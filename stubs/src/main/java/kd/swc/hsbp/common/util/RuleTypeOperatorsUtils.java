// Stand-in for the payroll library's comparison operators of each rule parameter type: value and
// caption of each operator.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RuleTypeOperatorsUtils {
    private RuleTypeOperatorsUtils() {
    }

    private static List<Map<String, String>> ops(String... pairs) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) {
            Map<String, String> op = new LinkedHashMap<>();
            op.put("value", pairs[i]);
            op.put("name", pairs[i + 1]);
            list.add(op);
        }
        return list;
    }

    public static List<Map<String, String>> getBooleanComparisonOperators() {
        return ops("=", "等于");
    }

    public static List<Map<String, String>> getDateComparisonOperators() {
        return ops("=", "等于", ">", "晚于", "<", "早于", ">=", "不早于", "<=", "不晚于", "is null", "为空", "is not null", "不为空");
    }

    public static List<Map<String, String>> getStringComparisonOperators() {
        return ops("=", "等于", "!=", "不等于", "like", "包含", "not like", "不包含", "is null", "为空", "is not null", "不为空");
    }

    public static List<Map<String, String>> getNumberComparisonOperators() {
        return ops("=", "等于", "!=", "不等于", ">", "大于", "<", "小于", ">=", "大于等于", "<=", "小于等于");
    }

    public static List<Map<String, String>> getObjectComparisonOperators() {
        return ops("in", "等于", "not in", "不等于", "is null", "为空", "is not null", "不为空");
    }

    public static List<Map<String, String>> getEnumComparisonOperators() {
        return ops("in", "等于", "not in", "不等于");
    }

    public static List<Map<String, String>> getAdminOrgComparisonOperators() {
        return ops("in", "等于", "not in", "不等于", "under", "属于下级");
    }
}
