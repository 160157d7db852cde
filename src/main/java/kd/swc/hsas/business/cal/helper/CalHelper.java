/*
 * Steps of starting a payroll calculation on calculation tasks: picking the calculable persons,
 * checking their certificates, comparing the formula and rule versions in use with the current
 * ones, asking the user about changes, and handing the task to the calculation engine. The engine
 * itself is not part of this product: startCal records the calculation (hsas_calrecord), marks
 * the persons calculated and frees the task, which is what a finished engine run leaves behind.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public final class CalHelper {

    private static final String INFO_ERROR = "error";
    private static final String INFO_WARNING = "warning";
    private static final String INFO_NORMAL = "info";

    private CalHelper() {
    }

    /**
     * States from which a person can be calculated.
     */
    private static List<String> calculableStates() {
        return Arrays.asList(CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode());
    }

    /**
     * The task's calculable main persons (id, calstatus), limited to the given ids and filter when
     * present.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, Long calTaskId, QFilter filter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("caltask.id", "=", calTaskId));
        filters.add(new QFilter("calmainid", "=", 0L));
        filters.add(new QFilter("calstatus", "in", calculableStates()));
        if (calPersonIds != null) {
            filters.add(new QFilter("id", "in", calPersonIds));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,calstatus",
            filters.toArray(new QFilter[0]));
    }

    /**
     * Puts the number of persons of each state group into the operation parameters, under the
     * fields of the calculation mode form: uncalstate, partialcaledstate, errorstate, caledstate.
     */
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersons,
        Map<String, String> operationParam) {
        Map<String, Integer> counts = new HashMap<>(4);
        for (DynamicObject person : calPersons) {
            counts.merge(stateGroup(person.getString("calstatus")), 1, Integer::sum);
        }
        for (String group : Arrays.asList("uncalstate", "partialcaledstate", "errorstate", "caledstate")) {
            operationParam.put(group, String.valueOf(counts.getOrDefault(group, 0)));
        }
    }

    /** The state group of a calculation state: the field of the calculation mode form that counts it. */
    private static String stateGroup(String state) {
        if (CalStateEnum.UNCAL.getCode().equals(state)) {
            return "uncalstate";
        } else if (CalStateEnum.PARTIAL_CALED.getCode().equals(state) || CalStateEnum.PRECAL_CALED.getCode().equals(state)) {
            return "partialcaledstate";
        } else if (CalStateEnum.ALL_CALED.getCode().equals(state)) {
            return "caledstate";
        }
        return "errorstate";
    }

    /**
     * Certificate check of the persons: each person whose salary file has no certificate number
     * fails the check. Answers success, infoType, msg and messageList.
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIds, List<CalPayRollTask> calPayRollTasks) {
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray(
            "id,salaryfile.number,salaryfile.certnumber", new QFilter[] {new QFilter("id", "in", calPersonIds)});
        List<String> messageList = new ArrayList<>(10);
        String format = ResManager.loadKDString("薪资档案%s未维护证件号码，无法计算。", "CalHelper_0", "swc-hsas-business");
        for (DynamicObject person : persons) {
            String certNumber = person.getString("salaryfile.certnumber");
            if (certNumber == null || certNumber.trim().isEmpty()) {
                messageList.add(String.format(Locale.ROOT, format, person.getString("salaryfile.number")));
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", messageList.isEmpty());
        result.put("infoType", messageList.isEmpty() ? INFO_NORMAL : INFO_ERROR);
        result.put("messageList", messageList);
        result.put("msg", String.join("\n", messageList));
        return result;
    }

    private static int infoLevel(String infoType) {
        if (INFO_ERROR.equals(infoType)) {
            return 3;
        }
        if (INFO_WARNING.equals(infoType)) {
            return 2;
        }
        return 1;
    }

    /**
     * Negative when the second prompt level ranks above the first, 0 when equal.
     */
    public static int compareInfoLevel(String currentInfoType, String infoType) {
        return infoLevel(currentInfoType) - infoLevel(infoType);
    }

    /**
     * Shows the message of a check result on the view by its level.
     */
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        String msg = (String) result.get("msg");
        if (msg == null || msg.isEmpty()) {
            return;
        }
        String infoType = (String) result.get("infoType");
        if (INFO_ERROR.equals(infoType)) {
            view.showErrorNotification(msg);
        } else if (INFO_WARNING.equals(infoType)) {
            view.showTipNotification(msg);
        } else {
            view.showSuccessNotification(msg);
        }
    }

    public static void showChangeConfirm(IFormView view, IFormPlugin plugin, String callBackId, String message) {
        view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * Compares the formulas the task's rule version uses now with those of the task's last
     * calculation version (hsas_calversion). Fills versionData with the version to use
     * ("formula_grade_verion"), and on a change also the old one ("formula_grade_verionold") and
     * the new one to register ("formula_grade_cachekey"); answers a confirm text on a change.
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,calrulev.id",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        List<Long> current = new ArrayList<>(16);
        if (task != null) {
            DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrule").queryOne(
                "id,calruleitementry,calruleitementry.formula", task.getLong("calrulev.id"));
            if (calRuleV != null) {
                for (DynamicObject item : calRuleV.getDynamicObjectCollection("calruleitementry")) {
                    long formulaId = item.getLong("formula.id");
                    if (formulaId != 0L && !current.contains(formulaId)) {
                        current.add(formulaId);
                    }
                }
            }
        }
        Map<String, List<Long>> currentVersion = new HashMap<>(2);
        currentVersion.put("formulaBaseIdList", current);
        DynamicObject lastVersion = new SWCDataServiceHelper("hsas_calversion").queryOriginalOne("id,number,formulaids",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        List<Long> old = new ArrayList<>(16);
        if (lastVersion != null && lastVersion.getString("formulaids") != null
            && !lastVersion.getString("formulaids").isEmpty()) {
            for (String id : lastVersion.getString("formulaids").split(",")) {
                old.add(Long.valueOf(id));
            }
        }
        Map<String, Object> cacheKey = new HashMap<>(4);
        cacheKey.put("calTaskId", calTaskId);
        cacheKey.put("formulaBaseIdList", current);
        if (lastVersion == null) {
            versionData.put("formula_grade_verion", currentVersion);
            versionData.put("formula_grade_cachekey", cacheKey);
            return "";
        }
        if (new HashSet<>(old).equals(new HashSet<>(current))) {
            versionData.put("formula_grade_verion", toVersion(old));
            return "";
        }
        versionData.put("formula_grade_verion", currentVersion);
        versionData.put("formula_grade_verionold", toVersion(old));
        versionData.put("formula_grade_cachekey", cacheKey);
        return ResManager.loadKDString("计算公式或数据分级发生变更。", "CalHelper_1", "swc-hsas-business");
    }

    private static Map<String, List<Long>> toVersion(List<Long> formulaIds) {
        Map<String, List<Long>> version = new HashMap<>(2);
        version.put("formulaBaseIdList", formulaIds);
        return version;
    }

    /**
     * Rule version changes are checked unless the system parameter SWC_HSAS_CHECK_CALRULE_VERSION
     * is "false".
     */
    public static boolean isCheckCalRuleVersionChange() {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add("SWC_HSAS_CHECK_CALRULE_VERSION");
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return params == null || !"false".equalsIgnoreCase(params.get("SWC_HSAS_CHECK_CALRULE_VERSION"));
    }

    /**
     * Tasks none of whose main persons has been calculated yet.
     */
    public static Set<Long> getUnCalTaskIdSet(Set<Long> calTaskIds) {
        DynamicObject[] caled = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray("id,caltask.id",
            new QFilter[] {new QFilter("caltask.id", "in", calTaskIds), new QFilter("calmainid", "=", 0L),
                new QFilter("calstatus", "!=", CalStateEnum.UNCAL.getCode())});
        Set<Long> result = new HashSet<>(calTaskIds);
        for (DynamicObject person : caled) {
            result.remove(person.getLong("caltask.id"));
        }
        return result;
    }

    /**
     * For each task whose rule version is no longer the one in effect at the period end, the new
     * version id; salaryItemCountMap receives the item count of each new version.
     */
    public static Map<Long, Long> matchCalRuleVersionIdMap(List<CalPayRollTask> calPayRollTasks,
        Map<Long, Integer> salaryItemCountMap) {
        Map<Long, Long> result = new HashMap<>(calPayRollTasks.size());
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        for (CalPayRollTask calPayRollTask : calPayRollTasks) {
            DynamicObject task = taskHelper.queryOriginalOne("id,calrule.id,calrulev.id,enddate",
                new QFilter[] {new QFilter("id", "=", calPayRollTask.getCalPayRollTaskId())});
            if (task == null) {
                continue;
            }
            DynamicObject[] versions = PayrollTaskHelper.queryCalRuleVersionArr(task.getLong("calrule.id"),
                task.getDate("enddate"));
            if (versions == null || versions.length == 0) {
                continue;
            }
            long newVid = versions[0].getLong("id");
            if (newVid != 0L && newVid != task.getLong("calrulev.id")) {
                result.put(calPayRollTask.getCalPayRollTaskId(), newVid);
                DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrule").queryOne(
                    "id,calruleitementry,calruleitementry.salaryitem", newVid);
                salaryItemCountMap.put(newVid,
                    calRuleV == null ? 0 : calRuleV.getDynamicObjectCollection("calruleitementry").size());
            }
        }
        return result;
    }

    public static Map<Long, Long> getCalRuleVersionIdMapFromCache(SWCPageCache swcPageCache) {
        Map<?, ?> raw = swcPageCache.get("confirmCalRuleVersionChange", Map.class);
        Map<Long, Long> result = new HashMap<>(8);
        if (raw != null) {
            raw.forEach((key, value) -> result.put(Long.valueOf(key.toString()), Long.valueOf(value.toString())));
        }
        return result;
    }

    public static Map<Long, Integer> getNewCalRuleVersionSalaryItemCountMap(SWCPageCache swcPageCache) {
        Map<?, ?> raw = swcPageCache.get("newCalRuleVersionSalaryItemCount", Map.class);
        Map<Long, Integer> result = new HashMap<>(8);
        if (raw != null) {
            raw.forEach((key, value) -> result.put(Long.valueOf(key.toString()), Integer.valueOf(value.toString())));
        }
        return result;
    }

    /**
     * Switches each task to its new rule version.
     */
    public static void updateCalRuleVersion(Map<Long, Long> calRuleVersionIdMap) {
        if (calRuleVersionIdMap == null || calRuleVersionIdMap.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject[] tasks = helper.query("id,calrulev",
            new QFilter[] {new QFilter("id", "in", calRuleVersionIdMap.keySet())});
        for (DynamicObject task : tasks) {
            task.set("calrulev", calRuleVersionIdMap.get(task.getLong("id")));
        }
        helper.save(tasks);
    }

    /**
     * Number of persons of the batch that were not handed to the engine, for the progress page.
     */
    public static void cacheFinishPerson(String cacheUUID, int finishCount) {
        SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_finish_%s", cacheUUID)).put("finishPerson", finishCount);
    }

    /**
     * Hands the task's persons to the calculation: records the run, marks the persons calculated,
     * refreshes the task status and frees the task. Answers the parameters of the progress page.
     * Persons of a state group whose mode in calModeMap is "0" are not calculated.
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask, Map<String, List<Long>> formulaGradeVersion,
        Map<String, String> calModeMap, boolean resultCheck, String batchNum, String cacheUUID, boolean resetProration,
        boolean regenTaxWithHold, boolean isCalRuleVersionChange, boolean taskReloadUsedProration,
        Set<Long> removedCoverItemIds) {
        Long calTaskId = calPayRollTask.getCalPayRollTaskId();
        List<Long> calPersons = calPayRollTask.getCalPersons() == null ? new ArrayList<>(0)
            : calPayRollTask.getCalPersons();
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = personHelper.query("id,calstatus",
            new QFilter[] {new QFilter("id", "in", calPersons)});
        List<DynamicObject> caled = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            if (calModeMap == null || !"0".equals(calModeMap.get(stateGroup(person.getString("calstatus"))))) {
                person.set("calstatus", CalStateEnum.ALL_CALED.getCode());
                caled.add(person);
            }
        }
        personHelper.save(caled.toArray(new DynamicObject[0]));

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_calrecord");
        record.set("caltask", calTaskId);
        record.set("type", "1");
        record.set("status", "2");
        record.set("batchnum", batchNum);
        record.set("calcount", caled.size());
        record.set("resultcheck", resultCheck);
        record.set("starttime", new Date());
        record.set("endtime", new Date());
        new SWCDataServiceHelper("hsas_calrecord").saveOne(record);

        saveCalVersion(calTaskId, formulaGradeVersion);
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
            CalPersonOperationEnum.OP_CAL.getOperationKey());

        Map<String, Object> calParam = new HashMap<>(8);
        calParam.put("calTaskId", calTaskId);
        calParam.put("calTaskName", calPayRollTask.getName());
        calParam.put("calRecordId", record.getLong("id"));
        calParam.put("calCount", caled.size());
        calParam.put("cacheUUID", cacheUUID);
        calParam.put("batchNum", batchNum);
        calParam.put("starttime", SWCDateTimeUtils.format(new Date()));
        return calParam;
    }

    /**
     * Keeps the formulas a task was calculated with, which the next calculation compares with.
     */
    private static void saveCalVersion(Long calTaskId, Map<String, List<Long>> formulaGradeVersion) {
        if (formulaGradeVersion == null) {
            return;
        }
        List<Long> formulaIds = formulaGradeVersion.get("formulaBaseIdList");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calversion");
        DynamicObject[] versions = helper.query("id,caltask,formulaids",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        DynamicObject version = versions.length > 0 ? versions[0]
            : BusinessDataServiceHelper.newDynamicObject("hsas_calversion");
        version.set("caltask", calTaskId);
        version.set("formulaids", formulaIds == null ? "" : formulaIds.stream().map(String::valueOf)
            .reduce((a, b) -> a + "," + b).orElse(""));
        helper.saveOne(version);
    }

    /** A new report number: the time to the second and a run-wide sequence, e.g. "20260101120000-1000123". */
    public static String getReportNum() {
        return new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()) + "-"
            + kd.bos.db.DB.genGlobalLongId();
    }

    /** Writes a message with its data to the calculation log. */
    public static void printLog(String msg, Object data) {
        kd.bos.logging.LogFactory.getLog(CalHelper.class).info(msg + data);
    }
}
