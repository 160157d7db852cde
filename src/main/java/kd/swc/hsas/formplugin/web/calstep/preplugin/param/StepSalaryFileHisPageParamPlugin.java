/*
 * Adds fixed custom parameters to the show parameter that the calculation step passes in, so the
 * target page opens as a history version list with its title shown and its option set to
 * "hisversioninfo".
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;

/**
 * @Description 在算步骤-薪资档案查询，写入历史分页表格的字段初始默认值
 */
public class StepSalaryFileHisPageParamPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {

        // 构造参数
        FormShowParameter parameter = args.getParameter();
        // The key and the value are the same string; every value set in this method is a constant
        // that does not depend on the task.
        parameter.setCustomParam("hisinfolist", "hisinfolist");

        parameter.setCustomParam("skipFilterColumnsControl", "true");

        // 不启用默认超链接
        parameter.setCustomParam("notOpenDefaultHyperLink", "number");

        // 显示标题
        parameter.setCustomParam("isShowTitle", "true");

        // 历史版本列表页
        parameter.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        // 传入option参数
        parameter.setCustomParam("option", "hisversioninfo");
    }

}
