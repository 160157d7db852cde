/*
 * Creates a payroll calculation task at once from a task template (hsas_caltasknewtpl), as the
 * template's schedule would, and refreshes the task list; finds the template version in effect.
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

public final class CalTaskNewTplHelper {

    private CalTaskNewTplHelper() {
    }

    /**
     * Loads the template and copies its name, type, org, payroll group, scene and auto-add flag
     * into a new task record, then saves it. When no template has the given id, it shows an error
     * and returns before anything is saved.
     */
    public static void manaulExcuteSch(IFormView view, Object tplId) {
        DynamicObject tpl = new SWCDataServiceHelper("hsas_caltasknewtpl").queryOriginalOne(
            "id,name,tasktype,org.id,payrollgroup.id,payrollscene.id,isautoaddperson",
            new QFilter[] {new QFilter("id", "=", tplId)});
        if (tpl == null) {
            view.showErrorNotification(ResManager.loadKDString("核算任务模板已不存在。", "CalTaskNewTplHelper_0",
                "swc-hsas-business"));
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        // The task number is built from the current time in milliseconds.
        task.set("number", "CT-" + System.currentTimeMillis());
        task.set("name", tpl.getString("name"));
        task.set("tasktype", tpl.getString("tasktype"));
        task.set("org", tpl.getLong("org.id"));
        task.set("payrollgroup", tpl.getLong("payrollgroup.id"));
        task.set("payrollscene", tpl.getLong("payrollscene.id"));
        task.set("isautoaddperson", tpl.getBoolean("isautoaddperson"));
        task.set("tasknewmethod", "2");
        // The task records the template version in effect today; when no version covers today, the
        // link is left null and the task is still saved.
        DynamicObject tplV = getTplV(tpl.getLong("id"));
        task.set("tasknewtplhis", tplV == null ? null : tplV.getLong("id"));
        // A new task starts in the create state with a person count of zero.
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        task.set("calpersoncount", 0);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        new SWCDataServiceHelper("hsas_calpayrolltask").saveOne(task);
        view.showSuccessNotification(MessageFormat.format(ResManager.loadKDString("已按模板“{0}”创建核算任务。",
            "CalTaskNewTplHelper_1", "swc-hsas-business"), tpl.getString("name")));
        // The refresh runs after the save so that the list can show the new task.
        view.invokeOperation("refresh");
    }

    /**
     * The version of a task template in effect today (boid is the template's id), or null when no
     * valid version covers today.
     */
    public static DynamicObject getTplV(long tplId) {
        Date today = new Date();
        // A version qualifies when it belongs to the template, has a data status of "1" or "2",
        // and its range covers today.
        QFilter filter = new QFilter("boid", "=", tplId);
        filter.and(new QFilter("datastatus", "in", java.util.Arrays.asList("1", "2")));
        filter.and(new QFilter("bsed", "<=", today));
        // The or is attached to the end-date condition before it is and-ed in, so an empty end
        // date only removes the upper bound and the start date must still be on or before today.
        filter.and(new QFilter("bsled", ">=", today).or(QFilter.isNull("bsled")));
        // Only the id is loaded, which is all the caller reads.
        return new SWCDataServiceHelper("hsas_caltasknewtpl").queryOne("id", new QFilter[] {filter});
    }
}
