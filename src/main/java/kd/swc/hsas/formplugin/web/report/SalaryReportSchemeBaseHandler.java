/*
 * Builds the column tree for a salary report display scheme. There is one top node per item entity
 * type, with item leaves under it, either directly, in second-level group nodes, or, for salary
 * items, in a statistics-tag hierarchy. buildItemTreeNode drives the work: buildItemFirstNodes
 * makes the top level, each item collection becomes leaf nodes that are grouped and attached, then
 * getFinalNodeList merges the business-item branches when attendance integration is on. Every node
 * passes through setDefaultFieldValue, which copies the current field value into the alias, so the
 * value should be set before that call. Ids of disabled items end up in the form view's page
 * cache, so formView must be set before a tree is built.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.util.StringUtils;
import kd.swc.hsas.business.cal.utils.SystemParamUtils;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.business.report.RptTypeHelper;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;

/**
 * 薪酬报表方案处理器基础类
 */
public abstract class SalaryReportSchemeBaseHandler implements ISalaryReportSchemeHandler {
    
    /**
     * View whose page cache receives the serialized set of disabled item ids at the end of
     * buildItemTreeNode.
     */
    protected IFormView formView;
    
    protected AbstractBasePlugIn formPlugin;
    
    protected SalaryRptService salaryRptService;
    
