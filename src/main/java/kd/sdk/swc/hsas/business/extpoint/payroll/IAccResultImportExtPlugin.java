/*
 * Extension point of the accumulator result import: called with the parsed rows and the import
 * type before the rows are checked and written.
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEventArgs;

public interface IAccResultImportExtPlugin {
    default void beforeHandleData(BeforeHandleAccResultImportDataEventArgs evt) {
    }
}
