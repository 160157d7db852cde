/*
 * Drives the dialog that starts payroll calculation for one or more tasks, using a task context
 * kept as JSON in the parent page's cache. Before the start or confirm operation runs,
 * beforeCalOperation checks permission, the state selection, operable person counts, certificates,
 * calculation rule versions and formula or grade versions. It cancels the operation and shows a
 * confirm box whenever the user must choose. confirmCallBack and handleCalRuleVersionChangeConfirm
 * resolve that choice, write it to this view's page cache, and invoke the operation again with an
 * option variable that lets it pass. afterDoOperation then reads the cached choices, runs
 * asynDoCal on a pool thread, returns taskInfo and cacheUUID to the parent, and closes the dialog.
 * The worker reports progress, parameters and errors through app caches keyed by cacheUUID.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * The plugin holds no mutable fields of its own; every value shared between the check, confirm and
 * calculate steps travels through the parent page cache, this view's SWCPageCache, option
 * variables or SWCAppCache.
 */
public class CalCalPersonFormPlugin extends SWCBaseFormPlugin {
    private static final Log logger = LogFactory.getLog(CalCalPersonFormPlugin.class);

    /**
     * These operation keys also serve as option variable names: confirmCallBack sets a variable
     * with the same name before invoking the operation again, and beforeCalOperation then skips
     * all of its checks.
     */
    public static final String START_CAL = "startcal";
    public static final String CONFIRM_CAL = "confirm";
    /**
     * Serves two roles: an option variable ("1" accepted, "0" declined) on the re-invoked
     * operation, and a page-cache key holding the task id to new rule version id map that
     * checkCalVersionChange builds.
     */
    private static final String KEY_CONFIRM_CALRULE_VERSION_CHANGE = "confirmCalRuleVersionChange";
    /**
     * Kept in the parent view's cache, not this one, so it is still there when afterCalOperation
     * forwards it to the parent just before this dialog closes.
     */
    private static final String KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE = "hasPartialCaledCalRuleChange";
    /**
     * Holds the ids of tasks whose old and new rule versions differ in salary items;
     * afterCalOperation turns it into the forced proration reset set.
     */
    private static final String KEY_CALRULE_CHANGE_ITEM_DIFF_TASK_IDS = "calRuleChangeItemDiffTaskIds";
    /**
     * 覆盖值校验：获取失败提示映射缓存Key
     */
    private static final String KEY_CALRULE_CHANGE_COVER_TIP_MAP = "calRuleChangeCoverTipMap";
    /**
     * 覆盖值校验：被移除的允许覆盖项映射缓存Key（用于传递给核算引擎）
     */
    private static final String KEY_CALRULE_CHANGE_REMOVED_COVER_ITEM_IDS_MAP = "calRuleChangeRemovedCoverItemIdsMap";
    private static final String CAL_TIP_TYPE_AUTO_APPLY_VERSION = "8";

    /**
     * Caches the salaryItemCountMap filled by CalHelper.matchCalRuleVersionIdMap;
     * updateCalPayRollTaskContext looks counts up in it by new rule version id.
     */
    private static final String KEY_NEW_CALRULE_VERSION_SALARYITEM_COUNT = "newCalRuleVersionSalaryItemCount";
    /**
     * The two callback ids for the rule version dialog tell handleCalRuleVersionChangeConfirm
     * which operation to resume.
     */
    private static final String KEY_CONFIRM_CALRULE_VERSION_CHANGE_STARTCAL = "confirmCalRuleVersionChangeStartCal";
    private static final String KEY_CONFIRM_CALRULE_VERSION_CHANGE_CONFIRMCAL = "confirmCalRuleVersionChangeConfirmCal";

    /**
     * Callback ids for the formula or grade version dialog; confirmCallBack maps the first back to
     * START_CAL and the second back to CONFIRM_CAL.
     */
    public static final String CONFIRM_NEWVERSOIN = "confirm_newversion";
    public static final String OPENTAX_CONFIRM_NEWVERSOIN = "opeantax_confirm_newversion";
    /**
     * Field keys of the entryentity grid rows that initEntry fills, one row per task.
     */
    public static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";// 核算任务名称
    public static final String CAL_PERSON_COUNT = "calpersoncount";// 核算人数
    public static final String CAN_OPERATION_COUNT = "canoperationcount";// 可操作人数
    public static final String NOT_OPERATION_COUNT = "notoperationcount";// 不可操作人数

    private static final String CAL_PERMID = "4730fc9f000025ae";

