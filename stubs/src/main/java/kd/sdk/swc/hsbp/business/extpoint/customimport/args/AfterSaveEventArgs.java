// Stand-in for the payroll SDK's arguments of the import step after saving: the save's result.
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

import kd.bos.entity.operate.result.OperationResult;

public class AfterSaveEventArgs extends ImportBaseEventArgs {
    private final OperationResult opResult;

    public AfterSaveEventArgs(ImportBaseEventArgs from, OperationResult opResult) {
        super(from);
        this.opResult = opResult;
    }

    public OperationResult getOpResult() {
        return opResult;
    }
}
