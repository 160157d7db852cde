/*
 * Guards list operations on pay-account configuration records so that one use organisation and
 * country keeps a single enabled, current configuration. Before audit, enable, disable and, when
 * no audit step is configured, save, it looks for other enabled records in the same organisation
 * and country. If it finds any, it cancels the operation and opens the modal form
 * "hsas_editauditconfirm". When that form closes with isOk, closedCallBack invokes the same
 * operation again with "afterconfirm" set, so the checks are skipped, and then refreshes the list.
 * afterDoOperation then disables the record whose id the confirm form returned.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.StringUtils;

/**
 * 薪酬发放账户配置 - 列表
 */
public final class PaySalaryAccountConfigList extends SWCDataBaseList {

    /**
     * The check methods test only whether this option key is present, never its value, so any
     * value set under it skips the confirm step.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    // 提交时跳过校验
    private static final String IGNORE_VALIDATE = "1";

    @Override
    public void afterBindData(final EventObject e){
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            case  "audit":
            case   "enable":
                // Audit and enable are first limited to one selected row. checkMultiSelect cancels
                // and returns false for two or more rows, so checkAuditAndEnableData, which reads
                // only row 0, never receives a batch.
                if (checkMultiSelect(formOperate.getListSelectedData(), beforeDoOperationEventArgs, operateKey)) {
                    this.checkAuditAndEnableData(formOperate.getListSelectedData(), beforeDoOperationEventArgs);
                }
                break;
            case  "disable":
                // Disable, unlike audit and enable, accepts several selected rows.
                this.checkDisableData(formOperate.getListSelectedData(), beforeDoOperationEventArgs);
                break;
            case  "save":
                this.checkSaveData(formOperate, beforeDoOperationEventArgs);
                break;
            case  "submit":
                // 跳过校验
                formOperate.getOption().setVariableValue("ignoreValidate", IGNORE_VALIDATE);
            // Submit reaches here after setting its option and runs no pre-check.
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String,Object> returnData = (Map<String,Object>)event.getReturnData();
        if (returnData != null && (boolean)returnData.get("isOk")){
            OperateOption operateOption = OperateOption.create();
            // Set on every re-invoked option so the before-checks do not query again and show the
            // confirm form a second time.
            operateOption.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
            switch (actionId){
                case "audit" :
                    operateOption.setVariableValue("id", returnData.get("id").toString());
                    this.getView().invokeOperation("audit",operateOption);
                    break;
                case "enable" :
                    operateOption.setVariableValue("id", returnData.get("id").toString());
                    this.getView().invokeOperation("enable",operateOption);
                    break;
                case "save" :
                    operateOption.setVariableValue("id", returnData.get("id").toString());
                    this.getView().invokeOperation("save",operateOption);
                    break;
                case "disable" :
                    operateOption.setVariableValue("isIgnore", returnData.get("isIgnore").toString());
                    operateOption.setVariableValue("num", returnData.get("num") == null ? "" : returnData.get("num").toString());
                    this.getView().invokeOperation("disable",operateOption);
                    break;
                default:
                    break;
            }
            // The refresh runs after any confirmed close, even for an actionId with no case.
            // Nothing runs when returnData is null or isOk is false.
            this.getView().invokeOperation("refresh",operateOption);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ( (StringUtils.equals("enable", operateKey) || StringUtils.equals("audit", operateKey)) && args.getOperationResult().isSuccess()) {
            RefObject<String> id = new RefObject<>();
            FormOperate operate = (FormOperate) args.getSource();
            if(operate.getOption().tryGetVariableValue("id", id)){
                // 执行停用操作
                PaySalarySettingHelper.disableBo(Collections.singletonList(Long.parseLong(id.getValue())));
            }
        }

        // 如果没有审核环节，执行保存操作时，停用原配置的数据
        if (StringUtils.equals("save", operateKey) && !HRBaseDataConfigUtil.getAudit("hsas_payaccountcfg")
            && args.getOperationResult().isSuccess()) {
            // Here the save had no audit step and succeeded, so the record named by the confirm
            // form's id is disabled right away, parsed with Long.parseLong.
            RefObject<String> id = new RefObject<>();
            FormOperate operate = (FormOperate) args.getSource();
            if (operate.getOption().tryGetVariableValue("id", id)) {
                // 执行停用操作
                PaySalarySettingHelper.disableBo(Collections.singletonList(Long.parseLong(id.getValue())));
            }
        }
    }

    /**
     * Fetches only the fields that checkSelectData compares, using an id filter that matches at
     * most one record.
     */
    private DynamicObject getDataById(Long id, SWCDataServiceHelper serviceHelper) {
        final QFilter filter = new QFilter("id", "=", id);
        return serviceHelper.queryOne("id,name,useorg,enable,status", new QFilter[] { filter} );
    }