    /**
     * Only the start and confirm keys are handled here; each is paired with the callback id its
     * version dialog will use, and every other operation passes through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // 开始核算按钮
        if(SWCStringUtils.equals(operate.getOperateKey(), START_CAL)) {
            beforeCalOperation(args, operate, START_CAL, CONFIRM_NEWVERSOIN);
        }
        // 确认按钮
        else if(SWCStringUtils.equals(CONFIRM_CAL, operate.getOperateKey())) {
            beforeCalOperation(args, operate, CONFIRM_CAL, OPENTAX_CONFIRM_NEWVERSOIN);
        }
    }

    /**
     * Callers cancel the operation when this returns false; the error notification is shown here,
     * so callers show nothing more.
     */
    private boolean checkCalPerms() {
        logger.info("checkCalPerms begin");
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson",
            "4730fc9f000025ae");
        if(!hasPerm) {
            // 无计算权限
            this.getView()
                .showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算”权限，请联系管理员。",
                    "CalCalPersonFormPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else {
            logger.info("checkCalPerms end");
            return true;
        }
    }

    /**
     * 核算操作之前动作
     * 
     * @param args
     * @param operate
     * @param operationCode
     *            当前操作编码
     * @param callBackCode
     *            提示信息使用的操作编码
     */
    private void beforeCalOperation(BeforeDoOperationEventArgs args, FormOperate operate, String operationCode,
        String callBackCode) {
        logger.info("beforeCalOperation begin,key:{}", operate.getOperateKey());
        // 跳过数据权限校验
        operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // Only the presence of the variable matters. It is set only by confirmCallBack after the
        // formula or grade dialog has been answered, so every check and version step below has
        // already run once.
        if(operate.getOption().tryGetVariableValue(operationCode, new RefObject())) {
            return;
        }
        // The context is rebuilt from the parent cache's JSON on each call, so it holds the
        // persons initEntry filtered and any rule version ids written by
        // updateCalPayRollTaskContext.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        // 未经过计算规则版本变更确认时，先做各项校验
        if(!operate.getOption().tryGetVariableValue(KEY_CONFIRM_CALRULE_VERSION_CHANGE, new RefObject())) {
            // 验证薪资核算执行核算权限
            if(!checkCalPerms()) {
                args.setCancel(true);
                return;
            }

            // checkChoose returns true only for CONFIRM_CAL with no usable state selection;
            // START_CAL never stops here.
            if(checkChoose(operationCode)) {
                args.setCancel(true);
                return;
            }

            // Counts operable persons over all tasks; a person in two tasks counts twice. A zero
            // total cancels silently, with no message shown here.
            int canCalTotalCount = 0;
            for(CalPayRollTask validData : validDatas) {
                canCalTotalCount += validData.getCalPersons().size();
            }
            // 没有可核算人员不允许执行
            if(canCalTotalCount == 0) {
                args.setCancel(true);
                return;
            }

            // 判断证件信息
            if(canCalTotalCount <= CalConstants.SYN_CHECK_CERT_MAX_KEY.intValue() && !checkCert(validDatas)) {
                // The synchronous certificate check runs only up to SYN_CHECK_CERT_MAX_KEY
                // persons; larger totals skip it here and asynDoCal checks them with asynCheckCert
                // against the same limit.
                args.setCancel(true);
                return;
            }
            // 计算规则版本变更判断
            boolean isCheckCalRuleVersionChange = CalHelper.isCheckCalRuleVersionChange();
            // Ids gathered once so CalHelper.getUnCalTaskIdSet can look up all selected tasks in
            // one call.
            Set<Long> checkTaskIdSet = validDatas.stream().map(validData -> (Long)validData.getCalPayRollTaskId())
                .collect(Collectors.toSet());
            logger.info("[CalRuleVersionCheck][beforeCalOperation] isCheckCalRuleVersionChange={}, checkTaskIdSet={}",
                isCheckCalRuleVersionChange, checkTaskIdSet);
            // Left null when the version check is off. Because of the && below,
            // checkCalVersionChange is never reached then, so it never receives a null set.
            Set<Long> unCalTaskIdSet =
                isCheckCalRuleVersionChange ? CalHelper.getUnCalTaskIdSet(checkTaskIdSet) : null;
            logger.info("[CalRuleVersionCheck][beforeCalOperation] unCalTaskIdSet={}", unCalTaskIdSet);
            // A true result means the rule version dialog is already shown; the operation is
            // cancelled and resumes through handleCalRuleVersionChangeConfirm.
            if(isCheckCalRuleVersionChange && checkCalVersionChange(operationCode, validDatas, unCalTaskIdSet)) {
                args.setCancel(true);
                return;
            }
        }

        // Null on the first pass, "1" after the user accepted a new rule version, and "0" after
        // the user declined it.
        String confirmCalRuleVersionChange =
            operate.getOption().getVariableValue(KEY_CONFIRM_CALRULE_VERSION_CHANGE, null);

        // 获取核算使用的公式，已经核算使用公式版本号
        boolean flag = false;
        // Each task's version data is stored under its id as a string; confirmCallBack and
        // asynDoCal later read it back by the same key.
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // Runs on every pass that reaches this point, so each task's cached version data is
        // rebuilt and overwrites what an earlier pass stored.
        for(CalPayRollTask validData : validDatas) {
            Map<String, Object> versionData = new HashMap<String, Object>(16);
            String confirmMessage = CalHelper.initCalFormulaGradeInfo(validData, versionData);
            swcPageCache.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
            // A single task with a non-empty confirm message is enough to require the dialog for
            // all tasks.
            if(SWCStringUtils.isNotEmpty(confirmMessage)) {
                // 存在确认信息时需要弹框确认
                flag = true;
            }
        }
        // After the user has accepted a new rule version, formula and grade changes are taken as
        // accepted too: a new version number is created for each task, as on the Yes branch of
        // confirmCallBack, and no second dialog is shown.
        if("1".equals(confirmCalRuleVersionChange)) {
            CalTableCalService calService = new CalTableCalService();

            for(CalPayRollTask validData : validDatas) {
                Map<String, Object> versionData = swcPageCache.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                Map<String, Object> formulaAndGradeMap = (Map<String, Object>)versionData.get("formula_grade_cachekey");
                // Tasks without formula_grade_cachekey keep the version data
                // initCalFormulaGradeInfo stored for them.
                if(formulaAndGradeMap != null) {
                    /**
                     * 生成一个新的版本号
                     * 
                     */
                    String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                    formulaAndGradeMap.put("calVersionNo", calVersionNo);
                    // 将当前的计算版本的相关信息缓存到全局缓存中
                    calService.cacheVersionData(versionData, formulaAndGradeMap, true);// 新版本
                    swcPageCache.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                }
            }
        } else if(flag) {
            // Reached on the first pass, or after a declined rule version, when some task has a
            // formula or grade change. The callback code decides which operation confirmCallBack
            // resumes; without a change the operation simply proceeds.
            args.setCancel(true);
            // 如果公式或者数据分级发生了变更，则产生弹框
            String message = ResManager.loadKDString("薪资核算使用的计算公式或数据分级发生变更产生了新的版本，是否使用新版本参与计算？",
                "CalCalPersonFormPlugin_1", "swc-hsas-formplugin", new Object[0]);
            CalHelper.showChangeConfirm(getView(), this, callBackCode, message);
        }
    }

    /**
     * 检查计算规则版本是否改变，有改变时弹出确认框
     * 
     * @param operationCode
     * @param validDatas
     * @param unCalTaskIdSet 全部人员均未计算的任务ID集合
     * @return boolean 是否有变更
     */
    private boolean checkCalVersionChange(String operationCode, List<CalPayRollTask> validDatas,
        Set<Long> unCalTaskIdSet) {
        // 分别获取每个核算任务最新的计算规则版本，同时获取薪资项目数
        Map<Long, Integer> salaryItemCountMap = new HashMap<>(validDatas.size());
        // The empty salaryItemCountMap is passed in to be filled and is cached at the end, so the
        // counts stay available after the dialog closes.
        Map<Long, Long> calRuleVersionIdMap = CalHelper.matchCalRuleVersionIdMap(validDatas, salaryItemCountMap);
        logger.info("[CalRuleVersionCheck][checkCalVersionChange] calRuleVersionIdMap={}, unCalTaskIdSet={}",
            calRuleVersionIdMap, unCalTaskIdSet);

        boolean hasChange = false;
        // 标记是否有部分计算过的任务发生了规则变化
        boolean hasPartialCaledRuleChange = false;
        // Example: A all uncalculated with a new version, B partly calculated with a new version,
        // C all uncalculated with no change. The map {A, B} becomes {A}, hasChange is true and
        // hasPartialCaledRuleChange is true.
        for(CalPayRollTask validData : validDatas) {
            // unCalTaskIdSet lists tasks whose persons are all uncalculated; any other task keeps
            // its current rule version, and a change there only raises the warning flag.
            if(!unCalTaskIdSet.contains(validData.getCalPayRollTaskId())) {
                // 存在不为未计算的记录，检查该任务是否发生了规则变化，如果有则记录用于显示醒目提示
                if(calRuleVersionIdMap.containsKey(validData.getCalPayRollTaskId())) {
                    logger.info(
                        "[CalRuleVersionCheck][checkCalVersionChange] taskId={} has non-uncal persons and version changed -> will show yellow tip",
                        validData.getCalPayRollTaskId());
                    // Only sets the flag; the task is still taken out of the map below, so its
                    // version is never switched.
                    hasPartialCaledRuleChange = true;
                } else {
                    logger.info(
                        "[CalRuleVersionCheck][checkCalVersionChange] taskId={} has non-uncal persons but NO version change, skip",
                        validData.getCalPayRollTaskId());
                }
                // 这类任务不参与版本变更确认
                calRuleVersionIdMap.remove(validData.getCalPayRollTaskId());
                // Removing the task first keeps tasks with calculated persons out of both the
                // confirm dialog and the cached map that afterCalOperation uses to mark rule
                // version changes.
                continue;
            } else if(calRuleVersionIdMap.containsKey(validData.getCalPayRollTaskId())) {
                logger.info(
                    "[CalRuleVersionCheck][checkCalVersionChange] taskId={} all-uncal and version changed -> will show confirm dialog",
                    validData.getCalPayRollTaskId());
                hasChange = true;
            } else {
                logger.info("[CalRuleVersionCheck][checkCalVersionChange] taskId={} all-uncal but NO version change",
                    validData.getCalPayRollTaskId());
            }
        }
        logger.info("[CalRuleVersionCheck][checkCalVersionChange] hasChange={}, hasPartialCaledRuleChange={}",
            hasChange, hasPartialCaledRuleChange);
        // 标志存到父页面的缓存中
        SWCPageCache swcPageCacheForWarn = new SWCPageCache(this.getView().getParentView());
        // 如果有部分计算过的任务发生了规则变化，存储标志用于核算后显示醒目提示
        if(hasPartialCaledRuleChange) {
            // Stored as the string "true" because afterCalOperation reads it back as a String and
            // compares it with Boolean.TRUE.toString().
            swcPageCacheForWarn.put(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE, Boolean.TRUE.toString());
            logger.info("[CalRuleVersionCheck][checkCalVersionChange] flag stored to parentView cache");
        } else {
            // Clearing on every check keeps a flag left by an earlier run from reaching the
            // parent.
            swcPageCacheForWarn.put(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE, null);
        }
        // When only partly calculated tasks changed, no dialog is shown and the operation goes on,
        // but the warning flag stays stored.
        if(!hasChange) {
            return false;
        }

        String message;
        // The plural wording depends on how many tasks are selected, not on how many changed: two
        // selected tasks with one change still get the multi-task message.
        if(validDatas.size() > 1) {
            message = ResManager.loadKDString("存在薪资核算任务使用的计算规则发生变更，产生生效日期处于当前薪资期间的版本，是否使用新版本参与计算？",
                "CalCalPersonFormPlugin_7", "swc-hsas-formplugin", new Object[0]);
        } else {
            message = ResManager.loadKDString("薪资核算使用的计算规则发生变更，产生生效日期处于当前薪资期间的版本，是否使用新版本参与计算？",
                "CalCalPersonFormPlugin_8", "swc-hsas-formplugin", new Object[0]);
        }
        // The callback id carries the operation to resume, because
        // handleCalRuleVersionChangeConfirm has no other record of it.
        String callBackId =
            START_CAL.equals(operationCode) ? KEY_CONFIRM_CALRULE_VERSION_CHANGE_STARTCAL
                : KEY_CONFIRM_CALRULE_VERSION_CHANGE_CONFIRMCAL;
        CalHelper.showChangeConfirm(getView(), this, callBackId, message);

        // Written after the dialog is shown; the callback fires only once the user answers, so the
        // map is already cached by then.
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // 存储每个任务对应的新计算规则版本id
        swcPageCache.put(KEY_CONFIRM_CALRULE_VERSION_CHANGE, calRuleVersionIdMap);
        // 把新版本的薪资项目数缓存，用于后续计算和记录版本ID
        swcPageCache.put(KEY_NEW_CALRULE_VERSION_SALARYITEM_COUNT, salaryItemCountMap);
        return true;
    }

    /**
     * 校验是否至少选择了一种核算状态
     * 
     * @return boolean true 表示未选择，需要中止
     */
    private boolean checkChoose(String operationCode) {
        // START_CAL takes its state modes from getCalModeMap's fixed values, so only the confirm
        // path has a state selection to check.
        if(!SWCStringUtils.equals(operationCode, CONFIRM_CAL)) {
            return false;
        }
        String uncalState = (String)this.getModel().getValue("uncalstate");
        String partialcaledstate = (String)this.getModel().getValue("partialcaledstate");
        String errorstate = (String)this.getModel().getValue("errorstate");
        String caledstate = (String)this.getModel().getValue("caledstate");
        // An empty value in any of the four state fields blocks the operation, even when the other
        // three hold a selection.
        if(SWCStringUtils.isEmpty(uncalState) || SWCStringUtils.isEmpty(partialcaledstate)
            || SWCStringUtils.isEmpty(errorstate) || SWCStringUtils.isEmpty(caledstate)) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。",
                    "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
            return true;
        }
        // "0" is treated as not selected: any field holding another value lets the operation go
        // on, and only four "0" values raise the error below.
        if(!SWCStringUtils.equals("0", uncalState) || !SWCStringUtils.equals("0", partialcaledstate)
            || !SWCStringUtils.equals("0", errorstate) || !SWCStringUtils.equals("0", caledstate)) {
            return false;
        }
        this.getView()
            .showErrorNotification(ResManager.loadKDString("请选择至少一种核算状态的核算记录执行计算操作。",
                "CalCalPersonFormPlugin_2", "swc-hsas-formplugin", new Object[0]));
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        FormOperate operate = (FormOperate)arg.getSource();
        if(SWCStringUtils.equals(operate.getOperateKey(), START_CAL)
            || SWCStringUtils.equals(operate.getOperateKey(), CONFIRM_CAL)) {
            // beforeCalOperation passes no data here directly; afterCalOperation reloads
            // everything it needs from the parent context and the page caches.
            afterCalOperation(operate.getOperateKey());
        }
    }

    /**
     * 获取核算模式
     * 
     * @param operateKey
     * @return
     */
    private Map<String, String> getCalModeMap(String operateKey) {
        Map<String, String> calModeMap = new HashMap<>(4);
        // START_CAL always uses these fixed mode codes, whatever the form shows; the same map type
        // is passed to CalHelper.startCal.
        if(START_CAL.equals(operateKey)) {
            // 开始核算
            calModeMap.put("uncalstate", "4");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            return calModeMap;
        }
        // 查出前端页面的核算模式
        Object uncalState = this.getModel().getValue("uncalstate");
        Object partialcaledState = this.getModel().getValue("partialcaledstate");
        Object errorState = this.getModel().getValue("errorstate");
        Object caledState = this.getModel().getValue("caledstate");

        calModeMap.put("uncalstate", (String)uncalState);
        calModeMap.put("partialcaledstate", (String)partialcaledState);
        calModeMap.put("errorstate", (String)errorState);
        calModeMap.put("caledstate", (String)caledState);
        return calModeMap;
    }

    /**
     * 核算后操作
     */
    private void afterCalOperation(String operateKey) {
        // Read here on the UI thread, before the worker starts. The worker gets these objects as
        // arguments and never reads the form model.
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // 构造计算的模式
        Map<String, String> calModeMap = getCalModeMap(operateKey);
        // 数据是否比对
        boolean resultCheck = this.getModel().getDataEntity().getBoolean("resultcheck");
        // 是否重置分段
        boolean resetProration = this.getModel().getDataEntity().getBoolean("prorationevent");
        // 是否重算个税预扣缴
        boolean regenTaxWihtHold = this.getModel().getDataEntity().getBoolean("taxwithhold");
        // A fresh cacheUUID per run keys the worker's progress, parameters and error app caches.
        // The parent receives it in backData, so it can find them.
        String cacheUUID = UUID.randomUUID().toString();

        // 获取规则版本变更映射（任务ID → 新计算规则版本ID）
        Map<Long, Long> calRuleVersionIdMap = CalHelper.getCalRuleVersionIdMapFromCache(swcPageCache);

        /** 薪资项有变化的任务ID集合（用于强制重置分段） */
        Set<Long> forceResetProrationTaskIdSet = null;
        // Cached ids can come back as Long or as another type, so each one goes through toString
        // and Long.valueOf. Bad entries are logged and dropped, and a missing or empty set stays
        // null, meaning no task is forced.
        Set<?> rawResetSet = swcPageCache.get(KEY_CALRULE_CHANGE_ITEM_DIFF_TASK_IDS, Set.class);
        if (rawResetSet != null && !rawResetSet.isEmpty()) {
            forceResetProrationTaskIdSet = new HashSet<>();
            for (Object item : rawResetSet) {
                try {
                    if (item instanceof Long) {
                        forceResetProrationTaskIdSet.add((Long) item);
                    } else if (item != null) {
                        forceResetProrationTaskIdSet.add(Long.valueOf(item.toString()));
                    }
                } catch (NumberFormatException e) {
                    logger.warn("Invalid task ID in forceResetProrationTaskIdSet: {}", item, e);
                }
            }
        }

        /** 覆盖值校验：使用新规则时的提示映射 */
        Map<Long, String> coverTipMap = null;
        // Null keys or values are skipped; any key that is not a Long is parsed from its string
        // form, so the result always has Long keys.
        Map<?, ?> rawCoverTipMap = swcPageCache.get(KEY_CALRULE_CHANGE_COVER_TIP_MAP, Map.class);
        if(rawCoverTipMap != null && !rawCoverTipMap.isEmpty()) {
            coverTipMap = new HashMap<>();
            for(Map.Entry<?, ?> e : rawCoverTipMap.entrySet()) {
                if(e.getKey() != null && e.getValue() != null) {
                    Long key = e.getKey() instanceof Long ? (Long)e.getKey() : Long.valueOf(e.getKey().toString());
                    coverTipMap.put(key, e.getValue().toString());
                }
            }
        }
        /** 覆盖值校验：被移除的允许覆盖项映射（用于过滤覆盖数据） */
        Map<Long, Set<Long>> taskRemovedCoverItemIdsMap = null;
        // Each value is read as an Iterable of item ids converted to Long like the reset set; a
        // task whose converted set ends empty is left out of the map.
        Map<?, ?> rawRemovedMap = swcPageCache.get(KEY_CALRULE_CHANGE_REMOVED_COVER_ITEM_IDS_MAP, Map.class);
        if(rawRemovedMap != null && !rawRemovedMap.isEmpty()) {
            taskRemovedCoverItemIdsMap = new HashMap<>();
            for(Map.Entry<?, ?> e : rawRemovedMap.entrySet()) {
                if(e.getKey() != null && e.getValue() != null) {
                    Long taskKey =
                        e.getKey() instanceof Long ? (Long)e.getKey() : Long.valueOf(e.getKey().toString());
                    Set<Long> itemIds = new HashSet<>();
                    Iterable<?> rawItemIds = (Iterable<?>)e.getValue();
                    for(Object item : rawItemIds) {
                        try {
                            if(item instanceof Long) {
                                itemIds.add((Long)item);
                            } else if(item != null) {
                                itemIds.add(Long.valueOf(item.toString()));
                            }
                        } catch(NumberFormatException ex) {
                            logger.warn("Invalid item ID in taskRemovedCoverItemIdsMap: {}", item, ex);
                        }
                    }
                    if(!itemIds.isEmpty()) {
                        taskRemovedCoverItemIdsMap.put(taskKey, itemIds);
                    }
                }
            }
        }

        // 把核算的过程直接放在多线程中进行处理
        final Set<Long> finalForceResetProrationTaskIdSet = forceResetProrationTaskIdSet;
        // The lambda below needs effectively final locals, and the variables above are reassigned
        // after declaration, so final copies are passed instead.
        final Map<Long, String> finalCoverTipMap = coverTipMap;
        final Map<Long, Set<Long>> finalTaskRemovedCoverItemIdsMap = taskRemovedCoverItemIdsMap;

        // 获取当前请求上下文，供线程中使用
        RequestContext ctx = RequestContext.get();
        // The request context is captured on this thread and copied into the pool thread, because
        // asynDoCal and asynCheckCert read RequestContext.get(), for example for the current user
        // id in cache keys.
        ThreadPools.executeOnce("GET_DO_CAL_POOL", () -> {
            // 在线程中重新设置请求上下文
            RequestContext.copyAndSet(ctx);
            logger.info("asynDoCal,traceId={}", ctx.getTraceId());
            asynDoCal(cacheUUID, calPersonOperationEnum, validDatas, swcPageCache, calModeMap, resultCheck,
                calPayRollTaskContext, resetProration, regenTaxWihtHold, calRuleVersionIdMap, finalForceResetProrationTaskIdSet,
                finalCoverTipMap, finalTaskRemovedCoverItemIdsMap);

        });
        // 更新缓存
        setCalPayRollTaskContext(calPayRollTaskContext);
        // backData is built from the same validDatas the worker uses; the dialog does not wait for
        // the worker to finish.
        Map<String, Object> backData = new HashMap<String, Object>(2);
        Map<Long, Integer> taskPersonCountMap = new HashMap<Long, Integer>(16);
        // Uses the persons initEntry kept after filtering, so a task with 120 persons of which 100
        // are operable reports 100.
        for(CalPayRollTask validData : validDatas) {
            // 这里要的是有效人员
            taskPersonCountMap.put(validData.getCalPayRollTaskId(), validData.getCalPersons().size());
        }
        backData.put("taskInfo", taskPersonCountMap); // 核算任务和核算人数映射
        backData.put("cacheUUID", cacheUUID);

        // Only the confirm operation marks its return data with isOneCalTaskForTax.
        if(CONFIRM_CAL.equals(operateKey)) {
            backData.put("isOneCalTaskForTax", Boolean.TRUE);
        }
        // 执行过一次核算操作（用于关闭子页面的时候，判断父页面数据是否刷新）
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        // checkCalVersionChange wrote the warning flag to the parent view's cache, so it is read
        // back from there.
        SWCPageCache warnCache = new SWCPageCache(this.getView().getParentView());

        // 从父页面的缓存中读取是否有部分计算过的任务发生了规则变化
        String hasPartialCaledChange = (String)warnCache.get(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE, String.class);
        logger.info(
            "[CalRuleVersionCheck][afterCalOperation] hasPartialCaledChange from parentView cache={}",
            hasPartialCaledChange);
        // 将标志设置到backData中，一并传回
        if(Boolean.TRUE.toString().equals(hasPartialCaledChange)) {
            // Forwarded once and cleared right away, so a later run that sees no partial change
            // does not report it again.
            backData.put(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE, Boolean.TRUE.toString());
            warnCache.put(KEY_HAS_PARTIAL_CALED_CALRULE_CHANGE, null);
            logger.info(
                "[CalRuleVersionCheck][afterCalOperation] hasPartialCaledRuleChange added to backData, will show tip after progress closed");
        }
        // The dialog returns its data and closes while the worker may still be running; the parent
        // follows progress through cacheUUID.
        getView().returnDataToParent(backData);

        this.getView().close();

    }

    /**
     * 异步核算
     * 
     * @param cacheUUID
     * @param calPersonOperationEnum
     * @param validDatas
     * @param swcPageCache
     * @param calModeMap
     * @param resultCheck
     * @param calPayRollTaskContext
     * @param resetProration
     * @param regenTaxWihtHold
     * @param calRuleVersionIdMap
     * @param forceResetProrationTaskIdSet
     * @param coverTipMap
     * @param taskRemovedCoverItemIdsMap
     */
    private void asynDoCal(String cacheUUID, CalPersonOperationEnum calPersonOperationEnum,
        List<CalPayRollTask> validDatas, SWCPageCache swcPageCache, Map<String, String> calModeMap, boolean resultCheck,
        CalPayRollTaskContext calPayRollTaskContext, boolean resetProration, boolean regenTaxWihtHold,
        Map<Long, Long> calRuleVersionIdMap, Set<Long> forceResetProrationTaskIdSet,
        Map<Long, String> coverTipMap, Map<Long, Set<Long>> taskRemovedCoverItemIdsMap) {

        // 可核算人次超过同步校验上限时，执行异步证件校验
        int calPersonCount =
            validDatas.stream().mapToInt(validData -> validData.getCalPersons().size()).sum();
        // The same limit as the synchronous check in beforeCalOperation, so every run has its
        // certificates checked exactly once. On failure the worker returns before any task lock is
        // checked or any parameters are cached.
        if(calPersonCount > CalConstants.SYN_CHECK_CERT_MAX_KEY.intValue()) {
            if(!asynCheckCert(validDatas, cacheUUID)) {
                return;
            }
        }

        // The batch number keys the request cache, which records the cacheUUID and traceId this
        // batch belongs to.
        String batchNum = CalRequestHelper.getBatchNum();
        // 缓存核算请求参数
        ISWCAppCache calRequestCache =
            SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        StringBuilder errorMsg = new StringBuilder();
        // 核算请求的参数（缓存key、traceId）
        Map<String, Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("cacheUUID", cacheUUID);
        calRequestParams.put("traceId", calPayRollTaskContext.getTraceId());
        calRequestCache.put("cal_param", calRequestParams);

        // 每个任务的核算参数
        List<Map<String, Object>> calParamList = new ArrayList<>(10);
        // Persons of tasks that were skipped for a lock or an exception are counted here and
        // reported through CalHelper.cacheFinishPerson. Example: tasks of 10 and 5 persons with
        // the second locked give 5.
        int checkFailCount = 0;
        for(CalPayRollTask validData : validDatas) {
            String resultMsg = ResManager.loadKDString("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin", new Object[0]);
            try {
                // 判断核算任务是否正在执行
                if(!checkIsCaling(validData, errorMsg)) {
                    checkFailCount += validData.getCalPersons().size();
                    // 释放核算任务锁
                    PayrollTaskHelper.release("hsas_calpayrolltask",
                        String.valueOf(validData.getCalPayRollTaskId()), calPersonOperationEnum.getOperationKey());
                    logger.error("the task is caling, taskNumber = {}", validData.getNumber());
                    continue;
                }
                logger.info("asynDoCal begin,taskId={},time={}", validData.getCalPayRollTaskId(),
                    System.currentTimeMillis());
                Map<String, Object> versionData = swcPageCache.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                // Version data is missing only when the page cache has no entry for this task id;
                // such a task is skipped without adding to checkFailCount.
                if(versionData == null) {
                    continue;
                }
                // True only for tasks kept in the cached rule version map, that is, tasks with all
                // persons uncalculated whose new rule version the user accepted.
                boolean isCalRuleVersionChange = calRuleVersionIdMap.containsKey(validData.getCalPayRollTaskId());
                // 任务的计算规则薪资项有变化时，强制重新加载薪资项
                boolean taskReloadUsedProration = false;
                // Set for tasks whose old and new rule versions differ in salary items, as worked
                // out by handleCalRuleVersionSideEffects.
                if(forceResetProrationTaskIdSet != null && forceResetProrationTaskIdSet.contains(validData.getCalPayRollTaskId())) {
                    taskReloadUsedProration = true;
                }

                // 获取当前任务被移除的允许覆盖项
                Set<Long> taskRemovedCoverItemIds = taskRemovedCoverItemIdsMap != null
                ? taskRemovedCoverItemIdsMap.get(validData.getCalPayRollTaskId())
                    : null;
				// formula_grade_verion is the formula and grade version confirmCallBack chose, the
				// old one when the user declined and old formula data exists.
				Map<String, Object> map = CalHelper.startCal(validData,
					(Map<String, List<Long>>) versionData.get("formula_grade_verion"), calModeMap, resultCheck,
					batchNum, cacheUUID, resetProration, regenTaxWihtHold, isCalRuleVersionChange,
					taskReloadUsedProration, taskRemovedCoverItemIds);
                calParamList.add(map);
                logger.info("asynDoCal end,taskId={},time={}", validData.getCalPayRollTaskId(),
                    System.currentTimeMillis());
            } catch(Exception e) {
                // 释放核算任务锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                logger.error("startCal error", e);
                errorMsg.append(e.getMessage());
                resultMsg = e.getMessage();
                checkFailCount += validData.getCalPersons().size();
            }
            // Logged once per task, whether it succeeded, was skipped or failed.
            addLog(this.getView().getParentView(), resultMsg);
        }
        // Runs after every task has been tried, so the failed count covers the whole batch.
        CalHelper.cacheFinishPerson(cacheUUID, checkFailCount);
        ISWCAppCache calParamCache = SWCAppCache.get((String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID)));
        calParamCache.put("cal_param", calParamList);

        // The error cache entry is written only when some task reported a message, so a missing
        // entry means no lock conflicts or exceptions.
        if(errorMsg.length() > 0) {
            ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
            appCache.put("cal_param", errorMsg.toString());
        }
    }

    /**
     * 保存核算提示消息到 hsas_caltipmessage
     *
     * @param taskId   核算任务ID
     * @param recordId 核算记录ID
     * @param type     提示类型
     * @param message  提示消息内容
     */
    private void saveCalTipMessage(Long taskId, Long recordId, String type, String message) {
        // Every failure, including a save error, is logged and swallowed, so saving a tip never
        // interrupts the caller.
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltipmessage");
            DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hsas_caltipmessage");
            if(objType == null) {
                logger.warn("saveCalTipMessage: entity type not found for {}", "hsas_caltipmessage");
                return;
            }
            DynamicObject tipMsg = (DynamicObject)objType.createInstance();
            tipMsg.set("id", DB.genLongId("t_hsas_caltipmessage"));
            tipMsg.set("caltask", taskId);
            tipMsg.set("record", recordId);
            tipMsg.set("type", type);
            // 消息超过500字符时截断
            String truncatedMsg = message != null && message.length() > 500 
                ? message.substring(0, 497) + "..." : message;
            tipMsg.set("message", truncatedMsg);
            // The tip is stored per task and record, with the person id fixed at 0L.
            tipMsg.set("calpersonid", 0L);
            tipMsg.set("creator", RequestContext.get().getCurrUserId());
            tipMsg.set("createtime", new Date());
            tipMsg.set("modifier", RequestContext.get().getCurrUserId());
            tipMsg.set("modifytime", new Date());
            helper.save(new DynamicObject[] {tipMsg});
            logger.info("saveCalTipMessage: taskId={}, recordId={}, type={}", taskId, recordId, type);
        } catch(Exception e) {
            logger.error("saveCalTipMessage error, taskId={}, recordId={}", taskId, recordId, e);
        }
    }

    /**
     * 核算前检查核算任务是否互斥或正在计算
     * 
     * @param calPayRollTask
     * @param errorMsg
     * @return
     */
    private boolean checkIsCaling(CalPayRollTask calPayRollTask, StringBuilder errorMsg) {
        // The mutex check runs first. Its message and the running message each end in a newline,
        // so problems from several tasks pile up one per line in the shared errorMsg.
        String calingMsg =
            ResManager.loadKDString("%s正在计算中，请稍候。", "CalCalPersonFormPlugin_6", "swc-hsas-formplugin", new Object[0]);
        String mutexMsg = null;
        // 核算任务锁
        mutexMsg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_CAL);
        if(SWCStringUtils.isNotEmpty(mutexMsg)) {
            errorMsg.append(mutexMsg).append("\n");
            return false;
        }
        // Reached only when no mutex message came back; a task counts as free only if both checks
        // pass.
        if(CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "1")) {
            errorMsg.append(String.format(Locale.ROOT, calingMsg, calPayRollTask.getNumber())).append("\n");
            return false;
        }
        return true;
    }

    /**
     * 操作日志
     * 
     * @param view
     */
    private void addLog(IFormView view, String msg) {
        // Logs only when the parent view's entity is hsas_calpersonlist. The entry is written
        // against this view under START_CAL, whichever operation ran.
        if(view == null) {
            return;
        }
        String entityId = view.getEntityId();
        if(!"hsas_calpersonlist".equals(entityId)) {
            return;
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算", "CalCalPersonFormPlugin_3", "swc-hsas-formplugin");
        String successMsg =
            ResManager.loadKDString("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin", new Object[0]);
        MultiLangEnumBridge opDescBridge = SWCStringUtils.isEmpty(msg) || SWCStringUtils.equals(successMsg, msg)
            ? new MultiLangEnumBridge("计算成功", "CalCalPersonFormPlugin_4", "swc-hsas-formplugin")
            : new MultiLangEnumBridge(msg, "", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), START_CAL, opNameBridge, null, opDescBridge, new String[0]);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Both formula or grade callbacks share this branch; which one fired decides only the
        // operation resumed at the end.
        if(SWCStringUtils.equals(event.getCallBackId(), CONFIRM_NEWVERSOIN)
            || SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
            CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
            List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
            CalTableCalService calService = new CalTableCalService();
            SWCPageCache page = new SWCPageCache(this.getView());
            // Yes: each task that has formula_grade_cachekey gets a new version number, and its
            // version data is cached as the new version.
            if(event.getResult().equals(MessageBoxResult.Yes)) {
                for(CalPayRollTask validData : validDatas) {
                    Map<String, Object> versionData = page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    Map<String, Object> formulaAndGradeMap =
                        (Map<String, Object>)versionData.get("formula_grade_cachekey");
                    if(formulaAndGradeMap != null) {
                        /**
                         * 生成一个新的版本号
                         * 
                         */
                        String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                        formulaAndGradeMap.put("calVersionNo", calVersionNo);
                        // 将当前的计算版本的相关信息缓存到全局缓存中
                        calService.cacheVersionData(versionData, formulaAndGradeMap, true);// 新版本
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            } else {

                // No: a task goes back to its old version only when the old data still holds
                // formulaBaseIdList entries. Otherwise a new version is created, since nothing
                // usable remains to fall back on.
                for(CalPayRollTask validData : validDatas) {
                    Map<String, Object> versionData =
                        (Map<String, Object>)page.get(String.valueOf(validData.getCalPayRollTaskId()), Map.class);
                    Map<String, List<Long>> collection =
                        (Map<String, List<Long>>)versionData.get("formula_grade_verionold");
                    // A task without an old version collection keeps the version data
                    // beforeCalOperation stored for it.
                    if(collection != null) {
                        boolean exist = checkDataExist(collection);
                        if(exist) {
                            versionData.put("formula_grade_verion", collection);// 老版本
                        } else {
                            /**
                             * 生成一个新的版本号
                             * 
                             */
                            Map<String, Object> formulaAndGradeMap =
                                (Map<String, Object>)versionData.get("formula_grade_cachekey");
                            String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
                            formulaAndGradeMap.put("calVersionNo", calVersionNo);
                            // 将当前的计算版本的相关信息缓存到全局缓存中
                            calService.cacheVersionData(versionData, formulaAndGradeMap, true);// 新版本
                        }
                        page.put(String.valueOf(validData.getCalPayRollTaskId()), versionData);
                    }
                }
            }

            // The variable named after the operation makes beforeCalOperation return at once on
            // the re-invoked pass, so no check or dialog repeats. The option does not carry the
            // rule version confirmation.
            OperateOption operateOption = OperateOption.create();
            if(SWCStringUtils.equals(event.getCallBackId(), OPENTAX_CONFIRM_NEWVERSOIN)) {
                operateOption.setVariableValue(CONFIRM_CAL, "true");
                // 确认
                this.getView().invokeOperation(CONFIRM_CAL, operateOption);
            } else {
                // 开始核算
                operateOption.setVariableValue(START_CAL, "true");
                this.getView().invokeOperation(START_CAL, operateOption);
            }
        }
        // 处理计算规则版本变更的确认回调
        else if(SWCStringUtils.equals(event.getCallBackId(), KEY_CONFIRM_CALRULE_VERSION_CHANGE_STARTCAL)
            || SWCStringUtils.equals(event.getCallBackId(), KEY_CONFIRM_CALRULE_VERSION_CHANGE_CONFIRMCAL)) {
            // Rule version answers are handled separately, because they must run the side-effect
            // analysis and update the task context before the operation resumes.
            handleCalRuleVersionChangeConfirm(event);
        }
    }

    /**
     * 处理计算规则版本变更的确认回调
     *
     * @param event MessageBoxClosedEvent
     */
    private void handleCalRuleVersionChangeConfirm(MessageBoxClosedEvent event) {
        OperateOption operateOption = OperateOption.create();
        if(event.getResult().equals(MessageBoxResult.Yes)) {
            // 用户确认使用新版本
            // 1. 获取当前页面缓存
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            // The map holds only tasks whose persons are all uncalculated, since
            // checkCalVersionChange removed the others before caching it.
            Map<Long, Long> calRuleVersionIdMap = CalHelper.getCalRuleVersionIdMapFromCache(swcPageCache);
            // 获取新版本的薪资项目数，用于后续更新到每个任务
            Map<Long, Integer> salaryItemCountMap = CalHelper.getNewCalRuleVersionSalaryItemCountMap(swcPageCache);

            // 回填版本之前，先处理版本变更带来的影响
            handleCalRuleVersionSideEffects(calRuleVersionIdMap);

            // 2. 计算规则版本回填 + 刷新缓存中的任务数据
            CalHelper.updateCalRuleVersion(calRuleVersionIdMap);
            // Must run after handleCalRuleVersionSideEffects: that method reads the old
            // calRuleHisId from the context, and this call replaces it with the new id, so the
            // other order would compare each new version with itself.
            updateCalPayRollTaskContext(calRuleVersionIdMap, salaryItemCountMap);

            // 3. 设置标志，允许继续核算
            operateOption.setVariableValue(KEY_CONFIRM_CALRULE_VERSION_CHANGE, "1");
        } else {
            // 用户选择不使用新版本
            operateOption.setVariableValue(KEY_CONFIRM_CALRULE_VERSION_CHANGE, "0");
            // 清理缓存
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            // On decline both caches are cleared, so afterCalOperation finds no rule version
            // change to apply. The "0" value still lets the formula check run on the re-invoked
            // pass.
            swcPageCache.put(KEY_CONFIRM_CALRULE_VERSION_CHANGE, null);
            // 也清理新版本薪资项目数缓存
            swcPageCache.put(KEY_NEW_CALRULE_VERSION_SALARYITEM_COUNT, null);
        }

        // 4. 继续执行原操作（beforeDoOperation会再次被调用）
        String operationKey = KEY_CONFIRM_CALRULE_VERSION_CHANGE_STARTCAL.equals(event.getCallBackId())
            ? START_CAL : CONFIRM_CAL;
        // The re-invoked operation carries the rule version variable, so beforeCalOperation skips
        // the validation block and uses "1" or "0" to choose how formula changes are handled.
        this.getView().invokeOperation(operationKey, operateOption);
    }

    /**
     * 处理计算规则版本变更的影响
     *
     * <ol>
     *   <li>元数据改变：当计算规则版本变更导致薪资项变化时，强制重置分段</li>
     *   <li>覆盖值失效：检查老版本允许覆盖但新版本不再允许覆盖的项</li>
     * </ol>
     *
     * @param calRuleVersionIdMap 计算任务ID -> 新计算规则版本ID的映射
     */
    private void handleCalRuleVersionSideEffects(Map<Long, Long> calRuleVersionIdMap) {
        // With nothing to compare, it returns before writing the caches, so entries from an
        // earlier answer stay as they were.
        if(calRuleVersionIdMap == null || calRuleVersionIdMap.isEmpty()) {
            return;
        }

        // 1. 获取计算任务上下文，以便获取老版本信息
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        List<CalPayRollTask> calPayRollTaskList = calPayRollTaskContext.getValidDatas();
        if(CollectionUtils.isEmpty(calPayRollTaskList)) {
            return;
        }

        // 2. 构造新老版本关系映射: taskId -> oldCalRuleVid
        Map<Long, Long> taskIdToOldCalRuleVidMap = new HashMap<>(calRuleVersionIdMap.size());
        // The old version id comes from the task's calRuleHisId parameter; a task without one is
        // left out, and the loop below skips it.
        for(CalPayRollTask task : calPayRollTaskList) {
            Long taskId = task.getCalPayRollTaskId();
            // 只处理规则版本变了的计算任务
            if(!calRuleVersionIdMap.containsKey(taskId)) {
                continue;
            }

            String oldCalRuleVidStr = task.getOperationParam().get("calRuleHisId");
            if(SWCStringUtils.isNotEmpty(oldCalRuleVidStr)) {
                taskIdToOldCalRuleVidMap.put(taskId, Long.valueOf(oldCalRuleVidStr));
            }
        }

        if(taskIdToOldCalRuleVidMap.isEmpty()) {
            return;
        }

        // ①元数据改变：新老版本薪资项存在增删的任务
        Set<Long> forceResetProrationTaskIdSet = new HashSet<>();
        // ②覆盖值校验：老版本允许覆盖但新版本不允许的项
        Map<Long, String> coverTipMap = new HashMap<>();
        Map<Long, Set<Long>> taskRemovedCoverItemIdsMap = new HashMap<>(16);

        logger.info(
            "handleCalRuleVersionSideEffects: calRuleVersionIdMap={}, taskIdToOldCalRuleVidMap={}",
            calRuleVersionIdMap, taskIdToOldCalRuleVidMap);

        // Each remaining task is compared twice: its full item sets decide a forced proration
        // reset, and its allow-cover item sets decide which cover data to drop.
        for(Map.Entry<Long, Long> entry : calRuleVersionIdMap.entrySet()) {
            Long taskId = entry.getKey();
            Long newCalRuleVid = entry.getValue();
            Long oldCalRuleVid = taskIdToOldCalRuleVidMap.get(taskId);

            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, newCalRuleVid={}, oldCalRuleVid={}",
                taskId, newCalRuleVid, oldCalRuleVid);

            // 没有老版本时跳过
            if(oldCalRuleVid == null) {
                logger.info("handleCalRuleVersionSideEffects: taskId={} skip, oldCalRuleVid is null",
                    taskId);
                continue;
            }

            // ==================== ①元数据改变 ====================
            Set<Long> oldAllItemIdSet = getCalRuleAllItemIdSet(oldCalRuleVid);
            // A null, 0 or unknown version id gives an empty set, so the comparison then treats
            // all of the other version's items as added or removed.
            Set<Long> newAllItemIdSet = getCalRuleAllItemIdSet(newCalRuleVid);
            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, oldAllItemIdSet={}, newAllItemIdSet={}",
                taskId, oldAllItemIdSet, newAllItemIdSet);

            // 计算存在差异的项
            Set<Long> addedItemIdSet = new HashSet<>(newAllItemIdSet);
            addedItemIdSet.removeAll(oldAllItemIdSet);
            Set<Long> removedItemIdSet = new HashSet<>(oldAllItemIdSet);
            removedItemIdSet.removeAll(newAllItemIdSet);

            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, addedItemIdSet={}, removedItemIdSet={}",
                taskId, addedItemIdSet, removedItemIdSet);

            // 存在新增或删除的项表示存在变化
            if(!addedItemIdSet.isEmpty() || !removedItemIdSet.isEmpty()) {
                forceResetProrationTaskIdSet.add(taskId);
                logger.info(
                    "handleCalRuleVersionSideEffects: taskId={} marked for force reset proration due to item change",
                    taskId);
            }

            // ==================== ②覆盖值失效 ====================
            // 获取老版本的允许覆盖项集合
            Set<Long> oldCoverItemIdSet = getCalRuleAllowCoverItemIdSet(oldCalRuleVid);
            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, oldCalRuleVid={}, oldCoverItemIdSet={}",
                taskId, oldCalRuleVid, oldCoverItemIdSet);
            // Skips only the cover check; any proration reset already recorded for this task
            // stays.
            if(oldCoverItemIdSet.isEmpty()) {
                // 老版本没有允许覆盖的项，无需比对
                logger.info(
                    "handleCalRuleVersionSideEffects: taskId={} skip cover check, oldCoverItemIdSet is empty",
                    taskId);
                continue;
            }

            // 获取新版本的允许覆盖项集合
            Set<Long> newCoverItemIdSet = getCalRuleAllowCoverItemIdSet(newCalRuleVid);
            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, newCalRuleVid={}, newCoverItemIdSet={}",
                taskId, newCalRuleVid, newCoverItemIdSet);

            // 计算哪些允许覆盖项在老版本中存在但在新版本中不存在
            Set<Long> removedCoverItemIdSet = new HashSet<>(oldCoverItemIdSet);
            removedCoverItemIdSet.removeAll(newCoverItemIdSet);
            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, removedCoverItemIdSet={}",
                taskId, removedCoverItemIdSet);

            if(removedCoverItemIdSet.isEmpty()) {
                logger.info(
                    "handleCalRuleVersionSideEffects: taskId={} skip, removedCoverItemIdSet is empty",
                    taskId);
                continue;
            }

            // 覆盖项被移除，设置提示并记录移除的覆盖项ID
            String tipMsg = buildCoverItemChangeTip(removedCoverItemIdSet);
            logger.info(
                "handleCalRuleVersionSideEffects: taskId={}, tipMsg={}",
                taskId, tipMsg);
            if(SWCStringUtils.isNotEmpty(tipMsg)) {
                coverTipMap.put(taskId, tipMsg);
            }
            // 记录被移除的覆盖项ID，传递给核算引擎用于过滤覆盖数据
            taskRemovedCoverItemIdsMap.put(taskId, removedCoverItemIdSet);
        }

        logger.info("handleCalRuleVersionSideEffects: coverTipMap={}, taskRemovedCoverItemIdsMap={}",
            coverTipMap, taskRemovedCoverItemIdsMap);

        // 缓存计算结果
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // The item-diff set is stored even when empty, while empty maps are stored as null;
        // afterCalOperation treats null and empty the same.
        swcPageCache.put(KEY_CALRULE_CHANGE_ITEM_DIFF_TASK_IDS, forceResetProrationTaskIdSet);
        swcPageCache.put(KEY_CALRULE_CHANGE_COVER_TIP_MAP, coverTipMap.isEmpty() ? null : coverTipMap);
        swcPageCache.put(KEY_CALRULE_CHANGE_REMOVED_COVER_ITEM_IDS_MAP,
            taskRemovedCoverItemIdsMap.isEmpty() ? null : taskRemovedCoverItemIdsMap);
    }

    /**
     * 获取计算规则所有数据项ID
     *
     * @param calRuleVid 计算规则版本ID
     * @return 数据项ID集合
     */
    private Set<Long> getCalRuleAllItemIdSet(Long calRuleVid) {
        // A null or 0 id returns an empty set without querying, as do a missing record and a
        // record with no entries.
        if(calRuleVid == null || calRuleVid == 0L) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(
            "id,calruleitementry,calruleitementry.salaryitem", calRuleVid);
        if(calRulev == null) {
            return new HashSet<>(0);
        }
        DynamicObjectCollection calRuleItemEntry =
            calRulev.getDynamicObjectCollection("calruleitementry");
        if(calRuleItemEntry == null || calRuleItemEntry.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<Long> itemIdSet = new HashSet<>();
        for(DynamicObject item : calRuleItemEntry) {
            // Entries whose salary item id reads 0 are skipped, so only real salary item ids take
            // part in the comparison.
            long itemId = item.getLong("salaryitem.id");
            if(itemId != 0L) {
                itemIdSet.add(itemId);
            }
        }
        return itemIdSet;
    }

    /**
     * 获取计算规则允许覆盖的数据项ID集合
     *
     * @param calRuleVid 计算规则版本ID
     * @return 允许覆盖的数据项ID集合
     */
    private Set<Long> getCalRuleAllowCoverItemIdSet(Long calRuleVid) {
        // Runs its own query even for a version getCalRuleAllItemIdSet has already loaded, so each
        // compared task can cost up to four queries.
        if(calRuleVid == null || calRuleVid == 0L) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(
            "id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover",
            calRuleVid);
        if(calRulev == null) {
            return new HashSet<>(0);
        }
        DynamicObjectCollection calRuleItemEntry =
            calRulev.getDynamicObjectCollection("calruleitementry");
        if(calRuleItemEntry == null || calRuleItemEntry.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<Long> itemIdSet = new HashSet<>();
        for(DynamicObject item : calRuleItemEntry) {
            // allowresultcover = 1 表示允许覆盖
            if("1".equals(item.getString("allowresultcover"))) {
                long itemId = item.getLong("salaryitem.id");
                if(itemId != 0L) {
                    itemIdSet.add(itemId);
                }
            }
        }
        return itemIdSet;
    }

    /**
     * 构建覆盖项变化的提示信息
     *
     * @param removedCoverItemIdSet 被移除的允许覆盖项ID集合
     * @return 提示信息
     */
    private String buildCoverItemChangeTip(Set<Long> removedCoverItemIdSet) {
        // Callers add a tip only when the result is non-empty, so the empty string here means no
        // tip.
        if(removedCoverItemIdSet == null || removedCoverItemIdSet.isEmpty()) {
            return "";
        }
        // The message is fixed text loaded from resources; the removed ids decide only whether it
        // is returned.
        return ResManager.loadKDString(
            "计算时使用了新版本的计算规则，原有的计算结果覆盖数据不可再使用，请检查计算结果覆盖数据并进行相应调整。",
            "CalCalPersonFormPlugin_11",
            "swc-hsas-formplugin", new Object[0]);
    }

    /**
     * 更新计算上下文中的数据
     * 
     * @param calRuleVersionIdMap   计算任务ID -> 新计算规则版本ID的映射
     * @param salaryItemCountMap    计算规则版本ID -> 薪资项目数的映射
     */
    private void updateCalPayRollTaskContext(Map<Long, Long> calRuleVersionIdMap,
                                              Map<Long, Integer> salaryItemCountMap) {
        // 1. 获取计算任务上下文
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // The context is a copy parsed from the parent cache, so the changes below last only
        // because it is written back at the end.
        List<CalPayRollTask> calPayRollTaskList = calPayRollTaskContext.getValidDatas();
        if(CollectionUtils.isEmpty(calPayRollTaskList)) {
            return;
        }

        // 2. 更新操作
        for(CalPayRollTask calPayRollTask : calPayRollTaskList) {
            Long taskId = calPayRollTask.getCalPayRollTaskId();
            Map<String, String> operationParam = calPayRollTask.getOperationParam();
            // Tasks with no entry, or a 0 id, keep their current calRuleHisId and salaryItemCount.
            Long calRuleVersionId = calRuleVersionIdMap.get(taskId);
            
            // 3. 版本切换回填：更新计算规则版本ID
            if(calRuleVersionId != null && calRuleVersionId != 0L) {
                operationParam.put("calRuleHisId", String.valueOf(calRuleVersionId));
                // 同时更新薪资项目数，保证与版本一致
                Integer salaryItemCount = salaryItemCountMap.get(calRuleVersionId);
                if(salaryItemCount != null) {
                    operationParam.put("salaryItemCount", String.valueOf(salaryItemCount));
                }
            }
        }

        // 4. 重新放入缓存
        setCalPayRollTaskContext(calPayRollTaskContext);
    }

    /**
     * Fills one grid row per task and narrows each task's persons to those the current user may
     * operate on. The context is saved back with the operable persons only, and the total number
     * of operable persons is returned.
     */
    public int initEntry(CalPayRollTaskContext calPayRollTaskContext) {
        long startTime = System.currentTimeMillis();
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // 表格批量赋值
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
        tableValueSetter.addField(CAL_PERSON_COUNT);
        tableValueSetter.addField(CAN_OPERATION_COUNT);
        tableValueSetter.addField(NOT_OPERATION_COUNT);

        Iterator<CalPayRollTask> iterator = calPayRollTaskContext.getValidDatas().iterator();
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        // The permission filter is built once and applied to every task, so all tasks are filtered
        // for the same operation permission.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter(checkRightAppId, "hsas_calperson", calPersonOperationEnum.getPermission());
        int sumValidatorCalPersons = 0;
        while(iterator.hasNext()) {
            CalPayRollTask validData = iterator.next();
            Long calPayRollTaskId = validData.getCalPayRollTaskId();
            // The full person count comes from the task, while the operable count is the size of
            // the filtered list. Example: 120 persons with 100 passing gives the row (name, 120,
            // 100, 20).
            int calPersonCount = validData.getCountCalPersons();
            List<Long> calPersonIds =
                CalPayRollTaskCalHelper.filterCalData(calPayRollTaskId, calPersonOperationEnum,
                    validData.getOpenTaxCal(), authorizedDataRuleQFilter);
            validData.setCalPersons(calPersonIds);
            int validatorCalPersonCount = calPersonIds.size();
            tableValueSetter
                .addRow(new Object[] {validData.getName(), calPersonCount, validatorCalPersonCount,
                    calPersonCount - validatorCalPersonCount});
            // 可操作人数为0的，从上下文中删除
            if(validatorCalPersonCount == 0) {
                // 释放核算任务锁
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(validData.getCalPayRollTaskId()),
                    calPersonOperationEnum.getOperationKey());
                // Iterator.remove drops the task during iteration without a
                // ConcurrentModificationException. The grid still shows its row, but no later step
                // sees the task, and its lock is already released.
                iterator.remove();
            }
            sumValidatorCalPersons += validatorCalPersonCount;
        }

        // All rows are created in one batch after the loop, not one model call per task.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        logger.info("多核算任务查询并创建分录耗时：{}", System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        // 把相应人员放入缓存
        setCalPayRollTaskContext(calPayRollTaskContext);
        logger.info("多核算任务缓存上下文对象耗时：{}", System.currentTimeMillis() - startTime);
        return sumValidatorCalPersons;
    }

    /***
     * 判断版本数据中是否存在公式基础数据
     * 
     * @param collection
     * @return
     */
    private boolean checkDataExist(Map<String, List<Long>> collection) {
        // True only when the map is non-empty and its formulaBaseIdList has at least one id.
        if(collection.size() == 0) {
            return false;
        }
        List<Long> baseIdsList = collection.get("formulaBaseIdList");
        if(CollectionUtils.isEmpty(baseIdsList)) {
            return false;
        }
        return true;
    }

    /**
     * 获取上下文
     * 
     * @return
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        // Each call parses a new object from the parent cache, so changes to it are lost unless
        // setCalPayRollTaskContext writes it back.
        return SerializationUtils.fromJsonString(
            getView().getParentView().getPageCache().get("calPayRollTaskContext"), CalPayRollTaskContext.class);
    }

    /**
     * 设置上下文
     * 
     * @param calPayRollTaskContext 上下文
     */
    public void setCalPayRollTaskContext(CalPayRollTaskContext calPayRollTaskContext) {
        // Replaces the whole JSON entry; the last writer wins.
        getView().getParentView().getPageCache().put("calPayRollTaskContext",
            SerializationUtils.toJsonString(calPayRollTaskContext));
    }

    /**
     * 校验证件信息
     * 
     * @return 是否成功
     */
    protected boolean checkCert(List<CalPayRollTask> validDatas) {
        // Persons are merged into one set first, so a person in two tasks is checked once; with no
        // tasks or no persons the check passes without a call.
        if(CollectionUtils.isEmpty(validDatas)) {
            return true;
        }
        Set<Long> calPersonIdSet = new HashSet<>(16);
        for(CalPayRollTask calTask : validDatas) {
            if(CollectionUtils.isNotEmpty(calTask.getCalPersons())) {
                calPersonIdSet.addAll(calTask.getCalPersons());
            }
        }
        if(CollectionUtils.isEmpty(calPersonIdSet)) {
            return true;
        }
        // CalHelper.handlePrompts shows whatever prompts the result holds, and the unboxed success
        // flag decides whether beforeCalOperation cancels.
        Map<String, Object> result = CalHelper.checkCert(new ArrayList<>(calPersonIdSet), validDatas);
        CalHelper.handlePrompts(result, this.getView());
        return (Boolean)result.get("success");
    }

    /**
     * 异步校验证件信息
     *
     * @return 是否成功
     */
    private boolean asynCheckCert(List<CalPayRollTask> validDatas, String cacheUUID) {
        // 校验进度和结果写入当前用户的缓存
        ISWCAppCache appCache = SWCAppCache
            .get(String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        Map<String, Object> currentResult = null;
        Integer finishCheckCertCount = 0;
        for(CalPayRollTask calPayRollTask : validDatas) {
            Map<String, Object> result =
                CalHelper.checkCert(new ArrayList<>(calPayRollTask.getCalPersons()), Lists.newArrayList(calPayRollTask));
            boolean success = (Boolean)result.get("success");
            String msg = (String)result.get("msg");
            String infoType = (String)result.get("infoType");
            // Progress is cumulative: after tasks of 30 and 20 persons,
            // finish_check_cert_<cacheUUID> reads 50.
            finishCheckCertCount += calPayRollTask.getCalPersons().size();
            appCache.put(String.format(Locale.ROOT, "finish_check_cert_%s", cacheUUID), finishCheckCertCount);
            // The first failing task stops the check: its result is stored with a fail flag, and
            // the remaining tasks are not checked.
            if(!success) {
                appCache.put(String.format(Locale.ROOT, "check_cert_fail_%s", cacheUUID), "1");
                appCache.put(String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID), result);
                return false;
            } else if(SWCStringUtils.isEmpty(msg)) {
                // 无提示信息，仅在没有带提示信息的结果时记录当前结果
                if(currentResult == null || SWCStringUtils.isEmpty((String)currentResult.get("msg"))) {
                    currentResult = result;
                }
            } else {
                if(currentResult == null || SWCStringUtils.isEmpty((String)currentResult.get("msg"))) {
                    // 第一条带提示信息的结果
                    currentResult = result;
                } else {
                    // A negative compareInfoLevel result means the new result's level ranks
                    // higher, so it replaces the current one; lower-ranked prompts are dropped.
                    int compareResult = CalHelper.compareInfoLevel((String)currentResult.get("infoType"), infoType);
                    if(compareResult < 0) {
                        currentResult = result;
                    } else if(compareResult == 0) {
                        // 提示等级相等，合并这次的信息
                        List<String> currentMessageList =
                            (List<String>)currentResult.getOrDefault("messageList", new ArrayList<>(10));
                        List<String> messageList = (List<String>)result.getOrDefault("messageList", new ArrayList<>(10));
                        for(String message : messageList) {
                            if(!currentMessageList.contains(message)) {
                                currentMessageList.add(message);
                            }
                        }
                        currentResult.put("messageList", currentMessageList);
                    }
                }
            }
        }
        // 全部校验通过，此时结果为正常信息或最高等级的提示信息，记录后传递回去
        if(currentResult == null) {
            return false;
        } else {
            List<String> messageList = (List<String>)currentResult.getOrDefault("messageList", new ArrayList<>(10));
            // Messages are joined with newlines into msg: a list ["a","b"] becomes "a\nb". The
            // result is stored for the progress side to show.
            StringBuilder sb = new StringBuilder();
            for(String message : messageList) {
                if(sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(message);
            }
            currentResult.put("msg", sb.toString());
            appCache.put(String.format(Locale.ROOT, "check_cert_result_%s", cacheUUID), currentResult);
            return true;
        }
    }
}
