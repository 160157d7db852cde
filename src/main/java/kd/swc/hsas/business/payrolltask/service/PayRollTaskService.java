/*
 * Business rules of the payroll calculation task pages (hsas_calpayrolltask): the checks and
 * lookups behind the group, scene, period and rule version chain of the edit and quick-create
 * pages, the task count and default name, result-cover and retro maintenance, permission filters,
 * and creating a task with its calculation persons (hsas_calperson) from the salary files of its
 * payroll group.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * Instances hold no state, so any instance behaves the same; the static methods can be called
 * without one.
 */
public class PayRollTaskService {

    /**
     * Entity of the calculation task, used by every task query, count and save in this class.
     */
    private static final String TASK = "hsas_calpayrolltask";
    /**
     * Permission item used by setOrgAuthorFilter and by checkDataPermission for any operation
     * other than modify.
     */
    private static final String BASE_PERM_ITEM = "47150e89000000ac";
    /**
     * Permission item that checkDataPermission uses only when operateKey is exactly "modify".
     */
    private static final String MODIFY_PERM_ITEM = "4715a0df000000ac";

    /**
     * Each call gives a new instance; since there are no fields, nothing is shared between
     * callers.
     */
    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    // ---------------------------------------------------------------- ids and keys

    public Long getFieldPkId(DynamicObject dyObj) {
        // A null object and an id of 0 both give null, so callers need one null test for "not
        // chosen".
        if (dyObj == null || dyObj.getLong("id") == 0L) {
            return null;
        }
        return dyObj.getLong("id");
    }

    public Long getPkId(Object pkValue) {
        // Anything that is not a Number, such as null or the String "123", gives null rather than
        // being parsed; a zero number also gives null.
        if (!(pkValue instanceof Number) || ((Number) pkValue).longValue() == 0L) {
            return null;
        }
        return ((Number) pkValue).longValue();
    }

    public Long getDyObjFieldId(DynamicObject dyObj, String fieldKey) {
        // Null-safe on both levels; unlike getFieldPkId, a set reference whose id is 0 returns 0
        // here, not null.
        DynamicObject field = dyObj == null ? null : dyObj.getDynamicObject(fieldKey);
        return field == null ? null : field.getLong("id");
    }

    public String getPayRollGrpSceneAndPeriodKey(DynamicObject task) {
        if (task == null) {
            return null;
        }
        // Joins the three reference ids with underscores; for group 10, scene 20 and period 30 the
        // key is "10_20_30".
        return task.getLong("payrollgroup.id") + "_" + task.getLong("payrollscene.id") + "_"
            + task.getLong("period.id");
    }

    // ---------------------------------------------------------------- group, scene and period chain

