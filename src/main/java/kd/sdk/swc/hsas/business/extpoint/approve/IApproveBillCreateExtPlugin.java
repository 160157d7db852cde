// Extension point called while a salary approval bill is created from calculation persons.
package kd.sdk.swc.hsas.business.extpoint.approve;

import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillCalPersonDealEventArgs;

public interface IApproveBillCreateExtPlugin {
    /**
     * May narrow the calculation persons in the event before the bill takes them.
     */
    default void beforeCreateSetCalPersonSet(CreateApproveBillCalPersonDealEventArgs args) {
    }
}
