// Stand-in for the HR export framework's plug-in contract: hooks the export runs in order.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
    }

    default void afterQueryData(AfterQueryDataEventArgs args) {
    }
}
