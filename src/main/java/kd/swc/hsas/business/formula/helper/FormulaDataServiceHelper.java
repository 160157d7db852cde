/*
 * The item data that formula and result template pages keep by category (item name to the item's
 * attributes): listing a category and finding its items by number or name.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

public final class FormulaDataServiceHelper {

    public FormulaDataServiceHelper() {
    }

    /** The items of a category, in its order; none when the category is absent. */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> items) {
        return items == null ? new ArrayList<>(0) : new ArrayList<>(items.values());
    }

    /** The items of a category whose number or name contains the text. */
    public static List<Map<String, Object>> findItemByName(String name, String category,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Map<String, Object>> items = dataMap.get(category);
        if (items == null) {
            return found;
        }
        for (Map.Entry<String, Map<String, Object>> entry : items.entrySet()) {
            Object number = entry.getValue() == null ? null : entry.getValue().get("number");
            if (entry.getKey().contains(name) || (number != null && number.toString().contains(name))) {
                found.add(entry.getValue());
            }
        }
        return found;
    }

    /*
     * The items and functions a formula may use, by category: salaryitemkey, bsitemkey (business
     * items), bsattitemkey (attribute-class business items), ftitemkey, spitemkey, ackey
     * (accumulators), sditemkey (standard items), funckey (functions) and dmkey (data grades).
     * Business items, standard items and data grades carry their properties (or results) as
     * "props". Items are enabled audited base data of the formula's org and area; proration
     * formulas (use type 1 or 2) use only fetch, business and standard items. A page keeps the
     * data by use type ("allItemAndFuncData" + use type), with the names of all unique codes
     * ("uniqueCodeRelMap") and the results of each data grade ("dmResultRelMap").
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj) {
        String useType = formulaObj.getString("usetype");
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Map<String, Map<String, Object>>> cached = pageCache.get(CACHE_ALLDATA + useType, Map.class);
        if (cached != null) {
            return cached;
        }
        long orgId = formulaObj.getLong("createorg.id");
        QFilter areaFilter = AreaHelper.addAreaFilter(formulaObj.getLong("country.id"), formulaObj.getString("areatype"));
        boolean proration = "1".equals(useType) || "2".equals(useType);
        Map<String, Map<String, Map<String, Object>>> data = new LinkedHashMap<>();
        data.put("ftitemkey", items("hsbs_fetchitem", orgId, areaFilter, null, "ftItemGroupNumber", "ftitemgroup.number",
            "ftItemGroupName", "ftitemgroup.name"));
        if (!proration) {
            data.put("salaryitemkey", items("hsbs_salaryitem", orgId, areaFilter, null, "statisticstag_number",
                "statisticstag.number", "statisticstag_name", "statisticstag.name", "statisticstag_parent_number",
                "statisticstag.parent.number", "statisticstag_parent_name", "statisticstag.parent.name"));
            data.put("spitemkey", items("hsbs_supportitem", orgId, areaFilter, null));
            data.put("ackey", items("hsas_accumulator", orgId, null, null));
        }
        data.put("bsitemkey", bizItems(orgId, areaFilter, false));
        data.put("bsattitemkey", bizItems(orgId, areaFilter, true));
        Map<String, Map<String, Object>> sdItems = items("hsbs_standarditem", orgId, areaFilter, null);
        List<Map<String, Object>> adjProps = props(new SWCDataServiceHelper("hsbs_adjproperty")
            .queryOriginalCollection("uniquecode,name", new QFilter[] {new QFilter("enable", "=", "1")}), "uniquecode", "name");
        sdItems.values().forEach(item -> item.put("props", adjProps));
        data.put("sditemkey", sdItems);
        data.put("funckey", items("hsbs_funcdefine", 0L, null, null, "funcTypeNumber", "functype.number", "funcTypeName",
            "functype.name"));
        Map<String, Map<String, Object>> grades = items("hsas_datagrade", 0L, null, new QFilter("iscurrentversion", "=", "1"));
        for (Map<String, Object> grade : grades.values()) {
            DynamicObject row = new SWCDataServiceHelper("hsas_datagrade").queryOriginalOne("id,resultentryidentify", grade.get("id"));
            grade.put("props", props(row.getDynamicObjectCollection("resultentryidentify"), "resultuniquecode", "resultname"));
        }
        data.put("dmkey", grades);
        Map<String, String> relMap = new HashMap<>(64);
        Map<String, Map<String, String>> dmResultRelMap = new HashMap<>(8);
        for (Map.Entry<String, Map<String, Map<String, Object>>> category : data.entrySet()) {
            for (Map<String, Object> item : category.getValue().values()) {
                relMap.put(String.valueOf(item.get("uniquecode")), (String) item.get("name"));
                Map<String, String> propNames = new HashMap<>(8);
                for (Map<String, Object> prop : propsOf(item)) {
                    propNames.put(String.valueOf(prop.get("uniquecode")), (String) prop.get("name"));
                }
                relMap.putAll(propNames);
                if ("dmkey".equals(category.getKey())) {
                    dmResultRelMap.put(String.valueOf(item.get("uniquecode")), propNames);
                }
            }
        }
        pageCache.put(CACHE_ALLDATA + useType, data);
        pageCache.put("uniqueCodeRelMap", relMap);
        pageCache.put("dmResultRelMap", dmResultRelMap);
        return data;
    }

    private static final String CACHE_ALLDATA = "allItemAndFuncData";

    /**
     * Item name to attributes (id, number, name, uniquecode and the named extra fields) of the
     * enabled audited items the org (none when 0) may use; extra pairs give an attribute name and
     * the field it is read from.
     */
    public static Map<String, Map<String, Object>> items(String entity, long orgId, QFilter areaFilter, QFilter ownFilter,
        String... extra) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        if (orgId != 0L) {
            filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entity, orgId));
        }
        if (areaFilter != null) {
            filter.and(areaFilter);
        }
        if (ownFilter != null) {
            filter.and(ownFilter);
        }
        Map<String, Map<String, Object>> items = new LinkedHashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper(entity).query("", new QFilter[] {filter}, "number")) {
            items.put(row.getString("name"), item(row, extra));
        }
        return items;
    }

    private static Map<String, Object> item(DynamicObject row, String... extra) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", row.getPkValue());
        item.put("number", row.getString("number"));
        item.put("name", row.getString("name"));
        item.put("uniquecode", row.getString("uniquecode"));
        for (int i = 0; i + 1 < extra.length; i += 2) {
            item.put(extra[i], row.getString(extra[i + 1]));
        }
        return item;
    }

    /** Business items of one class (attribute class "1" or the others), with their properties. */
    private static Map<String, Map<String, Object>> bizItems(long orgId, QFilter areaFilter, boolean attribute) {
        QFilter classFilter = attribute ? new QFilter("classification", "=", "1") : new QFilter("classification", "!=", "1");
        Map<String, Map<String, Object>> items = items("hsbs_bizitem", orgId, areaFilter, classFilter, "bizTypeNumber",
            "bizitemtype.number", "bizTypeName", "bizitemtype.name");
        for (Map<String, Object> item : items.values()) {
            DynamicObject row = new SWCDataServiceHelper("hsbs_bizitem").queryOriginalOne("id,bizitempropentry", item.get("id"));
            item.put("props", props(row.getDynamicObjectCollection("bizitempropentry"), "bizitemprop.propuniquecode",
                "bizitemprop.name"));
        }
        return items;
    }

    private static List<Map<String, Object>> props(DynamicObjectCollection rows, String codeField, String nameField) {
        List<Map<String, Object>> props = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> prop = new LinkedHashMap<>(2);
            prop.put("uniquecode", row.getString(codeField));
            prop.put("name", row.getString(nameField));
            props.add(prop);
        }
        return props;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> propsOf(Map<String, Object> item) {
        Object props = item.get("props");
        return props instanceof List ? (List<Map<String, Object>>) props : new ArrayList<>(0);
    }

    /**
     * What the formula editor control needs to know: the keywords, the item kinds, the names of
     * the items of each kind and the names of the functions the formula may use. Without a data
     * map, the page's cached data of the formula's use type is used, if any.
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap,
        DynamicObject formulaObj) {
        Map<String, Map<String, Map<String, Object>>> data = dataMap;
        if (data == null && view != null && formulaObj != null) {
            data = new SWCPageCache(view).get(CACHE_ALLDATA + formulaObj.getString("usetype"), Map.class);
        }
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("keywords", FormulaSplitHelper.KEYWORDS);
        key.put("itemTypes", FormulaSplitHelper.ITEM_TYPES);
        if (data != null) {
            Map<String, List<String>> items = new LinkedHashMap<>();
            String[][] kinds = {{"SL", "salaryitemkey"}, {"BS", "bsitemkey"}, {"BS", "bsattitemkey"}, {"SD", "sditemkey"},
                {"SP", "spitemkey"}, {"AC", "ackey"}, {"FT", "ftitemkey"}, {"DM", "dmkey"}};
            for (String[] kind : kinds) {
                if (data.get(kind[1]) != null) {
                    items.computeIfAbsent(kind[0], k -> new ArrayList<>()).addAll(data.get(kind[1]).keySet());
                }
            }
            key.put("items", items);
            key.put("functions", data.get("funckey") == null ? new ArrayList<>(0) : new ArrayList<>(data.get("funckey").keySet()));
        }
        return key;
    }

    /** The entries of the fetch configuration (hsbs_fetchconfig) that defines the fetch item. */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        DynamicObject config = new SWCDataServiceHelper("hsbs_fetchconfig").queryOriginalOne("id,entryentity",
            new QFilter[] {new QFilter("entryentity.uniquecode", "=", uniqueCode)});
        return config == null ? new DynamicObjectCollection() : config.getDynamicObjectCollection("entryentity");
    }

    /**
     * The formula in the current names of its items and functions: its unique-code expression with
     * each unique code replaced by the name it has now (a code without a name stays). A formula
     * without a unique-code expression keeps its original expression.
     */
    public String getCurrentLangFormulaExp(DynamicObject formulaObj, Map<String, String> uniqueCodeRelMap,
        Map<String, Map<String, String>> dmResultRelMap) {
        String uniqueCodeExp = formulaObj.getString("uniquecodeexp");
        if (uniqueCodeExp == null || uniqueCodeExp.trim().isEmpty()) {
            return formulaObj.getString("originalexp");
        }
        Map<String, String> names = uniqueCodeRelMap == null ? allNames() : uniqueCodeRelMap;
        Map<String, Map<String, String>> results = dmResultRelMap == null ? new HashMap<>(0) : dmResultRelMap;
        List<OriginalNode> nodes = new ArrayList<>();
        for (OriginalNode node : new FormulaSplitHelper().getOriginalNodesWithComment(uniqueCodeExp)) {
            if (node.getType() == OriginalNode.NodeType.ITEM) {
                String name = names.getOrDefault(node.getItemName(), node.getItemName());
                String text = node.getItemType() + "[" + name + "]";
                if (node.getPropName() != null) {
                    Map<String, String> own = results.get(node.getItemName());
                    String prop = own != null && own.containsKey(node.getPropName()) ? own.get(node.getPropName())
                        : names.getOrDefault(node.getPropName(), node.getPropName());
                    text += ".[" + prop + "]";
                }
                node = OriginalNode.item(text, node.getItemType(), name, node.getPropName());
            } else if (node.getType() == OriginalNode.NodeType.FUNCTION) {
                node = new OriginalNode(node.getType(), names.getOrDefault(node.getText(), node.getText()));
            }
            nodes.add(node);
        }
        return FormulaFormatHelper.formatFormula(nodes);
    }

    /** Formula id to its expression in current names, for formulas that have a unique-code expression. */
    public Map<Long, String> getCurrentLangFormulaExpForList(Set<Long> formulaIds) {
        Map<Long, String> result = new HashMap<>(formulaIds.size());
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_formula").queryOriginalCollection(
            "id,originalexp,uniquecodeexp", new QFilter[] {new QFilter("id", "in", formulaIds)});
        Map<String, String> names = allNames();
        for (DynamicObject row : rows) {
            String exp = row.getString("uniquecodeexp");
            if (exp != null && !exp.trim().isEmpty()) {
                result.put(row.getLong("id"), getCurrentLangFormulaExp(row, names, null));
            }
        }
        return result;
    }

    /** Unique code to name of every item, property, function and data grade result. */
    private static Map<String, String> allNames() {
        Map<String, String> names = new HashMap<>(64);
        for (String entity : Arrays.asList("hsbs_salaryitem", "hsbs_bizitem", "hsbs_fetchitem", "hsbs_supportitem",
            "hsas_accumulator", "hsbs_standarditem", "hsbs_adjproperty", "hsbs_funcdefine", "hsas_datagrade")) {
            QFilter[] filters = "hsas_datagrade".equals(entity) ? new QFilter[] {new QFilter("iscurrentversion", "=", "1")}
                : new QFilter[0];
            for (DynamicObject row : new SWCDataServiceHelper(entity).queryOriginalCollection("", filters)) {
                names.put(row.getString("uniquecode"), row.getString("name"));
                String entry = "hsbs_bizitem".equals(entity) ? "bizitempropentry" : "hsas_datagrade".equals(entity)
                    ? "resultentryidentify" : null;
                if (entry != null) {
                    for (DynamicObject prop : row.getDynamicObjectCollection(entry)) {
                        names.put(prop.getString(entry.equals("bizitempropentry") ? "bizitemprop.propuniquecode"
                            : "resultuniquecode"), prop.getString(entry.equals("bizitempropentry") ? "bizitemprop.name" : "resultname"));
                    }
                }
            }
        }
        return names;
    }
}
