/*
 * Server side of the business data list operations (recurring and non-recurring data), run on the
 * rows the user selected with the values the list passes as option variables:
 * donothing_grpupdate sets the payroll group "payRollGroupId", donothing_reject and
 * donothing_abandon move the rows to the abandoned status, and donothing_updatebsed sets the start
 * date "updatebsed". Rows that the lists' own checks leave out are refused with the reason.
 */
package kd.swc.hsas.opplugin.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataNewStatusEnum;

public class BizDataOperateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity row : getDataEntities()) {
                    String reason = refusal(getOperateKey(), row.getDataEntity());
                    if (reason != null) {
                        addErrorMessage(row, reason);
                    }
                }
            }
        });
    }

    /** Why the operation may not change the row, or null when it may. */
    private static String refusal(String operateKey, DynamicObject row) {
        boolean availableAndUnused = BizDataHelper.isEnableModifyOrDelete(row);
        switch (operateKey) {
            case "donothing_grpupdate":
                return availableAndUnused ? null : ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新薪资核算组。",
                    "BizDataOperateOp_0", "swc-hsas-opplugin");
            case "donothing_updatebsed":
                return availableAndUnused ? null : ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新生效日期。",
                    "BizDataOperateOp_1", "swc-hsas-opplugin");
            case "donothing_reject":
                return availableAndUnused && "3".equals(row.getString("datasources")) ? null : ResManager.loadKDString(
                    "数据来源≠“前端提报”，或使用次数>0，或数据状态=废弃，不可驳回。", "BizDataOperateOp_2", "swc-hsas-opplugin");
            case "donothing_abandon":
                return BizDataNewStatusEnum.AVAILABLE.getCode().equals(row.getString("status")) ? null
                    : ResManager.loadKDString("数据状态≠可用，不可废弃。", "BizDataOperateOp_3", "swc-hsas-opplugin");
            default:
                return null;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] rows = e.getDataEntities();
        String operateKey = e.getOperationKey();
        for (DynamicObject row : rows) {
            switch (operateKey) {
                case "donothing_grpupdate":
                    Long groupId = Long.valueOf(getOption().getVariableValue("payRollGroupId"));
                    row.set("payrollgroup", new SWCDataServiceHelper("hsas_payrollgrp").queryOne(groupId));
                    break;
                case "donothing_reject":
                case "donothing_abandon":
                    row.set("status", BizDataNewStatusEnum.ABANDON.getCode());
                    break;
                case "donothing_updatebsed":
                    row.set("startdate", new BizDataHelper().getDateValue(getOption().getVariableValue("updatebsed")));
                    break;
                default:
                    return;
            }
        }
        new SWCDataServiceHelper(rows[0].getDataEntityType().getName()).save(rows);
    }
}
