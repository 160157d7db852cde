/*
 * Rebuilds the item tree of a salary calculation result template when the user presses Enter in
 * the search box, filtering every item category by the typed text. The search handler reads a
 * cached map from the page cache: category key, then item key, then that item's attribute map. It
 * asks one loader per category (FT, SL, BS, SP, AC) for at most one root node, replaces every node
 * in the tree view, then re-checks the nodes already listed in the selection entry. Each loader
 * links nodes by setting a child's parent id equal to its parent's id; these ids are strings
 * joined with "_@_". Business items gain a second, attendance branch only when a salary parameter
 * enables it.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 薪酬核算结果表模版 项目树
 *
 */
public final class CalResultTplItemTreePlugin extends AbstractFormPlugin implements SearchEnterListener {

    /**
     * Registers this plugin as the Enter listener of the "treesearchap" search box, so search()
     * runs each time the user confirms a query.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getView().getControl("treesearchap");
        // 监听查询框enter事件
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        List<TreeNode> nodeItemList = null;
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The cached value has three levels: category key such as "ftitemkey", then item key, then
        // the item's attribute map (uniquecode, name, number and grouping fields); every loader
        // reads from this one map.
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>)pageCache.get("allItemData", Map.class);
        // Expansion follows the query: a non-empty text opens every group so matches are visible,
        // and an empty text rebuilds the tree collapsed.
        boolean isExpend = false;
        if (!SWCStringUtils.isEmpty(searchText)) {
            isExpend = true;
        }
        // 根据搜索内容，重新加载树数据;
        nodeItemList = loadFTTreeNodeList(searchText, isExpend, dataMap);
        // The order of these calls fixes the top-level order of the tree: FT, SL, BS, SP, then AC;
        // each loader returns an empty list or a single root.
        nodeItemList.addAll(loadSLItemChildNode(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadBSTreeNodeList(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadSPTreeNodeList(searchText, isExpend, dataMap));
        nodeItemList.addAll(loadACTreeNodeList(searchText, isExpend, dataMap));
        // When no category yields anything, the tree is left as it was and only a tip is shown, so
        // a failed search never blanks the tree.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。",
                "CalResultTplItemTreePlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // All old nodes are deleted before the new ones are added, so results from the previous
        // query cannot remain beside the new ones.
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        // 清空查询结果，重新加载
        treeView.deleteAllNodes();
        // 导入搜索结果
        treeView.addNodes(nodeItemList);
        // Checking runs after addNodes, because the nodes to check must already be in the view.
        checkSelectedTreeNode(treeView, nodeItemList);
    }

    /**
     * 选中选择列表中的项目
     *
     * @param treeView
     * @param nodeList
     */
    private void checkSelectedTreeNode(TreeView treeView, List<TreeNode> nodeList) {
        // Each row of "itemselectentry" holds an "itemunicodeid" that matches a leaf node id (the
        // item's uniquecode); the set drops duplicate rows.
        DynamicObjectCollection selectDatas = this.getView().getModel().getEntryEntity("itemselectentry");
        Set<String> uniqueCodeSet = selectDatas.stream().map(selectData -> selectData.getString("itemunicodeid")).collect(Collectors.toSet());
        // The helper receives the new tree and the selected ids and returns the nodes to check;
        // nothing is checked when it returns an empty list.
        List<TreeNode> checkNodeList = FormulaItemOrFuncTreeHelper.getCheckTreeNodeList(nodeList, uniqueCodeSet);
        if (CollectionUtils.isNotEmpty(checkNodeList)) {
            treeView.checkNodes(checkNodeList);
        }
    }

