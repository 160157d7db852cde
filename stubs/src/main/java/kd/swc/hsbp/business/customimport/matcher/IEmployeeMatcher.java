// Stand-in for the payroll library's employee matcher of an import: matches every bill to an employee.
package kd.swc.hsbp.business.customimport.matcher;

import java.util.List;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public interface IEmployeeMatcher {
    void batchMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args);
}
