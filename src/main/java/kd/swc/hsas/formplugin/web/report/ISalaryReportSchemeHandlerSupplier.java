/*
 * Finds a report-specific scheme handler through the extension factory, which looks up a supplier
 * registered under a key derived from the report form id. The supplier then builds the handler
 * from the form view, plugin and salary report service.
 */
package kd.swc.hsas.formplugin.web.report;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.extension.ExtensionFactory;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;

public interface ISalaryReportSchemeHandlerSupplier {
    ISalaryReportSchemeHandler supply(IFormView formView, AbstractBasePlugIn abstractBasePlugIn, SalaryRptService salaryRptService);

    /**
     * 按 "schemeHandler_" + 报表编码 查找扩展，找不到或出错时返回 null
     */
    static ISalaryReportSchemeHandler staticSupply(String reportFormId, IFormView formView, AbstractBasePlugIn abstractBasePlugIn, SalaryRptService salaryRptService) {
        ExtensionFactory<ISalaryReportSchemeHandlerSupplier> facotry = ExtensionFactory.getExtensionFacotry(ISalaryReportSchemeHandlerSupplier.class);
        ISalaryReportSchemeHandlerSupplier supplier;
        try {
            // For report form id "abc" the key is "schemeHandler_abc"; a null id gives
            // "schemeHandler_null".
            supplier = facotry.getExtension("schemeHandler_" + reportFormId);
            if (supplier == null) {
                return null;
            } else {
                // Whatever supply returns, including null, is passed straight back.
                return supplier.supply(formView, abstractBasePlugIn, salaryRptService);
            }
        } catch (Exception e) {
            // A lookup failure or an exception from supply also ends in null, so callers must
            // null-check.
            return null;
        }
    }
}
