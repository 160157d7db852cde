// Stand-in for the HR export's plug-in contract: hooks of an export, each optional.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }
}
