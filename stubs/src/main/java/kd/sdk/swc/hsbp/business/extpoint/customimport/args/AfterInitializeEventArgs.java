// Stand-in for the payroll SDK's arguments of the import step after initialization.
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

public class AfterInitializeEventArgs extends ImportBaseEventArgs {
    public AfterInitializeEventArgs(ImportBaseEventArgs from) {
        super(from);
    }
}
