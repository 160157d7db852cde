/*
 * Import validator that marks itself with the IGNORE order role and performs no checks, so
 * business data import rows pass through it untouched.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 跳过人事导入的授权分配的校验器
 **/
public class BizDataHRImportPermIgnoreValidator extends AbstractValidateHandler {


    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.IGNORE;
    }

    public void validate(List<ImportBillData> list, ImportLog importLog) {

    }
}
