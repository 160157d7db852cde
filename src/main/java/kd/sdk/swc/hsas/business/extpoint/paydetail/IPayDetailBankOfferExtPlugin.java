/*
 * Extension point of the pay-detail bank offer export: lets a customer plug-in change which pay
 * details may be exported to a bank offer file.
 */
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEventArgs;

public interface IPayDetailBankOfferExtPlugin {

    /**
     * Called before the eligible pay details are queried; the plug-in may replace, add or remove
     * conditions in the event's field filter map.
     */
    default void beforeBankOfferFilter(BankOfferFilterEventArgs args) {
    }
}
