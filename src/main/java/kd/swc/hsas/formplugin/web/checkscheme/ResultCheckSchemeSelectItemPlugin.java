/*
 * Runs a selection dialog in which the user picks salary (SL) and business (BS) items from a tree
 * into the itemselectentry grid, then hands the grid rows back to the calling form. At bind time,
 * the payroll group of the parent form drives ResultCheckSchemeHelper.getAllItemData. The
 * resulting category → item → attribute map, a Base64 snapshot of the initial tree and a
 * uniquecode digest are stored in the page cache, and every later handler reads them from there
 * instead of reloading. Tree search rebuilds only the displayed nodes, while adding items resolves
 * checked ids against the cached snapshot, so beforeBindData must have run first. Grid rows can be
 * removed, searched with wrap-around, and repositioned through a modal move-to form whose close
 * callback performs the move.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.checkscheme.helper.ResultCheckSchemeHelper;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no state in fields; every handler reads what it needs from the page cache or from the
 * entry model.
 */
public final class ResultCheckSchemeSelectItemPlugin extends AbstractFormPlugin implements SearchEnterListener {
    /**
     * Page-cache key of the Base64-serialised map from each root node id to its root TreeNode,
     * written once in initItemTree. Tree search never rewrites it, so addItem always resolves ids
     * against the tree as first bound.
     */
    public static final String CACHE_TREE = "tree";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The same listener instance serves both search boxes; search() tells them apart by the
        // control key.
        Search formSearch = (Search) getView().getControl("columnsearchap");
        formSearch.addEnterListener(this);
        Search treeSearch = (Search) getView().getControl("treesearchap");
        treeSearch.addEnterListener(this);
        addClickListeners("btnsave");

    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // The payroll group comes from the parent form's data entity, so the dialog must be opened
        // from a form whose model has a payrollgroup field.
        DynamicObject payrollgroupObj = (DynamicObject) getView().getParentView().getModel().getDataEntity().get("payrollgroup");

        ResultCheckSchemeHelper helper = new ResultCheckSchemeHelper();
        IDataModel model = getModel();

