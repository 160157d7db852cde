/*
 * Shows an attendance integration summary log read-only, with its entry grid replaced by
 * AttIntegLogEntryGridControl so that failed detail rows load one page at a time. The replacement
 * happens in initialize, beforeBindData and onGetControl. Each time, a new grid is built that
 * takes the page size and child items of the existing one, and it is put in place of entryentity
 * inside advconchildpanelap before the view's control index is rebuilt. beforeBindData counts the
 * failed rows and caches the count under "rowCount", which the grid parses for its total. The
 * detail operation opens the item log list modally for the first selected row.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.attintegrate.enums.OperationType;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 集成记录编辑页面
 */
public final class AttIntegSummaryLogEdit extends SWCDataBaseEdit implements IConfirmCallBack {
    private static Log log = LogFactory.getLog(AttIntegSummaryLogEdit.class);
    private static final String DONOTHING_DETAIL = "donothing_detail";
    private static final String OPERATIONTYPE = "operationtype";
    /**
     * Page cache key for the failed-row total, the same key that the custom grid's getRowCount
     * reads.
     */
    public static final String ROW_COUNT = "rowCount";
    private static final String ADVCONTOOL_BARAP = "advcontoolbarap";
    private static final String EXPORT_ENTRY = "exportentry";

    @Override
    public void initialize() {
        super.initialize();
        // The form is always shown in view status.
        this.getView().setStatus(OperationStatus.VIEW);
        this.getView().addCustomControls(new String[]{"entryentity"});
        IFormView view = this.getView().getViewNoPlugin(this.getView().getPageId());
        Control oldGrid = view.getControl("entryentity");
        // The grid in the view without plugins is also replaced, so that view works with the
        // paging control as well.
        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
        setEntryGridControlIndex(entryGrid, view);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{DONOTHING_DETAIL});
        // Listens to toolbar item clicks, so beforeItemClick receives item keys such as
        // exportentry.
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        UpdateTabNameHelper.updateTabName(getView(), "batchversionid");
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 集成记录明细
        DynamicObjectCollection datas = dataEntity.getDynamicObjectCollection("entryentity");
        // 集成类型
        String operationType = dataEntity.getString(OPERATIONTYPE);
        // 推送时，失败日志的集成状态为推送
        if (OperationType.PUSH.getCode().equals(operationType)) {
            // Only for a push are the status cells of the loaded rows set to the operation type;
            // other types keep their loaded values.
            for (int i = 0; i < datas.size(); i++) {
                this.getModel().setValue("status", operationType, i);
            }
        }
        // 处理分录展示
        Control oldGrid = this.getView().getControl("entryentity");
        EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
        setEntryGridControlIndex(entryGrid, this.getView());
        int pageRow = entryGrid.getPageRow();
        // getRowCount also stores the total in the page cache, which the grid needs before it can
        // page.
        dataEntity.getDataEntityState().setEntryRowCount("entryentity", getRowCount());
        dataEntity.getDataEntityState().setEntryPageSize("entryentity", pageRow);
        // Resets the changed flag, so the status values set above do not mark the form as
        // modified.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case EXPORT_ENTRY:
                EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
                grid.clearEntryState();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        // The custom grid returns indexes relative to the current page. These match positions in
        // the entry collection, because that collection holds only the current page.
        int[] rows = grid.getSelectRows();
        switch (formOperate.getOperateKey()) {
            // 查看
            case DONOTHING_DETAIL:
                // With no selected row, nothing is opened and the operation carries on.
                if (rows == null || rows.length == 0) {
                    break;
                }
                DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // 获取选中行号
                int index = rows[0];
                showItemLogF7((DynamicObject)coll.get(index));
                break;
            default:
                break;
        }
    }

    /**
     * 集成详情日志 F7 展示
     *
     * @param dyObj 行数据
     */
    private void showItemLogF7(DynamicObject dyObj) {
        // 创建一个用于展示F7的表单
        ListShowParameter formShow = ShowFormHelper.createShowListForm("hsas_attintegitemlog", false);
        formShow.getOpenStyle().setShowType(ShowType.Modal);
        // 集成类型
        String operationType = (String) this.getModel().getValue(OPERATIONTYPE);
        // 自定义参数集合
        Map<String, Object> map = Maps.newHashMap();
        // The list uses operationType to decide which columns to hide.
        map.put("operationType", operationType);
        formShow.setCustomParams(map);
        formShow.setHasRight(true);
        // 查询条件
        ListFilterParameter listFilterParameter = formShow.getListFilterParameter();
        // Restricts the list to the item logs of the chosen detail row.
        QFilter filter = new QFilter("integdetailedlog", "=", dyObj.getLong("id"));
        listFilterParameter.setFilter(filter);
        // 存储内容
        formShow.setCustomParam("storePage", this.getModel().getValue("storepage"));
        this.getView().showForm(formShow);
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // Whenever entryentity is requested, the paging grid is handed out, so calls such as
        // getSelectRows reach its override.
        if (StringUtils.equals(args.getKey(), "entryentity")) {
            Control oldGrid = args.getControl();
            EntryGrid entryGrid = rewriteEntryGridControl(oldGrid);
            args.setControl(entryGrid);
            setEntryGridControlIndex(entryGrid, this.getView());
        }
    }


    /**
     * 将表格替换成自定义分页的表格
     */
    private EntryGrid rewriteEntryGridControl(Control oldGrid) {
        AttIntegLogEntryGridControl entryGrid = new AttIntegLogEntryGridControl();
        entryGrid.setView(this.getView());
        entryGrid.setKey("entryentity");
        entryGrid.setEntryKey("entryentity");
        entryGrid.setSplitPage(true);
        // With no control passed in, the form's control tree is searched from the root for
        // entryentity.
        if (oldGrid == null) {
            oldGrid = findControl("entryentity");
        }

        // The page size and column items are copied only from an EntryGrid; otherwise the new grid
        // keeps its defaults.
        if (oldGrid instanceof EntryGrid) {
            entryGrid.setPageRow(((EntryGrid) oldGrid).getPageRow());
            entryGrid.getItems().addAll(((EntryGrid) oldGrid).getItems());
        }
        return entryGrid;

    }

    /**
     * 查找指定标识的控件，在所有层级下进行查找
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot) this.getView().getRootControl();
        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search into containers that returns the first control whose key matches, or
     * null.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }

            }
        }
        return null;
    }

    /**
     * 更新原先定义的分页表格的序号
     */
    private void setEntryGridControlIndex(EntryGrid entryGrid, IFormView formView) {
        Container advconchildpanelap = (Container) findControl("advconchildpanelap");
        // Without the panel, the grid is not placed and the control index is left unchanged.
        if (advconchildpanelap == null) {
            return;
        }

        List<Control> items = advconchildpanelap.getItems();
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if ("entryentity".equals(item.getKey())) {
                // The grid replaces the entryentity item at the same position, so the layout order
                // is kept.
                advconchildpanelap.getItems().set(i, entryGrid);
            }
        }
        // Rebuilds the view's control index from the panel's items, so the replaced grid can be
        // found by key.
        formView.createControlIndex(advconchildpanelap.getItems());
    }

    /**
     * 获取总行数
     */
    private int getRowCount() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        QFilter filter = new QFilter("attintegsumlog", "=", dataEntity.getLong("id"));
        filter.and(new QFilter("processresult", "=", ProcessResultEnum.FAILURE.getCode()));
        // Fetches only the id of every failed detail row and uses the size of the collection as
        // the total.
        DynamicObjectCollection queryAll = QueryServiceHelper.query("hsas_attintegdetaillog", "id", filter.toArray());
        int rowCount = queryAll.size();
        this.getView().getPageCache().put(ROW_COUNT, String.valueOf(rowCount));
        return rowCount;
    }
}
