// Stand-in for the payroll SDK's extension point of the business data import: the steps of one
// import, called in order by the import engine (HeadDynImportEngine in the library stand-in).
package kd.sdk.swc.hsbp.business.extpoint.customimport;

import java.util.List;

import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.ImportBaseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;

public interface ISWCBizDataImportPlugin {
    default void initImportContext(ImportBaseEventArgs args) {
    }

    default void afterInitialize(AfterInitializeEventArgs args) {
    }

    default void doEmployeeMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args) {
    }

    default void beforeSave(List<SWCImportBillData> billDataList, BeforeSaveEventArgs args) {
    }

    default void afterSave(List<SWCImportBillData> billDataList, AfterSaveEventArgs args) {
    }
}
