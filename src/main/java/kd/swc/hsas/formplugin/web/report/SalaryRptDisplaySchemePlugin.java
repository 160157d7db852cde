/*
 * The salary reports' display scheme page: finds the scheme handler of the report the page was
 * opened for (its "reportformid" parameter, else the scheme's own report) and runs it for the
 * page's left tree, default columns, save check and deletion.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;
import java.util.function.Function;

import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayFormPlugin;

public class SalaryRptDisplaySchemePlugin extends AbstractRptDisplayFormPlugin {
    /** What the report's handler answers, or the page's default when the report has none. */
    private <T> T handled(Function<ISalaryReportSchemeHandler, T> call, T otherwise) {
        Object param = getView().getFormShowParameter().getCustomParam("reportformid");
        String reportFormId = param != null ? param.toString() : getModel().getDataEntity().getString("reportformid");
        ISalaryReportSchemeHandler handler = ISalaryReportSchemeHandlerSupplier.staticSupply(reportFormId, getView(), this,
            new SalaryRptService(reportFormId));
        return handler == null ? otherwise : call.apply(handler);
    }

    @Override
    protected List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return handled(ISalaryReportSchemeHandler::getLeftTreeDataList, super.getLeftTreeDataList());
    }

    @Override
    protected List<RptDisplayColumnEntity> getDefaultColumns() {
        return handled(ISalaryReportSchemeHandler::getDefaultColumns, super.getDefaultColumns());
    }

    @Override
    protected boolean beforeDoSaveOperation() {
        return handled(ISalaryReportSchemeHandler::beforeDoSaveOperation, true);
    }

    @Override
    protected void afterDeleteDisplaySchema(String schemaId) {
        handled(h -> {
            h.afterDeleteDisplaySchema(schemaId);
            return null;
        }, null);
    }
}