    /**
     * The scene picker of a payroll group: the group's scene versions as of the date.
     */
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date effectDate) {
        // Opens the bos_listf7 lookup list modally over hsas_payrollgrpschis rows; the two custom
        // params travel with the page, while the list itself is narrowed by the filter below.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_payrollgrpschis");
        showParameter.setFormId("bos_listf7");
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("payRollGrpId", payRollGrpId);
        showParameter.setCustomParam("effectdate", effectDate);
        List<QFilter> filters = new ArrayList<>(1);
        // When no group version is in effect on the date the helper returns 0, so the list is
        // limited to rows whose payrollgroupv is 0.
        filters.add(new QFilter("payrollgroupv", "=",
            PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, effectDate)));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        return showParameter;
    }

    /**
     * For a picked group-scene row: the field ids to fill (payrollgroupv, payrollscene,
     * payrollscenev, calrule, periodtype, callistviewv), or the list of reasons it cannot be used.
     */
    public static Object checkAndGetPayRollGroupInfo(Long payRollGrpSceneId) {
        // One query reads the row, the scene's enable flag and every reference id needed below.
        DynamicObject row = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOriginalOne(
            "id,payrollgroupv.id,payrollscene.id,payrollscene.enable,payrollscenev.id,calrule.id,periodtype.id,"
                + "callistviewv.id",
            new QFilter[] {new QFilter("id", "=", payRollGrpSceneId)});
        // The return type is Object: a List of messages when the row cannot be used, a Map of ids
        // when it can, so callers must test which they got; at most one message is ever added,
        // since each check returns at once.
        List<String> errors = new ArrayList<>(2);
        if (row == null) {
            errors.add(ResManager.loadKDString("所选薪资方案已不存在，请重新选择。", "PayRollTaskService_0",
                "swc-hsas-business"));
            return errors;
        }
        // Only the string "1" counts as enabled; any other value, null included, is treated as
        // disabled.
        if (!"1".equals(row.getString("payrollscene.enable"))) {
            errors.add(ResManager.loadKDString("所选薪资方案已禁用，请重新选择。", "PayRollTaskService_1",
                "swc-hsas-business"));
            return errors;
        }
        // LinkedHashMap keeps the fields in the order of the list below; ids of 0 are skipped, so
        // a row without callistviewv yields five entries rather than a 0 value.
        Map<String, Long> result = new LinkedHashMap<>(8);
        for (String field : Arrays.asList("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype",
            "callistviewv")) {
            long id = row.getLong(field + ".id");
            if (id != 0L) {
                result.put(field, id);
            }
        }
        return result;
    }

    /**
     * True when the period type is gone or disabled (the error is shown); otherwise the period
     * picker is limited to periods of the type and false is returned.
     */
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugin, Long periodTypeId) {
        // A null id skips the query and is handled like a missing period type.
        DynamicObject periodType = periodTypeId == null ? null : new SWCDataServiceHelper("hsbs_calperiodtype")
            .queryOriginalOne("id,enable", new QFilter[] {new QFilter("id", "=", periodTypeId)});
        // True tells the caller to stop; the error is already shown and the period picker is left
        // unfiltered.
        if (periodType == null || !"1".equals(periodType.getString("enable"))) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("薪资期间类型不存在或已禁用，请检查薪资方案。",
                "PayRollTaskService_2", "swc-hsas-business"));
            return true;
        }
        // getControl gives null when the page has no period field; the method then returns false
        // without setting a filter.
        BasedataEdit periodEdit = plugin.getView().getControl("period");
        if (periodEdit != null) {
            periodEdit.setQFilter(new QFilter("periodtype.id", "=", periodTypeId));
        }
        return false;
    }

    /**
     * Position of the first field of the list whose value is missing or no longer enabled, or -1.
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject task) {
        // Each entry must have the form "reference.field", such as "payrollgroup.id", the same
        // form as the keys of getFieldErrMsgWhenCopyMap; an entry without a dot makes substring
        // throw.
        for (int i = 0; i < orderFieldList.size(); i++) {
            String field = orderFieldList.get(i);
            // The text before the first dot names the reference read from the task; for
            // ["payrollgroup.id", "payrollscene.id"] with the scene disabled the result is 1.
            String refField = field.substring(0, field.indexOf('.'));
            DynamicObject ref = task.getDynamicObject(refField);
            // An unset reference and one whose id is 0 both fail at this index.
            if (ref == null || ref.getLong("id") == 0L) {
                return i;
            }
            // Only entities that define an enable property are checked, and only the value "0"
            // fails; other values pass.
            if (ref.getDataEntityType().getProperties().containsKey("enable")
                && "0".equals(ref.getString("enable"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * startIndex when the task's calculation list view is not the one its group uses,
     * startIndex + 1 when not the one its scene version uses, -1 when it matches both.
     */
    public int checkCalListViewValid(DynamicObject task, int startIndex) {
        // A task with no list view has nothing to compare, so it passes.
        long viewId = task.getLong("callistviewv.id");
        if (viewId == 0L) {
            return -1;
        }
        // A group that names no view (0) is not a mismatch; the group is checked first, so a view
        // that differs from both group and scene reports startIndex only. For task view 5, group
        // view 5 and scene view 7 the result is startIndex + 1.
        long groupView = task.getLong("payrollgroupv.callistviewv.id");
        if (groupView != 0L && groupView != viewId) {
            return startIndex;
        }
        long sceneView = task.getLong("payrollscenev.callistviewv.id");
        if (sceneView != 0L && sceneView != viewId) {
            return startIndex + 1;
        }
        return -1;
    }

    /**
     * Messages for copied tasks, keyed like the entries of checkFieldValid plus the two list-view
     * constants matching the two results of checkCalListViewValid.
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        Map<String, String> msgMap = new HashMap<>(16);
        msgMap.put("payrollgroup.id", ResManager.loadKDString("薪资核算组已禁用或删除，请重新选择。", "PayRollTaskService_3", "swc-hsas-business"));
        msgMap.put("payrollgroupv.id", ResManager.loadKDString("薪资核算组版本已失效，请重新选择薪资方案。", "PayRollTaskService_4", "swc-hsas-business"));
        msgMap.put("payrollscene.id", ResManager.loadKDString("薪资方案已禁用或删除，请重新选择。", "PayRollTaskService_5", "swc-hsas-business"));
        msgMap.put("payrollscenev.id", ResManager.loadKDString("薪资方案版本已失效，请重新选择薪资方案。", "PayRollTaskService_6", "swc-hsas-business"));
        msgMap.put("calrule.id", ResManager.loadKDString("计算规则已禁用或删除，请重新选择薪资方案。", "PayRollTaskService_7", "swc-hsas-business"));
        msgMap.put("periodtype.id", ResManager.loadKDString("薪资期间类型已禁用或删除，请重新选择薪资方案。", "PayRollTaskService_8", "swc-hsas-business"));
        msgMap.put("callistrule.id", ResManager.loadKDString("核算名单规则已禁用或删除，请重新选择薪资方案。", "PayRollTaskService_9", "swc-hsas-business"));
        msgMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(), ResManager.loadKDString("核算列表视图与薪资核算组不一致，请重新选择薪资方案。", "PayRollTaskService_10", "swc-hsas-business"));
        msgMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(), ResManager.loadKDString("核算列表视图与薪资方案不一致，请重新选择薪资方案。", "PayRollTaskService_11", "swc-hsas-business"));
        return msgMap;
    }

    /**
     * Keys here are plain field names; only calrulev differs by page: the quick-create text asks
     * for another period, the edit text asks for another version.
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isQuickCreate) {
        Map<String, String> msgMap = new HashMap<>(8);
        msgMap.put("payrollgroup", ResManager.loadKDString("薪资核算组已禁用或删除，请重新选择。", "PayRollTaskService_3", "swc-hsas-business"));
        msgMap.put("payrollscene", ResManager.loadKDString("薪资方案已禁用或删除，请重新选择。", "PayRollTaskService_5", "swc-hsas-business"));
        msgMap.put("period", ResManager.loadKDString("薪资期间已禁用或删除，请重新选择。", "PayRollTaskService_12", "swc-hsas-business"));
        msgMap.put("calrulev", isQuickCreate
            ? ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请更改期间。", "PayRollTaskService_13", "swc-hsas-business")
            : ResManager.loadKDString("计算规则版本已失效，请重新选择。", "PayRollTaskService_14", "swc-hsas-business"));
        return msgMap;
    }

    /**
     * An error text when the calculation list rule has no version in effect by the date.
     */
    public String checkCalListRuleV(Long calListRuleId, Date endDate) {
        // Any version of the rule that started by the date counts, since there is no upper bound
        // on bsled; null means the rule is usable.
        QFilter filter = new QFilter("boid", "=", calListRuleId);
        filter.and(new QFilter("bsed", "<=", endDate));
        if (new SWCDataServiceHelper("hsas_callistrule").count(new QFilter[] {filter}) > 0) {
            return null;
        }
        return ResManager.loadKDString("核算名单规则在薪资结束日期前不存在已生效的数据版本，请更改期间。", "PayRollTaskService_15",
            "swc-hsas-business");
    }

    /**
     * Fills the rule version in effect at the period end and the dates taken from the period.
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView view, DynamicObject period, long calRuleId) {
        // period must not be null, as its dates are read directly.
        IDataModel model = view.getModel();
        Date endDate = period.getDate("enddate");
        // The first version the helper returns is taken; when none is found calrulev keeps its
        // current value.
        DynamicObject[] versions = PayrollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate);
        if (versions != null && versions.length > 0) {
            model.setValue("calrulev", versions[0].getLong("id"));
        }
        // The start and end date keys are written in upper case, as the page model is addressed
        // here.
        model.setValue("STARTDATE", period.getDate("startdate"));
        model.setValue("ENDDATE", endDate);
        model.setValue("payrolldate", period.getDate("payrolldate"));
        // payrolldate itself is stored as read, possibly null, while year and month fall back to
        // the period end date.
        Date payrollDate = period.getDate("payrolldate") == null ? endDate : period.getDate("payrolldate");
        if (payrollDate != null) {
            // Locale.ROOT keeps the digits plain; "MM" gives "03" for March, and Integer.valueOf
            // turns it into 3.
            model.setValue("payrollyear", Integer.valueOf(new SimpleDateFormat("yyyy", Locale.ROOT).format(payrollDate)));
            model.setValue("payrollmonth", Integer.valueOf(new SimpleDateFormat("MM", Locale.ROOT).format(payrollDate)));
        }
        // Exchange rate date and pay date both default to the period end.
        model.setValue("exratedate", endDate);
        model.setValue("paydate", endDate);
    }

    /**
     * Shows a tip when the task's payroll group has no version in effect at the period end.
     */
    public void verifyPayrollGrpV(IFormView view, Date endDate) {
        // The group comes from the page's own data, not a parameter.
        long groupId = view.getModel().getDataEntity().getLong("payrollgroup.id");
        QFilter filter = new QFilter("boid", "=", groupId);
        filter.and(new QFilter("bsed", "<=", endDate));
        // Both bounds are inclusive, so a version ending exactly on the end date still counts; the
        // tip only warns and blocks nothing.
        filter.and(new QFilter("bsled", ">=", endDate));
        if (new SWCDataServiceHelper("hsas_payrollgrp").count(new QFilter[] {filter}) == 0) {
            view.showTipNotification(ResManager.loadKDString("薪资核算组在薪资结束日期不存在生效的版本。", "PayRollTaskService_16",
                "swc-hsas-business"));
        }
    }

    /**
     * Attendance range of a task: the period that the scene version's attperiod points to
     * ("1" the previous period, "2" the one before, otherwise the task period), or null when the
     * period does not exist.
     */
    public DynamicObject getAttDateRange(DynamicObject sceneV, DynamicObject period, DynamicObject periodType) {
        // sceneV must not be null, as attperiod is read from it before any check.
        if (period == null) {
            return null;
        }
        // attperiod "1" steps one period back, "2" two back; any other value, null included, uses
        // the task period.
        int back = "1".equals(sceneV.getString("attperiod")) ? 1 : "2".equals(sceneV.getString("attperiod")) ? 2 : 0;
        DynamicObject attPeriod = period;
        if (back > 0) {
            // The given period type wins; without it the type is read from the period.
            long periodTypeId = periodType == null ? period.getLong("periodtype.id") : periodType.getLong("id");
            // All periods of the type that start before the task period are sorted newest first,
            // so index 0 is the nearest earlier one; with periods starting in January, February
            // and March and a task in April, "2" picks February.
            DynamicObject[] earlier = new SWCDataServiceHelper("hsbs_calperiod").queryOriginalArray(
                "id,startdate,enddate", new QFilter[] {new QFilter("periodtype.id", "=", periodTypeId),
                    new QFilter("startdate", "<", period.getDate("startdate"))});
            List<DynamicObject> sorted = Arrays.stream(earlier)
                .sorted(Comparator.comparing((DynamicObject p) -> p.getDate("startdate")).reversed())
                .collect(Collectors.toList());
            // Too few earlier periods, such as the first period of a type with attperiod "1",
            // gives null.
            if (sorted.size() < back) {
                return null;
            }
            attPeriod = sorted.get(back - 1);
        }
        // The result is a new, unsaved hsbs_calperiod object that carries only the two dates, not
        // the chosen period.
        DynamicObject range = BusinessDataServiceHelper.newDynamicObject("hsbs_calperiod");
        range.set("STARTDATE", attPeriod.getDate("startdate"));
        range.set("ENDDATE", attPeriod.getDate("enddate"));
        return range;
    }

    // ---------------------------------------------------------------- count and name

    /**
     * The task's order among tasks of the same group, scene and period.
     */
    public String getCalCount(DynamicObject task) {
        // Counts the other tasks of the same group, scene and period, excluding this id, and adds
        // 1; with two such tasks stored the result is "3".
        QFilter filter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        filter.and(new QFilter("payrollscene.id", "=", task.getLong("payrollscene.id")));
        filter.and(new QFilter("period.id", "=", task.getLong("period.id")));
        // For a task without an id yet, the id is 0 and the exclusion removes nothing stored.
        filter.and(new QFilter("id", "!=", task.getLong("id")));
        return String.valueOf(new SWCDataServiceHelper(TASK).count(new QFilter[] {filter}) + 1);
    }

    /**
     * "scene name-period name" with the count appended from the second task on; empty while the
     * scene or period is missing.
     */
    public String getCalPayRollTaskDefaultName(DynamicObject task) {
        // Scene "Monthly" and period "P1" give "Monthly-P1" for the first task and "Monthly-P1-3"
        // when two others exist.
        DynamicObject scene = task.getDynamicObject("payrollscene");
        DynamicObject period = task.getDynamicObject("period");
        if (scene == null || period == null) {
            return "";
        }
        String name = scene.getString("name") + "-" + period.getString("name");
        String calCount = getCalCount(task);
        return "1".equals(calCount) ? name : name + "-" + calCount;
    }

    // ---------------------------------------------------------------- save checks

    public static Map<String, Object> checkFieldsMustInput(String taskName) {
        // It checks nothing itself: it always builds the name-taken message, returned both as a
        // FieldTip on the name field and as plain text.
        Map<String, Object> result = new HashMap<>(2);
        String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("名称“%s”已存在，请修改。", "PayRollTaskService_17",
            "swc-hsas-business"), taskName);
        FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Error, FieldTip.FieldTipsTypes.others, "name", errMsg);
        result.put("FieldTip", fieldTip);
        result.put("errMsg", errMsg);
        return result;
    }

    /**
     * An error text when the stored task is gone or its status changed since the page loaded.
     */
    public String checkAllowModified(Long calTaskId, String taskStatus) {
        // Compares the stored status with the status the page holds; null means the task may be
        // modified.
        DynamicObject stored = new SWCDataServiceHelper(TASK).queryOriginalOne("id,taskstatus",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        if (stored == null) {
            return ResManager.loadKDString("核算任务已不存在。", "PayRollTaskService_18", "swc-hsas-business");
        }
        if (!stored.getString("taskstatus").equals(taskStatus)) {
            return ResManager.loadKDString("核算任务状态已变更，请刷新后再修改。", "PayRollTaskService_19", "swc-hsas-business");
        }
        return null;
    }

    public static boolean checkDataPermission(Object calTaskId, String operateKey, String appId) {
        // Any operation key other than "modify", null included, uses the base item.
        String permItem = "modify".equals(operateKey) ? MODIFY_PERM_ITEM : BASE_PERM_ITEM;
        List<QFilter> dataRules = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, TASK, permItem);
        // No rule list at all means no access; an empty list adds no restriction, so any stored
        // task with that id passes.
        if (dataRules == null) {
            return false;
        }
        // Working on a copy leaves the helper's rule list unchanged while the id filter is added.
        List<QFilter> filters = new ArrayList<>(dataRules);
        filters.add(new QFilter("id", "=", calTaskId));
        return new SWCDataServiceHelper(TASK).count(filters.toArray(new QFilter[0])) > 0;
    }

    /**
     * Limits the filters to the orgs where the user may see payroll tasks.
     */
    public static void setOrgAuthorFilter(List<QFilter> filters, String appId) {
        // The caller's list is changed in place; with a null result or all-org permission nothing
        // is added.
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, TASK, BASE_PERM_ITEM);
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filters.add(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
        }
    }

    public String validateTaxDate(Date taxStartDate, Date taxEndDate) {
        // Only checked when both dates are present; equal dates pass, and null means valid.
        if (taxStartDate != null && taxEndDate != null && taxStartDate.after(taxEndDate)) {
            return ResManager.loadKDString("算税标准起始日期不能晚于标准截止日期。", "PayRollTaskService_20", "swc-hsas-business");
        }
        return null;
    }

    // ---------------------------------------------------------------- result cover and retro

    /**
     * True when the task has result-cover data (hsas_calresultcover) for items that the rule
     * version no longer lets be covered; those item ids are cached for deleteItemCoverData.
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // An unsaved task (id 0) has no cover data, so no query is made.
        if (calTaskId == 0L) {
            return false;
        }
        // Items whose allowresultcover is "1" may keep cover data; if the rule version is missing
        // the allowed set stays empty and every covered item counts as changed.
        DynamicObject calRuleV = new SWCDataServiceHelper("hsas_calrule").queryOne(
            "id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover", calRuleVid);
        Set<Long> allowed = new HashSet<>(16);
        if (calRuleV != null) {
            for (DynamicObject item : calRuleV.getDynamicObjectCollection("calruleitementry")) {
                if ("1".equals(item.getString("allowresultcover"))) {
                    allowed.add(item.getLong("salaryitem.id"));
                }
            }
        }
        DynamicObjectCollection covers = new SWCDataServiceHelper("hsas_calresultcover").queryOriginalCollection(
            "id,salaryitem.id", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
        // Covers for items 1, 1 and 2 with only item 2 allowed give [1].
        List<Long> itemIds = covers.stream().map(cover -> cover.getLong("salaryitem.id"))
            .filter(itemId -> !allowed.contains(itemId)).distinct().collect(Collectors.toList());
        if (itemIds.isEmpty()) {
            return false;
        }
        // Both the cache name and the key embed the task id, so lists of different tasks do not
        // overwrite each other; a reader must build the same two strings.
        SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId))
            .put(String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId), itemIds);
        return true;
    }

    public void deleteItemCoverData(long calTaskId, List<Long> itemIds) {
        // Returning on an empty list keeps the delete from running with only the task filter,
        // which would remove all covers of the task.
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        // Only covers of this task and of the listed items are deleted.
        new SWCDataServiceHelper("hsas_calresultcover").deleteByFilter(new QFilter[] {
            new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryitem.id", "in", itemIds)});
    }

    /**
     * Gives the retro tasks generated from the task the new rule version.
     */
    public void updateRetroTaskCalRuleV(long calRuleVId, long calTaskId) {
        // Retro tasks are the tasks whose sourcetask is this task; only their calrulev changes.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject[] retroTasks = helper.query("id,calrulev",
            new QFilter[] {new QFilter("sourcetask.id", "=", calTaskId)});
        for (DynamicObject retroTask : retroTasks) {
            retroTask.set("calrulev", calRuleVId);
        }
        helper.save(retroTasks);
    }

    // ---------------------------------------------------------------- create task and persons

    /**
     * Creates a task from the quick-create page's data. Answers id and name, or isSaveErrorMark
     * and SaveErrorField naming the field to pick again.
     */
    public Map<String, String> addPayrollTask(DynamicObject source) {
        // Checks the four required references in this order and stops at the first missing one; a
        // missing period gives "period" under both keys and no id or name.
        Map<String, String> result = new HashMap<>(4);
        for (String field : Arrays.asList("payrollgroup", "payrollscene", "period", "calrulev")) {
            if (source.getDynamicObject(field) == null) {
                result.put("isSaveErrorMark", field);
                result.put("SaveErrorField", field);
                return result;
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(TASK);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
        // Only fields the source entity defines are copied, so sources with fewer fields still
        // work.
        for (String field : Arrays.asList("name", "tasktype", "payrollgroup", "payrollgroupv", "payrollscene",
            "payrollscenev", "period", "calrulev", "callistviewv", "isautoaddperson", "isenableretro", "retrodate",
            "retrotasktype", "description", "org")) {
            if (source.getDataEntityType().getProperties().containsKey(field)) {
                task.set(field, source.get(field));
            }
        }
        // Without an org of its own, the task takes the payroll group's org.
        if (task.getDynamicObject("org") == null && source.getDynamicObject("payrollgroup") != null) {
            task.set("org", source.getDynamicObject("payrollgroup").get("org"));
        }
        // calrule is not copied from the source; it is taken from the scene version, or null when
        // none is set.
        task.set("calrule", source.getDynamicObject("payrollscenev") == null ? null
            : source.getDynamicObject("payrollscenev").get("calrule"));
        // Number from a fixed prefix and the current time in milliseconds.
        task.set("number", "CT-" + System.currentTimeMillis());
        // A new task starts in the created state with no persons; autoAddCalPerson later raises
        // the count and the status.
        task.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        task.set("tasknewmethod", "2");
        // The count is computed on the source; when it has no id yet, every stored task of the
        // same group, scene and period is counted.
        task.set("calcount", getCalCount(source));
        task.set("calpersoncount", 0);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", new Date());
        // The id is read back from the task after the save.
        helper.saveOne(task);
        result.put("id", String.valueOf(task.getLong("id")));
        result.put("name", task.getString("name"));
        return result;
    }

    /**
     * Adds the audited salary files of the task's payroll group as calculation persons, updates
     * the task's person count and status, and records the finished add progress. Answers an
     * error text, or null when done.
     */
    public String autoAddCalPerson(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper(TASK);
        DynamicObject task = taskHelper.queryOne("id,payrollgroup,calpersoncount,taskstatus", calTaskId);
        // A missing task gives the message and nothing is created.
        if (task == null) {
            return ResManager.loadKDString("核算任务已不存在。", "PayRollTaskService_18", "swc-hsas-business");
        }
        // Only audited salary files (status "C") of the task's payroll group are taken.
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").queryOriginalArray("id",
            new QFilter[] {new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id")),
                new QFilter("status", "=", "C")});
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        // Files that already have a person in this task are skipped, so a second call adds none.
        Set<Long> existing = personHelper.queryOriginalCollection("id,salaryfile.id",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}).stream()
            .map(person -> person.getLong("salaryfile.id")).collect(Collectors.toSet());
        List<DynamicObject> persons = new ArrayList<>(files.length);
        for (DynamicObject file : files) {
            if (existing.contains(file.getLong("id"))) {
                continue;
            }
            DynamicObject person = BusinessDataServiceHelper.newDynamicObject("hsas_calperson");
            person.set("caltask", calTaskId);
            person.set("salaryfile", file.getLong("id"));
            // New persons start with calmainid 0 and in the uncalculated state.
            person.set("calmainid", 0L);
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
            persons.add(person);
        }
        // The save runs even when the array is empty.
        personHelper.save(persons.toArray(new DynamicObject[0]));
        // With 3 persons already present and 5 audited files, 2 of them already in the task, 3 are
        // added and the count is 6.
        int count = existing.size() + persons.size();
        task.set("calpersoncount", count);
        // The status moves to uncalculated only when the task has persons; with none it keeps its
        // status.
        if (count > 0) {
            task.set("taskstatus", CalPayrollTaskStateEnum.UNCAL.getCode());
        }
        taskHelper.saveOne(task);
        // The progress entry with status 2 is stored under the key CalPersonHelper builds for the
        // task, whatever the count; null is returned on success.
        CalPersonAddProgressInfo progressInfo = new CalPersonAddProgressInfo();
        progressInfo.setStatus(2);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progressInfo);
        return null;
    }
}
