/*
 * Extension point of a calculation step: before the step opens its page, the step's parameter
 * plug-in adjusts the show parameter for the current calculation task, or cancels the step with a
 * message.
 */
package kd.sdk.swc.hsas.common.api;

import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;

public interface ICalStepCustomParamPlugin {

    void addCustomParam(AddStepCustomParamEventArgs args);
}
