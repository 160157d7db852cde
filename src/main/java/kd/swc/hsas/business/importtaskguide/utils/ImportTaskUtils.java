/*
 * Helper of history data migration (import) tasks (hsas_importtask): their status, and the columns
 * of their temporary data (hsas_temporarydata) as their migration template (hsas_migrationtpl)
 * maps them. A fixed field row of the template is a column of the temporary data itself, keyed by
 * the field's number; an item row is a column keyed by a type prefix and the item id (salary item
 * "sl", support item "sp", business item "bs", fetch item "ft").
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ImportTaskUtils {
    private ImportTaskUtils() {
    }

    /** Sets the status of an import task. */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = helper.queryOne(importTaskId);
        if (importTask == null) {
            return;
        }
        importTask.set("taskstatus", taskStatus);
        helper.updateOne(importTask);
    }

    /**
     * The columns of the template in its row order, each with its number, item type, data type id,
     * name (the column title), key (the column's field), item id and whether it must be filled.
     */
    public static List<Map<String, String>> getColumnHeadList(Long migrationtplId, Long importTaskId) {
        List<Map<String, String>> columns = new ArrayList<>(16);
        DynamicObject template = new SWCDataServiceHelper("hsas_migrationtpl").queryOne(migrationtplId);
        if (template == null) {
            return columns;
        }
        DynamicObjectCollection entries = template.getDynamicObjectCollection("hsas_migrationtplent");
        Map<String, Map<String, Object>> items = MigrationTemplateHelper.analyzeMatchItem(entries);
        for (DynamicObject entry : entries) {
            String itemType = entry.getString("itemtype");
            Map<String, Object> item = items.getOrDefault(itemType + '-' + entry.getLong("itemid"), new HashMap<>(0));
            Map<String, String> column = new HashMap<>(8);
            String number = item.get("itemnumber") == null ? entry.getString("itemnumber") : (String) item.get("itemnumber");
            column.put("number", number);
            column.put("itemType", itemType);
            column.put("datatypeid", String.valueOf(entry.getLong("datatype.id")));
            column.put("name", item.get("itemname") == null ? entry.getString("itemname") : (String) item.get("itemname"));
            column.put("key", "0".equals(itemType) ? number : columnKey(itemType, entry.getLong("itemid")));
            column.put("itemid", String.valueOf(entry.getLong("itemid")));
            column.put("mustinput", entry.getString("mustinput"));
            columns.add(column);
        }
        return columns;
    }

    /** The column key of an item: its type's prefix and its id, e.g. "sl1001". */
    public static String columnKey(String itemType, long itemId) {
        switch (itemType) {
            case "1":
                return "sl" + itemId;
            case "2":
                return "sp" + itemId;
            case "3":
                return "bs" + itemId;
            case "4":
                return "ft" + itemId;
            default:
                return "";
        }
    }
}
