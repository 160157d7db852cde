/*
 * Helper of history data migration templates (hsas_migrationtpl): the scene a template is for, the
 * fixed fields (hsbs_fixedfield) preset for a scene and whether they are required there, the Excel
 * column letters of the entry rows, and the items (salary, support, business, fetch items) the rows
 * map columns to.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ApplicableSceneEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class MigrationTemplateHelper {
    /** Item type to the entity of its items, in the order items are looked for. */
    private static final String[][] ITEM_ENTITIES = {
        {"1", "hsbs_salaryitem"}, {"2", "hsbs_supportitem"}, {"3", "hsbs_bizitem"}, {"4", "hsbs_fetchitem"}};

    private MigrationTemplateHelper() {
    }

    /** The scene code of a write task type and switch; empty without a write task type. */
    public static String buildApplicableScene(String writeTaskType, boolean isMulTimeOnePeriod) {
        if (SWCStringUtils.isEmpty(writeTaskType)) {
            return "";
        }
        if ("0".equals(writeTaskType)) {
            return ApplicableSceneEnum.COMMON_AND_ADD.getCode();
        }
        return isMulTimeOnePeriod ? ApplicableSceneEnum.HIS_MUL_TIME.getCode() : ApplicableSceneEnum.HIS_ONE_TIME.getCode();
    }

    /** The enabled fixed fields of a scene, by number. */
    public static DynamicObjectCollection queryFixedField(String applicableScene) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("applicablescene", "like", "%," + applicableScene + ",%");
        return new SWCDataServiceHelper("hsbs_fixedfield").queryOriginalCollection(
            "id,number,name,datatype.id,description,hisdescription,defaultmustinput,applicablescene",
            new QFilter[] {filter}, "number");
    }

    /** The fixed fields of a scene by id. */
    public static Map<Long, DynamicObject> queryFixedFieldMap(String applicableScene) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>(16);
        for (DynamicObject fixedField : queryFixedField(applicableScene)) {
            map.put(fixedField.getLong("id"), fixedField);
        }
        return map;
    }

    /** "1" when the fixed field is required in the scene (its defaultmustinput lists the scene), else "0". */
    public static String convertMustInputValue(String defaultMustInput, String applicableScene) {
        if (SWCStringUtils.isEmpty(defaultMustInput) || SWCStringUtils.isEmpty(applicableScene)) {
            return "0";
        }
        return ("," + defaultMustInput + ",").contains("," + applicableScene + ",") ? "1" : "0";
    }

    /** The Excel column letters of a 0-based index: 0 is A, 25 is Z, 26 is AA. */
    public static String indexToLetter(int index) {
        StringBuilder letters = new StringBuilder();
        for (int n = index + 1; n > 0; n = (n - 1) / 26) {
            letters.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return letters.toString();
    }

    /**
     * The items picked in the item selection (rows with itemunicodeid), by that unique code: their
     * item type, id, data type id and description (as comment). Codes no item has are left out.
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas,
        Map<Long, Map<String, Object>> existItemDataMap) {
        Map<String, Map<String, Object>> result = new HashMap<>(itemDatas.size());
        java.util.List<String> codes = new java.util.ArrayList<>(itemDatas.size());
        for (DynamicObject itemData : itemDatas) {
            codes.add(itemData.getString("itemunicodeid"));
        }
        for (String[] itemEntity : ITEM_ENTITIES) {
            for (DynamicObject item : new SWCDataServiceHelper(itemEntity[1]).queryOriginalCollection(
                "id,uniquecode,datatype.id,description", new QFilter[] {new QFilter("uniquecode", "in", codes)})) {
                if (result.containsKey(item.getString("uniquecode"))) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>(4);
                param.put("itemType", itemEntity[0]);
                param.put("id", item.getLong("id"));
                param.put("dataTypeId", item.getLong("datatype.id"));
                param.put("comment", item.getString("description"));
                result.put(item.getString("uniquecode"), param);
            }
        }
        return result;
    }

    /** The number, name and unique code of the item of each entry row, by "itemtype-itemid". */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {
        Map<String, java.util.Set<Long>> idsByType = new HashMap<>(8);
        for (DynamicObject entry : entryDatas) {
            idsByType.computeIfAbsent(entry.getString("itemtype"), k -> new java.util.HashSet<>()).add(entry.getLong("itemid"));
        }
        Map<String, Map<String, Object>> result = new HashMap<>(entryDatas.size());
        for (Map.Entry<String, java.util.Set<Long>> typeIds : idsByType.entrySet()) {
            String entity = entityOf(typeIds.getKey());
            if (entity == null) {
                continue;
            }
            boolean fixed = "hsbs_fixedfield".equals(entity);
            for (DynamicObject item : new SWCDataServiceHelper(entity).queryOriginalCollection(
                fixed ? "id,number,name" : "id,number,name,uniquecode",
                new QFilter[] {new QFilter("id", "in", typeIds.getValue())})) {
                Map<String, Object> param = new HashMap<>(4);
                param.put("itemnumber", item.getString("number"));
                param.put("itemname", item.getString("name"));
                param.put("uniquecode", fixed ? "" : item.getString("uniquecode"));
                result.put(typeIds.getKey() + '-' + item.getLong("id"), param);
            }
        }
        return result;
    }

    private static String entityOf(String itemType) {
        if ("0".equals(itemType)) {
            return "hsbs_fixedfield";
        }
        for (String[] itemEntity : ITEM_ENTITIES) {
            if (itemEntity[0].equals(itemType)) {
                return itemEntity[1];
            }
        }
        return null;
    }
}
