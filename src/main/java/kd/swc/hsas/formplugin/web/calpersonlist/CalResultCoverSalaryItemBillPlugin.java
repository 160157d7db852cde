/*
 * Drives a two-list picker dialog for choosing which salary items a calculation result cover
 * should overwrite. The left tree holds the items allowed by the payroll task's calculation rule,
 * minus any the extension point excludes, and the right entry grid holds the chosen items. The
 * full item map is kept as JSON in the page cache and is never shrunk; every rebuild re-reads it,
 * removes ids already in the grid, and applies the cached search text. Page-cache keys carry tree
 * contents, filter text and search-stepping position between requests. On OK, the dialog checks
 * for running tasks and a size cap, then writes the selection and person data to an app cache
 * keyed by task id and parent page id, and returns isOk to the parent.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 计算结果覆盖薪酬项目弹窗插件
 */

public final class CalResultCoverSalaryItemBillPlugin extends SWCCoreBaseBillPlugin
    implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener, TreeNodeCheckListener,
    RowClickEventListener {

    private static final Log logger = LogFactory.getLog(CalResultCoverSalaryItemBillPlugin.class);
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Page-cache key for the JSON list of nodes currently shown in the left tree; every buildTree
     * call rewrites it, and select-all, reset, the left count and search stepping all read it.
     */
    private static final String TREE_NODE = "treeNode";
    /**
     * Page-cache key for the nodes collected by repeated search-enter presses; cleared after items
     * are moved to the right.
     */
    private static final String SELECTED_TREE_NODE = "selectedTreeNode";
    /**
     * Page-cache key for the last filter text; it starts as an empty string, so later rebuilds
     * start unfiltered until a search is entered.
     */
    private static final String SEARCH_TEXT = "searchText";
    /**
     * Page-cache key for the index of the last node checked by search stepping; absent means the
     * next press starts at the first match.
     */
    private static final String SEARCH_COUNT = "searchCount";
    private static final String KEY_LEFT_COUNT = "leftcount";
    private static final String KEY_LEFT_CHECK = "leftcheck";
    private static final String KEY_RIGHT_COUNT = "rightcount";
    private static final String KEY_RIGHT_CHECK = "rightcheck";
    /**
     * Page-cache key for the JSON id-to-name map of all coverable items after extension-point
     * exclusions; callers get a freshly parsed copy to filter.
     */
    private static final String CACHE_KEY_SALARYITEMMAP = "salaryitemmap";

    private static final String BTN_ADD = "btn_add";
    private static final String BTN_REMOVE = "btn_remove";
    private static final String BTN_OK = "btnok";
    private static final String BTN_SELECTALL_LEFT = "btn_selectallleft";

    private static final String BTN_SELECTALL_RIGHT = "btn_selectallright";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";
    private static final String KEY_ITEM_NAME = "itemname";
    private static final String KEY_ITEM_ID = "itemid";
    private static final String BTN_RESET = "btn_reset";

    @Override
    public void registerListener(EventObject e) {
        // Search boxes are wired only when present, while the tree and grid are dereferenced
        // without a check, so the form must contain both.
        super.registerListener(e);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        this.addClickListeners(BTN_RESET, BTN_SELECTALL_LEFT, BTN_SELECTALL_RIGHT, BTN_ADD, BTN_REMOVE, BTN_OK);
        this.addItemClickListeners(ADVCONTOOLBARAP);
        EntryGrid entryGrid = this.getControl(KEY_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        Search treeSearch = this.getControl("treesearchap");
        Search entrySearch = this.getControl("entrysearchap");
        if (treeSearch != null) {
            treeSearch.addEnterListener(this);
        }
        if (entrySearch != null) {
            entrySearch.addEnterListener(this);
        }
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    // 初始化薪酬项数据
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The rule version comes from the first valid task's operation parameter calRuleHisId; if
        // it is missing, Long.valueOf fails before anything is built.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        Map<String, String> operationParam =
            calPayRollTaskContext.getValidDatas().get(0).getOperationParam();
        Long calRuleVid = Long.valueOf(operationParam.get("calRuleHisId"));
        Map<String, Object> salaryItemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(calRuleVid);
        // With no coverable items the method returns before the tree, labels and page-cache keys
        // are set, so later reads of those keys find nothing.
        if (salaryItemMap.size() == 0) {
            return;
        }
        try {
            List<Long> excludeItemIdList =
                CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(this.getTaskIdParam());
            logger.info("excludeItemIdList:{}", excludeItemIdList);

            if (!SWCListUtils.isEmpty(excludeItemIdList)) {
                // Map keys are strings, so each excluded Long id is converted first; for example,
                // 1001 removes key "1001".
                for (long itemid : excludeItemIdList) {
                    salaryItemMap.remove(itemid + "");
                }
            }
        } catch (Exception ex) {
            // Any failure in the extension point aborts opening the dialog, and the full stack
            // trace becomes the error message.
            logger.error("invokeResultCoverSalaryItemExtPoint error", ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }

        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.setMulti(true); // 支持多选
        // An empty filter lists every item, and the same empty value is cached as the search text.
        String text = "";
        buildTree(salaryItemMap, text, true); // 薪酬项构造为树形菜单
        Label leftCount = this.getControl("labelap1");
        // Left label format is checked/total, e.g. (0/25) for 25 items with none checked.
        String msg = ResManager.loadKDString("({0}/{1})", "CalResultCoverSalaryItemBillPlugin_4",
            "swc-hsas-formplugin", new Object[] {0, salaryItemMap.size()});
        leftCount.setText(msg);
        Label rightCheck = this.getControl("labelap12");
        msg = ResManager.loadKDString("({0}/{1})", "CalResultCoverSalaryItemBillPlugin_4",
            "swc-hsas-formplugin", new Object[] {0, 0});
        rightCheck.setText(msg);
        try {
            String salaryItemMapStr = SWCJSONUtils.toString(salaryItemMap);
            this.getPageCache().put(CACHE_KEY_SALARYITEMMAP, salaryItemMapStr);
            this.getPageCache().put(SEARCH_TEXT, text);
        } catch (IOException ex) {
            logger.error(ex.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
    }

    /**
     * Rows removed from the grid reappear on the left because the rebuilt map subtracts only ids
     * still in the grid; the cached filter is reapplied.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        Map<String, Object> lastestSalaryItemMap = getLastestSalaryItemMap();
        String searchText = this.getPageCache().get(SEARCH_TEXT);
        buildTree(lastestSalaryItemMap, searchText, true);
        this.getView().updateView(KEY_ENTRYENTITY);
        updateRightCheckedCount();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case BTN_ADD:
                addSalaryItemToRight();
                break;
            case BTN_REMOVE:
                // Called for its side effects: it refreshes the right label and unchecks remaining
                // left nodes; the returned map is discarded.
                getLastestSalaryItemMap();
                break;
            case BTN_SELECTALL_LEFT:
                leftTreeSelectAll();
                break;
            case BTN_RESET:
                resetLeft();
                break;
            case BTN_OK:
                // The running-task check comes first, so nothing is cached or returned while a
                // calculation or rollback is in progress.
                if (checkResultCovering(this.getTaskIdParam())) {
                    return;
                }
                int itemSize = checkHasSelectedData();
                if (itemSize > 0) {
                    CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
                    CalPayRollTask calPayRollTask = calPayRollTaskContext.getValidDatas().get(0);
                    // The cap is items times persons; for example, 30 items with 4000 persons
                    // gives 120000, which is rejected.
                    if (itemSize * calPayRollTask.getCalPersons().size() > 100000) {
                        this.getView().showErrorNotification(ResManager.loadKDString(
                            "计算结果覆盖总数据超过100000，请减少选择的核算名单或者薪酬项目范围。",
                            "CalResultCoverSalaryItemBillPlugin_3", "swc-hsas-formplugin", new Object[0]));
                        return;
                    }
                    Map<String, String> operationParam =
                        calPayRollTask.getOperationParam();
                    // The selection is cached before returning, so the parent finds it under the
                    // task and page keys when it handles the returned data.
                    cacheSelectedSalaryItem();
                    Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
                    returnData.put("isOk", Boolean.TRUE);
                    // openType is passed through unchanged from the task's operation parameters
                    // for the parent to act on.
                    returnData.put("openType", operationParam.get("openType"));
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                } else {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择需要覆盖的薪酬项目。", "CalResultCoverSalaryItemBillPlugin_2",
                            "swc-hsas-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when the OK action must stop; the user has already been shown a tip.
     */
    private boolean checkResultCovering(Long taskId) {
        // 判断任务中是否计算中的任务，如果存在则提示，等待完成后再操作
        if (checkDoingCalOrCancelTask(taskId)) {
            return true;
        }
        return false;
    }

    private boolean checkDoingCalOrCancelTask(Long taskId) {
        // The helper reports whether the task has data being calculated or rolled back; only then
        // is the tip shown and true returned.
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(
                ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns the grid row count, and 0 for a null or empty grid; since addSalaryItemToRight skips
     * ids already present, this is the number of distinct chosen items.
     */
    private int checkHasSelectedData() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (entryEntity == null || entryEntity.size() == 0) {
            return 0;
        }
        return entryEntity.size();
    }

    private void cacheSelectedSalaryItem() {
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        // LinkedHashMap keeps the grid's row order; each row yields an itemname/itemid string map
        // stored under its Long id.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            Map<String, String> itemMap = salaryItemMap.getOrDefault(obj.getString(KEY_ITEM_ID), new HashMap<>(2));
            itemMap.put(KEY_ITEM_NAME, obj.getString(KEY_ITEM_NAME));
            itemMap.put(KEY_ITEM_ID, obj.getString(KEY_ITEM_ID));
            salaryItemMap.put(obj.getLong(KEY_ITEM_ID), itemMap);
        }
        CalPayRollTask calPayRollTask = getCalPayRollTaskContext().getValidDatas().get(0);
        // 获取 核算名单+结果覆盖 页面pageId
        String pageId = calPayRollTask.getOperationParam().get("pageId");
        // The app cache is scoped by task id, and both keys below add the parent's pageId, keeping
        // entries from different list pages on the same task apart.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calPayRollTask.getCalPayRollTaskId()));
        String personSimpleDataCacheKey = String.format("personSimpleData_%d_%s", calPayRollTask.getCalPayRollTaskId(), pageId);
        // Person data is read from the app cache under the personSimpleData key; the helper calls
        // below work on both maps before both are written back.
        Map<Long, Map<String, String>> personSimpleDataMap = appCache.get(personSimpleDataCacheKey, Map.class);
        // 组装下个页面所需数据：薪酬项目map && 薪酬项目map中人员：组成比率
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        CalResultCoverHelper.assembleSelectedSalaryItemData(calPayRollTask.getCalPayRollTaskId(), salaryItemMap, personSimpleDataMap);
        // 存入缓存
        String cacheKey = String.format("salaryItemTransfer_%d_%s", calPayRollTask.getCalPayRollTaskId(), pageId);
        // The next page reads the selection under salaryItemTransfer_<taskId>_<pageId>.
        appCache.put(cacheKey, salaryItemMap);
        appCache.put(personSimpleDataCacheKey, personSimpleDataMap);
    }

    private void leftTreeSelectAll() {
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        String treeNodeStr = this.getPageCache().get(TREE_NODE);
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        // 全选树形菜单
        treeView.checkNodes(treeNodeList);
        updateLeftCheckCount(true, treeNodeList.size());
    }

    private void resetLeft() {
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        String treeNodeStr = this.getPageCache().get(TREE_NODE);
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        // 获取树形菜单的数据
        List<String> nodeIds = treeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        // 取消勾选 左边树形菜单
        treeView.uncheckNodes(nodeIds);
        updateLeftCheckCount(true, 0);
    }

    private void addSalaryItemToRight() {
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        // 获取已勾选的节点
        List<Map<String, Object>> selectedNodesList = treeView.getTreeState().getSelectedNodes();
        // 过滤掉已经存在右边的薪酬项目
        List<Map<String, Object>> validNodesList = checkNodesExist(selectedNodesList);
        if (SWCListUtils.isEmpty(validNodesList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中数据。", "CalResultCoverSalaryItemBillPlugin_1",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 添加到右边
        addEntryRow(validNodesList);
        // 从左侧列表删除薪酬项目
        rebuildLeftTree();
        // 更新左边已选中项条数
        updateLeftCheckCount(false, 0);
        // 删除缓存
        this.getPageCache().batchRemove(Arrays.asList(SEARCH_COUNT, SELECTED_TREE_NODE));
    }

    /**
     * Returns the selected nodes whose id is not already a grid itemid, in their original order;
     * for example, with "1001" in the grid and "1001","1002" selected, only "1002" is returned.
     */
    private List<Map<String, Object>> checkNodesExist(List<Map<String, Object>> selectedNodesList) {
        List<Map<String, Object>> validNodesList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (entryEntity != null && entryEntity.size() > 0) {
            List<String> selectedItemIdList = entryEntity.stream().map(entry -> entry.getString(KEY_ITEM_ID))
                .collect(Collectors.toList());
            for (Map<String, Object> map : selectedNodesList) {
                String itemId = map.get("id").toString();
                if (!selectedItemIdList.contains(itemId)) {
                    validNodesList.add(map);
                }
            }
        } else {
            validNodesList.addAll(selectedNodesList);
        }
        return validNodesList;
    }

    private void addEntryRow(List<Map<String, Object>> selectedNodesList) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // New rows are appended after the existing ones, so with 3 rows and 2 new nodes the values
        // go into rows 3 and 4.
        int count = model.getEntryRowCount(KEY_ENTRYENTITY);
        model.batchCreateNewEntryRow(KEY_ENTRYENTITY, selectedNodesList.size());
        for (int i = 0; i < selectedNodesList.size(); i++) {
            String fieldName = (String)selectedNodesList.get(i).get("text");
            String fieldKey = selectedNodesList.get(i).get("id").toString();
            this.getModel().setValue(KEY_ITEM_ID, fieldKey, count + i);
            this.getModel().setValue(KEY_ITEM_NAME, fieldName, count + i);
        }
        // Pushes the model changes to the client before the right count is refreshed.
        this.getView().sendFormAction(this.getView());
        updateRightCheckedCount();
    }

    private void updateRightTotalCount(int count) {
        Label rightCount = this.getControl(KEY_RIGHT_COUNT);
        rightCount.setText(count + "");
    }

    /**
     * Right label format is selectedRows/totalRows, e.g. (2/5) when two of five grid rows are
     * highlighted.
     */
    private void updateRightCheckedCount() {
        EntryGrid entryGrid = getControl(KEY_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        int total = this.getModel().getEntryEntity(KEY_ENTRYENTITY).size();
        Label rightCheck = this.getControl("labelap12");
        String msg = ResManager.loadKDString("({0}/{1})", "CalResultCoverSalaryItemBillPlugin_4",
            "swc-hsas-formplugin", new Object[] {selectRows.length, total});
        rightCheck.setText(msg);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private void rebuildLeftTree() {
        try {
            // 缓存中获取最新的薪酬项目
            Map<String, Object> salaryItemMap = getLastestSalaryItemMap();
            logger.info("lastestSalaryItemMap:{}", salaryItemMap.toString());
            // 获取搜索框的值
            String searchText = this.getPageCache().get(SEARCH_TEXT);
            // 更新左树形菜单
            buildTree(salaryItemMap, searchText, false);
        } catch (Exception e) {
            logger.error(e.getMessage());
            // Any failure while rebuilding is rethrown as a business exception with the full stack
            // trace.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

    private void initCountCheckLabel() {
        Label rightCount = this.getControl(KEY_RIGHT_COUNT);
        Label leftCheck = this.getControl(KEY_LEFT_CHECK);
        Label rightCheck = this.getControl(KEY_RIGHT_CHECK);
        leftCheck.setText("0");
        rightCount.setText("0");
        rightCheck.setText("0");
    }

    /**
     * Clears the tree and adds one node per item with an empty parent id, giving a flat list; the
     * returned list matches the tree exactly and is cached under TREE_NODE, whose order search
     * stepping indexes into.
     */
    private List<TreeNode> buildTree(Map<String, Object> salaryItemMap, String text, boolean isManul) {
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        // 存储薪酬项目节点
        List<TreeNode> nodes = new ArrayList<>(salaryItemMap.size());
        treeView.setMulti(true);
        treeView.setRootVisible(true);
        treeView.setDraggable(true);
        treeView.setDroppable(true);
        // 未搜索
        if (text.isEmpty()) {
            for (Map.Entry<String, Object> entry : salaryItemMap.entrySet()) {
                // The map key becomes the node id and its value the display text; addEntryRow
                // later copies these into itemid and itemname.
                TreeNode node = new TreeNode("", entry.getKey(), entry.getValue().toString(), false);
                treeView.addNode(node);
                nodes.add(node);
            }
        } else {
            for (Map.Entry<String, Object> entry : salaryItemMap.entrySet()) {
                // The filter is a case-sensitive substring match on the display name, e.g. "Bonus"
                // matches "Annual Bonus" but not "bonus pay".
                if (String.valueOf(entry.getValue()).contains(text)) {
                    TreeNode node = new TreeNode("", entry.getKey(), entry.getValue().toString(), false);
                    treeView.addNode(node);
                    nodes.add(node);
                }
            }
            // The not-found tip appears only for rebuilds started by the user, such as a search or
            // a row deletion.
            if (isManul && nodes.size() == 0 && SWCStringUtils.isNotEmpty(text)) {
                this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "CalSortColumnBillPlugin_1",
                    "swc-hsas-formplugin", new Object[0]));
            }
        }
        // 更新缓存
        try {
            String treeNodeStr = SWCJSONUtils.toString(nodes);
            this.getPageCache().put(TREE_NODE, treeNodeStr);
            return nodes;
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Recounts on every check toggle; the label reflects tree state, not any stored selection.
        updateLeftCheckCount(false, 0);
    }

    private void updateLeftCheckCount(boolean selectAll, int size) {
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        Label leftCheck = this.getControl("labelap1");
        // The checked count comes from client tree state, and the total is the number of nodes
        // cached under TREE_NODE, i.e. the visible tree; e.g. 3 checked of 12 shown gives (3/12).
        int checked = treeView.getTreeState().getCheckedNodeIds().size();
        String selectedTreeNodeStr = this.getPageCache().get(TREE_NODE);
        List<TreeNode> selectTreeNodeList;
        if (SWCStringUtils.isEmpty(selectedTreeNodeStr)) {
            // If no node list has been cached, the total shown is 0.
            selectTreeNodeList = new ArrayList<>(10);
        } else {
            selectTreeNodeList = JSON.parseArray(selectedTreeNodeStr, TreeNode.class);
        }
        String msg = ResManager.loadKDString("({0}/{1})", "CalResultCoverSalaryItemBillPlugin_4",
            "swc-hsas-formplugin", new Object[] {checked, selectTreeNodeList.size()});
        leftCheck.setText(msg);
    }

    /**
     * @return 从缓存中获取薪酬项目列表，并过滤已经在右边列表的薪酬项目，避免重复操作。
     */
    private Map<String, Object> getLastestSalaryItemMap() {
        // Parsed fresh on every call, so removing grid items here never alters the cached full
        // map.
        String salaryItemMapStr = this.getPageCache().get(CACHE_KEY_SALARYITEMMAP);
        Map<String, Object> salaryItemMap = SWCJSONUtils.jsonToMap(salaryItemMapStr);
        // 获取右边已存在薪酬项目
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
        if (entryEntity != null && entryEntity.size() > 0) {
            List<String> selectedItemIdList = entryEntity.stream().map(entry -> entry.getString(KEY_ITEM_ID))
                .collect(Collectors.toList());
            // 过滤已经存在右边的薪酬项目
            selectedItemIdList.stream().forEach(salaryItemMap::remove);
        }
        // Besides returning the map, this refreshes the right label and unchecks every remaining
        // node; search and row deletion rely on this to clear stale checks before rebuilding.
        updateRightCheckedCount();
        // 获取所有薪酬项目ID
        List<String> nodesIdList = salaryItemMap.keySet().stream().collect(Collectors.toList());
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.uncheckNodes(nodesIdList);
        return salaryItemMap;
    }

    // 重新构建左树形菜单
    @Override
    public void search(SearchEnterEvent evt) {
        // 从缓存中获取薪酬项目&&移除已在右边的unchecknodes
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.deleteAllNodes();
        String text = evt.getText();
        Map<String, Object> lastestSalaryItemMap = getLastestSalaryItemMap();
        // Passing true lets an empty result show the not-found tip.
        List<TreeNode> treeNodeList = buildTree(lastestSalaryItemMap, text, true);
        // 存储搜索关键字
        if (!text.equals(this.getPageCache().get(SEARCH_TEXT))) {
            this.getPageCache().remove(SEARCH_COUNT);
        }
        this.getPageCache().put(SEARCH_TEXT, text);
        // 默认选中首条搜索值
        if (SWCStringUtils.isNotEmpty(text) && treeNodeList.size() > 0) {
            setNodeFocus(treeView, treeNodeList.size());
        }
        updateLeftCheckCount(false, 0);
    }

    // 点击搜索图标后一对一选中treenode
    private void setNodeFocus(TreeView treeView, int nodeSize) {
        String indexStr = this.getPageCache().get(SEARCH_COUNT);
        // 已选中树型菜单
        String selectedTreeNodeStr = this.getPageCache().get(SELECTED_TREE_NODE);
        List<TreeNode> selectTreeNodeList;
        if (SWCStringUtils.isEmpty(selectedTreeNodeStr)) {
            selectTreeNodeList = new ArrayList<>(10);
        } else {
            selectTreeNodeList = JSON.parseArray(selectedTreeNodeStr, TreeNode.class);
        }
        int index;
        // 初始搜索,默认已选之前的所有选中项
        if (SWCStringUtils.isEmpty(indexStr)) {
            index = 0;
        } else {
            // Continues from the index saved by the previous press.
            index = Integer.parseInt(indexStr) + 1;
        }
        if (index >= nodeSize) {
            // Past the last match, the collected nodes are re-checked and SEARCH_COUNT is left
            // unchanged.
            treeView.checkNodes(selectTreeNodeList);
            updateLeftCheckCount(false, 0);
            return;
        }
        String treeNodeStr = this.getPageCache().get(TREE_NODE);
        // Read from the list buildTree just cached for the current filter, so the index refers to
        // the current search results.
        List<TreeNode> treeNodeList = JSON.parseArray(treeNodeStr, TreeNode.class);
        // 获取当前需要勾选的树形菜单
        TreeNode treeNode = treeNodeList.get(index);
        selectTreeNodeList.add(treeNode);
        treeView.checkNodes(selectTreeNodeList);
        this.getPageCache().put(SEARCH_COUNT, index + "");
        updateLeftCheckCount(false, 0);
        try {
            // The growing list is saved so the next press keeps earlier nodes checked.
            this.getPageCache().put(SELECTED_TREE_NODE, SWCJSONUtils.toString(selectTreeNodeList));
        } catch (IOException exception) {
            logger.error(exception.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {}

    /**
     * Deserializes the task context from the parent view's page cache on every call, so the dialog
     * needs a parent that stored "calPayRollTaskContext".
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        return (CalPayRollTaskContext)SerializationUtils.fromJsonString(
            this.getView().getParentView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicking a row changes the grid selection, so the checked/total label is recomputed.
        updateRightCheckedCount();
    }

    private Long getTaskIdParam() {
        CalPayRollTask task = this.getCalPayRollTaskContext().getValidDatas().get(0);
        // Returns null only when the first valid entry is null; an empty list still fails at
        // get(0).
        if (task == null) {
            return null;
        }
        return task.getCalPayRollTaskId();
    }
}
