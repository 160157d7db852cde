// Stand-in for the payroll SDK's arguments of the import's employee match step.
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

public class DoEmployeeMatchEventArgs extends ImportBaseEventArgs {
    public DoEmployeeMatchEventArgs(ImportBaseEventArgs from) {
        super(from);
    }
}
