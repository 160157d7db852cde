/*
 * The calculation step guide (hsas_calstepcfg) of payroll calculation tasks: whether any audited,
 * enabled step scheme exists, and which scheme a new task of a payroll scene follows.
 */
package kd.swc.hsas.business.calstep;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CalStepHelper {

    private CalStepHelper() {
    }

    public static boolean isEnableCalstep() {
        return new SWCDataServiceHelper("hsas_calstepcfg").count(new QFilter[] {new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1")}) > 0;
    }

    public static void setCalStepCfg(DynamicObject task, long payrollGroupVId, long payrollSceneId) {
        DynamicObject cfg = new SWCDataServiceHelper("hsas_calstepcfg").queryOriginalOne("id",
            new QFilter[] {new QFilter("payrollscene.id", "=", payrollSceneId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")});
        task.set("calstepcfg", cfg == null ? null : cfg.getLong("id"));
    }
}
