/*
 * Server side of the insurance data operation changgewithholddateop: sets the withhold month
 * ("withholddate", yyyy-MM), the withhold type and the payroll group that the list passes as
 * option variables on the selected rows; a value left empty keeps the row's own. Rows already used
 * ("usestatus" other than "0") are refused with the reason.
 */
package kd.swc.hsas.opplugin.insurancedata;

import java.text.ParseException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * The validator refuses used rows. The transaction applies to every remaining row the same
 * non-empty option values and saves them all at once.
 */
public class InsuranceDataChangeWithholdDateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity row : getDataEntities()) {
                    // Only the exact string "0" passes, so a null usestatus is refused as well.
                    if (!"0".equals(row.getDataEntity().getString("usestatus"))) {
                        addErrorMessage(row, ResManager.loadKDString("仅支持对使用状态为“未使用”的社保数据修改扣缴年月。",
                            "InsuranceDataChangeWithholdDateOp_0", "swc-hsas-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each option defaults to null. A missing or empty value leaves that field unchanged on
        // every row.
        String withholdDate = getOption().getVariableValue("withholddate", null);
        String withholdType = getOption().getVariableValue("withholdtype", null);
        String payrollGroup = getOption().getVariableValue("payrollgroup", null);
        // The payroll group is looked up once for all rows. A non-empty value must be numeric, or
        // Long.valueOf throws NumberFormatException.
        DynamicObject group = SWCStringUtils.isEmpty(payrollGroup) ? null
            : new SWCDataServiceHelper("hsas_payrollgrp").queryOne(Long.valueOf(payrollGroup));
        DynamicObject[] rows = e.getDataEntities();
        for (DynamicObject row : rows) {
            if (SWCStringUtils.isNotEmpty(withholdDate)) {
                try {
                    // The value is parsed inside the loop. A malformed value fails on the first
                    // row and ends the operation through KDBizException carrying the parser's
                    // message, before any save.
                    row.set("withholddate", SWCDateTimeUtils.parseDate(withholdDate, "yyyy-MM"));
                } catch (ParseException ex) {
                    throw new KDBizException(ex.getMessage());
                }
            }
            if (SWCStringUtils.isNotEmpty(withholdType)) {
                // The type is stored exactly as passed, with no check against allowed values.
                row.set("withholdtype", withholdType);
            }
            if (group != null) {
                row.set("payrollgroup", group);
            }
        }
        // All rows are saved in one call, only after every row has been updated.
        new SWCDataServiceHelper("hsas_insurancedata").save(rows);
    }
}
