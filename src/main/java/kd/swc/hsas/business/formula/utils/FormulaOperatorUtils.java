/*
 * The text that each operator, data type and condition button of the formula editor inserts,
 * keyed by the button key (oper_*, datatype_*, condition_*). Keywords are those the formula
 * language of FormulaSplitHelper reads.
 */
package kd.swc.hsas.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

public final class FormulaOperatorUtils {
    private static final Map<String, String> OPERATORS = new HashMap<>(32);

    static {
        OPERATORS.put("oper_plus", "+");
        OPERATORS.put("oper_subtract", "-");
        OPERATORS.put("oper_multiply", "*");
        OPERATORS.put("oper_divide", "/");
        OPERATORS.put("oper_gt", ">");
        OPERATORS.put("oper_lt", "<");
        OPERATORS.put("oper_ltorequal", "<=");
        OPERATORS.put("oper_gtorequal", ">=");
        OPERATORS.put("oper_equal", "==");
        OPERATORS.put("oper_unequal", "!=");
        OPERATORS.put("oper_quot", "\"\"");
        OPERATORS.put("oper_parentheses", "()");
        OPERATORS.put("oper_linecomment", "//");
        OPERATORS.put("oper_blockcomment", "/*  */");
        OPERATORS.put("oper_assignment", "=");
        OPERATORS.put("datatype_num", "0");
        OPERATORS.put("datatype_date", "#2000-01-01#");
        OPERATORS.put("datatype_text", "\"\"");
        OPERATORS.put("condition_if", "如果");
        OPERATORS.put("condition_then", "那么");
        OPERATORS.put("condition_elseif", "否则如果");
        OPERATORS.put("condition_else", "否则");
        OPERATORS.put("condition_and", "并且");
        OPERATORS.put("condition_or", "或者");
        OPERATORS.put("condition_like", "包含");
        OPERATORS.put("condition_result", "结果");
        OPERATORS.put("condition_endif", "结束如果");
        OPERATORS.put("condition_null", "空值");
        OPERATORS.put("condition_exit", "退出");
    }

    private FormulaOperatorUtils() {
    }

    /** The inserted text of a button; an unknown key inserts nothing. */
    public static String getOperatorValue(String key) {
        String value = OPERATORS.get(key);
        return value == null ? "" : value;
    }
}
