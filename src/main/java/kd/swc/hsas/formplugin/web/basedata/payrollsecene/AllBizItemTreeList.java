/*
 * Runs a pick dialog for business items. A tree chooses between a general business-item list and
 * an attendance business-item list, the attendance node having detail and summary children, and a
 * search box narrows whichever list is visible. The picks live in the per-page app cache as two ID
 * sets, one per list, so choices made under one node survive node changes and searches; a third
 * cached set holds the IDs the visible list can currently show. Tree clicks and searches store the
 * node ID or search text in the page cache and call reloadItemGrid, whose refresh fires setFilter,
 * which builds the filter, re-caches the shown IDs, re-ticks rows and rebuilds the F7 selected
 * panel. Row clicks merge the visible list's ticks into its cached set, and the confirm button
 * returns the collected IDs to the parent form.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.common.constants.AccumulatorConstants;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 全部业务项目树列表插件
 */
public final class AllBizItemTreeList extends AbstractTreeListPlugin
        implements SearchEnterListener, TreeNodeClickListener, SetFilterListener {

    private static final Log LOG = LogFactory.getLog(AllBizItemTreeList.class);

    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String CACHE_TREE = "treenode";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_F7_SELECTED_LIST = "f7selectedlistap";

    /**
     * 为1时，f7selectedlist的删除事件不删除选择记录
     */
    private static final String CACHE_REBUILD_F7_SELECT_LIST = "reBuildF7SelectList";
    /**
     * Page-cache flag set to "1" after a single item is removed from the selected panel; the next
     * listRowClick consumes it and returns early, so that click is not merged into the cached ID
     * sets.
     */
    private static final String CACHE_REMOVE_SELECT_ROW = "removeSelectRow";

    /**
     * 考勤业务项目列表
     */
    private static final String KEY_ATTBIZITEM_BILLLIST = "attbizitembilllistap";

    /**
     * 业务项目列表
     */
    private static final String KEY_BIZITEM_BILLLIST = "bizitembilllistap";

    /**
     * 业务项目根节点的ID
     */
    private static final String FIELD_TREENODEID_BIZITEM = "bizItemRootNode";

    /**
     * 考勤业务项目分类根节点的ID
     */
    private static final String FIELD_TREENODEID_ATTBIZITEM = "attBizItemRootNode";

    /**
     * 考勤业务项目的明细节点的ID
     */
    private static final String FIELD_TREENODEID_ATTDETAILITEM = "attBizItemDetailNode";

    /**
     * 考勤业务项目的汇总节点的ID
     */
    private static final String FIELD_TREENODEID_ATTSUMITEM = "attBizItemSumNode";

    /**
     * 考勤业务项目选中列表的行的ID集合
     */
    private static final String CACHE_ATTBIZITEM_SELECT_ROW_IDS = "attBizItemSelectRowIds";

    /**
     * 业务项目选中列表的行的ID集合
     */
    private static final String CACHE_BIZITEM_SELECT_ROW_IDS = "bizItemSelectRowIds";

    /**
     * 确认按钮
     */
    private static final String KEY_BTN_CONFIRM = "btn_confirm";

    /**
     * 每次点击节点或刷新列表后页面上可能会显示的业务项目行的ID集合
     */
    private static final String CACHE_SHOW_BIZITEM_ID_SET = "showBizItemIdSet";

    /**
     * Both lists get this plugin as their filter listener, although only one is shown at a time;
     * setFilter ignores the event from the list that the current tree node does not select.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList attBizItemListView = this.getView().getControl(KEY_ATTBIZITEM_BILLLIST);
        attBizItemListView.addSetFilterListener(this);
        BillList bizItemListView = this.getView().getControl(KEY_BIZITEM_BILLLIST);
        bizItemListView.addSetFilterListener(this);
    }

    /**
     * Wires the confirm button, tree clicks, row clicks on both lists, search Enter and the two
     * removal events of the selected panel; the removal handlers edit the same cached ID sets that
     * listRowClick and setFilter read.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_CONFIRM);
        final TreeView treeView = getView().getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        BillList attBizItemListView = this.getView().getControl(KEY_ATTBIZITEM_BILLLIST);
        attBizItemListView.addListRowClickListener(this);
        BillList bizItemListView = this.getView().getControl(KEY_BIZITEM_BILLLIST);
        bizItemListView.addListRowClickListener(this);
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        F7SelectedList selectedList = this.getView().getControl(KEY_F7_SELECTED_LIST);
        // A clear-all with no parameter drops both cached ID sets and the ticks in both lists,
        // unless the rebuild flag is "1", in which case the flag is consumed and the cached picks
        // are kept.
        selectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
            if (f7SelectedListRemoveEvent.getParam() == null) {
                // 点击列表的清空按钮，需要清空整列表的选中记录
                if ("1".equals(this.getPageCache().get(CACHE_REBUILD_F7_SELECT_LIST))) {
                    this.getPageCache().remove(CACHE_REBUILD_F7_SELECT_LIST);
                } else {
                    ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
                    appCache.remove(CACHE_ATTBIZITEM_SELECT_ROW_IDS);
                    appCache.remove(CACHE_BIZITEM_SELECT_ROW_IDS);
                    attBizItemListView.clearSelection();
                    bizItemListView.clearSelection();
                }
            }
        });
        // With no parameter this behaves like clear-all; with a parameter, the parameter is the ID
        // of the one removed item, as a string.
        selectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
            if (f7SelectedListRemoveEvent.getParam() == null) {
                if ("1".equals(this.getPageCache().get(CACHE_REBUILD_F7_SELECT_LIST))) {
                    this.getPageCache().remove(CACHE_REBUILD_F7_SELECT_LIST);
                } else {
                    ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
                    appCache.remove(CACHE_ATTBIZITEM_SELECT_ROW_IDS);
                    appCache.remove(CACHE_BIZITEM_SELECT_ROW_IDS);
                    attBizItemListView.clearSelection();
                    bizItemListView.clearSelection();
                }
            } else {
                // The parameter is parsed as a Long; a non-numeric string makes Long.valueOf throw
                // NumberFormatException.
                Long removeSelectedRowId = Long.valueOf((String) f7SelectedListRemoveEvent.getParam());
                ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
                Set<Long> attBizItemSelectRowIds = appCache.get(CACHE_ATTBIZITEM_SELECT_ROW_IDS, Set.class);
                Set<Long> bizItemSelectRowIds = appCache.get(CACHE_BIZITEM_SELECT_ROW_IDS, Set.class);
                // 先不判断当前列表显示的业务项目及保存已经选择过的行ID到缓存
                if (attBizItemSelectRowIds != null && attBizItemSelectRowIds.remove(removeSelectedRowId)) {
                    attBizItemListView.restoreSelection(f7SelectedListRemoveEvent.getParam().toString());
                }
                if (bizItemSelectRowIds != null && bizItemSelectRowIds.remove(removeSelectedRowId)) {
                    bizItemListView.restoreSelection(f7SelectedListRemoveEvent.getParam().toString());
                }
                // Both sets are written back after the removal so later reads of the cache see the
                // shrunken set; a set that was null is put back as null.
                appCache.put(CACHE_ATTBIZITEM_SELECT_ROW_IDS, attBizItemSelectRowIds);
                appCache.put(CACHE_BIZITEM_SELECT_ROW_IDS, bizItemSelectRowIds);
                // Marks the next row click as caused by this removal so listRowClick skips its
                // merge step.
                this.getPageCache().put(CACHE_REMOVE_SELECT_ROW, "1");
            }
        });
    }

    /**
     * Seeds the cached selections from the caller's preselected IDs, applies single-select mode,
     * caches the initially visible IDs, builds the tree and loads the first list; the tree must
     * exist before the refresh that triggers setFilter.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String selectedBizItemIdsStr = (String) this.getView().getFormShowParameter().getCustomParam("selectedBizItemIds");
        Set<Long> selectedBizItemIds = null;
        if (SWCStringUtils.isNotEmpty(selectedBizItemIdsStr)) {
            try {
                // The custom parameter is a JSON array text; a parse failure is logged and
                // rethrown as a KDBizException carrying the full stack trace.
                selectedBizItemIds = JSONUtils.cast(selectedBizItemIdsStr, Set.class);
            } catch (IOException ioException) {
                LOG.error("Error occurs when AllBizItemTreeList.beforeBindData", ioException);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
            }
        }
        BillList bizItemListView = this.getView().getControl(KEY_BIZITEM_BILLLIST);
        BillList attBizItemListView = this.getView().getControl(KEY_ATTBIZITEM_BILLLIST);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String isMulti = (String) parameter.getCustomParam("isMulti");
        // Only the literal string "false" switches to single select; a missing or any other value
        // keeps multi select. The selected panel is hidden in single mode.
        if (SWCStringUtils.isNotEmpty(isMulti) && String.valueOf(Boolean.FALSE).equals(isMulti)) {
            bizItemListView.setMulti(false);
            attBizItemListView.setMulti(false);
            this.getView().setVisible(Boolean.FALSE, KEY_F7_SELECTED_LIST);
        }
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        // Preselected IDs are looked up in hsbs_bizitem; an ID with no matching record is dropped.
        // Classification "1" goes to the attendance set and every other value to the general set,
        // mirroring the classification filters in getBizItemFilter.
        if (CollectionUtils.isNotEmpty(selectedBizItemIds)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(
                    "hsbs_bizitem");
            QFilter filter = new QFilter("id", "in", selectedBizItemIds);
            DynamicObjectCollection bizItems = helper
                    .queryOriginalCollection("id,name,classification",
                            new QFilter[]{filter});
            Set<Long> attBizItemSelectRowIds = new HashSet<>(16);
            Set<Long> bizItemSelectRowIds = new HashSet<>(16);
            for (DynamicObject bizItem : bizItems) {
                if ("1".equals(bizItem.getString("classification"))) {
                    attBizItemSelectRowIds.add(bizItem.getLong("id"));
                } else {
                    bizItemSelectRowIds.add(bizItem.getLong("id"));
                }

                ValueTextItem valueTextItem = new ValueTextItem(
                        String.valueOf(bizItem.getLong("id")),
                        bizItem.getString("name"));
                valueTextItems.add(valueTextItem);
            }
            // Seeding overwrites any sets already cached for this page, so the dialog always
            // starts from the caller's preselection.
            ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
            appCache.put(CACHE_ATTBIZITEM_SELECT_ROW_IDS, attBizItemSelectRowIds);
            appCache.put(CACHE_BIZITEM_SELECT_ROW_IDS, bizItemSelectRowIds);
            this.getView().getFormShowParameter().setCustomParam("selectedBizItems", null);
            if (CollectionUtils.isNotEmpty(valueTextItems)) {
                F7SelectedList selectedList = this.getView().getControl(KEY_F7_SELECTED_LIST);
                selectedList.addItems(valueTextItems);
            }
        }
        // 首次进入，只显示"启用"且"审核通过"的业务项目
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(getBizItemFilter());
        // 缓存当前列表显示的业务项目ID
        getAndCacheShowBizItemIdSet(filterList);
        initTree();
        reloadItemGrid();
    }

    /**
     * Merges the clicked list's current ticks into its cached set without losing picks that the
     * list is not showing. Example: cached {1,2,5}, shown {1,2,3}, list now ticks {2,3}; 1 is
     * dropped as shown but unticked, 5 stays as not shown, then 2 and 3 are added, giving {2,3,5}.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        if ("1".equals(this.getPageCache().get(CACHE_REMOVE_SELECT_ROW))) {
            // 触发的是f7select删除事件
            this.getPageCache().remove(CACHE_REMOVE_SELECT_ROW);
            return;
        }
        // 保存当前业务项目列表单击时的行选中后的值存缓存，需要考虑到没显示的业务项目的值仍需要保留，所以业务项目列表显示的业务项目的值先删掉再加上当前
        // 列表选择的值
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        BillList billList = (BillList) evt.getSource();
        String itemSelectRowIdsKey;
        // The click's source list decides which cached set is updated: the general list uses the
        // general set, anything else uses the attendance set.
        if (KEY_BIZITEM_BILLLIST.equals(billList.getKey())) {
            itemSelectRowIdsKey = CACHE_BIZITEM_SELECT_ROW_IDS;
        } else {
            itemSelectRowIdsKey = CACHE_ATTBIZITEM_SELECT_ROW_IDS;
        }
        Set<Long> bizItemSelectRowIds = appCache.get(itemSelectRowIdsKey, Set.class);
        // 将首次进入界面到现在添加的值和删除的值加上，合并成当前选择的行的值
        if (bizItemSelectRowIds == null) {
            bizItemSelectRowIds = new HashSet<>(16);
        }
        // A missing shown-ID set counts as empty, so nothing is removed and the current ticks are
        // only added.
        Set<Long> showBizItemIds = appCache.get(CACHE_SHOW_BIZITEM_ID_SET, Set.class);
        if (showBizItemIds == null) {
            showBizItemIds = new HashSet<>(0);
        }
        Iterator<Long> iterator = bizItemSelectRowIds.iterator();
        Object[] currentSelectPks = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        // Primary keys are cast straight to Long; a list whose keys are of another type would
        // throw ClassCastException here.
        Set<Long> currentSelectRowIds = Arrays.stream(currentSelectPks).map(currentSelectPk -> (Long) currentSelectPk).collect(Collectors.toSet());
        while (iterator.hasNext()) {
            // 遍历已选择的集合，当前显示但未被选中的值需要从集合移除
            Long bizItemSelectRowId = iterator.next();
            if (showBizItemIds.contains(bizItemSelectRowId) && !currentSelectRowIds.contains(bizItemSelectRowId)) {
                iterator.remove();
            }
        }
        for (Object pk : evt.getListSelectedRowCollection().getPrimaryKeyValues()) {
            bizItemSelectRowIds.add((Long) pk);
        }
        appCache.put(itemSelectRowIdsKey, bizItemSelectRowIds);
        // The panel is rebuilt from both sets on every click, so it also shows picks from the
        // hidden list.
        setF7SelectListFromCache();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // The node ID is kept in the page cache because getBizItemFilter, setFilter,
        // reloadItemGrid and the confirm button all read it back from there.
        String nodeId = (String) event.getNodeId();
        this.getPageCache().put("nodeId", nodeId);
        reloadItemGrid();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The search text is kept across later node clicks until another search replaces it; an
        // empty text adds no search condition in getBizItemFilter.
        this.getPageCache().put("searchText", evt.getText());
        reloadItemGrid();
    }

    /**
     * Runs when a list refreshes, whether the refresh comes from reloadItemGrid or from the list
     * itself.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        String nodeId = this.getPageCache().get("nodeId");
        String billListKey;
        // The three attendance node IDs select the attendance list; any other node, including
        // none, selects the general list.
        if (FIELD_TREENODEID_ATTBIZITEM.equals(nodeId)
                || FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)
                || FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
            billListKey = KEY_ATTBIZITEM_BILLLIST;
        } else {
            billListKey = KEY_BIZITEM_BILLLIST;
        }
        if (!billListKey.equals(billList.getKey())) {
            // 只有要显示和触发事件的列表相等时，才去设置过滤条件
            return;
        }
        // 根据当前节点设置过滤条件
        QFilter filter = getBizItemFilter();
        // The built filter is appended to the event's own filters, and the copy that follows
        // includes any filters already on the event, so the shown-ID query uses the same
        // conditions as the list.
        e.getQFilters().add(filter);
        List<QFilter> filterList = new ArrayList<>(e.getQFilters().size());
        filterList.addAll(e.getQFilters());
        // 将项目列表显示的业务项目的Pk选中
        Set<Long> showItemRowIds = getAndCacheShowBizItemIdSet(filterList);
        setBillListFromCache(billList, billList.getKey(), showItemRowIds);
        setF7SelectListFromCache();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // Only the confirm button is handled; other clicks go to the base plugin alone.
        if (KEY_BTN_CONFIRM.equals(clkKey)) {
            Set<Long> selectItemIdSet = new HashSet<>(16);
            ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
            Set<Long> attBizItemSelectRowIds = appCache.get(CACHE_ATTBIZITEM_SELECT_ROW_IDS, Set.class);
            Set<Long> bizItemSelectRowIds = appCache.get(CACHE_BIZITEM_SELECT_ROW_IDS, Set.class);
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String isMulti = (String) parameter.getCustomParam("isMulti");
            // In single mode only the set for the current node's list is returned; a null node
            // counts as the general list. In multi mode the union of both sets is returned, so
            // picks from the hidden list are included.
            if (SWCStringUtils.isNotEmpty(isMulti) && String.valueOf(Boolean.FALSE).equals(isMulti)) {
                String nodeId = this.getPageCache().get("nodeId");
                if (FIELD_TREENODEID_ATTBIZITEM.equals(nodeId)
                        || FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)
                        || FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
                    if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
                        selectItemIdSet.addAll(attBizItemSelectRowIds);
                    }
                } else if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
                    selectItemIdSet.addAll(bizItemSelectRowIds);
                }
            } else {
                if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
                    selectItemIdSet.addAll(attBizItemSelectRowIds);
                }
                if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
                    selectItemIdSet.addAll(bizItemSelectRowIds);
                }
            }
            // The IDs are returned as an Object array of Longs, in HashSet order; an empty array
            // is returned when nothing is picked.
            this.getView().setReturnData(selectItemIdSet.toArray());
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Only non-null return data is passed to the parent, so closing without confirming sends
        // nothing back.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Removes the three entries this page put in the app cache so they do not outlive the
        // page.
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove(CACHE_ATTBIZITEM_SELECT_ROW_IDS);
        appCache.remove(CACHE_BIZITEM_SELECT_ROW_IDS);
        appCache.remove(CACHE_SHOW_BIZITEM_ID_SET);
    }

    /**
     * 刷新列表
     */
    private void reloadItemGrid() {
        // An empty node ID means the general root node, matching the default in getBizItemFilter.
        String nodeId = this.getPageCache().get("nodeId");
        if (SWCStringUtils.isEmpty(nodeId)) {
            nodeId = FIELD_TREENODEID_BIZITEM;
        }
        String visbleBillListKey;
        String invisbleBillListKey;
        // The general root and every category node show the general list; the attendance root and
        // its detail and summary nodes show the attendance list.
        if (FIELD_TREENODEID_BIZITEM.equals(nodeId)) {
            visbleBillListKey = KEY_BIZITEM_BILLLIST;
            invisbleBillListKey = KEY_ATTBIZITEM_BILLLIST;
        } else if (FIELD_TREENODEID_ATTBIZITEM.equals(nodeId)) {
            visbleBillListKey = KEY_ATTBIZITEM_BILLLIST;
            invisbleBillListKey = KEY_BIZITEM_BILLLIST;
        } else if (FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)) {
            visbleBillListKey = KEY_ATTBIZITEM_BILLLIST;
            invisbleBillListKey = KEY_BIZITEM_BILLLIST;
        } else if (FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
            visbleBillListKey = KEY_ATTBIZITEM_BILLLIST;
            invisbleBillListKey = KEY_BIZITEM_BILLLIST;
        } else {
            visbleBillListKey = KEY_BIZITEM_BILLLIST;
            invisbleBillListKey = KEY_ATTBIZITEM_BILLLIST;
        }
        // Both visibilities are set on every call, so exactly one list is visible after any node
        // change.
        this.getView().setVisible(Boolean.TRUE, visbleBillListKey);
        this.getView().setVisible(Boolean.FALSE, invisbleBillListKey);
        BillList billList = this.getView().getControl(visbleBillListKey);
        // refresh会触发列表的setFilter事件
        billList.refresh();
    }

    private void initTree() {
        final TreeView treeView = getView().getControl(KEY_TREEVIEW);
        // 绑定业务项目根节点
        TreeNode bizItemNode = initBizItemTreeNode();
        treeView.addNode(bizItemNode);
        // 判断是否开启考勤接口，如果开启了，则显示考勤节点项目
        Boolean enableWtcInte = Boolean.valueOf((String) this.getView().getFormShowParameter()
                .getCustomParam("isEnableAtt"));
        if (enableWtcInte) {
            TreeNode attBizItemNode = initAttBizItemTreeNode();
            treeView.addNode(attBizItemNode);
        }
        // 以聚焦的方式设置树分类
        treeView.focusNodeWithoutChildren(bizItemNode);
    }

    /**
     * Builds the general root with one child per permitted, enabled, status-C category from
     * hsbs_bizitemcategory. Each child's node ID is the category's numeric ID, which
     * getBizItemFilter later parses back with Long.valueOf. With no categories the root has no
     * children.
     */
    private TreeNode initBizItemTreeNode() {
        QFilter filter = getBizItemCategoryFilter();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemcategory");
        DynamicObjectCollection bizItemCategorys = helper.queryOriginalCollection("id,name", new QFilter[]{filter});
        TreeNode root = new TreeNode();
        root.setId(FIELD_TREENODEID_BIZITEM);
        root.setText(ResManager.loadKDString("业务项目", "AllBizItemTreeList_0", "swc-hsas-formplugin"));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(false);
        if (CollectionUtils.isNotEmpty(bizItemCategorys)) {
            List<TreeNode> childNodeList = new ArrayList<>(bizItemCategorys.size());
            root.setChildren(childNodeList);
            for (DynamicObject bizItemCategory : bizItemCategorys) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(String.valueOf(bizItemCategory.getLong("id")));
                treeNode.setText(bizItemCategory.getString("name"));
                treeNode.setParentid(FIELD_TREENODEID_BIZITEM);
                childNodeList.add(treeNode);
            }
        }
        return root;
    }

    /**
     * The attendance branch is fixed: a root with a detail child and a summary child, each built
     * with the parent ID first. getBizItemFilter maps them to attitemtype "0" and "1".
     */
    private TreeNode initAttBizItemTreeNode() {
        TreeNode root = new TreeNode();
        root.setId(FIELD_TREENODEID_ATTBIZITEM);
        root.setText(ResManager.loadKDString("考勤业务项目", "AllBizItemTreeList_1", "swc-hsas-formplugin"));
        root.setData("");
        root.setParentid("");
        root.setIsOpened(false);
        TreeNode detailNode = new TreeNode(FIELD_TREENODEID_ATTBIZITEM, FIELD_TREENODEID_ATTDETAILITEM, ResManager.loadKDString("明细项目", "AllBizItemTreeList_2", "swc-hsas-formplugin"));
        TreeNode sumNode = new TreeNode(FIELD_TREENODEID_ATTBIZITEM, FIELD_TREENODEID_ATTSUMITEM, ResManager.loadKDString("汇总项目", "AllBizItemTreeList_3", "swc-hsas-formplugin"));
        List<TreeNode> childNodeList = new ArrayList<>(2);
        childNodeList.add(detailNode);
        childNodeList.add(sumNode);
        root.setChildren(childNodeList);
        return root;
    }

    /**
     * 按照用户的权限，只能查看权限内的业务项目分类，仅查询有使用权限的分类节点
     *
     * @return 过滤条件
     */
    private QFilter getBizItemCategoryFilter() {
        String entityName = this.getView().getEntityId();
        // Starts with enabled and status "C"; when the user holds the permission for all
        // organizations, no organization condition is added.
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and(new QFilter("status", QCP.equals, "C"));
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                this.getCheckRightAppId(), entityName, "47150e89000000ac");
        if (hasPermOrgResult.hasAllOrgPerm()) {
            return filter;
        }
        List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
        // Otherwise the base-data filter for the permitted organizations is ANDed in; a null
        // result leaves only the enabled and status conditions.
        QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemcategory",
                allOrgList, true);
        if (orgFilter != null) {
            filter.and(orgFilter);
        }
        return filter;
    }

    /**
     * Fills the selected panel from both cached sets, using a single query for all IDs; when the
     * query finds nothing the panel is emptied and the method returns.
     */
    private void setF7SelectListFromCache() {
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        Set<Long> attBizItemSelectRowIds = appCache.get(CACHE_ATTBIZITEM_SELECT_ROW_IDS, Set.class);
        Set<Long> bizItemSelectRowIds = appCache.get(CACHE_BIZITEM_SELECT_ROW_IDS, Set.class);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
        // 取出所有业务项目的ID后一起查出来
        Set<Long> itemIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
            itemIds.addAll(attBizItemSelectRowIds);
        }
        if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
            itemIds.addAll(bizItemSelectRowIds);
        }

        F7SelectedList selectedList = this.getView().getControl(KEY_F7_SELECTED_LIST);
        DynamicObjectCollection items = helper.queryOriginalCollection("id,name",
                new QFilter[]{new QFilter("id", "in", itemIds)});
        if (CollectionUtils.isEmpty(items)) {
            selectedList.removeAllItems();
            return;
        }
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        // Record IDs are unique, so the toMap call cannot meet a duplicate key.
        Map<Long, String> itemMap = items.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("name")));

        if (CollectionUtils.isNotEmpty(attBizItemSelectRowIds)) {
            for (Long selectRowId : attBizItemSelectRowIds) {
                ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(selectRowId), itemMap.get(selectRowId));
                valueTextItems.add(valueTextItem);
            }
        }
        if (CollectionUtils.isNotEmpty(bizItemSelectRowIds)) {
            for (Long selectRowId : bizItemSelectRowIds) {
                ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(selectRowId), itemMap.get(selectRowId));
                valueTextItems.add(valueTextItem);
            }
        }
        this.getPageCache().put(CACHE_REBUILD_F7_SELECT_LIST, "1");
        selectedList.removeAllItems();
        selectedList.addItems(valueTextItems);
    }

    /**
     * 根据缓存设置业务项目列表的已选中行
     */
    private void setBillListFromCache(BillList itemListView, String visbleBillListKey, Set<Long> showItemRowIds) {
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        String cacheKey;
        if (KEY_ATTBIZITEM_BILLLIST.equals(visbleBillListKey)) {
            cacheKey = CACHE_ATTBIZITEM_SELECT_ROW_IDS;
        } else {
            cacheKey = CACHE_BIZITEM_SELECT_ROW_IDS;
        }
        Set<Long> itemSelectRowIds = appCache.get(cacheKey, Set.class);
        // With no cached picks, or none of them visible, the list's ticks are cleared so ticks
        // from another node do not linger.
        if (CollectionUtils.isEmpty(itemSelectRowIds)) {
            itemListView.clearSelection();
            return;
        }

        Set<Long> newItemSelectRowIds = new HashSet<>(itemSelectRowIds.size());
        for (Long itemSelectRowId : itemSelectRowIds) {
            if (showItemRowIds.contains(itemSelectRowId)) {
                newItemSelectRowIds.add(itemSelectRowId);
            }
        }
        itemSelectRowIds = newItemSelectRowIds;
        if (CollectionUtils.isEmpty(itemSelectRowIds)) {
            itemListView.clearSelection();
            return;
        }
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        if (CollectionUtils.isNotEmpty(itemSelectRowIds)) {
            for (Long id : itemSelectRowIds) {
                ListSelectedRow listSelectedRow = new ListSelectedRow(id);
                listSelectedRows.add(listSelectedRow);
            }
        }
        // Existing ticks are cleared before the filtered rows are put, so the list shows exactly
        // the visible cached picks.
        itemListView.clearSelection();
        itemListView.putSelectedRows(listSelectedRows);
    }

    /**
     * 每次刷新了列表，将页面上显示的业务项目ID的集合放到缓存
     */
    private Set<Long> getAndCacheShowBizItemIdSet(List<QFilter> filterList) {
        // Queries only the IDs from hsbs_bizitem under the given filters, caches them per page and
        // returns them; listRowClick and setBillListFromCache both depend on this set.
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection datas = helper.queryOriginalCollection("id", filterList.toArray(new QFilter[0]));
        Set<Long> showItemRowIds = datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        appCache.put(CACHE_SHOW_BIZITEM_ID_SET, showItemRowIds);
        return showItemRowIds;
    }

    /**
     * 根据当前节点/搜索文本设置过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getBizItemFilter() {
        // Builds the list filter from the caller's pageFrom, region, organization, the tree node
        // and the search text; it is called once in beforeBindData and again on every setFilter.
        String nodeId = this.getPageCache().get("nodeId");
        if (SWCStringUtils.isEmpty(nodeId)) {
            nodeId = FIELD_TREENODEID_BIZITEM;
        }
        String billListKey;
        if (FIELD_TREENODEID_ATTBIZITEM.equals(nodeId)
                || FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)
                || FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
            billListKey = KEY_ATTBIZITEM_BILLLIST;
        } else {
            billListKey = KEY_BIZITEM_BILLLIST;
        }
        // 根据来源页面筛选出部分业务项目，再根据当前节点定位具体展示
        FormShowParameter showParameter = getView().getFormShowParameter();
        String pageFrom = (String) showParameter.getCustomParam("pageFrom");
        QFilter filter = null;
        // From the accumulator page, only amount or numeric data types are allowed, and the IDs in
        // removeBizItem are excluded when given.
        if (SWCStringUtils.isNotEmpty(pageFrom) && "hsas_accumulator".equals(pageFrom)) {
            // 累计规则 - 业务项目数据类型必须为 金额或数值
            filter = new QFilter("datatype.id", QCP.in, new Long[]{AccumulatorConstants.DATATYPE_AMOUNT, AccumulatorConstants.DATATYPE_NUM});

            String selectedBizItemIdStr = (String) (showParameter.getCustomParam("removeBizItem"));
            if (SWCStringUtils.isNotEmpty(selectedBizItemIdStr)) {
                Set<Long> selectedBizItemIds;
                try {
                    selectedBizItemIds = JSONUtils.cast(selectedBizItemIdStr, Set.class);
                } catch (IOException ioException) {
                    LOG.error("Error occurs when AllBizItemTreeList.getBizItemFilter", ioException);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
                }
                filter.and(new QFilter("id", QCP.not_in, selectedBizItemIds));
            }
        } else if ("hsas_calrule".equals(pageFrom)) {
            // 计算规则
            String selectedBizItemIdStr = (String) (showParameter.getCustomParam("removeBizItem"));
            if (SWCStringUtils.isNotEmpty(selectedBizItemIdStr)) {
                Set<Long> selectedBizItemIds;
                try {
                    selectedBizItemIds = JSONUtils.cast(selectedBizItemIdStr, Set.class);
                } catch (IOException ioException) {
                    LOG.error("Error occurs when AllBizItemTreeList.getBizItemFilter", ioException);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
                }
                filter = new QFilter("id", QCP.not_in, selectedBizItemIds);
            } else {
                filter = new QFilter("1", QCP.equals, 1);
            }
            // 根据数据类型过滤业务项目
            String dataTypeIdStr = (String) (showParameter.getCustomParam("dataTypeId"));
            if (SWCStringUtils.isNotEmpty(dataTypeIdStr)) {
                Long dataTypeId = Long.valueOf(dataTypeIdStr);
                filter.and(new QFilter("datatype.id", QCP.equals, dataTypeId));
            }
        } else if ("hsas_migrationtpl".equals(pageFrom)) {
            // 迁移模板
            String selectedBizItemIdStr = (String) (showParameter.getCustomParam("removeBizItem"));
            if (SWCStringUtils.isNotEmpty(selectedBizItemIdStr)) {
                Set<Long> selectedBizItemIds;
                try {
                    selectedBizItemIds = JSONUtils.cast(selectedBizItemIdStr, Set.class);
                } catch (IOException ioException) {
                    LOG.error("Error occurs when AllBizItemTreeList.getBizItemFilter", ioException);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(ioException));
                }
                filter = new QFilter("id", QCP.not_in, selectedBizItemIds);
            } else {
                filter = new QFilter("1", QCP.equals, 1);
            }
        } else {
            // 其他来源只显示islistgenerate为1的业务项目
            filter = new QFilter("islistgenerate", QCP.equals, "1");
        }
        // 只展示启用和审核通过的业务项目
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and("status", QCP.equals, "C");

        // 根据区域过滤业务项目
        String countryIdStr = (String) this.getView().getFormShowParameter().getCustomParam("country.id");
        // Migration templates skip the region condition. Otherwise a country ID adds AreaHelper's
        // country filter, and without one only items with areatype "1" are shown.
        if(!"hsas_migrationtpl".equals(pageFrom)) {//迁移模板业务项目不需要根据区域做过滤条件
            if (SWCStringUtils.isNotEmpty(countryIdStr)) {
                filter.and(AreaHelper.addCountryFilter(Long.parseLong(countryIdStr)));
            } else {
                filter.and("areatype", QCP.equals, "1");
            }
        }
        // 根据所属组织过滤业务项目
        String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("org.id");
        // The attendance list needs classification "1"; the detail node adds attitemtype "0", the
        // summary node adds "1", and the attendance root adds neither, so it shows both kinds.
        if (KEY_ATTBIZITEM_BILLLIST.equals(billListKey)) {
            filter.and(new QFilter("classification", QCP.equals, "1"));
            if (FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)) {
                filter.and(new QFilter("attitemtype", QCP.equals, "0"));
            } else if (FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
                filter.and(new QFilter("attitemtype", QCP.equals, "1"));
            }
            if (SWCStringUtils.isNotEmpty(orgIdStr)) {
                filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_attbizitem", Long.valueOf(orgIdStr)));
            }
        } else {
            filter.and(new QFilter("classification", QCP.equals, "0"));
            // 在业务项目列表中过滤掉周期项目
            // 若来源为累计规则、计算规则或迁移模板则不需要过滤
            if (!SWCStringUtils.isNotEmpty(pageFrom)
                    || !"hsas_accumulator".equals(pageFrom)
                    && !"hsas_calrule".equals(pageFrom)
                    && !"hsas_migrationtpl".equals(pageFrom)) {
                filter.and("cycle", QCP.equals, "0");
            }
            // Any node ID other than the four fixed ones is a category node from
            // initBizItemTreeNode, so it is parsed as a Long and used as the category condition;
            // the general root adds no category condition.
            if (!FIELD_TREENODEID_BIZITEM.equals(nodeId)
                    && !FIELD_TREENODEID_ATTBIZITEM.equals(nodeId)
                    && !FIELD_TREENODEID_ATTDETAILITEM.equals(nodeId)
                    && !FIELD_TREENODEID_ATTSUMITEM.equals(nodeId)) {
                filter.and("bizitemcategory", QCP.equals, Long.valueOf(nodeId));
            }
            if (SWCStringUtils.isNotEmpty(orgIdStr)) {
                filter.and(SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitem", Long.valueOf(orgIdStr)));
            }
        }
        String searchText = this.getPageCache().get("searchText");
        if (SWCStringUtils.isNotEmpty(searchText)) {
            // The search matches text anywhere in the number or the name; for example "abc"
            // becomes the pattern "%abc%", ORed across the two fields and ANDed onto the rest of
            // the filter.
            QFilter searchFilter = new QFilter("number", QCP.like, '%' + searchText + '%');
            searchFilter.or(new QFilter("name", QCP.like, '%' + searchText + '%'));
            filter.and(searchFilter);
        }
        return filter;
    }

    /**
     * Gives the application ID for the permission check in getBizItemCategoryFilter, resolved from
     * the view and the fixed string passed here.
     */
    private String getCheckRightAppId() {
        return SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "/UHMBBGZQ65X");
    }
}
