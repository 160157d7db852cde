/*
 * Cite-scheme summary report plugin that limits the employee lookup in the filter panel to
 * employees covered by the current user's data rules.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class SalarySumFormRptPlugin extends SalaryCiteBaseRptPlugin {
    private static final Log LOGGER = LogFactory.getLog(SalarySumFormRptPlugin.class);

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getFieldName();
        switch (key) {
            case "salaryfilev.employee.name":// 人员
                List<QFilter> personFilter =
                    SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(this.getCheckRightAppId(),
                            "hsas_employee", "47150e89000000ac");
                if (personFilter != null) {
                    personFilter.forEach(obj -> event.addCustomQFilter(obj));
                }
                break;
            default:
                break;
        }
    }

}
