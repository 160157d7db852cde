/*
 * Turns the values cached by a list's filter container into query filters. Every condition is a
 * map with "FieldName" (field keys), "Compare" (a QCP operator such as "=", "like", "in"; "="
 * when absent, "in" for several values) and "Value" (the values). A fast-filter condition
 * searches its text in each named field, any field matching; with parseFastFilterUseAnd all
 * conditions must hold.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class HSASCalListFilterParser {

    public QFilter[] parseSchemeFilter(List<LinkedHashMap<String, List<Object>>> conditions) {
        return parseCustomFilter(conditions);
    }

    public QFilter[] parseCustomFilter(List<LinkedHashMap<String, List<Object>>> conditions) {
        List<QFilter> filters = new ArrayList<>(conditions.size());
        for (LinkedHashMap<String, List<Object>> condition : conditions) {
            List<Object> fields = condition.get("FieldName");
            List<Object> values = condition.get("Value");
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            List<Object> compares = condition.get("Compare");
            String cp = compares == null || compares.isEmpty() ? null : String.valueOf(compares.get(0));
            Object value = values.size() == 1 ? values.get(0) : values;
            if (cp == null || cp.isEmpty()) {
                cp = values.size() == 1 ? "=" : "in";
            } else if ("like".equalsIgnoreCase(cp)) {
                value = "%" + values.get(0) + "%";
            }
            filters.add(new QFilter(String.valueOf(fields.get(0)), cp, value));
        }
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] parseFastFilter(List<LinkedHashMap<String, List<Object>>> conditions) {
        List<QFilter> filters = new ArrayList<>(conditions.size());
        for (LinkedHashMap<String, List<Object>> condition : conditions) {
            List<Object> fields = condition.get("FieldName");
            List<Object> values = condition.get("Value");
            if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                continue;
            }
            filters.add(anyFieldLike(fields, "%" + values.get(0) + "%"));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The fast-filter conditions, each text sought in any of its fields, all conditions (and all
     * texts of one condition) to hold; null when no condition has a field and a text.
     */
    public QFilter[] parseFastFilterUseAnd(List<LinkedHashMap<String, List<Object>>> conditions) {
        List<QFilter> filters = new ArrayList<>(conditions.size());
        for (LinkedHashMap<String, List<Object>> condition : conditions) {
            List<Object> fields = condition.get("FieldName");
            List<Object> values = condition.get("Value");
            if (fields == null || fields.isEmpty() || values == null) {
                continue;
            }
            for (Object value : values) {
                if (value == null || String.valueOf(value).trim().isEmpty()) {
                    continue;
                }
                filters.add(anyFieldLike(fields, "%" + String.valueOf(value).trim() + "%"));
            }
        }
        return filters.isEmpty() ? null : filters.toArray(new QFilter[0]);
    }

    /** The fields (at least one) each "like" the pattern, any of them to match. */
    private static QFilter anyFieldLike(List<Object> fields, String pattern) {
        QFilter any = null;
        for (Object field : fields) {
            QFilter one = new QFilter(String.valueOf(field), "like", pattern);
            any = any == null ? one : any.or(one);
        }
        return any;
    }
}
