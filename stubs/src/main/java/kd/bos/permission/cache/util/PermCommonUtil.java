// Stand-in for the platform's permission helper: a filter condition turned into a query filter,
// each row's field compared by its compare type with its values, the rows joined by "and".
package kd.bos.permission.cache.util;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    public static QFilter getQFilterFromFilterCondition(QueryEntityType type, FilterCondition condition) {
        QFilter filter = new QFilter("1", "=", 1);
        for (SimpleFilterRow row : condition.getFilterRow()) {
            CompareTypeEnum t = CompareTypeEnum.byId(row.getCompareType());
            String op = t == null ? "=" : t.getOperator();
            Object value = op.contains("in") ? row.getValue() : (row.getValue().isEmpty() ? null : row.getValue().get(0));
            filter.and(new QFilter(row.getFieldName(), op, value));
        }
        return filter;
    }
}
