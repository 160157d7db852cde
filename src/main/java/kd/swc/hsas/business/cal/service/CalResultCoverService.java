/*
 * Reads what a result cover of a calculation task rests on: the task itself and the salary items
 * of its calculation rule version that allow their results to be covered
 * (hsas_calrule.calruleitementry rows with allowresultcover "1").
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultCoverService {

    /** The task with its references (period, currency, rule version...). */
    public DynamicObject getCalTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /** Coverable items of a rule version in rule order: item id to its id and name texts. */
    public Map<Long, Map<String, String>> assembleCoverSalaryItemMap(Long calRuleVid) {
        Map<Long, Map<String, String>> items = new LinkedHashMap<>(16);
        DynamicObject rule = calRuleVid == null ? null : new SWCDataServiceHelper("hsas_calrule").queryOne(calRuleVid);
        if (rule == null) {
            return items;
        }
        for (DynamicObject entry : rule.getDynamicObjectCollection("calruleitementry")) {
            DynamicObject item = entry.getDynamicObject("salaryitem");
            if (item == null || !"1".equals(entry.getString("allowresultcover"))) {
                continue;
            }
            Map<String, String> map = new HashMap<>(4);
            map.put("itemid", String.valueOf(item.getLong("id")));
            map.put("itemname", item.getString("name"));
            items.put(item.getLong("id"), map);
        }
        return items;
    }

    /** Coverable items of the task's rule version by name: id, name, number and data type. */
    public Map<String, Map<String, String>> getTaskRuleSalaryItemInfo(Long calTaskId) {
        DynamicObject task = getCalTaskInfo(calTaskId);
        Map<String, Map<String, String>> byName = new LinkedHashMap<>(16);
        if (task == null) {
            return byName;
        }
        Map<Long, Map<String, String>> items = kd.swc.hsas.business.cal.helper.CalResultCoverHelper
            .assembleSalaryItemData(assembleCoverSalaryItemMap(task.getLong("calrulev.id")));
        items.values().forEach(item -> byName.put(item.get("itemname"), item));
        return byName;
    }
}
