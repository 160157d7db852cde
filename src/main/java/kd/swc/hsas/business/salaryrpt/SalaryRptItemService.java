/*
 * Item data of the salary report column trees: which item entities there are, the group field of
 * each, the items a user may see, and the statistics tag nodes.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

public final class SalaryRptItemService {
    private static final String PERM_ITEM = "47150e89000000ac";

    private SalaryRptItemService() {
    }

    /**
     * Item entity to the field that refers to it on the report query entity, in tree order.
     */
    public static Map<String, String> getItemEntityToFieldMap() {
        Map<String, String> map = new LinkedHashMap<>(8);
        map.put("hsbs_salaryitem", "salaryitem");
        map.put("hsbs_statisticstag", "statisticstag");
        map.put("hsbs_bizitem", "bizitem");
        map.put("hsbs_attbizitem", "attbizitem");
        map.put("hsbs_fetchitem", "fetchitem");
        return map;
    }

    /**
     * Field grouping the items of an entity in the tree: the statistics tag of salary items, the
     * group of business items, the kind of attendance items; "" for entities not grouped.
     */
    public static String getItemGroupFieldCode(String entityCode) {
        switch (entityCode) {
            case "hsbs_salaryitem":
                return "statisticstag";
            case "hsbs_bizitem":
                return "bizitemgroup";
            case "hsbs_attbizitem":
                return "attitemtype";
            default:
                return "";
        }
    }

    /**
     * Audited items of every item entity that the user's data rules on the query entity's item
     * field let through, keyed by item entity.
     */
    public static Map<String, DynamicObjectCollection> queryItemMap(String queryEntity, String appId) {
        Map<String, DynamicObjectCollection> itemMap = new LinkedHashMap<>(8);
        long userId = RequestContext.get().getCurrUserId();
        for (Map.Entry<String, String> entry : getItemEntityToFieldMap().entrySet()) {
            String entityCode = entry.getKey();
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("status", "=", "C"));
            QFilter ruleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(userId, appId, queryEntity,
                    entry.getValue(), PERM_ITEM);
            if (ruleFilter != null) {
                filters.add(ruleFilter);
            }
            String fields;
            if ("hsbs_statisticstag".equals(entityCode)) {
                fields = "id,name,number,enable,parent.id";
            } else {
                String groupField = getItemGroupFieldCode(entityCode);
                fields = "id,name,number,enable,datatype.showtype";
                if (!groupField.isEmpty()) {
                    fields += "," + groupField + "," + groupField + ".name";
                }
            }
            itemMap.put(entityCode, new SWCDataServiceHelper(entityCode)
                    .queryOriginalCollection(fields, filters.toArray(new QFilter[0])));
        }
        return itemMap;
    }

    /**
     * Gives the statistics tag type node one leaf per tag ("itemtag_<id>"); without that node,
     * as in dimension trees, nothing is built.
     */
    public static void buildStatisticstagNodes(Map<String, RptDisplayColumnEntity> firstNodeMap,
                                               Map.Entry<String, DynamicObjectCollection> itemEntry, int defaultColWidth) {
        RptDisplayColumnEntity tagTypeNode = firstNodeMap.get(itemEntry.getKey());
        if (tagTypeNode == null) {
            return;
        }
        String itemPre = SalaryRptItemTypeEnum.getCodeByEntityCode(itemEntry.getKey()) + "_";
        List<RptDisplayColumnEntity> tagNodes = new ArrayList<>(itemEntry.getValue().size());
        Set<Long> tagIds = new HashSet<>(16);
        for (DynamicObject tag : itemEntry.getValue()) {
            if (!tagIds.add(tag.getLong("id"))) {
                continue;
            }
            RptDisplayColumnEntity tagNode = new RptDisplayColumnEntity();
            tagNode.setFieldValue(itemPre + tag.getLong("id"));
            tagNode.setFieldName(tag.getString("name"));
            tagNode.setFieldAlias(tagNode.getFieldValue());
            tagNode.setAlignment("default");
            tagNode.setColumnWidth(defaultColWidth);
            tagNode.setFieldType("amount");
            tagNodes.add(tagNode);
        }
        tagTypeNode.setChildren(tagNodes);
    }
}
