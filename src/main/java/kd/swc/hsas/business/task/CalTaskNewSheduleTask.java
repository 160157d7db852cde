/*
 * The schedule job that creates payroll calculation tasks from a task template
 * (hsas_caltasknewtpl): for the template version in effect it creates one task
 * (hsas_calpayrolltask) with the period in effect, its calculation rule (version) and dates, named
 * by the template's name rule (prefix, the body's part and the period name, suffix), and writes a
 * creation log row (hsas_caltasknewlog) either way. The template edit page also runs it at once ("swcBizObjId").
 */
package kd.swc.hsas.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.common.enums.CalTaskTplMsgSceneEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;

/**
 * Both the schedule and a direct call go through executeBiz, so a template is processed the same
 * way whichever starts it.
 */
public class CalTaskNewSheduleTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // The template id must be in the parameters as a number; a missing or non-numeric value
        // makes the cast or unboxing fail before any work or log happens.
        executeBiz(requestContext, params, ((Number) params.get("swcBizObjId")).longValue());
    }

    /** Creates the task of the template's current version; returns the new task's id or null. */
    public Long executeBiz(RequestContext requestContext, Map<String, Object> params, long tplId) {
        // The version loaded below is read through this helper of the template entity too.
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        DynamicObject tpl = tplHelper.queryOne("id,number", tplId);
        DynamicObject version = CalTaskNewTplHelper.getTplV(tplId);
        if (version == null) {
            // With no version in effect no task is made; the log still records the template
            // number, or null when the template itself was not found.
            writeLog(tpl == null ? null : tpl.getString("number"), null, CalTaskTplMsgSceneEnum.TASKTPLCALLFAIL.getCode());
            return null;
        }
        // Reloads the version by its primary key before its payroll group, scene and naming fields
        // are read.
        version = tplHelper.queryOne("", version.getPkValue());
        // A version without a payroll group cannot yield a period, so it is logged as a failure
        // and no task is saved.
        if (version.getDynamicObject("payrollgrp") == null) {
            writeLog(tpl.getString("number"), null, CalTaskTplMsgSceneEnum.PAYROLLGROUPCALLFAIL.getCode());
            return null;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").generateEmptyDynamicObject();
        // The number is the template number, a hyphen and today's date as eight digits (year,
        // month, day).
        task.set("number", tpl.getString("number") + "-" + new java.text.SimpleDateFormat("yyyyMMdd").format(new Date()));
        DynamicObject scene = version.getDynamicObject("payrollscene");
        DynamicObject calRule = scene == null ? null : scene.getDynamicObject("calrule");
        // With no scene the id 0 is passed, so the period lookup runs with that id.
        DynamicObject period = queryPeriod(version.getLong("payrollgrp.id"), scene == null ? 0L : scene.getLong("id"));
        String body = version.getString("namebody");
        // The body code picks the middle of the name: "B" the calculation rule's name, "C" the
        // payroll group's name, "D" the scene's name (only with a scene), anything else nothing.
        // E.g. prefix "P-", body "C", group "G1", period "M1" and no suffix give "P-G1M1".
        String bodyName = "B".equals(body) ? (calRule == null ? "" : calRule.getString("name"))
            : "C".equals(body) ? version.getString("payrollgrp.name") : "D".equals(body) && scene != null ? scene.getString("name") : "";
        task.set("name", nvl(version.getString("nameprefix")) + bodyName + (period == null ? "" : period.getString("name"))
            + nvl(version.getString("namesuffix")));
        task.set("calrule", calRule);
        task.set("period", period);
        // Without a period in effect the rule version and all dates stay unset on the new task.
        if (period != null) {
            Date endDate = period.getDate("enddate");
            // Rule versions are looked up for the period's end date and the first one returned is
            // used; none leaves calrulev null.
            DynamicObject[] ruleVersions = calRule == null ? new DynamicObject[0]
                : PayrollTaskHelper.queryCalRuleVersionArr(calRule.getLong("id"), endDate);
            task.set("calrulev", ruleVersions.length == 0 ? null : ruleVersions[0].getLong("id"));
            task.set("startdate", period.getDate("startdate"));
            task.set("enddate", endDate);
            task.set("payrolldate", period.getDate("payrolldate"));
            // The exchange-rate date and the pay date both take the period's end date.
            task.set("exratedate", endDate);
            task.set("paydate", endDate);
        }
        task.set("org", version.get("org"));
        task.set("payrollgroup", version.get("payrollgrp"));
        task.set("payrollscene", version.get("payrollscene"));
        task.set("tasknewmethod", "2");
        task.set("tasknewtplhis", version.getPkValue());
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        task.set("creator", requestContext.getCurrUserId());
        task.set("createtime", new Date());
        // The saved task's primary key is returned as a Long and written to the log.
        Long taskId = (Long) new SWCDataServiceHelper("hsas_calpayrolltask").saveOne(task);
        // A null fail scene marks the log row as a success.
        writeLog(tpl.getString("number"), taskId, null);
        return taskId;
    }

    /** The period in effect today of the period type that the payroll group's scheme for the scene has. */
    private static DynamicObject queryPeriod(long groupId, long sceneId) {
        // The scheme links the payroll group (by its base id) and the scene to a period type; with
        // no scheme the task gets no period.
        DynamicObject scheme = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOriginalOne("id,periodtype.id",
            new QFilter[] {new QFilter("payrollgroupv.boid", "=", groupId), new QFilter("payrollscene.id", "=", sceneId)});
        if (scheme == null) {
            return null;
        }
        Date today = new Date();
        // Picks a period of that type whose start and end dates both include today, bounds
        // inclusive.
        return new SWCDataServiceHelper("hsbs_calperiod").queryOne("id,name,startdate,enddate,payrolldate",
            new QFilter[] {new QFilter("periodtype.id", "=", scheme.getLong("periodtype.id")),
                new QFilter("startdate", "<=", today), new QFilter("enddate", ">=", today)});
    }

    /**
     * Keeps a missing prefix or suffix from adding the text "null" to the task name.
     */
    private static String nvl(String text) {
        return text == null ? "" : text;
    }

    private static void writeLog(String tplNumber, Long taskId, String failScene) {
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_caltasknewlog");
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("tplnumber", tplNumber);
        log.set("caltask", taskId);
        // Status "1" stands for success and "0" for failure, chosen only by whether a fail scene
        // was given.
        log.set("status", failScene == null ? "1" : "0");
        log.set("failscene", failScene);
        log.set("createtime", new Date());
        logHelper.saveOne(log);
    }
}
