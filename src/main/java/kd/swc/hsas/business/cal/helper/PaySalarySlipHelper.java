/*
 * Salary slip release and recall on calculation persons (hsas_calperson, field salarystatus):
 * when each task's slips may be released (its payroll scene's releasetime), the filters of
 * releasable records, the confirmation and release pages, the default slip view of an org, and
 * the release and recall themselves, which free the tasks afterwards; and the parameter lock and
 * encryption checks made before a release.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;

public final class PaySalarySlipHelper {

    private PaySalarySlipHelper() {
    }

    public static Map<Long, ReleaseSalarySlipEnum> getReleaseSalarySlip(List<Long> calTaskIds) {
        DynamicObject[] tasks = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalArray(
            "id,payrollscene.releasetime", new QFilter[] {new QFilter("id", "in", calTaskIds)});
        Map<Long, ReleaseSalarySlipEnum> result = new HashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            ReleaseSalarySlipEnum releaseEnum = ReleaseSalarySlipEnum.getByCode(task.getString("payrollscene.releasetime"));
            if (releaseEnum != null) {
                result.put(task.getLong("id"), releaseEnum);
            }
        }
        return result;
    }

    /**
     * The user's data rules on calculation persons for the permission item; no rights gives a
     * filter that matches nothing.
     */
    public static List<QFilter> getPermFilter(String appId, String permItemId) {
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson",
            permItemId);
        if (filters == null) {
            filters = new ArrayList<>(1);
            filters.add(new QFilter("1", "!=", 1));
        }
        return filters;
    }

    public static QFilter[] getQFilterArray(QFilter[] filters, List<QFilter> permFilter) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        if (permFilter != null) {
            all.addAll(permFilter);
        }
        return all.toArray(new QFilter[0]);
    }

    /**
     * Records whose calculation has reached the task's release point.
     */
    public static QFilter getCanReleaseSalaryCalPersonFilter(ReleaseSalarySlipEnum releaseSalarySlipEnum) {
        switch (releaseSalarySlipEnum) {
            case AFTER_AUDIT:
                return new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.AUDIT.getCode(),
                    CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(),
                    CalStateEnum.APPROVALED.getCode()));
            case AFTER_APPROVED:
                return new QFilter("calstatus", "=", CalStateEnum.APPROVALED.getCode());
            default:
                return new QFilter("paystatus", "=", "1");
        }
    }

    /**
     * Records whose slip has not been released yet (never, recalled or invalid).
     */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() {
        return new QFilter("salarystatus", "in", Arrays.asList(ReleaseStateEnum.UNRELEASE.getCode(),
            ReleaseStateEnum.RECOVERED.getCode(), ReleaseStateEnum.INVALID.getCode()));
    }

    /**
     * Records whose slip is already released and would be released again.
     */
    public static QFilter getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() {
        return new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
    }

    public static FormShowParameter getPaySalConfirm(int unPayCount, int payedCount, int totalCount, String source,
        int calTaskCount) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_paysalconfirm");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("unPayCount", unPayCount);
        showParameter.setCustomParam("payedCount", payedCount);
        showParameter.setCustomParam("totalCount", totalCount);
        showParameter.setCustomParam("source", source);
        showParameter.setCustomParam("calTaskCount", calTaskCount);
        return showParameter;
    }

    public static FormShowParameter getReleaseSalaryViewForm(int unPayCount, int payedCount) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salarysliprelease");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("发布工资条", "PaySalarySlipHelper_0", "swc-hsas-business"));
        showParameter.setCustomParam("unPayCount", unPayCount);
        showParameter.setCustomParam("payedCount", payedCount);
        return showParameter;
    }

    /**
     * The default enabled salary slip view (hsas_calsalaryslipview) of the orgs, or null.
     */
    public static Long getDefaultSalarySlipView(Long calTaskId, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("isdefault", "=", Boolean.TRUE));
        filters.add(new QFilter("enable", "=", "1"));
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org.id", "in", orgIds));
        }
        DynamicObject view = new SWCDataServiceHelper("hsas_calsalaryslipview").queryOriginalOne("id",
            filters.toArray(new QFilter[0]));
        return view == null ? null : view.getLong("id");
    }

    /**
     * Releases the slips of the tasks' records that reached the release point (or of the given
     * records), frees the tasks and answers whether any slip was released.
     */
    public static boolean releaseSalarySlip(IFormView view, CalSalarySlipViewDTO calSalarySlipView, List<?> calTaskIds,
        List<Long> calPersonIds, Boolean isUseOldView, Boolean isAuto, Boolean isResend) {
        List<Long> taskIds = toLongList(calTaskIds);
        Map<Long, ReleaseSalarySlipEnum> releaseMap = getReleaseSalarySlip(taskIds);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        int released = 0;
        for (Long taskId : taskIds) {
            ReleaseSalarySlipEnum releaseEnum = releaseMap.get(taskId);
            if (releaseEnum != null) {
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("caltask.id", "=", taskId));
                filters.add(getCanReleaseSalaryCalPersonFilter(releaseEnum));
                if (calPersonIds != null) {
                    filters.add(new QFilter("id", "in", calPersonIds));
                }
                DynamicObject[] persons = personHelper.query("id,salarystatus", filters.toArray(new QFilter[0]));
                for (DynamicObject person : persons) {
                    person.set("salarystatus", ReleaseStateEnum.RELEASED.getCode());
                }
                personHelper.save(persons);
                released += persons.length;
            }
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
        }
        return released > 0;
    }

    /**
     * Recalls the released slips of the tasks' main records (or of the given records) within the
     * user's data rules, and frees the tasks.
     */
    public static void recoverSalarySlip(List<Long> calTaskIds, List<Long> calPersonIds, String appId) {
        List<QFilter> filters = new ArrayList<>(getPermFilter(appId, CalPersonOperationEnum.OP_RECOVERSALARY.getPermission()));
        filters.add(new QFilter("caltask.id", "in", calTaskIds));
        filters.add(new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode()));
        if (calPersonIds != null) {
            filters.add(new QFilter("id", "in", calPersonIds));
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = personHelper.query("id,salarystatus", filters.toArray(new QFilter[0]));
        for (DynamicObject person : persons) {
            person.set("salarystatus", ReleaseStateEnum.RECOVERED.getCode());
        }
        personHelper.save(persons);
        for (Long taskId : calTaskIds) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
        }
    }

    private static List<Long> toLongList(List<?> ids) {
        List<Long> result = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                result.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return result;
    }

    /**
     * Whether the salary slip parameters are being changed (app cache "hsas", key
     * "salaryslipparamlock"); then slips cannot be released and the user is told so.
     */
    public static boolean checkSalarySlipParameterLock(IFormView view) {
        String lockUser = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas").get("salaryslipparamlock", String.class);
        if (lockUser == null || lockUser.isEmpty()) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("工资条参数正在修改中，请稍后再试。", "PaySalarySlipHelper_2",
            "swc-hsas-business"));
        return true;
    }

    /**
     * Whether slips may be released under the encryption setting (salary parameter group
     * "salaryslip": isencrypt with an encryptkey); an encrypted setting without a key stops it.
     */
    public static boolean checkEncrypt(IFormView view) {
        Map<String, Object> param = kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip");
        if (param == null || !Boolean.TRUE.equals(param.get("isencrypt"))) {
            return true;
        }
        Object key = param.get("encryptkey");
        if (key != null && !key.toString().isEmpty()) {
            return true;
        }
        view.showErrorNotification(ResManager.loadKDString("工资条已启用加密，请先设置加密密钥。", "PaySalarySlipHelper_3",
            "swc-hsas-business"));
        return false;
    }
}
