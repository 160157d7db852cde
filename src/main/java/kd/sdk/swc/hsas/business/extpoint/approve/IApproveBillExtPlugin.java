// Extension point of the salary approval bill's data area: rule matching and report views.
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEventArgs;

public interface IApproveBillExtPlugin {
    /** May veto a special rule the approver was found to meet. */
    default void afterVerifySpecialRule(AfterVerifySpecialRuleEventArgs args) {
    }

    /** May replace the ids a report view is limited to. */
    default void beforeOpenAddFilter(ApproveInvokeReportFormEventArgs args) {
    }

    /** Supplies the form for a report type the bill does not know. */
    default void onReferReportDeal(ApproveReferReportDealEventArgs args) {
    }

    /** Exports a report view of a type the bill does not know. */
    default void onReferReportDown(ApproveReferReportDownEventArgs args) {
    }
}
