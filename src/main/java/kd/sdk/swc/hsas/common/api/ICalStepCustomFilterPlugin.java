/*
 * Extension point of a calculation step: before the step opens its list, the step's filter
 * plug-in adds its own conditions for the current calculation task to the event args.
 */
package kd.sdk.swc.hsas.common.api;

import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;

public interface ICalStepCustomFilterPlugin {

    void addCustomFilter(AddStepCustomFilterEventArgs args);
}
