/*
 * Backs the item-group configuration list of salary files, in its normal and its history modes.
 * The filter and the toolbar both depend on whether the view is a history list. In the history
 * list the modify operation opens the history edit form for the first selected row after
 * permission, selection, data-status and edit-lock checks. Cell formatting fills the dynamic
 * salary-item column and blanks zero pay amounts, and closing the import form with its action id
 * refreshes the list.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileSubTableServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪资档案：项目分组配置列表
 */
public final class SalaryFileItemGrpCfgList extends SWCDataBaseList {

    /**
     * beforeDoOperation compares the operate key against this value to route to the history modify
     * flow.
     */
    private static final String OP_MODIFY = "donothing_modify";

    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
    }

    @Override
    public void setFilter(SetFilterEvent args) {

        // With no filter list, the method returns before adding anything, including the
        // organization permission filter.
        if (args.getQFilters() == null) {
            return;
        }

        // 无全部组织权限时按有权限的组织过滤
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_itemgrpcfg", "47150e89000000ac");
        // Users without permission on all organizations see only rows whose salary file belongs to
        // one of their permitted organizations.
        if (!permOrgs.hasAllOrgPerm()) {
            args.getQFilters().add(new QFilter("salaryfile.org", "in", permOrgs.getHasPermOrgs()));
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // A history list shows only rows whose salary file status is "C", unless the caller passed
        // the "nofilter" custom parameter.
        if (BaseDataHisHelper.isHisList(this.getView())
                && showParameter.getCustomParam("nofilter") == null){
            QFilter qFilterStatus = new QFilter("salaryfile.status", "=", "C");
            args.getQFilters().add(qFilterStatus);
        }

        // 移除默认的HR基础资料查询条件
        BaseDataHisHelper.removeDefaultHRQFilter(this.getView(), args.getQFilters());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());

        // The history list shows only the change button and hides the import, export, delete and
        // history maintenance items; the normal list hides the change button.
        if(isHisList) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_hischange"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_import", "bar_export", "baritemap", "delete"});
            this.getView().setVisible(Boolean.FALSE, new String[]{ "tbl_auditconfirmchange",
                    "tbl_deletehis", "tblrefreshhis", "tblclosehis", "listoperatecol", "hisoperation"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_hischange"});
        }
    }

    /**
     * 生成修改 按钮
     */
    private void genModifyBtn(List<Map<String, Object>> items) {

        // Builds a bar item with a key, a localized name and an operation key, and appends its
        // control map to the given items; the refresh and close builders below work the same way.
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_hischange");
        confirmChangeBtn.setName(new LocaleString(
                ResManager.loadKDString("修改", "SalaryFilePaySettingList_4", "swc-hsas-formplugin")));
        confirmChangeBtn.setOperationKey(OP_MODIFY);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * 生成刷新按钮
     */
    private void genRefreshBtn(List<Map<String, Object>> items){
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("baritemap_refresh");
        insertDataBtn.setName(new LocaleString(ResManager.loadKDString("刷新",
                "FormulaSettingEdit_33", "swc-hsas-formplugin")));
        insertDataBtn.setOperationKey("refresh");
        items.add(insertDataBtn.createControl());
    }

    /**
     * 生成退出按钮
     */
    private void genCloseBtn(List<Map<String, Object>> items){
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehisnew");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出",
                "FormulaSettingEdit_34", "swc-hsas-formplugin")));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    /**
     * Each check that fails returns early; the helper calls receive the event args, so they can
     * act on the operation themselves before returning false.
     */
    private void jumpToPaySettingHisModify(BeforeDoOperationEventArgs args) {

        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();

        boolean isVerifyPassed = SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(args, this.getView(),
                selectIds, "hsas_itemgrpcfg");

        if (!isVerifyPassed) {
            return;
        }

        // Only the first selected row is edited, even when several rows are selected.
        Object pkId = selectIds.getPrimaryKeyValues()[0];

        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(listview.getBillFormId());
        DynamicObject salaryfileSubObj = serviceHelper.queryOne("id, boid, datastatus, salaryfile", pkId);

        // The data-status check needs the queried row, so it runs after the query and not together
        // with the first check.
        isVerifyPassed = SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, this.getView(), salaryfileSubObj);

        if (!isVerifyPassed) {
            return;
        }

        // 校验当前是否有他人正在编辑
        String userId = SalaryFileSubTableServiceHelper.getDataMutexLockUserId(pkId.toString(),
                "hsas_itemgrpcfghis");

        // A non-empty user id means a lock is held on this record for the history entity; the
        // user's name is put into the tip and no form opens.
        if (!SWCStringUtils.isEmpty(userId)) {
            Map userMap = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            String tip = ResManager.loadKDString("{0} 正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "SalaryFileItemGrpCfgList_2", "swc-hsas-formplugin", userMap.get("name"));
            this.getView().showTipNotification(tip);
            return;
        }

        // The form caption is the list caption followed by "-" and the employee's name from the
        // salary file.
        StringBuilder caption = new StringBuilder(this.getView().getFormShowParameter().getCaption());
        caption.append('-').append(salaryfileSubObj.getString("salaryfile.employee.name"));

        BaseShowParameter parameter = SalaryFileSubTableServiceHelper.getBaseShowParameter(pkId.toString(),
                "hsas_itemgrpcfghis", salaryfileSubObj);

        // When the helper returns no show parameter, no form opens and the user gets no message.
        if (parameter != null) {
            parameter.setCaption(caption.toString());
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        // The base class runs first; only the modify key is handled here, and all other operations
        // pass through unchanged.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, OP_MODIFY)){
            this.jumpToPaySettingHisModify(args);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String fieldKey = columnDesc.getFieldKey();

        // This column shows the salary item names that the helper derives from the whole row, not
        // a single field value.
        if (fieldKey.equals("dynamictextlistcolumnap")) {
            e.setFormatValue(PaySalarySettingHelper.getSalaryItemName(e.getRowData()));
        }
        if (fieldKey.equals("payamount")){
            DynamicObject rowData = e.getRowData();
            BigDecimal  payAmount = rowData.getBigDecimal("entryentity.payamount");
            BigDecimal  bigDecimal = payAmount.stripTrailingZeros();
            if (bigDecimal.scale() < 0) {
                bigDecimal = bigDecimal.setScale(0);
            }
            // A zero amount shows as an empty cell; any other amount loses its trailing zeros, so
            // 12.50 shows as 12.5.
            e.setFormatValue(BigDecimal.ZERO.compareTo(payAmount) == 0 ? null : bigDecimal);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only closing the form with this action id refreshes the list.
        if ("hsas_importpaysetting".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
