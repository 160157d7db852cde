/*
 * Service plug-in of the salary slip print operation of calculation persons (hsas_calperson
 * printsalaryslip): only persons in the audit and approval stages (calstatus "14" to "19") are
 * printable; the others are refused with the reason.
 */
package kd.swc.hsas.opplugin.calperson;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class CalPersonPrintSalarySlipOp extends AbstractOperationServicePlugIn {
    private static final List<String> PRINTABLE = Arrays.asList(CalStateEnum.AUDIT.getCode(),
        CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(), CalStateEnum.APPROVAL.getCode(),
        CalStateEnum.APPROVALED.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode());

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    if (!PRINTABLE.contains(entity.getDataEntity().getString("calstatus"))) {
                        addErrorMessage(entity, ResManager.loadKDString("仅可对审核和审批阶段的核算记录打印工资条。",
                            "CalPersonPrintSalarySlipOp_0", "swc-hsas-opplugin"));
                    }
                }
            }
        });
    }
}
