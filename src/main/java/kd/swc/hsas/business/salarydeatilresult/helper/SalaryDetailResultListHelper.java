/*
 * Helpers of the salary detail result list: reads the header values of the calculation task whose
 * results the list shows.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Gathers what the salary detail result list and its export need about a calculation task: its
 * header values, its result templates, the salary items it has results for, person columns and
 * export headers. getSalaryItemByCalTaskId goes from the task to its calculation persons, then to
 * their result rows, then to the salary items, and keys each item map by unique code.
 * getCalResultTplInfo keeps only the template rows that match those items and renumbers their seq
 * in template order. getExportHeaders then puts the items by that seq after the person columns.
 * Each query builds its own SWCDataServiceHelper, so calls share no state, and
 * openCalResultDetailPage returns null for a task that does not exist.
 */
public class SalaryDetailResultListHelper {

    /**
     * Number, name, payroll group, group version and period of the task, ids as strings; empty
     * when the task does not exist.
     */
    public Map<String, String> getTaskInfoToMap(Long calTaskId) {
        Map<String, String> taskInfo = new HashMap<>(8);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("number,name,payrollgroup.id,payrollgroupv.id,period.id",
            new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            return taskInfo;
        }
        taskInfo.put("number", task.getString("number"));
        taskInfo.put("name", task.getString("name"));
        // The payroll group key is added only for a non-zero id, so callers see no key rather than
        // a zero id; payrollgroupv and calperiod are put without this check.
        if (task.getLong("payrollgroup.id") != 0L) {
            taskInfo.put("payrollgroup", task.getString("payrollgroup.id"));
        }
        taskInfo.put("payrollgroupv", task.getString("payrollgroupv.id"));
        taskInfo.put("calperiod", task.getString("period.id"));
        return taskInfo;
    }

    private static final String TPL = "hsas_calresulttpl";

    private static final String ITEM_FIELDS = "id,name,number,uniquecode,ispayoutitem,dataround.id,"
            + "datatype.name,datatype.showtype,datatype.datalength,datatype.scale";

    /**
     * Person field key to caption of a template, in its entry order; the alias wins over the
     * field name.
     */
    public Map<String, String> getCalPersonListInfo(Long calResultTplId, IFormView view) {
        Map<String, String> info = new LinkedHashMap<>(16);
        // queryOne loads the whole template, so its payrolllist entry rows can be read below.
        DynamicObject tpl = new SWCDataServiceHelper(TPL).queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        for (DynamicObject row : tpl.getDynamicObjectCollection("payrolllist")) {
            String alias = row.getString("alias");
            // A repeated fieldnumber keeps its first position in the LinkedHashMap, but the later
            // row's caption replaces the earlier one.
            info.put(row.getString("fieldnumber"), SWCStringUtils.isEmpty(alias) ? row.getString("fieldname") : alias);
        }
        return info;
    }