    /**
     * 加载累加器树
     *
     * @param name
     * @param isExpend
     * @param dataMap
     * @return
     */
    private List<TreeNode> loadACTreeNodeList(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        // A null name lists every item in the category; any other text, empty included, goes
        // through findItemByName.
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ackey"));
        } else {
            result = findItemByName(name, "ackey", dataMap);
        }
        // An empty result returns an empty list, so no AC root is shown at all rather than an
        // empty one.
        if (result == null || result.size() == 0) {
            return new ArrayList<TreeNode>(10);
        }
        List<TreeNode> treeNodeList = new ArrayList<TreeNode>(result.size());
        for (Map<String, Object> acc : result) {
            treeNodeList.add(new TreeNode("_@_AC", String.valueOf(acc.get("uniquecode")), (String)acc.get("name")));
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_AC", ResManager.loadKDString("累加器-AC",
                "FormulaItemOrFuncTreeHelper_11", "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 加载取数项树
     *
     * @param name
     * @param isExpend
     * @param dataMap
     * @return
     */
    private List<TreeNode> loadFTTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("ftitemkey"));
        } else {
            result = findItemByName(name, "ftitemkey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<TreeNode>(10);
        }
        Map<String, List<TreeNode>> ftNodeMap = new HashMap<String, List<TreeNode>>(result.size());
        // The LinkedHashMap keeps groups in the order their first item appears, while the HashMap
        // only collects each group's items.
        Map<String, TreeNode> ftGroupNodeMap = new LinkedHashMap<String, TreeNode>(result.size());
        List<TreeNode> ftNodeList = null;
        String ftItemGroupNumber = null;
        for (Map<String, Object> ftItem : result) {
            // An item with no group number lands in a group whose id is "null_@_FT", because
            // string concatenation turns null into "null".
            ftItemGroupNumber = (String)ftItem.get("ftItemGroupNumber");
            // 数据封装，构造树结构需要的数据格式
            ftNodeList = ftNodeMap.get(ftItemGroupNumber);
            if (ftNodeList == null) {
                ftNodeList = new ArrayList<TreeNode>(10);
            }
            // The item's parent id, group + "_@_FT", equals the id given to its group node, which
            // is what nests it. Example: items A(g1), B(g2), C(g1) give g1 with [A, C] and g2 with
            // [B].
            ftNodeList.add(new TreeNode(ftItemGroupNumber + "_@_" + "FT",
                String.valueOf(ftItem.get("uniquecode")), (String)ftItem.get("name")));
            ftNodeMap.put(ftItemGroupNumber, ftNodeList);
            // Only the first item of a group creates the group node, so the group's label comes
            // from that item's ftItemGroupName.
            if (!ftGroupNodeMap.containsKey(ftItemGroupNumber)) {
                ftGroupNodeMap.put(ftItemGroupNumber, new TreeNode("_@_FT", ftItemGroupNumber + "_@_" + "FT",
                    (String)ftItem.get("ftItemGroupName")));
            }
        }
        TreeNode ftGroupNode = null;
        List<TreeNode> treeNodeList = new ArrayList<TreeNode>(ftGroupNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : ftGroupNodeMap.entrySet()) {
            ftGroupNode = entry.getValue();
            ftNodeList = ftNodeMap.get(entry.getKey());
            ftGroupNode.setChildren(ftNodeList);
            ftGroupNode.setExpend(isExpend);
            ftGroupNode.setIsOpened(isExpend);
            treeNodeList.add(ftGroupNode);
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_FT", ResManager.loadKDString("取数项目-FT",
                "FormulaItemOrFuncTreeHelper_8", "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 构建薪资项目树结构
     *
     * @param name
     * @param isExpend
     * @param dataMap
     * @return
     */
    private List<TreeNode> loadSLItemChildNode(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> childNodes = new ArrayList<>(10);
        List<Map<String, Object>> salaryItemList = null;
        // Unlike the other loaders, this one checks for empty rather than null, so empty text
        // lists every salary item.
        if (SWCStringUtils.isEmpty(name)) {
            salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        } else {
            salaryItemList = findItemByName(name, "salaryitemkey", dataMap);
        }

        if (salaryItemList == null || salaryItemList.size() == 0) {
            return childNodes;
        }
        // 按标签分组：存储所有标签节点（tagNum -> TreeNode）
        Map<String, TreeNode> tagNodeMap = new LinkedHashMap<>(salaryItemList.size());
        // 存储标签下的薪资项目节点（tagNum -> 该标签下的所有项目节点）
        Map<String, List<TreeNode>> tagItemNodeMap = new HashMap<>(16);
        // 存储标签的父子关系（childTagNum -> parentTagNum）
        Map<String, String> tagParentMap = new HashMap<>(16);
        // 存储无标签的薪资项目节点（直接挂在"SL"下的根节点）
        List<TreeNode> noTagItemNodes = new ArrayList<>(10);
        // 遍历薪资项目数据，构建标签节点和项目节点
        for (Map<String, Object> map : salaryItemList) {
            // 提取统计标签字段
            String tagNum = (String)map.get("statisticstag_number");
            // Only one level of ancestry is read per item, so deeper nesting forms only when a
            // parent tag also appears as a child tag in some other item's data.
            String tagName = (String)map.get("statisticstag_name");
            String parentTagNum = (String)map.get("statisticstag_parent_number");
            String parentTagName = (String)map.get("statisticstag_parent_name");
            // 构建薪资项目节点
            TreeNode itemNode = new TreeNode(
                SWCStringUtils.isEmpty(tagNum) ? "SL" : tagNum + "_@_" + "SL",
                String.valueOf(map.get("uniquecode")),
                FormulaItemOrFuncTreeHelper.buildSLItemDisplayText(map)
            );
            // 1. 无标签的项目：直接添加到根节点集合
            if (SWCStringUtils.isEmpty(tagNum)) {
                // Items without a tag skip all tag handling and later sit directly under the SL
                // root, after the top-level tags.
                noTagItemNodes.add(itemNode);
                continue;
            }
            // 2. 有标签的项目：按标签分组收集
            tagItemNodeMap.computeIfAbsent(tagNum, k -> new ArrayList<>(10)).add(itemNode);
            // 3. 构建标签节点（包括父标签）
            if (!tagNodeMap.containsKey(tagNum)) {
                // A tag node is created once with the name from the first item carrying that tag;
                // its id tagNum + "_@_SL" matches the parent id of its items.
                TreeNode tagTreeNode = new TreeNode("SL", tagNum + "_@_" + "SL", tagName);
                tagTreeNode.setExpend(isExpend);
                tagTreeNode.setIsOpened(isExpend);
                tagNodeMap.put(tagNum, tagTreeNode);
            }
            // 4. 处理父标签（如果存在）
            if (SWCStringUtils.isNotEmpty(parentTagNum)) {
                // Later items overwrite the recorded parent, so if items disagree about a tag's
                // parent, the last one read wins.
                tagParentMap.put(tagNum, parentTagNum);
                if (!tagNodeMap.containsKey(parentTagNum)) {
                    // A parent tag gets its own node even when no item carries it directly; its
                    // label comes from the child item's statisticstag_parent_name.
                    TreeNode parentTagNode = new TreeNode("SL", parentTagNum + "_@_" + "SL", parentTagName);
                    parentTagNode.setExpend(isExpend);
                    parentTagNode.setIsOpened(isExpend);
                    tagNodeMap.put(parentTagNum, parentTagNode);
                }
            }
        }
        // 关联标签下的薪资项目到对应标签节点
        for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
            List<TreeNode> items = tagItemNodeMap.get(entry.getKey());
            if (items != null) {
                // Item lists are attached first, so in a tag that has both items and sub-tags, the
                // items come before the sub-tags appended below.
                entry.getValue().setChildren(new ArrayList<>(items));
            }
        }
        // 4. 构建标签的父子关系树
        Set<String> childTagNums = new HashSet<>(tagParentMap.keySet());
        for (Map.Entry<String, String> parentEntry : tagParentMap.entrySet()) {
            String childTagNum = parentEntry.getKey();
            String parentTagNum = parentEntry.getValue();
            TreeNode parentNode = tagNodeMap.get(parentTagNum);
            TreeNode childNode = tagNodeMap.get(childTagNum);
            // Both lookups find nodes because every tag and every parent tag was registered in
            // tagNodeMap above. Example: item X with tag T2 and parent T1, and item Y with tag T1,
            // give T1 children [Y, T2], and T2 holds [X].
            if (parentNode != null && childNode != null) {
                List<TreeNode> parentChildren = parentNode.getChildren();
                if (parentChildren == null) {
                    parentChildren = new ArrayList<>(10);
                    parentNode.setChildren(parentChildren);
                }
                parentChildren.add(childNode);
            }
        }
        // 5. 构建最终的根子节点列表
        List<TreeNode> rootChildren = new ArrayList<>(tagNodeMap.size() + noTagItemNodes.size());
        // 添加顶级标签节点
        for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
            // Only tags never recorded as a child become top-level children of SL, keeping each
            // tag in exactly one place in the tree.
            if (!childTagNums.contains(entry.getKey())) {
                rootChildren.add(entry.getValue());
            }
        }
        // 添加无标签的薪资项目节点
        rootChildren.addAll(noTagItemNodes);
        // 6. 按深度降序排序
        FormulaItemOrFuncTreeHelper.sortByDepthDesc(rootChildren);
        // 7. 构建顶级薪资项目节点
        if (!ObjectUtils.isEmpty(rootChildren)) {
            // The SL root is created only when at least one tag or untagged item survived the
            // filter.
            TreeNode itemRoot = new TreeNode("", "SL", ResManager.loadKDString("薪酬项目-SL",
                "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business", new Object[0]));
            itemRoot.setChildren(rootChildren);
            itemRoot.setExpend(isExpend);
            itemRoot.setIsOpened(isExpend);
            childNodes.add(itemRoot);
        }
        return childNodes;
    }

    /**
     * 加载业务项目树<br/>
     *
     * @param name
     * @param isExpend
     * @param dataMap
     * @return
     */
    public static List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(0);
        List<Map<String, Object>> attResult = new ArrayList<Map<String, Object>>(0);
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
            // Attendance items are read only when the integration switch is on; otherwise
            // attResult stays the empty list created above.
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.mapToList(dataMap.get("bsattitemkey"));
            }
        } else {
            result = FormulaDataServiceHelper.findItemByName(name, "bsitemkey", dataMap);
            if (isEnableWtcInte()) {
                attResult = FormulaDataServiceHelper.findItemByName(name, "bsattitemkey", dataMap);
            }
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        // The "_@_ALL" root is built when either list has items, so a search that matches only
        // attendance items still shows the business root.
        if (result.size() == 0 && attResult.size() == 0) {
            return nodeList;
        }
        TreeNode node = new TreeNode("", "_@_ALL",
            ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business", new Object[0]));
        node.setExpend(isExpend);
        node.setIsOpened(isExpend);
        nodeList.add(node);
        List<TreeNode> bsNodeList = null;
        String bizTypNumber = null;
        // Regular items are grouped by business type through getTreeNodes; their type nodes carry
        // the parent id "_@_BS".
        List<TreeNode> treeNodeList = getTreeNodes(isExpend, result);
        // With the switch on, the root gets two fixed children, "_@_BS" for regular items and
        // "ATT_@_BS" for attendance items; both appear even when one side has no matches.
        if (isEnableWtcInte()) {
            List<TreeNode> childrenList = new ArrayList<>(10);
            TreeNode bizItemNode = new TreeNode("_@_ALL", "_@_BS",
                ResManager.loadKDString("业务项目", "FormulaItemOrFuncTreeHelper_13", "swc-hsas-business", new Object[0]));
            bizItemNode.setExpend(isExpend);
            bizItemNode.setIsOpened(isExpend);
            childrenList.add(bizItemNode);
            TreeNode attItemNode =
                new TreeNode("_@_ALL", "ATT_@_BS", ResManager.loadKDString("考勤业务项目", "FormulaItemOrFuncTreeHelper_14",
                    "swc-hsas-business", new Object[0]));
            attItemNode.setExpend(isExpend);
            attItemNode.setIsOpened(isExpend);
            childrenList.add(attItemNode);
            node.setChildren(childrenList);
            bizItemNode.setChildren(treeNodeList);
            Map<String, List<TreeNode>> attBsNodeMap = new HashMap<String, List<TreeNode>>(result.size());
            Map<String, TreeNode> attBsTypeNodeMap = new LinkedHashMap<String, TreeNode>(result.size());
            if (!ObjectUtils.isEmpty(attResult)) {
                for (Map<String, Object> bsItem : attResult) {
                    bizTypNumber = (String)bsItem.get("bizTypeNumber");
                    // The "ATT_@_" prefix gives each attendance type node the parent id
                    // "ATT_@_BS", which ties it to attItemNode instead of the regular branch.
                    getTreeNodeList(attBsNodeMap, attBsTypeNodeMap, bizTypNumber, bsItem, "ATT_@_");
                }
            }
            TreeNode bsTypeNode1 = null;
            List<TreeNode> attTreeNodeList = new ArrayList<TreeNode>(attBsTypeNodeMap.size());
            // Attendance type nodes keep first-seen order and each receives the list of items
            // gathered under its type number.
            for (Map.Entry<String, TreeNode> entry : attBsTypeNodeMap.entrySet()) {
                bsTypeNode1 = entry.getValue();
                bsNodeList = attBsNodeMap.get(entry.getKey());
                bsTypeNode1.setChildren(bsNodeList);
                bsTypeNode1.setExpend(isExpend);
                bsTypeNode1.setIsOpened(isExpend);
                attTreeNodeList.add(bsTypeNode1);
            }
            attItemNode.setChildren(attTreeNodeList);
        } else {
            // 协同融合开关关闭，统一业务项显示
            node.setChildren(treeNodeList);
        }
        return nodeList;
    }

    @NotNull
    private static List<TreeNode> getTreeNodes(boolean isExpend, List<Map<String, Object>> result) {
        Map<String, List<TreeNode>> bsNodeMap = new HashMap<>(result.size());
        Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap<>(result.size());
        for (Map<String, Object> bsItem : result) {
            String bizTypNumber = (String)bsItem.get("bizTypeNumber");
            getTreeNodeList(bsNodeMap, bsTypeNodeMap, bizTypNumber, bsItem, "_@_");
        }
        TreeNode bsTypeNode = null;
        List<TreeNode> treeNodeList = new ArrayList<>(bsTypeNodeMap.size());
        for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
            bsTypeNode = entry.getValue();
            List<TreeNode> bsNodeList = bsNodeMap.get(entry.getKey());
            bsTypeNode.setChildren(bsNodeList);
            bsTypeNode.setExpend(isExpend);
            bsTypeNode.setIsOpened(isExpend);
            treeNodeList.add(bsTypeNode);
        }
        return treeNodeList;
    }

    /***
     * 是否启用考勤协同融合
     * 
     * @return
     */
    private static boolean isEnableWtcInte() {
        // 是否开启协同融合-获取薪酬参数
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        // Defaults to false, so a missing parameter map disables the attendance branch.
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean)paramMap.get("enableWtcInte");
            // A missing "scheme" defaults to FIELD_SCHEME_THREE, which fails the check below, so
            // the switch must be on and the scheme set to one or two.
            Integer scheme = (Integer)paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            // 仅方案一、方案二时启用
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)
                || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

    /**
     * Adds one business item node to the list for its type and creates the type node the first
     * time that type is seen; both maps are shared across calls in one build.
     */
    private static void getTreeNodeList(Map<String, List<TreeNode>> bsNodeMap, Map<String, TreeNode> bsTypeNodeMap,
        String bizTypNumber, Map<String, Object> bsItem, String prefixKey) {
        // The item's parent id, type + "_@_BS" (led by "ATT_@_" for attendance), equals the id of
        // the type node created below.
        String typeNodeId = ("_@_".equals(prefixKey) ? "" : prefixKey) + bizTypNumber + "_@_" + "BS";
        TreeNode bsNode =
            new TreeNode(typeNodeId, String.valueOf(bsItem.get("uniquecode")), (String)bsItem.get("name"));
        // A new list is created for a type's first item and reused afterwards; the put keeps the
        // mapping in place for the next call.
        List<TreeNode> bsNodeList = bsNodeMap.getOrDefault(bizTypNumber, new ArrayList<>(10));
        bsNodeList.add(bsNode);
        bsNodeMap.put(bizTypNumber, bsNodeList);
        if (!bsTypeNodeMap.containsKey(bizTypNumber)) {
            // prefixKey decides where the type node hangs: "_@_" gives "_@_BS" and "ATT_@_" gives
            // "ATT_@_BS". The label comes from the first item of that type.
            bsTypeNodeMap.put(bizTypNumber, new TreeNode(prefixKey + "BS", typeNodeId,
                (String)bsItem.get("bizTypeName")));
        }
    }

    /**
     * 加载支持项树
     *
     * @param name
     * @param isExpend
     * @param dataMap
     * @return
     */
    private List<TreeNode> loadSPTreeNodeList(String name, boolean isExpend,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("spitemkey"));
        } else {
            result = findItemByName(name, "spitemkey", dataMap);
        }
        if (result == null || result.size() == 0) {
            return new ArrayList<TreeNode>(10);
        }
        List<TreeNode> treeNodeList = new ArrayList<TreeNode>(result.size());
        for (Map<String, Object> spItem : result) {
            treeNodeList.add(new TreeNode("_@_SP", String.valueOf(spItem.get("uniquecode")), (String)spItem.get("name")));
        }
        List<TreeNode> nodeList = new ArrayList<TreeNode>(10);
        if (treeNodeList.size() > 0) {
            TreeNode node = new TreeNode("", "_@_SP", ResManager.loadKDString("支持项目-SP",
                "FormulaItemOrFuncTreeHelper_5", "swc-hsas-business", new Object[0]));
            node.setChildren(treeNodeList);
            node.setExpend(isExpend);
            node.setIsOpened(isExpend);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * 用名称过滤
     *
     * @param name
     * @param itemName
     * @param dataMap 数据
     * @return
     */
    private List<Map<String, Object>> findItemByName(String name, String itemName,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        // A category absent from the cache yields an empty list, which every caller treats as
        // nothing to show.
        if (result == null) {
            return new ArrayList<Map<String, Object>>(0);
        }

        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {

            Map<String, Object> itemMap = entry.getValue();
            // An entry with no attributes can match only on its key.
            if (itemMap == null || itemMap.size() == 0) {
                if (entry.getKey().contains(name)) {
                    filterItemsList.add(entry.getValue());
                }
            } else {
                String number = (String)itemMap.get("number");
                // Entries that have attributes but no number are always skipped, even when the key
                // would match.
                if (!SWCStringUtils.isNotEmpty(number)) {
                    continue;
                }
                // Example: text "01" matches an item numbered "SL001" through its number. Empty
                // text matches every remaining entry, because contains("") is true.
                if (number.contains(name) || entry.getKey().contains(name)) {
                    filterItemsList.add(entry.getValue());
                }
            }
        }
        return filterItemsList;
    }

}
