/*
 * Backs a dialog, opened from a business-data list, in which the user picks a payroll group and
 * enters an update note. The payrollgroup F7 is limited by the current user's data rules. Pressing
 * donothing_ok sends the chosen group's id and number, the note and an "ok" marker back to the
 * parent view, then closes the dialog.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class BizDataUpdatePayRollGrpPlugin extends SWCDataBaseList implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(BizDataUpdatePayRollGrpPlugin.class);

    private static final String DONOTHING_OK = "donothing_ok";
    /**
     * 薪资核算组字段标识
     */
    private static final String FIELD_PAYROLLGROUP = "payrollgroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit payRollGrpEdit = this.getView().getControl(FIELD_PAYROLLGROUP);
        // Registering this listener is what routes payrollgroup F7 opens through beforeF7Select
        // below.
        payRollGrpEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (SWCStringUtils.equals(DONOTHING_OK, operateKey)) {
            // 确认后返回所选薪资核算组
            clickOkCheck();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case FIELD_PAYROLLGROUP:
                setPayRollGrpF7Filter(event);
                break;
            default:
                break;
        }
    }

    /**
     * 设置薪资核算组过滤
     */
    private void setPayRollGrpF7Filter(BeforeF7SelectEvent event) {
        // Superusers, and dialogs with no parent view, see the F7 list unfiltered.
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return;
        }
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        // The parent is cast to a list view; its bill form id names the entity whose payrollgroup
        // data rule applies.
        String entityNumber = ((ListView) parentView).getBillFormId();
        String permItemId = "439E7D8K577B";
        // The data rule is looked up for the current user, the app id resolved from the given
        // string, the parent entity, the payrollgroup property and the given permission item. A
        // null result adds no filter.
        QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(
            RequestContext.get().getCurrUserId(),
            getCheckRightAppId("/UHMBBGZQ65X"),
            entityNumber,
            FIELD_PAYROLLGROUP,
            permItemId);
        logger.info("BizDataUpdatePayRollGrpPlugin.setPayRollGrpF7Filter is:{}", permFilter);
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        if (permFilter != null) {
            param.getListFilterParameter().getQFilters().add(permFilter);
        }
    }

    /**
     * 将薪资核算组与更新说明返回父页面并关闭
     */
    private void clickOkCheck() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject payRollGrpObj = dataEntity.getDynamicObject(FIELD_PAYROLLGROUP);
        if (payRollGrpObj == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择薪资核算组。", "BizDataUpdatePayRollGrpPlugin_0", "swc-hsas-formplugin"));
            return;
        }
        Map<String, String> resultMap = new HashMap<>(16);
        resultMap.put("payRollGroupId", payRollGrpObj.getString("id"));
        resultMap.put("payRollGroupNumber", payRollGrpObj.getString("number"));
        resultMap.put("updateMsg", dataEntity.getString("updatemsg"));
        resultMap.put("operate", "ok");
        // The map is handed to the parent before the view closes, so it is in place when the
        // dialog ends. All values are strings, including the group id in its string form.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }


}