    /**
     * Returns true only when the selected record is in the state the operation expects. For audit
     * that is status "B" with enable "1"; for enable it is status "C" with enable "0"; any other
     * key gives false. A false result does not cancel the operation; it only skips the conflict
     * lookup in checkAuditAndEnableData.
     */
    private boolean checkSelectData(String operateKey, ListSelectedRow selectedRow) {
        boolean isLegal = false;
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        DynamicObject data = getDataById((Long) selectedRow.getPrimaryKeyValue(), serviceHelper);
        switch (operateKey) {
            case  "audit":
                if ("B".equals(data.get("status")) && "1".equals(data.get("enable"))){
                    isLegal = true;
                }
                break;
            case   "enable":
                if ("C".equals(data.get("status")) && "0".equals(data.get("enable"))){
                    isLegal = true;
                }
                break;
            default:
                break;
        }
        return isLegal;
    }

    /**
     * With zero or one row it returns true. With more rows it fills the message template with the
     * localised verb, "审核" for audit and "启用" for every other key, shows the error and cancels.
     */
    private boolean checkMultiSelect(ListSelectedRowCollection collection, final BeforeDoOperationEventArgs args, final String operateKey){
        if (collection.size() > 1) {
            // 无法批量%s，请重新选择数据。
            String msg = ResManager.loadKDString("无法批量%s，请重新选择数据。", "PaySalaryAccountConfigList_0",
                "swc-hsas-formplugin", new Object[0]);
            if(StringUtils.equals( "audit", operateKey) ){
                // 审核
                msg  = String.format(Locale.ROOT,  msg, ResManager.loadKDString("审核",
                    "PaySalaryAccountConfigList_6", "swc-hsas-formplugin", new Object[0]));
            }else{
                // 启用
                msg  = String.format(Locale.ROOT,  msg, ResManager.loadKDString("启用",
                    "PaySalaryAccountConfigList_5", "swc-hsas-formplugin", new Object[0]));
            }

            this.getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Does nothing on the confirmed pass. Otherwise it searches for another record that is
     * audited, enabled, visible to the selected record's use organisation through the base-data
     * filter, in the same country and current in history. If one is found, it shows the replace
     * prompt for that record and cancels.
     */
    private void checkAuditAndEnableData(ListSelectedRowCollection collection, final BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        if ( !operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)){
            ListSelectedRow selectedRow = collection.get(0);
            if (checkSelectData(operate.getOperateKey(), selectedRow)) {
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
                DynamicObject data = serviceHelper.queryOne("id,name,useorg,country", selectedRow.getPrimaryKeyValue());

                Long useOrgId = data.getLong("useorg.id");
                Long countryId = data.getLong("country.id");
                Long fId = data.getLong("id");
                // 状态为“已审核”
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgId);
                // The country condition is added to the organisation filter, so a conflict must
                // share both the organisation scope and the country.
                orgFilter.and(new QFilter("country.id", "=", countryId));
                QFilter idFilter = new QFilter("id", "!=", fId); // 排除自己
                // Limits the search to current history versions, so older versions of a
                // configuration are not counted as conflicts.
                QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
                QFilter[] filter = {statusFilter, enableFilter, orgFilter, idFilter, hisCurrFilter};
                DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(filter);
                // A returned record whose id is 0 is treated the same as no match.
                if (null != auditData && auditData.getLong("id") != 0) {
                    this.showEditAuditConfirmForm(auditData, operate.getOperateKey());
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * When audit is configured for hsas_payaccountcfg, save returns at once with no check, and the
     * audit and enable checks take over. Unlike those checks, this lookup has no status filter, so
     * any enabled, current record in the same organisation and country counts as a conflict.
     */
    private void checkSaveData(FormOperate formOperate, final BeforeDoOperationEventArgs args) {
        // 是否需要审核
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_payaccountcfg");
        if (needAudit) {
            return;
        }
        RefObject<String> afterConfirm = new RefObject<>();
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            ListSelectedRowCollection selectedData = formOperate.getListSelectedData();
            // With an empty or null selection, the save goes ahead unchecked.
            if (null != selectedData && !selectedData.isEmpty()) {
                ListSelectedRow selectedRow = selectedData.get(0);
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
                DynamicObject data = serviceHelper.queryOne("id,name,useorg,country", selectedRow.getPrimaryKeyValue());

                // When the selected key matches no stored record, the save also goes ahead
                // unchecked.
                if (data != null) {
                    Long useOrgId = data.getLong("useorg.id");
                    Long countryId = data.getLong("country.id");
                    Long fId = data.getLong("id");
                    // 是否有存在已启用数据
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgId);
                    orgFilter.and(new QFilter("country.id", "=", countryId));
                    QFilter idFilter = new QFilter("id", "!=", fId); // 排除自己
                    QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
                    QFilter[] filter = {enableFilter, orgFilter, idFilter, hisCurrFilter};
                    DynamicObject existingData = PaySalarySettingHelper.getAuditAndEnableData(filter);
                    if (null != existingData && existingData.getLong("id") != 0) {
                        this.showEditAuditConfirmForm(existingData, "save");
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * On the first pass it queries which selected records are audited, enabled and current. If
     * none match, disable goes ahead with no prompt. On the confirmed pass it writes the returned
     * isIgnore value back onto the same option under the same key.
     */
    private void checkDisableData(ListSelectedRowCollection collection, final BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        RefObject<String> isIgnore = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
            final QFilter filter = new QFilter("id", "in", collection.getPrimaryKeyValues());

            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
            DynamicObject[] datas = serviceHelper.query("id,name,useorg,country,enable,status",
                new QFilter[] {filter, statusFilter, enableFilter, hisCurrFilter} );

            // Example: three rows selected with two matching opens the multi form with num 3. One
            // row selected and matched opens the single form. Both conditions can never hold
            // together, so at most one form opens.
            if (datas.length >= 1 && collection.size() > 1) {
                this.showEditAuditConfirmFormMulti(datas, operate.getOperateKey(), collection.size());
                args.setCancel(true);
            }
            if (datas.length == 1 && collection.size() == 1) {
                this.showEditAuditConfirmForm(datas[0], operate.getOperateKey());
                args.setCancel(true);
            }
        } else {
            // 传递确认页返回的 isIgnore 参数
            if (operate.getOption().tryGetVariableValue("isIgnore", isIgnore)) {
                operate.getOption().setVariableValue("isIgnore", isIgnore.getValue());
            }
        }

    }

    /**
     * Opens the modal confirm form with the operation key as the callback action id, which
     * closedCallBack uses to choose the operation to run again. Disable gets the warning text,
     * with no title and no id. Every other key gets the replace text, with the conflicting
     * record's id passed as a custom parameter. Both texts fill {0} and {1} with the
     * use-organisation name and the country name.
     */
    private void showEditAuditConfirmForm(DynamicObject auditData, String actionId) {

        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        String context;
        if (StringUtils.equals("disable", actionId)) {
            // 当前数据可用，若禁用成功，“{0}”({1})下将无可用配置。是否继续？
            context = ResManager.loadKDString("当前数据可用，若禁用成功，“{0}”({1})下将无可用配置。是否继续？",
                "PaySalaryAccountConfigList_2", "swc-hsas-formplugin", new Object[0] );
            parameters.setCustomParam("isFtitle", false);
            parameters.setCustomParam("isRadioField", false);
        } else {
            // "{0}（{1}）：下存在可用数据，是否替换？"
            context = ResManager.loadKDString("{0}（{1}）：下存在可用数据，是否替换？",
                "PaySalaryAccountConfigList_1", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", true);
            parameters.setCustomParam("isRadioField", false);
            parameters.setCustomParam("id", auditData.get("id"));
        }

        final Object[] args = {auditData.get("useorg.name"), auditData.get("country.name")};
        // MessageFormat replaces the numbered placeholders; the texts hold no single quotes, which
        // MessageFormat would treat as escapes.
        context = MessageFormat.format(context, args);
        parameters.setCustomParam("context", context);
        this.getView().showForm(parameters);
    }

    /**
     * Only disable sets the text here; for any other action id the template stays the empty
     * string.
     */
    private void showEditAuditConfirmFormMulti(DynamicObject[] auditDatas, String actionId, int num) {

        // Uses the same confirm form as the single case; isRadioField true and num, the total
        // selection size, are what tell the form it is handling several rows.
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        String context = "";
        if (StringUtils.equals("disable", actionId)) {
            // 所选数据中存在可用数据。若禁用成功，{0}下将没有配置可被使用，确定继续？
            context = ResManager.loadKDString("所选数据中存在可用数据。若禁用成功，{0}下将没有配置可被使用，确定继续？",
                "PaySalaryAccountConfigList_4", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", false);
            parameters.setCustomParam("isRadioField", true);
            parameters.setCustomParam("num", num);
        }
        List<String> msgList = new ArrayList<>(auditDatas.length);
        // Builds one "org(country)" entry for each matching record. The entries are then joined
        // with the ideographic comma U+3001 into the {0} placeholder. Example: two records give
        // "A(X)、B(Y)".
        for (DynamicObject auditData : auditDatas) {
            StringBuilder msg = new StringBuilder();
            msg.append(auditData.get("useorg.name")).append('(').append(auditData.get("country.name")).append(')');
            msgList.add(msg.toString());
        }

        // 多条加拼接
        context = MessageFormat.format(context, StringUtils.join(msgList, '\u3001'));

        parameters.setCustomParam("context", context);

        this.getView().showForm(parameters);
    }

}
