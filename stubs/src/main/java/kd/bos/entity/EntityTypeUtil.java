// Stand-in for the platform's entity type helper: the filter columns of a query entity, one per
// selected field, each offering the equal, not equal, in and not in compare types.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.mulentities.QuerySelectField;

public class EntityTypeUtil {
    public List<Map<String, Object>> getFilterColumns(QueryEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (QuerySelectField f : type.getSelectFields()) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", f.getAlias());
            column.put("fieldCaption", f.getDisplayName());
            List<CompareTypeDto> compareTypes = new ArrayList<>();
            for (CompareTypeEnum t : new CompareTypeEnum[] {CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL,
                CompareTypeEnum.IN, CompareTypeEnum.NOTIN}) {
                compareTypes.add(new CompareTypeDto(t.getId(), t.name()));
            }
            column.put("compareTypes", compareTypes);
            columns.add(column);
        }
        return columns;
    }
}
