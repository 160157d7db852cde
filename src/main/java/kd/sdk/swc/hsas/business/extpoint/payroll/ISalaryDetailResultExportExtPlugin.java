/*
 * Extension point of the salary detail result export: called once the header rows are written,
 * so an extension can add rows and move the row where the data begins.
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.salarydetailresultexport.AfterBuildHeadEventArgs;

public interface ISalaryDetailResultExportExtPlugin {
    default void afterBuildHead(AfterBuildHeadEventArgs args) {
    }
}
