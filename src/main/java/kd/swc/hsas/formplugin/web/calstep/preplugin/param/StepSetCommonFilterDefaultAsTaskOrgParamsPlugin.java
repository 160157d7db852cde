/*
 * Looks up the payroll calculation task of the current step and passes its organization to the
 * page being opened as the only default organization, so the common filter starts out limited to
 * the task's organization.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 在算步骤-设置常用无勾选过滤条件作为入参的默认值，使用任务组织过滤
 */
public class StepSetCommonFilterDefaultAsTaskOrgParamsPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        FormShowParameter parameter = args.getParameter();
        //设置默认薪资核算组织
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne("org.id", args.getCalTaskId());
        // The value is a one-element immutable list that holds the organization id as a String,
        // not as a Long.
        parameter.setCustomParam("defaultOrgs", Collections.singletonList(task.getString("org.id")));
    }
}
