// Stand-in for the HR import engine's plug-in contract: the points of an import run a plug-in hears.
package kd.hr.impt.common.plugin;

public interface HRImportPlugin {
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
    }

    default void afterF7Matched(AfterF7MatchedEventArgs args) {
    }

    default void beforeCallOperation(BeforeCallOperationEventArgs args) {
    }
}