    /**
     * A plain list column bound to the field key.
     */
    public ListColumn createListColumn(String key, String caption, int seq) {
        // The same key serves as column key, list field key and field name, so the column shows
        // the row property of that name; seq sets its position among the columns.
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(caption));
        column.setKey(key);
        column.setListFieldKey(key);
        column.setFieldName(key);
        column.setSeq(seq);
        return column;
    }

    /**
     * Items of the template that the task has results for, numbered by their template order;
     * the item alias wins over the item name.
     */
    public Map<String, Map<String, Object>> getCalResultTplInfo(Long calResultTplId, IFormView view, Long calTaskId) {
        Map<String, Map<String, Object>> info = new LinkedHashMap<>(16);
        DynamicObject tpl = new SWCDataServiceHelper(TPL).queryOne(calResultTplId);
        if (tpl == null) {
            return info;
        }
        // Items are keyed by unique code and matched against each template row's itemunicodeid, so
        // template rows for items without results are skipped.
        Map<String, Map<String, Object>> taskItems = getSalaryItemByCalTaskId(calTaskId);
        int seq = 1;
        for (DynamicObject row : tpl.getDynamicObjectCollection("resultlist")) {
            Map<String, Object> item = taskItems.get(row.getString("itemunicodeid"));
            if (item == null) {
                continue;
            }
            // seq is rewritten in template order and replaces the number-order seq. For example,
            // template rows A (no results), B and C give B seq 1 and C seq 2.
            item.put("seq", seq++);
            String alias = row.getString("resultalias");
            if (SWCStringUtils.isNotEmpty(alias)) {
                item.put("name", alias);
            }
            // If two template rows point to the same item, they update the same map: the second
            // row's seq and alias win, but the item keeps its first position.
            info.put((String) item.get("uniquecode"), item);
        }
        return info;
    }

    /**
     * Salary items with results for the task's persons, ordered by item number.
     */
    public Map<String, Map<String, Object>> getSalaryItemByCalTaskId(Long calTaskId) {
        Map<String, Map<String, Object>> info = new LinkedHashMap<>(16);
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("id", new QFilter[]{new QFilter("caltask.id", "=", calTaskId)});
        // With no persons, the result rows are never queried and the map stays empty.
        if (persons.isEmpty()) {
            return info;
        }
        List<Long> personIds = new ArrayList<>(persons.size());
        persons.forEach(p -> personIds.add(p.getLong("id")));
        // The query returns one row per result entry, so the LinkedHashSet drops item ids repeated
        // across persons and skips rows whose itemid is null.
        DynamicObjectCollection results = new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection(
                "hsas_caltableentry.salaryitem.id as itemid", new QFilter[]{new QFilter("calpersonid", "in", personIds)});
        Set<Long> itemIds = new LinkedHashSet<>(16);
        for (DynamicObject result : results) {
            if (result.get("itemid") != null) {
                itemIds.add(result.getLong("itemid"));
            }
        }
        // With no item ids, the task and the items are not read.
        if (itemIds.isEmpty()) {
            return info;
        }
        DynamicObject task = getTaskInfo(calTaskId);
        // The full task is loaded to reach the rule version's total and net salary items; a
        // missing task gives 0, so no item is flagged.
        long totalItemId = task == null ? 0L : task.getLong("calrulev.totalsalary.id");
        long netItemId = task == null ? 0L : task.getLong("calrulev.netsalary.id");
        // Items come back sorted by number, so seq 1, 2, … follows item number order.
        DynamicObjectCollection items = new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalCollection(ITEM_FIELDS,
                new QFilter[]{new QFilter("id", "in", itemIds)}, "number");
        int seq = 1;
        for (DynamicObject item : items) {
            Map<String, Object> map = new HashMap<>(16);
            long id = item.getLong("id");
            map.put("seq", seq++);
            map.put("uniquecode", item.getString("uniquecode"));
            map.put("name", item.getString("name"));
            map.put("id", id);
            // dataType and showType both hold datatype.showtype; filterSumFields and the list
            // service test dataType against "num" and "amount".
            map.put("dataType", item.getString("datatype.showtype"));
            map.put("showType", item.getString("datatype.showtype"));
            map.put("dataTypeName", item.getString("datatype.name"));
            map.put("dataLength", item.getInt("datatype.datalength"));
            map.put("scale", item.getInt("datatype.scale"));
            map.put("ispayoutitem", item.getBoolean("ispayoutitem"));
            // The flags come from comparing the item id with the rule version's total and net
            // salary item ids read above.
            map.put("istotalsalary", id == totalItemId);
            map.put("isnetsalary", id == netItemId);
            map.put("dataroundId", item.getLong("dataround.id"));
            // The unique code key matches the itemunicodeid that getCalResultTplInfo looks up.
            info.put(item.getString("uniquecode"), map);
        }
        return info;
    }

    /**
     * The task with its payroll group version, its currency and its calculation rule version,
     * or null.
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
    }

    /**
     * The payroll group that a payroll group version belongs to.
     */
    public long getPayGroupIdByVid(long payRollGroupVid) {
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp")
                .queryOriginalOne("boid", new QFilter[]{new QFilter("id", "=", payRollGroupVid)});
        // 0 comes back when no version has this id.
        return version == null ? 0L : version.getLong("boid");
    }

    /**
     * Result templates assigned to the payroll group.
     */
    public DynamicObjectCollection getCalResultTpl(long payRollGroupId) {
        // Matches templates whose multi-select payrollgroups contain the group id.
        return new SWCDataServiceHelper(TPL).queryOriginalCollection("id,name",
                new QFilter[]{new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId)});
    }

    /**
     * Audited, enabled and effective result templates of the task's payroll group.
     */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask")
                .queryOriginalOne("payrollgroup.id", new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            // An empty collection of the template type comes back instead of null, so callers can
            // iterate without a null check.
            return new DynamicObjectCollection(new DynamicObjectType(TPL), null);
        }
        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", task.getLong("payrollgroup.id"));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        // The effective date is compared with the current time when the query is built.
        filter.and("bsed", "<=", new Date());
        return new SWCDataServiceHelper(TPL).queryOriginalCollection("id,name", new QFilter[]{filter});
    }

    /**
     * Only the number and amount items, which can be summed.
     */
    public static Map<String, Map<String, Object>> filterSumFields(Map<String, Map<String, Object>> itemInfo) {
        Map<String, Map<String, Object>> sumFields = new LinkedHashMap<>(16);
        itemInfo.forEach((code, item) -> {
            Object dataType = item.get("dataType");
            // equals() drops items whose dataType is null or any other type; insertion order is
            // kept.
            if ("num".equals(dataType) || "amount".equals(dataType)) {
                sumFields.put(code, item);
            }
        });
        return sumFields;
    }

    /**
     * Person columns of an export without template: the shown columns of the list view when one
     * is named, else file number, name and employee number.
     */
    public Map<String, String> getCalPersonTplInfo(Long calTaskId, String calListViewIdStr, IFormView view) {
        Map<String, String> info = new LinkedHashMap<>(16);
        if (SWCStringUtils.isNotEmpty(calListViewIdStr)) {
            // Long.parseLong throws NumberFormatException for a non-empty id that is not a number.
            DynamicObject listView = new SWCDataServiceHelper("hsas_callistview").queryOne(Long.parseLong(calListViewIdStr));
            if (listView != null) {
                for (DynamicObject column : listView.getDynamicObjectCollection("columnentryentity")) {
                    if (column.getBoolean("isdisplay")) {
                        String caption = column.getString("displayname");
                        info.put(column.getString("field"),
                                SWCStringUtils.isEmpty(caption) ? column.getString("fieldname") : caption);
                    }
                }
                // A found view with no displayed columns returns an empty map; the default columns
                // are not added.
                return info;
            }
        }
        // Reached when no view id is given or no view has that id; the captions are loaded through
        // ResManager under their resource keys.
        info.put("filenumber", ResManager.loadKDString("档案编号", "SalaryDetailResultListHelper_0", "swc-hsas-business", new Object[0]));
        info.put("name", ResManager.loadKDString("姓名", "SalaryDetailResultListHelper_1", "swc-hsas-business", new Object[0]));
        info.put("empnumber", ResManager.loadKDString("工号", "SalaryDetailResultListHelper_2", "swc-hsas-business", new Object[0]));
        return info;
    }

    /**
     * Column key to caption of an export: the person columns, then the items by seq keyed by
     * unique code; only the items when onlyItems is set.
     */
    public Map<String, String> getExportHeaders(boolean onlyItems, Map<String, Map<String, Object>> gridItemInfo,
                                                Map<String, String> calPersonInfo, Long calResultTplId) {
        Map<String, String> headers = new LinkedHashMap<>(32);
        // Person columns come first, so an item whose unique code equals a person key replaces
        // that caption but keeps the person column's position.
        if (!onlyItems && calPersonInfo != null) {
            headers.putAll(calPersonInfo);
        }
        if (gridItemInfo != null) {
            List<Map<String, Object>> items = new ArrayList<>(gridItemInfo.values());
            // Sorts by ascending seq; each item needs an Integer seq, because the cast and
            // unboxing fail on a missing or other-typed value.
            items.sort((a, b) -> (int) a.get("seq") - (int) b.get("seq"));
            for (Map<String, Object> item : items) {
                headers.put((String) item.get("uniquecode"), (String) item.get("name"));
            }
        }
        return headers;
    }

    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        // count() makes sure the task exists before anything is built; callers must handle the
        // null return.
        if (new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {new QFilter("id", "=", calTaskId)}) == 0) {
            return null;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_salarydetailresult");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins the parent page id and the task id: parent "p1" with task 5 gives
        // "p1_salarydetailresult_5".
        showParameter.setPageId(parentPageId + "_salarydetailresult_" + calTaskId);
        // The template and task ids travel as custom parameters of the opened list page.
        showParameter.setCustomParam("calResultTplId", calResultTplId);
        showParameter.setCustomParam("calTaskId", calTaskId);
        return showParameter;
    }
}
