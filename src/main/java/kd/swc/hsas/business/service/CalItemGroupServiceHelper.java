/*
 * Formula lookups of calculation rules and salary item groups: formulas (hsas_formula) that meet a
 * filter, and the formulas picked in a list, one per salary item.
 */
package kd.swc.hsas.business.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalItemGroupServiceHelper {
    /** Formulas that meet the filter, with their salary items. */
    public List<DynamicObject> selectSalaryItem(QFilter filter) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject f : BusinessDataServiceHelper.load("hsas_formula", "id,name,salaryitem", new QFilter[] {filter})) {
            list.add(f);
        }
        return list;
    }

    /**
     * The picked formulas by id; a formula that is gone, has no salary item or names an item that an
     * earlier pick already took is left out with a message.
     */
    public static Map<String, DynamicObject> getSelectFormulaMap(ListSelectedRowCollection rows, List<String> errorMsgList) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        List<Long> items = new ArrayList<>();
        for (ListSelectedRow row : rows) {
            DynamicObject f = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "hsas_formula");
            DynamicObject item = f == null ? null : f.getDynamicObject("salaryitem");
            if (item == null) {
                errorMsgList.add(String.format("公式%s不存在或没有薪酬项目。", row.getPrimaryKeyValue()));
            } else if (items.contains(item.getLong("id"))) {
                errorMsgList.add(String.format("%s：薪酬项目%s已被其他公式选中。", f.getString("name"), item.getString("name")));
            } else {
                items.add(item.getLong("id"));
                result.put(String.valueOf(f.getPkValue()), f);
            }
        }
        return result;
    }
}
