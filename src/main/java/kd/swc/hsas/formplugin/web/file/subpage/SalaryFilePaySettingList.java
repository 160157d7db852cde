/*
 * Drives the salary-file pay-setting list. It shows or hides toolbar items depending on whether
 * the view is a history list, limits rows to salary-file organizations the user may access, and
 * formats the item-name and pay-amount columns. beforeDoOperation intercepts the modify operation.
 * After selection, permission, lock and data-status checks, it opens the hsas_paysettinghis_m form
 * for the first selected record in a drawer. Delete operations carry the page id, and closing the
 * pay-setting import dialog refreshes the list.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 工资发放设置插件
 *
 */
public final class SalaryFilePaySettingList extends SWCDataBaseList {

    /**
     * beforeDoOperation watches for this key to open the history modify form, and genModifyBtn
     * assigns it to its button.
     */
    private final static String OP_MODIFY = "donothing_modify";

    @Override
    public void afterBindData(final EventObject e) {
        // A history list shows bar_hischange and hides import, export, delete and
        // history-maintenance controls. An ordinary list hides bar_hischange instead.
        boolean isHisList = BaseDataHisHelper.isHisList(getView());
        if (isHisList) {
            getView().setVisible(true, "bar_hischange");
            getView().setVisible(false, "bar_import", "bar_export", "baritemap", "delete");
            getView().setVisible(false, "tbl_auditconfirmchange", "tbl_deletehis", "tblrefreshhis", "tblclosehis", "listoperatecol", "hisoperation");
        } else {
            getView().setVisible(false, "bar_hischange");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
                getCheckRightAppId("/UHMBBGZQ65X"), "hsas_paysetting",
                "47150e89000000ac");
        // Without permission for all organizations, rows are limited to pay settings whose salary
        // file belongs to a permitted organization. With full permission no filter is added.
        if (!permOrgs.hasAllOrgPerm()) {
            qFilters.add(new QFilter("salaryfile.org", "in", permOrgs.getHasPermOrgs()));
        }

        if (BaseDataHisHelper.isHisList(getView())) {
            // History lists are sorted by datastatus.
            e.setOrderBy("datastatus");
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        getView();
        BaseDataHisHelper.isHisList(getView());
        List<IListColumn> listColumns = args.getListColumns();
        listColumns.iterator();
    }

    /**
     * 添加“修改”按钮。
     *
     * @param items 菜单
     */
    private void genModifyBtn(List<Map<String, Object>> items) {
        // The key matches the bar_hischange control toggled in afterBindData, and the operation
        // key is OP_MODIFY, so a click is routed to jumpToPaySettingHisModify.
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_hischange");
        confirmChangeBtn.setName(new LocaleString(ResManager.loadKDString("修改", "SalaryFilePaySettingList_4", "swc-hsas-formplugin", new Object[0])));
        confirmChangeBtn.setOperationKey(OP_MODIFY);

        items.add(confirmChangeBtn.createControl());
    }

    private void genRefreshBtn(List<Map<String, Object>> items) {
        // Appends a toolbar item bound to the standard refresh operation.
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "FormulaSettingEdit_33", "swc-hsas-formplugin", new Object[0])));
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }


    /**
     * 添加“退出”按钮。
     *
     * @param items 菜单
     */
    private void genCloseBtn(List<Map<String, Object>> items) {
        // Appends a toolbar item bound to the close operation.
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "FormulaSettingEdit_34", "swc-hsas-formplugin", new Object[0])));
        closeBtn.setOperationKey("close");

        items.add(closeBtn.createControl());
    }

    private void jumpToPaySettingHisModify(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        // Returns early when selection or permission verification on hsas_paysetting fails.
        boolean isVerifyPassed = SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(args, this.getView(), selectIds, "hsas_paysetting");
        if (!isVerifyPassed) {
            return;
        }
        // Only the first selected row is opened, even when several are selected.
        Object pkId = selectIds.getPrimaryKeyValues()[0];
        // 校验单据锁
        boolean isLock = BaseDataHisHelper.checkMutexLock(this.getView(), "hsas_paysettinghis_m", String.valueOf(pkId));

        if (isLock) {
            return;
        }

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(listview.getBillFormId());
        // Reads only the fields needed for the data-status check and the form parameters,
        // including the employee name passed on as a custom parameter.
        DynamicObject salaryfileSubObj = serviceHelper.queryOne("id, boid, datastatus, salaryfile, salaryfile.employee.name", pkId);

        // A record whose history data status fails verification is not opened.
        isVerifyPassed = SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, this.getView(), salaryfileSubObj);
        if (!isVerifyPassed) {
            return;
        }

        BaseShowParameter parameter = SalaryFileSubTableServiceHelper.getBaseShowParameter(pkId.toString(), "hsas_paysettinghis_m", salaryfileSubObj);
        parameter.setCustomParam("salaryfile.employee.name", salaryfileSubObj.getString("salaryfile.employee.name"));
        // The form is shown as a drawer of the current view.
        CalStepHelper.setPageDrawer(getView(), parameter);
        getView().showForm(parameter);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // For the salary-item filter fields, only items whose data type shows as amount can be
        // picked. Other fields keep only the parent's filters.
        switch (fieldName) {
            case "salaryitem.id":
            case "salaryitem.name":
                // 薪酬项目只允许查看属性为”金额“的数据；
                List<QFilter> qFilters = new ArrayList<>();
                setAmoutFilter(qFilters);
                // 将过滤条件添加到基础资料过滤框里
                args.getCustomQFilters().addAll(qFilters);
                break;
            default:
        }
    }

    private void setAmoutFilter(List<QFilter> qFilters) {
        QFilter amountFilter = new QFilter("datatype.showtype", "=", "amount");
        qFilters.add(amountFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // 获取当前操作的标识
        String operateKey = formOperate.getOperateKey();
        // For delete, the page id is stored in the operation option as pageId.
        if ("delete".equals(operateKey)) {
            OperateOption option = formOperate.getOption();
            String pageId = getView().getPageId();
            option.setVariableValue("pageId", pageId);
        } else if (SWCStringUtils.equals(operateKey, OP_MODIFY)) {
            jumpToPaySettingHisModify(args);
        }
    }

    @Override
    public void packageData(final PackageDataEvent e) {
        super.packageData(e);

        final AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        final String fieldKey = columnDesc.getFieldKey();

        // The dynamic text column shows salary item names built from the row data.
        if (fieldKey.equals("dynamictextlistcolumnap")) {
            e.setFormatValue(PaySalarySettingHelper.getSalaryItemName(e.getRowData()));
        }
        // 发放金额为0时不显示，否则去掉末尾的0
        if (fieldKey.equals("payamount")) {
            DynamicObject rowData = e.getRowData();
            BigDecimal payAmount = rowData.getBigDecimal("entryentity.payamount");
            // Zero shows as blank, and other amounts lose trailing zeros; for example, 12.50 shows
            // as 12.5.
            BigDecimal bigDecimal = payAmount.stripTrailingZeros();
            if (bigDecimal.scale() < 0) {
                bigDecimal = bigDecimal.setScale(0);
            }
            e.setFormatValue(BigDecimal.ZERO.compareTo(payAmount) == 0 ? null : bigDecimal);
        }
    }

    /**
     * 弹窗关闭回调
     *
     * @param closedCallBackEvent 弹窗关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The list is refreshed only when the closed dialog is the pay-setting import, so imported
        // changes become visible.
        if ("hsas_importpaysetting".equals(actionId)) {
            // 这里需要刷新一下列表
            getView().invokeOperation("refresh");
        }
    }
}
