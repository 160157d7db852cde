/*
 * An import validator that does nothing: it reports the IGNORE order, and its validate method
 * accepts any batch without logging errors.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * 不对导入校验进行权限校验
 *
 */
public class SalaryFileHRImportPermIgnoreValidator extends AbstractValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // IGNORE is the order role this handler reports to the import framework.
        return ValidatorOrderEnum.IGNORE;
    }

    @Override
    public void validate(List<ImportBillData> list, ImportLog importLog) {
        // 忽略权限校验
    }
}