        // dataMap is keyed first by category (salaryitemkey, bsitemkey, bsattitemkey as used
        // below), then by item key, each leading to that item's attribute map (number, id,
        // uniquecode and the like).
        Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(model, payrollgroupObj);
        initItemTree(dataMap);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the move-to operation is intercepted before it runs, so that a wrong selection can
        // cancel it; add and remove are handled in afterDoOperation.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        switch (optKey) {
            case "donothing_moveto":
                openMoveToPage(args);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            case "donothing_additem":
                addItem();
                break;
            case "donothing_removeitem":
                removeItem();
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
            case "btnsave":
                btnOkClickEvent();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // movetoclosed is the action id registered in openMoveToPage; other callbacks are ignored.
        String actionId = evt.getActionId();
        switch (actionId) {
            case "movetoclosed":
                moveToClosedEvent(evt);
                break;
            default:
                break;
        }
    }


    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        Search search = (Search) arg.getSource();
        String key = search.getKey();
        if (SWCStringUtils.equals(key, "treesearchap")) {
            treeSearch(searchText);
        } else if (SWCStringUtils.equals(key, "columnsearchap")) {
            tableSearch(searchText);
        }
    }


    /**
     * Hands the whole entry collection, not just the selected rows, to the parent form. An empty
     * grid shows a tip and keeps the dialog open.
     */
    public void btnOkClickEvent() {
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        if (entryDatas == null || entryDatas.size() == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请先添加项目。", "ResultCheckSchemeEdit_7", "swc-hsas-formplugin"));
            return;
        }
        getView().returnDataToParent(entryDatas);
        getView().close();
    }


    /**
     * Selects a grid row whose name or number contains the text, stepping to the next match on
     * repeated searches. Empty text or an empty grid does nothing.
     */
    private void tableSearch(String searchText) {
        if (SWCStringUtils.isEmpty(searchText)) {
            return;
        }
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("itemselectentry");
        if (SWCObjectUtils.isEmpty(entryDatas)) {
            return;
        }
        EntryGrid grid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] selectRows = grid.getSelectRows();
        List<Integer> matchLine = this.getMatchColumn(entryDatas, searchText);
        // With no selection, or with several rows selected, the search simply starts at the first
        // match.
        if (selectRows.length == 0 || selectRows.length > 1) {
            if (matchLine.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_15", "swc-hsas-formplugin"));
            } else {
                grid.selectRows(matchLine.get(0),true);
            }
        } else if (matchLine.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_15", "swc-hsas-formplugin"));
        } else if (matchLine.size() == 1) {
            grid.selectRows(matchLine.get(0), true);
        } else if (this.isMatch(selectRows, matchLine)) {
            // jump to the next match after the selected row, wrapping around at the end
            if (selectRows[0] == matchLine.get(0)) {
                grid.selectRows(matchLine.get(1),true);
            } else if (selectRows[0] == matchLine.get(matchLine.size() - 1)) {
                grid.selectRows(matchLine.get(0),true);
            } else {
                // Matches are ascending, so for matches [1, 4, 7] with row 4 selected, the loop
                // finds index 1 and selects 7. i + 1 stays in range because the last match was
                // handled above.
                for (int i = 0; i < matchLine.size(); i++) {
                    if (matchLine.get(i) == selectRows[0]) {
                        grid.selectRows(matchLine.get(i + 1),true);
                        return;
                    }
                }
            }
        } else {
            // The single selected row is not a match, so the search restarts at the first match
            // rather than at the nearest match after the selection.
            grid.selectRows(matchLine.get(0), true);
        }
    }

    /**
     * Returns zero-based row indexes in ascending order, which the wrap-around in tableSearch
     * depends on. The test is a case-sensitive substring check on either the item name or the item
     * number.
     */
    public List<Integer> getMatchColumn(DynamicObjectCollection entryDatas, String searchText) {
        List<Integer> matchLine = new ArrayList(10);
        int size = entryDatas.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = (DynamicObject) entryDatas.get(i);
            String itemName = dataObj.getString("itemname");
            String itemNumber = dataObj.getString("itemnumber");
            if (itemName.contains(searchText) || itemNumber.contains(searchText)) {
                matchLine.add(i);
            }
        }
        return matchLine;
    }

    /**
     * Only the first selected row is compared; tableSearch reaches here only with exactly one
     * selected row.
     */
    public boolean isMatch(int[] selectRows, List<Integer> matchLine) {
        int selectRow = selectRows[0];
        for (Integer index : matchLine) {
            if (selectRow == index) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the displayed tree from the cached allItemData, filtered by the search text.
     */
    private void treeSearch(String searchText) {
        List<TreeNode> nodeItemList = null;
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get("allItemData", Map.class);
        // Empty text rebuilds the full tree collapsed; any text expands every group so that the
        // matches are visible.
        boolean isExpend = false;
        if (!SWCStringUtils.isEmpty(searchText)) {
            isExpend = true;
        }
        // Uses this class's own loaders rather than the helper used at bind time. The result
        // replaces the displayed nodes but never touches CACHE_TREE.
        nodeItemList = this.loadSLItemChildNode(searchText, isExpend, dataMap);
        nodeItemList.addAll(this.loadBSTreeNodeList(searchText, isExpend, dataMap));
        // When nothing matches, the tree keeps its current nodes and only a tip is shown.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "ResultCheckSchemeEdit_6", "swc-hsas-formplugin"));
        } else {
            TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
            treeView.deleteAllNodes();
            treeView.addNodes(nodeItemList);
        }
    }


    /**
     * Builds the hierarchy BS root → business type → item from the bsitemkey category, and returns
     * an empty list when no item is left.
     */
    private List<TreeNode> loadBSTreeNodeList(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> result = null;
        // Only null means unfiltered here. An empty string from treeSearch goes through
        // findItemByName, where contains("") matches every key, but an item whose attribute map is
        // non-empty and has no number is still dropped.
        if (name == null) {
            result = FormulaDataServiceHelper.mapToList(dataMap.get("bsitemkey"));
        } else {
            result = this.findItemByName(name, "bsitemkey", dataMap);
        }
        if (result != null && result.size() != 0) {
            Map<String, List<TreeNode>> bsNodeMap = new HashMap(result.size());
            // LinkedHashMap keeps business types in the order their first item appears in result;
            // bsNodeMap needs no order since it is only looked up.
            Map<String, TreeNode> bsTypeNodeMap = new LinkedHashMap(result.size());
            List<TreeNode> bsNodeList = null;
            String funcTypNumber = null;
            for (Map<String, Object> bsItem : result) {
                funcTypNumber = (String) bsItem.get("bizTypeNumber");
                bsNodeList = bsNodeMap.get(funcTypNumber);
                if (bsNodeList == null) {
                    bsNodeList = new ArrayList(10);
                }
                // Arguments are parent id, id, text: each item hangs under its type node id
                // <bizTypeNumber>_@_BS and is identified by its uniquecode.
                bsNodeList.add(new TreeNode(funcTypNumber + "_@_" + "BS", String.valueOf(bsItem.get("uniquecode")), (String) bsItem.get("name")));
                bsNodeMap.put(funcTypNumber, bsNodeList);
                if (!bsTypeNodeMap.containsKey(funcTypNumber)) {
                    // Type nodes point at _@_BS, the id given to the BS root created below.
                    bsTypeNodeMap.put(funcTypNumber, new TreeNode("_@_BS", funcTypNumber + "_@_" + "BS", (String) bsItem.get("bizTypeName")));
                }
            }
            TreeNode bsTypeNode = null;
            List<TreeNode> treeNodeList = new ArrayList(bsTypeNodeMap.size());
            for (Map.Entry<String, TreeNode> entry : bsTypeNodeMap.entrySet()) {
                bsTypeNode = entry.getValue();
                bsNodeList = bsNodeMap.get(entry.getKey());
                bsTypeNode.setChildren(bsNodeList);
                bsTypeNode.setExpend(isExpend);
                bsTypeNode.setIsOpened(isExpend);
                treeNodeList.add(bsTypeNode);
            }
            List<TreeNode> nodeList = new ArrayList(10);
            if (treeNodeList.size() > 0) {
                TreeNode node = new TreeNode("", "_@_BS", ResManager.loadKDString("业务项目-BS", "FormulaItemOrFuncTreeHelper_3", "swc-hsas-business"));
                node.setChildren(treeNodeList);
                node.setExpend(isExpend);
                node.setIsOpened(isExpend);
                nodeList.add(node);
            }
            return nodeList;
        } else {
            return new ArrayList(10);
        }
    }

    /**
     * Builds the SL root with statistics-tag groups. Tagged items go under their tag node, tags
     * that name a parent tag are nested under it, and untagged items sit directly under the root.
     * Example: item A with tag T2 whose parent is T1, plus untagged item B, gives SL → T1 → T2 → A
     * and SL → B.
     */
    private List<TreeNode> loadSLItemChildNode(String name, boolean isExpend, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<TreeNode> childNodes = new ArrayList(10);
        List<Map<String, Object>> salaryItemList = null;
        // Unlike the BS loader, an empty name here also means unfiltered.
        if (SWCStringUtils.isEmpty(name)) {
            salaryItemList = FormulaDataServiceHelper.mapToList(dataMap.get("salaryitemkey"));
        } else {
            salaryItemList = this.findItemByName(name, "salaryitemkey", dataMap);
        }
        if (salaryItemList != null && salaryItemList.size() != 0) {
            Map<String, TreeNode> tagNodeMap = new LinkedHashMap(salaryItemList.size());
            Map<String, List<TreeNode>> tagItemNodeMap = new HashMap(16);
            Map<String, String> tagParentMap = new HashMap(16);
            List<TreeNode> noTagItemNodes = new ArrayList(10);
            for (Map<String, Object> map : salaryItemList) {
                String tagNum = (String) map.get("statisticstag_number");
                String tagName = (String) map.get("statisticstag_name");
                String parentTagNum = (String) map.get("statisticstag_parent_number");
                String parentTagName = (String) map.get("statisticstag_parent_name");
                // Untagged items take the root id SL as parent; tagged ones take <tagNum>_@_SL,
                // the id of their tag node.
                TreeNode itemNode = new TreeNode(SWCStringUtils.isEmpty(tagNum) ? "SL" : tagNum + "_@_" + "SL", String.valueOf(map.get("uniquecode")),
                        FormulaItemOrFuncTreeHelper.buildSLItemDisplayText(map));
                if (SWCStringUtils.isEmpty(tagNum)) {
                    noTagItemNodes.add(itemNode);
                } else {
                    tagItemNodeMap.computeIfAbsent(tagNum, k -> new ArrayList<>(10)).add(itemNode);
                    if (!tagNodeMap.containsKey(tagNum)) {
                        // Every tag node keeps SL as its parent id, even one that is later nested
                        // under a parent tag.
                        TreeNode tagTreeNode = new TreeNode("SL", tagNum + "_@_" + "SL", tagName);
                        tagTreeNode.setExpend(isExpend);
                        tagTreeNode.setIsOpened(isExpend);
                        tagNodeMap.put(tagNum, tagTreeNode);
                    }
                    if (SWCStringUtils.isNotEmpty(parentTagNum)) {
                        // If items of one tag report different parents, the last one read wins.
                        tagParentMap.put(tagNum, parentTagNum);
                        // A parent tag gets a node even when no filtered item carries it directly,
                        // so a search hit keeps its group path.
                        if (!tagNodeMap.containsKey(parentTagNum)) {
                            TreeNode parentTagNode = new TreeNode("SL", parentTagNum + "_@_" + "SL", parentTagName);
                            parentTagNode.setExpend(isExpend);
                            parentTagNode.setIsOpened(isExpend);
                            tagNodeMap.put(parentTagNum, parentTagNode);
                        }
                    }
                }
            }
            for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
                List<TreeNode> items = tagItemNodeMap.get(entry.getKey());
                if (items != null) {
                    // Items are set first, so a parent tag lists its own items before the child
                    // tag nodes appended below.
                    entry.getValue().setChildren(new ArrayList(items));
                }
            }
            // attach child tag nodes under their parent tag nodes
            Set<String> childTagNums = new HashSet(tagParentMap.keySet());
            // Tags recorded with a parent are left out of the root list below, so each tag node
            // appears in the tree exactly once.
            for (Map.Entry<String, String> parentEntry : tagParentMap.entrySet()) {
                TreeNode parentNode = tagNodeMap.get(parentEntry.getValue());
                TreeNode childNode = tagNodeMap.get(parentEntry.getKey());
                if (parentNode != null && childNode != null) {
                    List<TreeNode> parentChildren = parentNode.getChildren();
                    // A parent tag with no items of its own has no children list yet, so one is
                    // created before the child tag is added.
                    if (parentChildren == null) {
                        parentChildren = new ArrayList(10);
                        parentNode.setChildren(parentChildren);
                    }
                    parentChildren.add(childNode);
                }
            }
            List<TreeNode> rootChildren = new ArrayList(tagNodeMap.size() + noTagItemNodes.size());
            for (Map.Entry<String, TreeNode> entry : tagNodeMap.entrySet()) {
                if (!childTagNums.contains(entry.getKey())) {
                    rootChildren.add(entry.getValue());
                }
            }
            rootChildren.addAll(noTagItemNodes);
            FormulaItemOrFuncTreeHelper.sortByDepthDesc(rootChildren);
            // The SL root is added only when at least one tag or item survived the filter, so a
            // search with no SL match yields an empty list.
            if (!ObjectUtils.isEmpty(rootChildren)) {
                TreeNode itemRoot = new TreeNode("", "SL", ResManager.loadKDString("薪酬项目-SL", "FormulaItemOrFuncTreeHelper_1", "swc-hsas-business"));
                itemRoot.setChildren(rootChildren);
                itemRoot.setExpend(isExpend);
                itemRoot.setIsOpened(isExpend);
                childNodes.add(itemRoot);
            }
            return childNodes;
        } else {
            return childNodes;
        }
    }


    /**
     * itemName is the category key into dataMap, not an item name. An entry matches when its
     * attribute map has a non-empty number and either that number or the entry key contains name.
     * Entries with a null or empty attribute map match on the key alone. Matching is
     * case-sensitive.
     */
    private List<Map<String, Object>> findItemByName(String name, String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> filterItemsList = new ArrayList();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> itemMap = entry.getValue();
            if (itemMap != null && itemMap.size() != 0) {
                String number = (String) itemMap.get("number");
                if (SWCStringUtils.isNotEmpty(number) && (number.contains(name) || entry.getKey().contains(name))) {
                    filterItemsList.add(entry.getValue());
                }
            } else if (entry.getKey().contains(name)) {
                filterItemsList.add(entry.getValue());
            }
        }
        return filterItemsList;
    }

    /**
     * Deletes every selected row in one call; with nothing selected, only a tip is shown.
     */
    public void removeItem() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "ResultCheckSchemeEdit_5", "swc-hsas-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows("itemselectentry", rows);
    }

    /**
     * Runs after the move-to form closes. Only an ok click moves a row, and it moves the row that
     * was selected when the form opened.
     */
    public void moveToClosedEvent(ClosedCallBackEvent evt) {
        Map<String, Object> returnData = (Map) evt.getReturnData();
        if (SWCObjectUtils.isEmpty(returnData)) {
            return;
        }

        String clickStatus = (String) returnData.get("clickStatus");
        if (!SWCStringUtils.equals("ok", clickStatus)) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        // openMoveToPage opens the form only with exactly one selected row, so rows[0] is that
        // row.
        int oldRow = rows[0];
        int newRow = (Integer) returnData.get("rownumber");
        // The entered number is one-based, and numbers past the end are clamped to the last row.
        // Example: with 5 rows, index 1 selected and 10 entered, newRow becomes 9, then 4, so the
        // row moves to the bottom.
        newRow--;
        IDataModel model = this.getModel();
        DynamicObjectCollection datas = model.getEntryEntity("itemselectentry");
        int size = datas.size();
        if (newRow > size - 1) {
            newRow = size - 1;
        }
        if (oldRow == newRow) {
            return;
        }
        // The row object is read before deletion and re-inserted into the shortened collection. In
        // the example, index 4 equals the new size of 4, so the row is appended.
        DynamicObject oldObj = (DynamicObject) datas.get(oldRow);
        model.deleteEntryRow("itemselectentry", oldRow);
        model.createNewEntryRow("itemselectentry", newRow, oldObj);
        EntryGrid grid = (EntryGrid) this.getView().getControl("itemselectentry");
        // Reselects the moved row so that a further move or search starts from it.
        grid.selectRows(newRow, true);

    }

    /**
     * Turns the checked tree nodes into grid rows carrying category, number, name, uniquecode,
     * node id and item id.
     */
    public void addItem() {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        List<String> selectNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(selectNodeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。", "ResultCheckSchemeEdit_4", "swc-hsas-formplugin"));
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String cacheTreeNodeStr = (String) pageCache.get(CACHE_TREE, String.class);
        // Node ids are resolved against the tree cached at bind time, which holds every node even
        // while a search shows only a subset.
        Map<String, TreeNode> nodeMap = (Map<String, TreeNode>) SerializationUtils.deSerializeFromBase64(cacheTreeNodeStr);
        Map<String, Map<String, Map<String, Object>>> dataMap = pageCache.get("allItemData", Map.class);
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // beginInit/endInit bracket the batch insert, and updateView afterwards pushes the new
        // rows to the grid.
        model.beginInit();
        // The field order here must match the value order in each addRow call.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("itemcategory", new Object[0]);
        vs.addField("itemnumber", new Object[0]);
        vs.addField("itemname", new Object[0]);
        vs.addField("itemunicodeid", new Object[0]);
        vs.addField("treenodeid", new Object[0]);
        vs.addField("itemid", new Object[0]);

        for (String selectNodeId : selectNodeIds) {
            TreeNode treeNode = this.getTreeNodeByTreeId(nodeMap, selectNodeId);
            // getTreeNodeByTreeId never returns null. An unknown id comes back as a node without
            // an id, which this check rejects.
            if (treeNode != null && !SWCStringUtils.isEmpty(treeNode.getId())) {
                String parentId = treeNode.getParentid();
                // Nodes with an empty parent id are roots and are never added.
                if (!SWCStringUtils.isEmpty(parentId)) {
                    List<TreeNode> childTrees = treeNode.getChildren();
                    // Only leaf nodes become rows, and a node already in the grid by treenodeid is
                    // skipped, so checking an item again does not duplicate its row.
                    if ((childTrees == null || childTrees.size() <= 0) && !this.isExistTreeNode(selectNodeId)) {
                        // The id must contain '_': otherwise indexOf(95) gives -1 and substring(0,
                        // -1) throws.
                        String treeNodeId = treeNode.getId();
                        // the item category is the part of the node id before the first '_'
                        String itemCategory = treeNodeId.substring(0, treeNodeId.indexOf(95));
                        // SI and BI prefixes become SL and BC. getItemNumber and getItemId know
                        // only SL, BS and ATTBS, so any other category gets an empty number and
                        // id.
                        if (SWCStringUtils.equals(itemCategory, "SI")) {
                            itemCategory = "SL";
                        } else if (SWCStringUtils.equals(itemCategory, "BI")) {
                            itemCategory = "BC";
                        }

                        String treeNodeName = treeNode.getText();
                        // Number and id are looked up by the node's display text, so they are
                        // found only when that text equals the item's key in its category map.
                        String itemNum = this.getItemNumber(dataMap, itemCategory, treeNodeName);
                        String itemUnicodeId = this.getItemUnicodeId(treeNodeId, treeNodeName);
                        String itemId = this.getItemId(dataMap, itemCategory, treeNodeName);
                        vs.addRow(new Object[]{itemCategory, itemNum, treeNodeName, itemUnicodeId, treeNodeId, itemId});
                    }
                }
            }
        }
        model.batchCreateNewEntryRow("itemselectentry", vs);
        model.endInit();
        this.getView().updateView("itemselectentry");
    }

    /**
     * Confirms a node id against the cached digest. It returns the id only when some category maps
     * treeNodeName to exactly this id, and an empty string otherwise. Example: a node with text N
     * and id U yields U if any category holds N → U.
     */
    public String getItemUnicodeId(String treeNodeId, String treeNodeName) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Map<String, Map<String, String>> dataMap = pageCache.get("simpleAllItemData", Map.class);
        if (SWCObjectUtils.isEmpty(dataMap)) {
            return "";
        }
        for (Map.Entry<String, Map<String, String>> entry : dataMap.entrySet()) {
            Map<String, String> itemData = entry.getValue();
            String uniqueCode = itemData.get(treeNodeName);
            if (SWCStringUtils.equals(uniqueCode, treeNodeId)) {
                return uniqueCode;
            }
        }
        return "";
    }

    /**
     * Maps the category to a data key as SL → salaryitemkey, BS → bsitemkey, ATTBS → bsattitemkey.
     * Any other category, or an unknown name, gives an empty string. The id is turned into text by
     * concatenation, so a missing id attribute becomes the text null.
     */
    public String getItemId(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory, String treeNodeName) {
        Map<String, Map<String, Object>> itemMap = null;
        if (SWCStringUtils.equals("SL", itemCategory)) {
            itemMap = dataMap.get("salaryitemkey");
        } else if (SWCStringUtils.equals("BS", itemCategory)) {
            itemMap = dataMap.get("bsitemkey");
        } else if (SWCStringUtils.equals("ATTBS", itemCategory)) {
            itemMap = dataMap.get("bsattitemkey");
        }

        if (itemMap == null) {
            return "";
        } else {
            Map<String, Object> nameMap = itemMap.get(treeNodeName);
            return nameMap != null && nameMap.size() != 0 ? nameMap.get("id") + "" : "";
        }
    }

    /**
     * Uses the same category lookup as getItemId; a missing or empty number gives an empty string.
     */
    private String getItemNumber(Map<String, Map<String, Map<String, Object>>> dataMap, String itemCategory, String treeNodeName) {
        Map<String, Map<String, Object>> itemMap = null;
        if (SWCStringUtils.equals("SL", itemCategory)) {
            itemMap = dataMap.get("salaryitemkey");
        } else if (SWCStringUtils.equals("BS", itemCategory)) {
            itemMap = dataMap.get("bsitemkey");
        } else if (SWCStringUtils.equals("ATTBS", itemCategory)) {
            itemMap = dataMap.get("bsattitemkey");
        }

        if (itemMap == null) {
            return "";
        } else {
            Map<String, Object> nameMap = itemMap.get(treeNodeName);
            if (nameMap != null && nameMap.size() != 0) {
                String number = (String) nameMap.get("number");
                return SWCStringUtils.isEmpty(number) ? "" : number;
            } else {
                return "";
            }
        }
    }

    /**
     * Performs a linear scan of the grid rows by treenodeid. Rows collected during the current
     * addItem call are not yet in the model, so only rows present before that call are compared.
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
     * Searches each cached root's subtree depth-first and returns a copy of the match from the
     * first root whose subtree contains the id. If none does, the returned node is fresh and has
     * no id.
     */
    public TreeNode getTreeNodeByTreeId(Map<String, TreeNode> nodeMap, String treeId) {
        TreeNode treeNode = new TreeNode();
        for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            this.getSubTreeNode(treeNode, treeId, value);
            if (SWCStringUtils.isNotEmpty(treeNode.getId())) {
                return treeNode;
            }
        }
        return treeNode;
    }

    /**
     * Does not stop at a match: siblings are still visited, so if an id occurs twice within one
     * root's subtree, the later match overwrites the earlier copy.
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
     * Copies the matched node's properties field by field onto the caller's placeholder, including
     * id, parent id, children and display flags.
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
     * Cancels the operation when zero or several rows are selected, so the modal move-to form only
     * opens with exactly one selected row.
     */
    public void openMoveToPage(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("itemselectentry");
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ResultCheckSchemeEdit_1", "swc-hsas-formplugin"));
            args.setCancel(true);
        } else {
            if (rows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "ResultCheckSchemeEdit_2", "swc-hsas-formplugin"));
                args.setCancel(true);
            } else {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_calitemmoveto");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setParentPageId(this.getView().getPageId());
                showParameter.setCaption(ResManager.loadKDString("移动到", "ResultCheckSchemeEdit_3", "swc-hsas-formplugin"));
                // The action id must match the case in closedCallBack, or the move is never
                // performed.
                showParameter.setCloseCallBack(new CloseCallBack(this, "movetoclosed"));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Builds the initial tree with FormulaItemOrFuncTreeHelper, shows it, then caches what later
     * handlers need.
     */
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap);
        list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeListWithoutAttBizItem(null, false, dataMap));
        treeView.deleteAllNodes();
        treeView.addNodes(list);
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Keyed by each root node's id, with the later root winning on duplicate ids. Only roots
        // are keys, so getTreeNodeByTreeId walks down from them.
        Map<String, TreeNode> treeNodeMap = list.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (entity1, entity2) -> entity2));
        pageCache.put(CACHE_TREE, SerializationUtils.serializeToBase64(treeNodeMap));
        // The raw data is cached too, for tree search and for the number and id lookups in
        // addItem.
        pageCache.put("allItemData", dataMap);
        // simpleAllItemData is what getItemUnicodeId reads.
        Map<String, Map<String, String>> simpleDataMap = this.rebuildData(dataMap);
        pageCache.put("simpleAllItemData", simpleDataMap);
    }

    /**
     * Reduces each category's item map to item key → uniquecode, keeping the category keys;
     * returns null when there is no data.
     */
    private Map<String, Map<String, String>> rebuildData(Map<String, Map<String, Map<String, Object>>> dataMap) {
        if (dataMap != null && dataMap.size() != 0) {
            Map<String, Map<String, String>> retMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                Map<String, Map<String, Object>> value = entry.getValue();
                Map<String, String> innerMap = new HashMap(16);
                for (Map.Entry<String, Map<String, Object>> innerEntry : value.entrySet()) {
                    String innerKey = innerEntry.getKey();
                    Map<String, Object> innerValue = innerEntry.getValue();
                    // The cast requires uniquecode to be stored as a String.
                    String uniqueCode = (String) innerValue.get("uniquecode");
                    innerMap.put(innerKey, uniqueCode);
                    innerMap.put("id", innerValue.get("id") + "");
                }
                retMap.put(key, innerMap);
            }

            return retMap;
        } else {
            return null;
        }
    }
}
