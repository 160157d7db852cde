/*
 * Runs the pop-up where users pick items for a pay result template: a tree on the left lists every
 * available item, and a grid on the right ("itemselectentry") holds the chosen ones.
 * beforeBindData loads all item data for the parent's organisation and area and caches it under
 * "allItemData". It then copies the items already in the parent template, or in the parent
 * migration template's mapping, into the grid, builds the tree and ticks the nodes already chosen.
 * Add and remove operations move leaf items between tree and grid and keep the checkboxes in step;
 * move-to reorders one row through a modal dialog; save hands the grid rows back to the parent.
 * The handlers share state through the page cache keys "allItemData", "tree" and
 * "simpleAllItemData".
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 薪酬结果模板-添加项目页面插件
 */
public final class CalResultTplAddItemPlugin extends SWCDataBaseEdit {

    /**
     * Only the cancel and save buttons are routed to click; add, remove and move-to arrive as form
     * operations instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel", "btnsave"});
    }

    /**
     * The steps below run in a fixed order: cache the data, fill the grid, then build the tree, so
     * that each step can read what the previous one left.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 薪酬组织默认取结果模板中的
        long orgId = ((DynamicObject) this.getView().getParentView().getModel().getValue("org")).getLong("id");
        IFormView parentView = this.getView().getParentView();
        // needAccItem stays true unless the parent is the migration template; it is passed to
        // getAllItemData so accumulator items are left out for migration.
        boolean needAccItem = true;
        if (parentView != null) { // 迁移不支持累加器项目
            needAccItem = !SWCStringUtils.equals(parentView.getEntityId(), "hsas_migrationtpl");
        }
        // 获取所有数据
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        String areaType = (String) this.getView().getFormShowParameter().getCustomParam("areatype");
        String countryId = (String) this.getView().getFormShowParameter().getCustomParam("country");
        // A non-empty "country" parameter is parsed as a long (non-numeric text throws
        // NumberFormatException); an empty one passes 0L to the area filter.
        QFilter qFilter = AreaHelper.addAreaFilter((StringUtils.isNotEmpty(countryId) ? Long.parseLong(countryId) : 0L), areaType);
        Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(orgId, needAccItem, qFilter);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // This has to be cached before loadMainPageData, which reads "allItemData" back from the
        // page cache to refresh item names.
        pageCache.put("allItemData", dataMap);
        // 模板明细中已有的项目同步到已选项目中
        this.loadMainPageData();
        // 初始化项目树
        this.initItemTree(dataMap);
    }

    /**
     * Move-to is handled before the operation runs so that openMoveToPage can cancel it when the
     * row selection is invalid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "do_moveto":
                // 打开“移动到”界面
                this.openMoveToPage(args);
                break;
            default:
                break;
        }
    }

    /**
     * Add and remove are handled after the operation has completed, working on the current tree
     * checks and grid selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            // 添加项目
            case "do_addcolumn":
                this.addColumn();
                break;
            // 删除项目
            case "do_removecolumn":
                this.removeColumn();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case "btncancel":
                // 取消
                this.getView().close();
                break;
            case "btnsave":
                // 保存
                btnOkClickEvent();
                break;
            default:
                break;
        }
    }

    /**
     * The only action id handled here is "movetoclosed", the callback id that openMoveToPage
     * registers on the modal it opens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        switch (actionId) {
            case "movetoclosed":
                // 移动到后处理响应方法
                this.moveToClosedEvent(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Gathers the unique codes of the grid rows into a set, so duplicates collapse, and asks the
     * helper for the matching nodes in nodeList. When nothing matches, checkNodes is not called.
     */
    private void checkSelectedTreeNode(TreeView treeView, List<TreeNode> nodeList) {
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        Set<String> uniqueCodeSet = selectDatas.stream().map(selectData -> selectData.getString("itemunicodeid")).collect(Collectors.toSet());
        List<TreeNode> checkNodeList = FormulaItemOrFuncTreeHelper.getCheckTreeNodeList(nodeList, uniqueCodeSet);
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            treeView.checkNodes(checkNodeList);
        }
    }

    /**
     * Fills the grid from the parent view. A migration-template parent takes its own path and
     * returns; otherwise each "resultlist" row becomes one grid row, and an empty or missing list
     * leaves the grid untouched.
     */
    public void loadMainPageData() {
        // 从迁移模板来的，迁移映射匹配明细中的项目逻辑要单独处理
        if (SWCStringUtils.equals(this.getView().getParentView().getEntityId(), "hsas_migrationtpl")) {
            this.loadMainPageDataFromMigrationTempate();
            return;
        }
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection resultContentDatas = parentView.getModel().getEntryEntity("resultlist");
        if (resultContentDatas == null || resultContentDatas.size() == 0) {
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // This may be null if the cache is empty; the name refresh below then falls back to the
        // name stored in the parent.
        Map<String, Map<String, Map<String, Object>>> allDataMap = (Map) pageCache.get("allItemData", Map.class);
        IDataModel model = this.getModel();
        for (DynamicObject dataObj : resultContentDatas) {
            int detailIndex = model.createNewEntryRow("itemselectentry");
            // 项目类别
            String itemCategory = (String) dataObj.get("itemcategory");
            // SI is stored as SL and BI as BC, the same mapping addColumn applies, so rows loaded
            // here and rows added later use the same categories.
            if (SWCStringUtils.equals(itemCategory, "SI")) {
                itemCategory = "SL";
            } else if (SWCStringUtils.equals(itemCategory, "BI")) {
                itemCategory = "BC";
            }
            // 项目编码
            String itemNum = dataObj.getString("itemnumber");
            model.setValue("itemnumber", itemNum, detailIndex);
            // 项目类别
            model.setValue("itemcategory", itemCategory, detailIndex);
            // 项目名称
            String itemName = (String) dataObj.get("itemname");
            String uniqueCode = (String) dataObj.get("itemunicodeid");
            // 同步原始项目名称
            if (SWCStringUtils.isNotEmpty(uniqueCode) && allDataMap != null) {
                String originalName = getOriginalItemNameByUniqueCode(allDataMap, itemCategory, uniqueCode);
                if (SWCStringUtils.isNotEmpty(originalName)) {
                    itemName = originalName;
                }
            }
            model.setValue("itemname", itemName, detailIndex);
            // 唯一编码ID
            model.setValue("itemunicodeid", uniqueCode, detailIndex);
            // 树节点ID
            model.setValue("treenodeid", uniqueCode, detailIndex);
        }
        // Rows created through the model are redrawn explicitly so that the grid shows them.
        this.getView().updateView("itemselectentry");
    }

    /**
     * 从迁移模板来的
     */
    private void loadMainPageDataFromMigrationTempate() {
        DynamicObjectCollection matchRelationDatas = this.getView().getParentView().getModel().getEntryEntity("hsas_migrationtplent");
        if (CollectionUtils.isEmpty(matchRelationDatas)) {
            return;
        }
        IDataModel model = this.getModel();
        for (DynamicObject matchRelationData : matchRelationDatas) {
            String itemCategory;
            String itemType = matchRelationData.getString("itemtype");
            if (SWCStringUtils.equals("1", itemType)) {
                itemCategory = "SL";
            } else if (SWCStringUtils.equals("2", itemType)) {
                itemCategory = "SP";
            } else if (SWCStringUtils.equals("3", itemType)) {
                itemCategory = "BS";
            } else if (SWCStringUtils.equals("4", itemType)) {
                itemCategory = "FT";
            } else {
                // 其他类型不处理
                continue;
            }
            String itemNumber = matchRelationData.getString("itemnumber");
            // 没有编码的不需要同步到薪酬项目中
            if (SWCStringUtils.isEmpty(itemNumber)) {
                continue;
            }
            // The row is created only after both filters pass, so skipped mapping rows leave no
            // blank grid rows.
            int detailIndex = model.createNewEntryRow("itemselectentry");
            // 项目编码
            model.setValue("itemnumber", itemNumber, detailIndex);
            // 项目类别
            model.setValue("itemcategory", itemCategory, detailIndex);
            // 项目名称
            model.setValue("itemname", matchRelationData.getString("itemname"), detailIndex);
            // 唯一编码ID
            model.setValue("itemunicodeid", matchRelationData.getString("uniquecode"), detailIndex);
            // 树节点ID
            model.setValue("treenodeid", matchRelationData.getString("uniquecode"), detailIndex);
        }
        this.getView().updateView("itemselectentry");
    }

    /**
     * 确定按钮点击事件
     */
    public void btnOkClickEvent() {
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        if (entryDatas == null || entryDatas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加项目。",
                    "CalResultTplAddItemPlugin_4", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.getView().returnDataToParent(entryDatas);
        this.getView().close();
    }

    /**
     * 移动到后处理响应方法
     */
    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        // Empty or missing return data ends here with no change.
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }
        String clickStatus = (String) returnData.get("clickStatus");
        if (!SWCStringUtils.equals("ok", clickStatus)) {
            // 点击取消按钮后，不执行任何操作
            return;
        }
        // 获取选中行号
        EntryGrid entryGrid = this.getView().getControl("itemselectentry");
        // rows[0] is taken without checks because openMoveToPage cancels the operation unless
        // exactly one row is selected.
        int[] rows = entryGrid.getSelectRows();
        int oldRow = rows[0];
        int newRow = (int) returnData.get("rownumber");
        // The modal returns a 1-based row number; subtracting one turns it into a model index.
        newRow--;
        IDataModel model = this.getModel();
        DynamicObjectCollection datas = model.getEntryEntity("itemselectentry");
        final int size = datas.size();
        // Targets past the end are clamped to the last row. Example: with 5 rows and a requested
        // row 9, newRow becomes 8 and is then set to 4.
        if (newRow > size - 1) {
            newRow = size - 1;
        }
        if (oldRow == newRow) {
            return;
        }
        DynamicObject oldObj = datas.get(oldRow);
        // The row is deleted first and then inserted at newRow in the shortened list. Example:
        // rows A,B,C,D with A moved to row 3 gives newRow 2; deleting A leaves B,C,D, and
        // inserting gives B,C,A,D, so A ends at row 3.
        model.deleteEntryRow("itemselectentry", oldRow);
        model.createNewEntryRow("itemselectentry", newRow, oldObj);
        EntryGrid grid = this.getView().getControl("itemselectentry");
        // Selecting the moved row keeps the highlight on the item the user moved rather than on
        // whatever now sits at the old index.
        grid.selectRows(newRow, true);
    }

    /**
     * Builds the top level of the tree in the order FT, SL, BS, SP, accumulator, and caches the
     * structures that later handlers need.
     */
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = this.getView().getControl("treeviewap");
        // 加载薪酬项目树节点
        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(null, false, dataMap);
        list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
        list.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(null, false, dataMap));
        list.addAll(this.loadACTreeNodeList(null, false, dataMap));
        // Existing nodes are removed first, so a rebuild does not add a second copy of the tree.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Maps each top-level node id to its node; when two ids collide the later node wins.
        // Children stay inside their parents, which is why later lookups search the tree
        // recursively.
        Map<String, TreeNode> treeNodeMap = list.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        // The map is serialized to a Base64 string before caching; addColumn and removeCheckNode
        // deserialize it, so the nodes they get back are copies of these.
        pageCache.put("tree", SerializationUtils.serializeToBase64(treeNodeMap));
        // 缓存所有原始项目数据
        pageCache.put("allItemData", dataMap);
        // 缓存项目名称与唯一编码的映射
        Map<String, Map<String, String>> simpleDataMap = this.rebuildData(dataMap);
        // getItemUnicodeId reads this cache to turn an item name into its unique code.
        pageCache.put("simpleAllItemData", simpleDataMap);
        // Checking runs last because the nodes must already be in the tree control.
        this.checkSelectedTreeNode(treeView, list);
    }

    /**
     * 重组数据
     */
    private Map<String, Map<String, String>> rebuildData(Map<String, Map<String, Map<String, Object>>> dataMap) {
        if (dataMap == null || dataMap.size() == 0) {
            return null;
        }
        Map<String, Map<String, String>> retMap = new HashMap<>(16);
        for (Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Map<String, Object>> value = entry.getValue();
            Map<String, String> innerMap = new HashMap<>(16);
            for (Entry<String, Map<String, Object>> innerEntry : value.entrySet()) {
                String innerKey = innerEntry.getKey();
                Map<String, Object> innerValue = innerEntry.getValue();
                String uniqueCode = (String) innerValue.get("uniquecode");
                innerMap.put(innerKey, uniqueCode);
            }
            retMap.put(key, innerMap);
        }
        return retMap;
    }

    /**
     * A null name lists every entry under "ackey"; a non-null name searches that category by name
     * instead. No results gives an empty list, so no accumulator group node appears.
     */
    public List<TreeNode> loadACTreeNodeList(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "ackey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<>(10);
        }
        List<TreeNode> treeNodeList = new ArrayList<>(result.size());
        for (Map<String, Object> acc : result) {
            // Each leaf uses "_@_AC" as its parent id, its unique code as its id and its name as
            // its text, matching the group node built below.
            treeNodeList.add(new TreeNode("_@_AC", String.valueOf(acc.get("uniquecode")), (String) acc.get("name")));
        }
        List<TreeNode> nodeList = new ArrayList<>(10);
        if (treeNodeList.size() > 0) {
            // The group node has an empty parent id, which marks it as a root that addColumn will
            // not add to the grid.
            TreeNode node = new TreeNode("", "_@_AC",
                    ResManager.loadKDString("累加器-AC", "CalResultTplAddItemPlugin_6", "swc-hsas-formplugin", new Object[0]));
            node.setChildren(treeNodeList);
            // isExpend sets both the expanded and the opened state of the group node.
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 添加项目
     */
    public void addColumn() {
        TreeView treeView = this.getView().getControl("treeviewap");
        // The checked ids can include roots and group nodes; the loop below filters them out.
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。",
                    "CalResultTplAddItemPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = (String) pageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        // 获取所有数据
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map) pageCache.get("allItemData", Map.class);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are collected and created in one batch between beginInit and endInit, and the
        // grid is then refreshed explicitly with updateView.
        model.beginInit();
        // The order of the fields added here must match the order of the arguments passed to
        // vs.addRow below.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 项目类别
        vs.addField("itemcategory", new Object[0]);
        // 项目编码
        vs.addField("itemnumber", new Object[0]);
        // 项目名称
        vs.addField("itemname", new Object[0]);
        // 唯一编码ID:
        vs.addField("itemunicodeid", new Object[0]);
        // 树节点ID
        vs.addField("treenodeid", new Object[0]);
        List<TreeNode> checkNodeList = new ArrayList<>(selectNodeIds.size());
        for (String selectNodeId : selectNodeIds) {
            // 根据选中树的id查找相应数据
            TreeNode treeNode = this.getTreeNodeByTreeId(nodeMap, selectNodeId);
            // getTreeNodeByTreeId returns an empty node instead of null when nothing matches, so
            // an empty id is how a missing node shows up.
            if (treeNode == null || SWCStringUtils.isEmpty(treeNode.getId())) {
                continue;
            }
            String parentId = treeNode.getParentid();
            // Root nodes have an empty parent id and are never items.
            if (SWCStringUtils.isEmpty(parentId)) {
                continue;
            }
            // 跳过项目组概念，只选择到项目这一级，即节点下面无子节点
            List<TreeNode> childTrees = treeNode.getChildren();
            if (childTrees != null && childTrees.size() > 0) {
                continue;
            }
            // 判断页面是否已存在
            if (this.isExistTreeNode(selectNodeId)) {
                continue;
            }
            String treeNodeId = treeNode.getId();
            // 不选择父节点
            if (treeNodeId.equals("0_@_BS") || treeNodeId.equals("1_@_BS")) {
                continue;
            }
            // 项目类别
            String itemCategory = treeNodeId.substring(0, treeNodeId.indexOf('_'));
            if (SWCStringUtils.equals(itemCategory, "SI")) {
                itemCategory = "SL";
            } else if (SWCStringUtils.equals(itemCategory, "BI")) {
                itemCategory = "BC";
            }

            // 树节点名称展示有时不准确，要根据唯一编码重新获取
            String treeNodeDisplayName = treeNode.getText();
            // The node id serves as the unique code here, because tree node ids are unique codes.
            String originalName = this.getOriginalItemNameByUniqueCode(dataMap, itemCategory, treeNodeId);
            if (SWCStringUtils.isEmpty(originalName)) {
                originalName = treeNodeDisplayName;
            }
            // 项目编码
            String itemNum = this.getItemNumber(dataMap, itemCategory, originalName, treeNode);
            // 唯一编码ID
            String itemUnicodeId = treeNodeId;
            // 计算属性项目类别特殊处理
            if (SWCStringUtils.equals(itemCategory, "BS")
                    && (parentId.equals("0_@_BS") || parentId.equals("1_@_BS"))) {
                itemCategory = "ATTBS";
            }
            vs.addRow(itemCategory, itemNum, originalName, itemUnicodeId, treeNodeId);
            checkNodeList.add(treeNode);
        }
        // Only the rows that passed every filter were added to vs, so the batch holds no skipped
        // nodes.
        model.batchCreateNewEntryRow("itemselectentry", vs);
        model.endInit();
        this.getView().updateView("itemselectentry");
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            // 同步勾选节点
            treeView.checkNodes(checkNodeList);
        }
    }

    /**
     * 移除项目后根据项目唯一编码同步到树
     */
    private void removeCheckNode(int[] rows) {
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        List<String> removeCheckNodeList = new ArrayList<>(selectDatas.size());
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = (String) pageCache.get("tree", String.class);
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        for (int index : rows) {
            // rows are indexes into the current grid entry, as returned by the grid selection.
            DynamicObject selectData = selectDatas.get(index);
            // The row's unique code is used as the tree id, since rows hold the node id in that
            // field.
            TreeNode treeNode = this.getTreeNodeByTreeId(nodeMap, selectData.getString("itemunicodeid"));
            if (treeNode == null) {
                continue;
            }
            removeCheckNodeList.add(treeNode.getId());
        }
        TreeView treeView = this.getView().getControl("treeviewap");
        // 取消checkbox勾选
        treeView.uncheckNodes(removeCheckNodeList);
    }

    /**
     * 根据唯一编码获取原始名称
     */
    private String getOriginalItemNameByUniqueCode(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory, String uniqueCode) {
        if (dataMap == null || SWCStringUtils.isEmpty(uniqueCode)) {
            return "";
        }
        // ATTBS is a display category only; its items are stored under the BS keys.
        String lookupCategory = SWCStringUtils.equals("ATTBS", itemCategory) ? "BS" : itemCategory;
        Map<String, Map<String, Object>> itemMap = null;
        // SL and BC items share the salary item map.
        if (SWCStringUtils.equals("SL", lookupCategory) || SWCStringUtils.equals("BC", lookupCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("salaryitemkey");
        } else if (SWCStringUtils.equals("BS", lookupCategory)) {
            // BS codes are looked up in the ordinary map first; the attribute map is used when
            // that map is missing or has no match.
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("bsitemkey");
            if (itemMap != null) {
                boolean found = false;
                for (Map<String, Object> itemData : itemMap.values()) {
                    if (uniqueCode.equals(itemData.get("uniquecode"))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    itemMap = (Map<String, Map<String, Object>>) dataMap.get("bsattitemkey");
                }
            } else {
                itemMap = (Map<String, Map<String, Object>>) dataMap.get("bsattitemkey");
            }

        } else if (SWCStringUtils.equals("SP", lookupCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("spitemkey");
        } else if (SWCStringUtils.equals("AC", lookupCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("ackey");
        } else if (SWCStringUtils.equals("FT", lookupCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("ftitemkey");
        }
        if (itemMap == null) {
            return "";
        }
        // A linear scan over the category's entries; the first matching unique code wins.
        for (Map<String, Object> itemData : itemMap.values()) {
            if (uniqueCode.equals(itemData.get("uniquecode"))) {
                return (String) itemData.get("name");
            }
        }
        return "";
    }

    /**
     * 获取item编码
     */
    private String getItemNumber(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory, String treeNodeName, TreeNode treeNode) {
        Map<String, Map<String, Object>> itemMap = null;
        if (SWCStringUtils.equals("SL", itemCategory) || SWCStringUtils.equals("BC", itemCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("salaryitemkey");
        } else if (SWCStringUtils.equals("BS", itemCategory)) {
            String parentId = treeNode.getParentid();
            // Children of the 0_@_BS or 1_@_BS groups are attribute items, so their numbers come
            // from the attribute map.
            if (parentId.equals("0_@_BS") || parentId.equals("1_@_BS")) {
                itemMap = (Map<String, Map<String, Object>>) dataMap.get("bsattitemkey");
            } else {
                itemMap = (Map<String, Map<String, Object>>) dataMap.get("bsitemkey");
            }
        } else if (SWCStringUtils.equals("SP", itemCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("spitemkey");
        } else if (SWCStringUtils.equals("AC", itemCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("ackey");
        } else if (SWCStringUtils.equals("FT", itemCategory)) {
            itemMap = (Map<String, Map<String, Object>>) dataMap.get("ftitemkey");
        }
        if (itemMap == null) {
            return "";
        }
        // The inner maps are keyed by item name, so a name match is found without a scan.
        Map<String, Object> nameMap = itemMap.get(treeNodeName);
        if (nameMap != null && nameMap.size() > 0) {
            String number = (String) nameMap.get("number");
            return SWCStringUtils.isEmpty(number) ? "" : number;
        }
        // If the name is not a key, for example because the display name differs, the node id is
        // matched against each entry's unique code.
        String uniqueCode = treeNode.getId();
        for (Map<String, Object> itemData : itemMap.values()) {
            if (uniqueCode.equals(itemData.get("uniquecode"))) {
                String number = (String) itemData.get("number");
                return SWCStringUtils.isEmpty(number) ? "" : number;
            }
        }
        return "";
    }

    /**
     * Scans the grid in order and compares each row's tree node id, so the cost grows with the
     * number of rows.
     */
    public boolean isExistTreeNode(String selectTreeNodeId) {
        DynamicObjectCollection itemDatas = this.getModel().getEntryEntity("itemselectentry");
        for (DynamicObject itemData : itemDatas) {
            String treeNodeId = itemData.getString("treenodeid");
            if (SWCStringUtils.equals(treeNodeId, selectTreeNodeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches each category's name → unique code map for treeNodeName and returns the code only
     * if it equals treeNodeId. Example: a name that maps to u in any category returns u when
     * treeNodeId is u; otherwise, or when the cache is empty, it returns "".
     */
    public String getItemUnicodeId(String treeNodeId, String treeNodeName) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Map<String, String>> dataMap = (Map) pageCache.get("simpleAllItemData", Map.class);
        if (SWCObjectUtils.isEmpty(dataMap)) {
            return "";
        }
        String uniqueCode;
        Map<String, String> itemData;
        for (Entry<String, Map<String, String>> entry : dataMap.entrySet()) {
            itemData = entry.getValue();
            uniqueCode = itemData.get(treeNodeName);
            if (SWCStringUtils.equals(uniqueCode, treeNodeId)) {
                return uniqueCode;
            }
        }
        return "";
    }

    /**
     * Searches the top-level nodes depth-first and copies the match into a new node. It stops
     * after the first top-level subtree that yields a match. It never returns null: with no match
     * the node has no id. nodeMap must not be null.
     */
    public TreeNode getTreeNodeByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
        TreeNode treeNode = new TreeNode();
        for (Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            this.getSubTreeNode(treeNode, treeId, value);
            if (SWCStringUtils.isNotEmpty(treeNode.getId())) {
                return treeNode;
            }
        }
        return treeNode;
    }

    /**
     * Walks the subtree recursively and copies every node whose id equals treeId into treeNode.
     * The search continues after a match, so if one id appears twice in a subtree the last copy
     * wins.
     */
    public void getSubTreeNode(TreeNode treeNode, String treeId, TreeNode subTreeNode) {
        String subTreeId = subTreeNode.getId();
        if (SWCStringUtils.equals(treeId, subTreeId)) {
            this.copyTreeNode(treeNode, subTreeNode);
        } else {
            List<TreeNode> childTrees = subTreeNode.getChildren();
            if (childTrees != null && childTrees.size() > 0) {
                for (TreeNode childTree : childTrees) {
                    this.getSubTreeNode(treeNode, treeId, childTree);
                }
            }
        }
    }

    /**
     * Copies fields one by one; the children list and the data object are shared with the source
     * node, not cloned by this method.
     */
    public void copyTreeNode(TreeNode newTreeNode, TreeNode oldTreeNode) {
        newTreeNode.setId(oldTreeNode.getId());
        newTreeNode.setText(oldTreeNode.getText());
        newTreeNode.setParentid(oldTreeNode.getParentid());
        newTreeNode.setData(oldTreeNode.getData());
        newTreeNode.setChildren(oldTreeNode.getChildren());
        newTreeNode.setExpend(oldTreeNode.isExpend());
        newTreeNode.setIsOpened(oldTreeNode.getIsOpened());
        newTreeNode.setType(oldTreeNode.getType());
        newTreeNode.setColor(oldTreeNode.getColor());
        newTreeNode.setLongNumber(oldTreeNode.getLongNumber());
        newTreeNode.setLeaf(oldTreeNode.isLeaf());
        newTreeNode.setCheckable(oldTreeNode.isCheckable());
        newTreeNode.setIcon(oldTreeNode.getIcon());
    }

    /**
     * Unticks the selected rows' tree nodes and then deletes the rows. The order matters, because
     * removeCheckNode reads the rows by index and those indexes are gone after deletion.
     */
    public void removeColumn() {
        EntryGrid entryGrid = this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行再进行操作。",
                            "CalResultTplAddItemPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 同步到树形
        this.removeCheckNode(rows);
        // 删除行
        this.getModel().deleteEntryRows("itemselectentry", rows);
    }

    /**
     * Opens the move-to modal only when exactly one grid row is selected; otherwise a tip is shown
     * and the operation is cancelled. When the modal closes, its "clickStatus" and "rownumber"
     * values reach moveToClosedEvent through the "movetoclosed" callback.
     */
    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。",
                            "CalResultTplAddItemPlugin_2", "swc-hsas-formplugin", new Object[0]));
            // Cancelling here stops the operation, so no modal opens when nothing is selected.
            args.setCancel(true);
            return;
        }
        if (rows.length != 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只能选择一条记录。",
                            "CalResultTplAddItemPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calitemmoveto");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        // 标题：移动到
        showParameter.setCaption(ResManager.loadKDString("移动到",
                "CalResultTplAddItemPlugin_5", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
        this.getView().showForm(showParameter);
    }

}
