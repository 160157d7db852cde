/*
 * Calculation records and calculation versions of payroll calculation tasks: whether a
 * calculation ("1") or roll-back ("2") of a task is still running (hsas_calrecord with status
 * "1"), and new calculation version numbers whose formula data is kept in the swc_cal_version
 * app cache; and the task a confirm page works on.
 */
package kd.swc.hsas.business.cal.helper;

import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class CalTableCalHelper {

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private CalTableCalHelper() {
    }

    public static boolean checkIsHasCalingRecord(Long calTaskId, String type) {
        return new SWCDataServiceHelper("hsas_calrecord").count(new QFilter[] {
            new QFilter("caltask.id", "=", calTaskId), new QFilter("type", "=", type),
            new QFilter("status", "=", "1")}) > 0;
    }

    public static String createCalVersion(Map<String, Object> formulaAndGradeMap) {
        String calVersionNo = "CV" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
            + String.format(Locale.ROOT, "%04d", SEQUENCE.incrementAndGet() % 10000);
        SWCAppCache.get("swc_cal_version").put(calVersionNo, formulaAndGradeMap);
        return calVersionNo;
    }

    /**
     * Puts the task a confirm page works on into its parameters: task, org, pay date, rule version
     * and the ids of the calculation persons concerned.
     */
    public static void setCalTaskParam(Map<String, Object> paramMap, List<Long> calPersonIds, DynamicObject calTask) {
        paramMap.put("calTaskId", calTask.getLong("id"));
        paramMap.put("orgId", calTask.getLong("org.id"));
        Date payrollDate = calTask.getDate("payrolldate");
        paramMap.put("payrollDate", payrollDate == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(payrollDate));
        paramMap.put("calRuleVId", calTask.getLong("calrulev.id"));
        paramMap.put("calPersonIds", calPersonIds);
    }
}
