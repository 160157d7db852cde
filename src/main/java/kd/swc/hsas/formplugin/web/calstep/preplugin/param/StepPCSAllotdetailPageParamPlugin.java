/*
 * Opens the allocation-detail list for a calculation task, or cancels the step if no allocation
 * task exists for it yet. The pcs_allottask row whose caltask matches provides its own id and the
 * task name. These go to the list as custom parameters, and the list is filtered to the same
 * caltask.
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
 * 分摊明细打开
 */
public class StepPCSAllotdetailPageParamPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        // queryOne returns a single row or null. A null result means no allocation task was
        // generated for this calculation task, and that case takes the cancel branch.
        DynamicObject costTask = helper.queryOne("id,caltask", new QFilter[]{filter});
        if (costTask != null) {
            // 返回一个列表视图
            ListShowParameter showParameter = (ListShowParameter)args.getParameter();
            // 过滤条件
            QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
            // setFilter makes the list show only detail rows whose caltask.id matches the task
            // being worked on.
            showParameter.getListFilterParameter().setFilter(taskFilter);
            String calTaskName = costTask.getString("caltask.name");
            // Long names are shortened for display. A 20-character name becomes its first 15
            // characters plus "...". Because the test is >= 15, a name of exactly 15 characters
            // also gets "..." appended.
            if (calTaskName.length() >= 15) {
                calTaskName = calTaskName.substring(0, 15) + "...";
            }
            showParameter.setCustomParam("calTaskId", calTaskId);
            showParameter.setCustomParam("calTaskName", calTaskName);
            // costAllocationPkId carries the id of the pcs_allottask row found above, not the
            // calculation task id.
            showParameter.setCustomParam("costAllocationPkId", costTask.getLong("id"));
        } else {
            // Cancelling stops the list from opening. The localized message tells the user where
            // to generate the allocation details first.
            args.setCancel(true);
            args.setErrMsg(ResManager.loadKDString("暂无数据，请先前往“薪酬成本>成本分摊>成本分摊任务”或“薪资核算>薪资核算任务”，生成分摊明细。",
                "StepPCSAllotdetailPageParamPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }
    }
}
