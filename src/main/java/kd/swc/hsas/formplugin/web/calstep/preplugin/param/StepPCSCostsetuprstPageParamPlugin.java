/*
 * Opens the cost-structure result list for a calculation task, or cancels the step if no
 * pcs_costallocation row exists for that task. From the matching row, it passes the task id, the
 * row's hrorg id and its own id to the list as custom parameters. It also filters the list to the
 * same caltask.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 分摊结构计算任务
 */
public class StepPCSCostsetuprstPageParamPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costallocation");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // hrorg is selected so that hrorg.id can be read below. A null row means no structure
        // calculation task exists yet.
        DynamicObject costTask = helper.queryOne("id,caltask,hrorg", new QFilter[]{filter});
        if (costTask != null) {
            // 返回一个列表视图
            ListShowParameter showParameter = (ListShowParameter)args.getParameter();
            // 过滤条件
            QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
            // The list shows only rows whose caltask.id equals the current calculation task.
            showParameter.getListFilterParameter().setFilter(taskFilter);
            // getLong returns a primitive long here. The org id is then passed on as hrOrgId for
            // the list to use.
            long hrOrgId = costTask.getLong("hrorg.id");
            showParameter.setCustomParam("calTaskId", calTaskId);
            showParameter.setCustomParam("hrOrgId", hrOrgId);
            showParameter.setCustomParam("costAllocationPkId", costTask.getLong("id"));
        } else {
            // Cancelling stops the list from opening. The localized message directs the user to
            // generate the cost structure first.
            args.setCancel(true);
            args.setErrMsg(ResManager.loadKDString("暂无数据，请先前往“薪酬成本>成本分摊结构”的分摊结构计算任务列表，生成分摊结构。",
                "StepPCSCostsetuprstPageParamPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }
}
