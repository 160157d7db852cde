/*
 * Implements the salary-detail export extension point, but its head-building hook does nothing, so
 * exported headers are left unchanged.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult;

import kd.sdk.swc.hsas.business.extpoint.payroll.ISalaryDetailResultExportExtPlugin;
import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEventArgs;

/**
 * @Description 薪酬导出
 */
public class SalaryDetailResultExportExtPlugin implements ISalaryDetailResultExportExtPlugin {


    @Override
    public void afterBuildHead(AfterBuildHeadEventArgs args) {
    }
}