    /**
     * 构建指标树
     * 
     * @param itemMap  指标
     * @param isDimItem  是否是构建维度项目的树形结构
     */
    protected List<RptDisplayColumnEntity> buildItemTreeNode(Map<String, DynamicObjectCollection> itemMap, boolean isDimItem) {
        // 获取报表默认列宽
        int defaultColWidth = RptDisplayService.getDefaultColWidth(getReportFormId());
        // Top nodes keyed by entity code. nodeList below holds the same node objects, so children
        // attached later through firstNodeMap also show up in nodeList.
        Map<String, RptDisplayColumnEntity> firstNodeMap = this.buildItemFirstNodes(isDimItem, defaultColWidth);
        // 避免第一层里面没数据
        List<RptDisplayColumnEntity> nodeList = firstNodeMap.entrySet().stream().map(obj -> obj.getValue()).collect(Collectors.toList());
        // With no item data the caller still gets the childless top nodes, after no filtering by
        // getFinalNodeList.
        if (itemMap == null) {
            return nodeList;
        }

        // Localized suffix appended to the display name of every disabled item.
        String disableStr = ResManager.loadKDString("（已禁用）", "SalaryReportSchemeBaseHandler_0", "swc-hsas-formplugin", new Object[0]);
        // 存放被禁用的指标Id
        Set<String> disableItemIds = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, DynamicObjectCollection> itemEntry : itemMap.entrySet()) {
            String entityCode = itemEntry.getKey();
            DynamicObjectCollection itemDyns = itemEntry.getValue();
            // Statistics tags are attached to firstNodeMap by SalaryRptItemService. In dimension
            // mode buildItemFirstNodes makes no top node for them, and their data is still read
            // below when building salary items.
            if ("hsbs_statisticstag".equals(entityCode)) {
                // 统计标签，单独构建节点
                SalaryRptItemService.buildStatisticstagNodes(firstNodeMap, itemEntry, defaultColWidth);
                // 跳过后面的普通指标节点构建
                continue;
            }
            // Leaf field values are the type code, an underscore and the item id, so item 101 of a
            // type whose code is C becomes "C_101".
            String itemPre = SalaryRptItemTypeEnum.getCodeByEntityCode(entityCode) + "_";
            List<RptDisplayColumnEntity> secondNodeList = Lists.newArrayListWithExpectedSize(itemDyns.size());
            // Linked map, so group nodes come out in the order their first item was met.
            Map<Long, List<RptDisplayColumnEntity>> secondNodeMap = Maps.newLinkedHashMapWithExpectedSize(16);
            Map<Long, String> secondNodeNameMap = new HashMap<>(16);
            // 跳过重复的指标
            Set<Long> itemIdSet = new HashSet<>(16);

            boolean isAutoAddFlag = false;
            if ("hsbs_salaryitem".equals(entityCode)) {
                isAutoAddFlag = this.isAutoAddSalaryItemType();
            }
            String itemGroupFieldCode = SalaryRptItemService.getItemGroupFieldCode(entityCode);
            String itemGroupName = itemGroupFieldCode + ".name";
            for (DynamicObject itemDyn : itemDyns) {
                Long id = itemDyn.getLong("id");
                
                // A repeated id is skipped, so only the first row for each item becomes a node.
                if (!itemIdSet.add(id)) {
                    continue;
                }
                
                RptDisplayColumnEntity itemNode = new RptDisplayColumnEntity();
                itemNode.setFieldValue(itemPre + id);

                // An enable value of "0" marks the item disabled: its name gets the suffix and its
                // prefixed field value is recorded for the page cache.
                String enable = itemDyn.getString("enable");
                String fieldName = itemDyn.getString("name");
                if ("0".equals(enable)) {
                    fieldName += disableStr;
                    disableItemIds.add(itemNode.getFieldValue());
                }
                itemNode.setFieldName(fieldName);
                // 默认格式化
                this.setDefaultFieldValue(itemNode, defaultColWidth);
                // 根据数据类型设置字段类型
                itemNode.setFieldType((String) SalaryRptService.getRlsMap().get(itemDyn.getString("datatype.showtype")));
                // 维度项
                if (isDimItem) {
                    itemNode.addCustomParam("isdimension", "1");
                }
                // 设置分组名称
                if (isAutoAddFlag) {
                    // The secondary header is only set for salary items, and only when the
                    // auto-add system parameter is on.
                    itemNode.setSecondaryHeader(itemDyn.getString(itemGroupName));
                }
                // 不需要三级节点则直接放入二级列表
                if (StringUtils.isEmpty(itemGroupFieldCode)) {
                    secondNodeList.add(itemNode);
                    continue;
                }
                Long itemGroupId = itemDyn.getLong(itemGroupFieldCode);
                // A missing or zero group id also puts the item directly under the type node
                // instead of inside a group.
                if (itemGroupId == null || itemGroupId == 0) {// 如果分组为空，则放在首层
                    secondNodeList.add(itemNode);
                    continue;
                }
                // Every item of a group writes the same name, so the last write leaves the group's
                // name.
                secondNodeNameMap.put(itemGroupId, itemDyn.getString(itemGroupName));
                List<RptDisplayColumnEntity> thirdNodeList = secondNodeMap.get(itemGroupId);
                if (thirdNodeList == null) {
                    thirdNodeList = Lists.newArrayListWithExpectedSize(10);
                    secondNodeMap.put(itemGroupId, thirdNodeList);
                }
                thirdNodeList.add(itemNode);
            }

            // 如果是薪酬项目，将统计标签拆分成树结构，否则按原有逻辑处理
            if ("hsbs_salaryitem".equals(entityCode)) {
                // For salary items the group ids are treated as statistics tag ids and nested into
                // the tag tree, using the tag rows from the same itemMap.
                buildSalaryItemWithTagTree(secondNodeMap, secondNodeNameMap, secondNodeList,
                        itemMap.get("hsbs_statisticstag"), isDimItem, defaultColWidth);
            } else {
                // Other entity types get one flat group node per group id. Its value is the id, or
                // "text_type_" plus the id in dimension mode. Attendance business items replace
                // the name and value with the AttBizItemtypeEnum description and sign.
                secondNodeMap.forEach((secondNodeId, thirdNodeList) -> {
                    RptDisplayColumnEntity secondNode = new RptDisplayColumnEntity();
                    secondNode.setFieldName(secondNodeNameMap.get(secondNodeId));
                    secondNode.setChildren(thirdNodeList);
                    String fieldVal = String.valueOf(secondNodeId);
                    if (isDimItem) { // 维度项
                        secondNode.setFieldValue("text_type_" + fieldVal);
                        secondNode.addCustomParam("isdimension", "1");
                        if ("hsbs_attbizitem".equals(entityCode)) {
                            secondNode.setFieldName(AttBizItemtypeEnum.getDesc(fieldVal));
                            secondNode.setFieldValue("text_type_" + AttBizItemtypeEnum.getSign(fieldVal));
                        }
                    } else {
                        secondNode.setFieldValue(fieldVal);
                        if ("hsbs_attbizitem".equals(entityCode)) {
                            secondNode.setFieldName(AttBizItemtypeEnum.getDesc(fieldVal));
                            secondNode.setFieldValue(AttBizItemtypeEnum.getSign(fieldVal));
                        }
                    }
                    // 默认格式化
                    this.setDefaultFieldValue(secondNode, defaultColWidth);
                    secondNodeList.add(secondNode);
                });
            }
            // Looked up by entity code, so it is the same object held in nodeList.
            RptDisplayColumnEntity itemTypeNode = firstNodeMap.get(entityCode);
            // 为薪酬项目排序
            if ("hsbs_salaryitem".equals(entityCode)) {
                // Only salary items are reordered, deepest subtrees first, because tag nesting can
                // make their depth vary.
                this.sortByDepthDesc(secondNodeList);
            }
            // Replaces any children set earlier on this type node.
            itemTypeNode.setChildren(secondNodeList);
        }
        List<RptDisplayColumnEntity> finalNodeList = this.getFinalNodeList(defaultColWidth, nodeList);
        // Serialized to Base64 and stored under DISABLEITEMIDS, replacing whatever that key held
        // before.
        formView.getPageCache().put("DISABLEITEMIDS", SerializationUtils.serializeToBase64(disableItemIds));
        return finalNodeList;
    }

    /**
     * Top nodes for business items and attendance business items are matched by exact value or
     * suffix, so dimension-mode values such as "text_type_hsbs_bizitem" also match. With
     * integration on, both nodes go into one shared list. The attendance node's wrapper is
     * discarded, while the business node becomes a wrapper valued "<value>_all" whose children are
     * that shared list, so it ends up holding both nodes in either order. With integration off,
     * the attendance node is dropped and the business node stays as it is.
     */
    private List<RptDisplayColumnEntity> getFinalNodeList(int defaultColWidth, List<RptDisplayColumnEntity> nodeList) {
        List<RptDisplayColumnEntity> finalNodeList = new ArrayList<RptDisplayColumnEntity>(nodeList.size());
        List<RptDisplayColumnEntity> bizItemNodeList = new ArrayList<>(2);
        for (RptDisplayColumnEntity rptDisplayColumnEntity : nodeList) {
            String fieldValue = rptDisplayColumnEntity.getFieldValue();
            if ("hsbs_attbizitem".equals(fieldValue)
                    || "hsbs_bizitem".equals(fieldValue)
                    || fieldValue.endsWith("hsbs_attbizitem")
                    || fieldValue.endsWith("hsbs_bizitem")) {
                if (isEnableWtcInte()) {
                    bizItemNodeList.add(rptDisplayColumnEntity);
                    RptDisplayColumnEntity itemTypeNode = new RptDisplayColumnEntity();
                    itemTypeNode.setFieldName(ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_13", "swc-hsas-business",  new Object[0]));
                    itemTypeNode.setAlignment("default");
                    itemTypeNode.setColumnWidth(defaultColWidth);
                    itemTypeNode.setFieldValue(fieldValue+"_all");
                    itemTypeNode.setFieldAlias(fieldValue+"_all");
                    itemTypeNode.setChildren(bizItemNodeList);
                    // 合并节点
                    rptDisplayColumnEntity = itemTypeNode;
                }
                if ("hsbs_attbizitem".equals(fieldValue)
                        || fieldValue.endsWith("hsbs_attbizitem")) {
                    continue;
                }
            }
            finalNodeList.add(rptDisplayColumnEntity);
        }
        return finalNodeList;
    }
    
    /**
     * System parameter that turns on group headers for salary items; it is false when unset.
     */
    private boolean isAutoAddSalaryItemType() {
        return SystemParamUtils.getBooleanSysTemParamValue("SWC_HSAS_SALARYDISPLAYSCHEME_AUTOADD_SALARYITEMTYPE", false);
    }
    
    /**
     * 构建第一层指标（动态指标设计）
     *
     * @param isDimItem  是否是构建维度项目的树形结构
     * @param defaultColWidth 报表默认列宽
     */
    private Map<String, RptDisplayColumnEntity> buildItemFirstNodes(boolean isDimItem, int defaultColWidth) {
        // 直属下级指标类型
        Map<String, RptDisplayColumnEntity> itemTypeNodeMap = Maps.newLinkedHashMapWithExpectedSize(4);
        RptDisplayColumnEntity itemTypeNode;
        MainEntityType dataEntityType;
        // Top nodes follow the iteration order of the entity-to-field map from
        // SalaryRptItemService.
        for (Map.Entry<String, String> itemEntityEntry : SalaryRptItemService.getItemEntityToFieldMap().entrySet()) {
            String entityCode = itemEntityEntry.getKey();
            if (isDimItem) {
                // In dimension mode, statistics tags get no top node.
                if ("hsbs_statisticstag".equals(entityCode)) {
                    // 统计标签不做第一层
                    continue;
                }
            }
           
            // The node name comes from the entity's metadata display name.
            dataEntityType = EntityMetadataCache.getDataEntityType(entityCode);
            itemTypeNode = new RptDisplayColumnEntity();
            if (isDimItem) {
                itemTypeNode.setFieldValue("text_type_" + entityCode);
            } else {
                itemTypeNode.setFieldValue(entityCode);
            }
            itemTypeNode.setFieldName(dataEntityType.getDisplayName().toString());
            
            // 默认格式化
            this.setDefaultFieldValue(itemTypeNode, defaultColWidth);
            itemTypeNodeMap.put(entityCode, itemTypeNode);
        }
        return itemTypeNodeMap;
    }
    
    /**
     * Records the field value as the alias at call time. Later changes to the field value do not
     * update the alias.
     */
    protected void setDefaultFieldValue(RptDisplayColumnEntity entity, int defaultColWidth) {
        // 默认样式
        entity.setAlignment("default");
        // 默认宽度
        entity.setColumnWidth(defaultColWidth);
        // 使用字段别名记录原始的字段值
        entity.setFieldAlias(entity.getFieldValue());
    }
    
    /**
     * Returns null when no report type is found for this report form.
     */
    protected String getReportPermEntityCode() {
        RptTypeVo rptTypeVo = RptTypeHelper.querytRptTypeVo(this.getReportFormId());
        if (rptTypeVo == null) {
            return null;
        }
        return rptTypeVo.getPermEntityNum();
    }

    /**
     * 是否启用考勤薪酬集成且集成方案为方案一或方案二
     */
    private static boolean isEnableWtcInte() {
        // True only when the "wtcinte" parameters have enableWtcInte set and the scheme is one or
        // two. A missing scheme counts as scheme three and gives false.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean)paramMap.get("enableWtcInte");
            Integer scheme = (Integer)paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }
    
    protected String getCheckRightAppId() {
        // Resolves the app id for permission checks from the form view and a fixed identifier.
        return SWCPermissionServiceHelper.getCheckRightAppId(formView, "/UHMBBGZQ65X");
    }

    /** 计算节点的最大深度（叶子节点为0），用于排序 */
    private int getNodeDepth(RptDisplayColumnEntity node) {
        // Example: a leaf is 0, a tag holding only items is 1, and a tag holding a subtag that
        // holds items is 2.
        List<RptDisplayColumnEntity> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return 0;
        }
        int max = 0;
        for (RptDisplayColumnEntity child : children) {
            int d = getNodeDepth(child);
            if (d > max) {
                max = d;
            }
        }
        return max + 1;
    }

    /**
     * 将薪酬项目与统计标签合并构建树形结构。
     * 按统计标签层级构建树，薪酬项目挂在所属统计标签下，子标签挂在父标签下。
     * 统计标签没有子节点时过滤掉，有子节点时正常显示。
     */
    private void buildSalaryItemWithTagTree(Map<Long, List<RptDisplayColumnEntity>> secondNodeMap,
                                            Map<Long, String> secondNodeNameMap,
                                            List<RptDisplayColumnEntity> secondNodeList,
                                            DynamicObjectCollection tagDyns,
                                            boolean isDimItem,
                                            int defaultColWidth) {
        // Without tag rows, each group becomes one flat tag node at the second level.
        if (tagDyns == null || tagDyns.isEmpty()) {
            // 无统计标签信息时按原有逻辑处理
            secondNodeMap.forEach((tagId, itemNodes) -> {
                RptDisplayColumnEntity tagNode = createTagNode(tagId, secondNodeNameMap.get(tagId), isDimItem, defaultColWidth);
                tagNode.setChildren(itemNodes);
                secondNodeList.add(tagNode);
            });
            return;
        }

        // 向上补全链路：将有薪酬项目的标签的所有祖先也纳入关注范围
        Set<Long> neededTagIds = new HashSet<>(secondNodeMap.keySet());
        // Tag rows indexed by id. Only tags with a non-zero parent id get a parent entry, so roots
        // have none.
        Map<Long, DynamicObject> tagDyMap = new LinkedHashMap<>(tagDyns.size());
        Map<Long, Long> tagParentMap = new HashMap<>(tagDyns.size());
        for (DynamicObject tagDy : tagDyns) {
            Long tagId = tagDy.getLong("id");
            tagDyMap.put(tagId, tagDy);
            Long parentId = tagDy.getLong("parent.id");
            if (parentId != 0) {
                tagParentMap.put(tagId, parentId);
            }
        }
        // Climbs ancestors one level per round. For an item under tag C where C's parent is B and
        // B's parent is A, the rounds add B, then A, then stop. Because add returns false for ids
        // already present, a loop in the parent links cannot repeat forever.
        Set<Long> toProcess = new HashSet<>(neededTagIds);
        while (!toProcess.isEmpty()) {
            Set<Long> nextProcess = new HashSet<>(16);
            for (Long tagId : toProcess) {
                Long parentId = tagParentMap.get(tagId);
                if (parentId != null && parentId != 0 && neededTagIds.add(parentId)) {
                    nextProcess.add(parentId);
                }
            }
            toProcess = nextProcess;
        }

        // 构建所有需要的标签节点（正常创建，不提前过滤）
        Map<Long, RptDisplayColumnEntity> tagNodeMap = new LinkedHashMap<>(neededTagIds.size());
        // Nodes are built only for needed ids that have a tag row. Ids without a row are handled
        // when items are assigned below.
        for (Long tagId : neededTagIds) {
            DynamicObject tagDy = tagDyMap.get(tagId);
            if (tagDy == null || tagNodeMap.containsKey(tagId)) {
                continue;
            }
            RptDisplayColumnEntity tagNode = createTagNode(tagId, tagDy.getString("name"), isDimItem, defaultColWidth);
            // 存储统计标签编码，用于后续排序
            tagNode.addCustomParam("tagNumber", tagDy.getString("number"));
            tagNodeMap.put(tagId, tagNode);
        }

        // 将薪酬项目节点分配到对应的统计标签节点下
        for (Map.Entry<Long, List<RptDisplayColumnEntity>> entry : secondNodeMap.entrySet()) {
            Long tagId = entry.getKey();
            RptDisplayColumnEntity tagNode = tagNodeMap.get(tagId);
            // The list is copied, so the tag node and secondNodeMap do not share it.
            if (tagNode != null) {
                // 复制列表，避免被 secondNodeMap 后续修改影响
                tagNode.setChildren(new ArrayList<>(entry.getValue()));
            } else {
                // 标签不在统计标签数据中，创建并附加到顶层列表
                tagNode = createTagNode(tagId, secondNodeNameMap.get(tagId), isDimItem, defaultColWidth);
                tagNode.setChildren(entry.getValue());
                secondNodeList.add(tagNode);
            }
        }

        // 构建标签父子关系
        Set<Long> childTagIds = new HashSet<>(16);
        // Subtag nodes are appended after the item children already present, before sorting
        // reorders them.
        for (Map.Entry<Long, Long> parentEntry : tagParentMap.entrySet()) {
            Long childTagId = parentEntry.getKey();
            Long parentTagId = parentEntry.getValue();
            RptDisplayColumnEntity parentNode = tagNodeMap.get(parentTagId);
            RptDisplayColumnEntity childNode = tagNodeMap.get(childTagId);
            if (parentNode != null && childNode != null) {
                List<RptDisplayColumnEntity> parentChildren = parentNode.getChildren();
                if (parentChildren == null) {
                    parentChildren = new ArrayList<>(10);
                    parentNode.setChildren(parentChildren);
                }
                parentChildren.add(childNode);
                childTagIds.add(childTagId);
            }
        }

        // 在标签树构建完成后再过滤无项目的顶层标签节点
        for (Map.Entry<Long, RptDisplayColumnEntity> entry : tagNodeMap.entrySet()) {
            // Only root tags that ended up with any child are attached. Nested tags reach the tree
            // through their parents.
            if (!childTagIds.contains(entry.getKey()) && hasItemChildren(entry.getValue())) {
                secondNodeList.add(entry.getValue());
            }
        }
    }

    /**
     * 创建统计标签树形节点
     */
    private RptDisplayColumnEntity createTagNode(Long tagId, String tagName, boolean isDimItem, int defaultColWidth) {
        // Value is "type_" plus the id, or "text_type_" plus the id with the dimension flag in
        // dimension mode. It is set before setDefaultFieldValue so the alias matches.
        RptDisplayColumnEntity tagNode = new RptDisplayColumnEntity();
        tagNode.setFieldName(tagName);
        String fieldVal = String.valueOf(tagId);
        if (isDimItem) {
            tagNode.setFieldValue("text_type_" + fieldVal);
            tagNode.addCustomParam("isdimension", "1");
        } else {
            tagNode.setFieldValue("type_" + fieldVal);
        }
        this.setDefaultFieldValue(tagNode, defaultColWidth);
        return tagNode;
    }

    /**
     * 当节点有任何子节点（标签或项目），视为展示有项目归属。
     */
    private boolean hasItemChildren(RptDisplayColumnEntity node) {
        // Any child, whether a subtag or an item, counts.
        List<RptDisplayColumnEntity> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            return false;
        }
        // 节点有任何子节点（无论标签还是项目），都视为展示有项目归属
        return true;
    }

    /**
     * 按树形层级递归排序：有更深层级的节点排在前面，同层级按标签编码升序排（不区分大小写）。
     */
    private void sortByDepthDesc(List<RptDisplayColumnEntity> nodes) {
        // Children are sorted first, then this level. Depth decides order, so a tag with subtags
        // precedes a tag holding only items, which precedes plain items. Ties compare tag numbers
        // case-insensitively; items have none and compare equal. Because List.sort is stable,
        // items keep their incoming order.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        for (RptDisplayColumnEntity node : nodes) {
            sortByDepthDesc(node.getChildren());
        }
        nodes.sort((a, b) -> {
            // Depth is recomputed on every comparison, walking each subtree again.
            int depthDiff = getNodeDepth(b) - getNodeDepth(a);
            if (depthDiff != 0) {
                return depthDiff;
            }
            String codeA = this.getTagNumber(a);
            String codeB = this.getTagNumber(b);
            return String.CASE_INSENSITIVE_ORDER.compare(codeA, codeB);
        });
    }

    private String getTagNumber(RptDisplayColumnEntity node) {
        Object tagNumber = node.getCustomParamValue("tagNumber");
        // Nodes without a tag number sort as the empty string.
        return tagNumber != null ? tagNumber.toString() : "";
    }

}
