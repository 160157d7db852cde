/*
 * Drives the edit page of a payroll calculation task. It walks the user down a chain of dependent
 * fields: payroll group, then scene and scene version, then period, then rule version and dates.
 * Each change clears the fields below it and turns controls on or off. Save and modify each run a
 * sequence of checks, and any check can cancel the operation. Some checks open a confirm box; its
 * answer is recorded in the page cache and save is invoked again, so the second pass skips that
 * prompt. Page cache keys shared across the lifecycle are oldCalRuleV, saveContinueConfirm,
 * hasRetroConfirm and the per-page copy and first-init flags.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskSummaryService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 核算任务详情
 */
public final class CalPayrollTaskNewEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(CalPayrollTaskNewEdit.class);
    private static final String ISHANDLEPRORATION = "ishandleproration";
    /**
     * Fields locked on a brand-new record. propertyChanged opens them again step by step: a group
     * enables payrollscene, a scene version enables period, a valid period enables exratedate and
     * paydate, and setProrationCalEnable decides ishandleproration.
     */
    private static final String[] BATCH_DISABLE_FIELDS = new String[] {"payrollscene", "period", "calrulev", "exratedate",
        "paydate", ISHANDLEPRORATION};
    private static final String DEFAULT_START_DATE = "0001-01-01";
    /**
     * Callback id of the result-cover confirm raised in save; confirmCallBack matches on it to
     * delete cover data and save again.
     */
    private static final String RESULT_COVER_CALLBACK_KEY = "result_cover_callback";
    /**
     * Permission id sent to the scene picker when the page is not in modify mode; modify mode
     * sends a different literal id instead.
     */
    private static final String HRQXX0183 = "2B+PAOIVQZOE";
    // 允许编辑算税标准日期的任务状态集合
    private static final Set<String> enableTaxDateTaskstatuSet = ImmutableSetUtil.of("1", "2");

    /**
     * Hooks this plugin into the pickers of four fields. beforeF7Select has cases only for
     * payrollgroup, payrollscene and calrulev, so a period pick passes through the default branch
     * unchanged here.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // 薪资方案、薪资核算组、计算规则版本、薪资期间 注册F7
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this,
            new String[] {"payrollscene", "payrollgroup", "calrulev", "period"});
    }

    /**
     * Runs only for a new record and locks the batch fields until their parent fields are filled
     * in.
     */
    public void createNewData(final BizDataEventArgs e) {
        // 批量操作处理
        for (final String field : BATCH_DISABLE_FIELDS) {
            this.getView().setEnable(false, field);
        }
    }

    /**
     * The dirty flag is reset after the default tracker is written, so a fresh, untouched task
     * does not count as edited. Swapping these two lines would leave the form marked as changed.
     */
    @Override
    public void afterCreateNewData(final EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        setDefaultTracker();
        getModel().setDataChanged(false);
        // 初始化考勤起始期间、截止期间不可见
        this.getView().setVisible(false, "attdaterange");
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // The flag key is suffixed with the page id, so the copy reset below runs once per page.
        // Later bindings of the same page, such as after a refresh, skip it.
        final String isFirstCopy = "isFirstCopy";
        final IPageCache pageCache = this.getPageCache();
        // 复制并新增
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
            && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstCopy))) {
            // Copy branch: the caller passed iscopy and this page has not been reset yet. Values
            // tied to one period are emptied, so the copy starts without a period, rule version,
            // count or number. afterDoOperation removes iscopy after a successful save.
            getView().setEnable(false, "calrulev", "exratedate", "paydate");
            setDefaultTracker();
            IDataModel iDataModel = getModel();
            iDataModel.setValue("tasknewmethod", "1");
            // 新增方式为新增，复制来源置空
            iDataModel.setValue("tasknewtplhis", null);
            // 清空计算规则版本、期间、核算次数、编号
            iDataModel.setValue("calrulev", null);
            iDataModel.setValue("period", null);
            iDataModel.setValue("calcount", null);
            iDataModel.setValue("number", null);

            // The order of this list matters. checkFieldValid returns the position of the first
            // invalid field, or a negative value when all are valid. Only then is the
            // calc-list-view check run, given this list's size so its index carries on into
            // allOrderFieldList.
            DynamicObject dataEntity = iDataModel.getDataEntity();
            List<String> orderFieldList = Arrays.asList("payrollgroup.id", "payrollgroupv.id",
                "payrollscene.id", "payrollscenev.id", "calrule.id", "periodtype.id", "callistrule.id");
            // 表数据校验时字段存在性检查顺序
            List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
            allOrderFieldList.addAll(Arrays.asList(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
                CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()));

            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            int index = payRollTaskService.checkFieldValid(orderFieldList, dataEntity);
            if (index < 0) {
                // 计算表数据校验
                index = payRollTaskService.checkCalListViewValid(dataEntity, orderFieldList.size());
            }
            if (index >= 0) {
                // 关键字段校验不通过的处理
                if (index == 0) {
                    // Index 0 means the payroll group itself failed, so the group and org are
                    // cleared together with everything below them. Any other index, for example 2
                    // for payrollscene.id, keeps group and org and clears only the dependent
                    // fields.
                    this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev",
                        "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "org");
                } else {
                    this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype",
                        "calfrequency", "aftercal", "callistviewv");
                }
                // 表关键字段错误信息提示
                Map<String, String> fieldErrMsgWhenCopyMap = payRollTaskService.getFieldErrMsgWhenCopyMap();
                // Maps the failing position back to its key. For example, position 7 gives the
                // first calc-list-view constant, whose message is then shown to the user.
                String errFieldKey = allOrderFieldList.get(index);
                String errMsg = fieldErrMsgWhenCopyMap.get(errFieldKey);
                getView().showErrorNotification(errMsg);
            } else {
                // 关键字段校验通过
                payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this, dataEntity.getLong("periodtype.id"));
            }
            // Marks the copy reset as done for this page. The next beforeBindData then skips the
            // whole block even though iscopy may still be present.
            pageCache.put(this.getView().getPageId() + isFirstCopy, Boolean.FALSE.toString());
            // Init mode only changes whether proration can be edited. The value carried over from
            // the copied task is kept, not overwritten.
            setProrationCalEnable(true);
        }

        // 设置考勤日期控件是否可见
        setAttDaterangeVisible();

        // 仅任务类型为1时显示是否限制加入
        getView().setVisible("1".equals(getModel().getDataEntity().getString("tasktype")), "islimitadd");
        // islimitadd is visible only for task type "1" and editable only once a payroll scene is
        // chosen. For example, type "0" hides it whatever the scene.
        DynamicObject scene = getModel().getDataEntity().getDynamicObject("payrollscene");
        getView().setEnable(scene != null, "islimitadd");

        // 检查是否开启计算引擎算税,是则设置日期范围控件是否可见
        setTaxStartDateAndEndDateVisible();
    }

    /**
     * Order matters here. Modify locking comes first because it rewrites the form status.
     * clearDataChangeForFirstInit runs after the setValue calls above it, so in copy mode they do
     * not mark the form dirty. The rule version is cached last so it records the bound value.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        setViewLockableForModify();
        setFilterForPeriod();
        setPayrollYearShow();
        setTrackerFilter();
        clearDataChangeForFirstInit();
        updateSummary();

        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The status read here is not used later in this method.
        final OperationStatus status = formShowParameter.getStatus();
        initRetro();

        // 缓存当前的计算规则版本id
        cacheCurCalRuleV();
    }

    /**
     * Stores the rule version id as it was when the form was bound. Save compares it with the
     * current id to decide whether to offer updating retro tasks.
     */
    private void cacheCurCalRuleV() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        pageCache.put("oldCalRuleV", getModel().getDataEntity().getLong("calrulev.id"));
    }

    /**
     * Visibility and required-ness of the retro date and retro task type follow the stored
     * isenableretro flag. The checkbox is then locked unless the task is CREATE or UNCAL and both
     * the group version and the scene version allow retro. This method only ever disables the
     * checkbox; it never enables it.
     */
    private void initRetro() {
        //初始化数据
        DynamicObject dataEntity = getModel().getDataEntity();
        Boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        FieldEdit retroTaskType = this.getControl("retrotasktype");
        FieldEdit retroDate = this.getControl("retrodate");
        if (isEnableRetro){
            getView().setVisible(true, "retrodate", "retrotasktype");
            //设置必录
            retroTaskType.setMustInput(true);
            retroDate.setMustInput(true);
        } else {
            getView().setVisible(false, "retrodate", "retrotasktype");
            //取消必录
            retroTaskType.setMustInput(false);
            retroDate.setMustInput(false);
        }
        //是否可编辑，即前置条件是否满足
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        String taskStatus = dataEntity.getString("taskstatus");
        List<String> validStatus = Arrays.asList(CalPayrollTaskStateEnum.CREATE.getCode(),
            CalPayrollTaskStateEnum.UNCAL.getCode());
        //不满足前置条件时，是否启用回算不可修改
        if (!validStatus.contains(taskStatus) || !grpRetro || !sceneRetro) {
            getView().setEnable(false, "isenableretro");
        }
    }

    /**
     * Proration is editable only when the group version and scene give the value "1" and the task
     * is still CREATE. Nothing happens until both ids are non-zero.
     */
    private void setProrationCalEnable(boolean isInit) {
        // 薪资核算组版本、薪资方案的按比例折算值为1且任务状态为创建时，是否按比例折算可编辑
        DynamicObject data = getModel().getDataEntity();
        long payrollgroupVid = data.getLong("payrollgroupv.id");
        long payrollsceneId = data.getLong("payrollscene.id");
        if (payrollgroupVid != 0 && payrollsceneId != 0) {
            String prorationCal = PayRollTaskHelper.getProrationCalValue(payrollgroupVid, payrollsceneId);
            if ("1".equals(prorationCal)
                && SWCStringUtils.equals(data.getString("taskstatus"), CalPayrollTaskStateEnum.CREATE.getCode())) {
                getView().setEnable(true, ISHANDLEPRORATION);
            } else {
                getView().setEnable(false, ISHANDLEPRORATION);
            }
            // Called with false after a new group or scene is picked: the looked-up value, for
            // example "1", is copied into ishandleproration. Bind-time calls pass true and leave
            // the saved value alone.
            if (!isInit) {
                // 非初始化时，同步按比例折算值
                getModel().setValue(ISHANDLEPRORATION, prorationCal);
            }
        }
    }

    private void updateSummary() {
        // Delegates to the summary service, which reads this plugin's view and model to fill in
        // the task summary area.
        PayRollTaskSummaryService.createInstance().setTaskSummary(this);
    }

    /**
     * Re-entering a task that was opened with status EDIT and from=modify reapplies the per-status
     * field locks. setFieldsEditAndLock itself sets from=modify, so this route is taken after a
     * modify operation rebinds the form.
     */
    private void setViewLockableForModify() {
        // 进入核算任务修改时 变更为可编辑控件
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final OperationStatus status = formShowParameter.getStatus();
        final String from = (String)formShowParameter.getCustomParam("from");
        if (OperationStatus.EDIT.equals(status) && SWCStringUtils.equalsIgnoreCase(from, "modify")) {
            this.setFieldsEditAndLock();
            setProrationCalEnable(true);
        }
    }

    /**
     * Separate once-per-page flag (IsFirstInit) for copy mode. It clears the dirty state left by
     * the bind-time setValue calls, without touching later user edits.
     */
    private void clearDataChangeForFirstInit() {
        final String isFirstInit = "IsFirstInit";
        final IPageCache pageCache = this.getPageCache();
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")
            && !Boolean.FALSE.toString().equals(pageCache.get(this.getView().getPageId() + isFirstInit))) {
            getModel().setDataChanged(false);
            pageCache.put(this.getView().getPageId() + isFirstInit, Boolean.FALSE.toString());
        }
    }

    // 【期间】筛选
    private void setFilterForPeriod() {
        // With no period type (id 0) no filter is pushed to the period picker. Otherwise the
        // service checks the period type and narrows the period list.
        IDataModel iDataModel = getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();
        Long periodTypeId = dataEntity.getLong("periodtype.id");
        if (periodTypeId != 0) {
            PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, periodTypeId);
        }
    }

    // 设置核算次数
    private void setCalCount() {
        // A primary key of 0 means the task was never saved, so there is no stored task to compare
        // against and the count is always recomputed.
        final Long taskId = (Long)getModel().getDataEntity().getPkValue();
        DynamicObject srcTaskDyObj = null;
        if (taskId != 0) {
            srcTaskDyObj = CalPayrollTaskHelper
                .queryOriginalTaskInfoById("id,payrollgroup.id,payrollscene.id,period.id,calcount", taskId);
        }
        final PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // 之前的任务：薪资核算组&薪资方案&薪资期间
        final String srcPayRollGrpSceneAndPeriodKey = payRollTaskService.getPayRollGrpSceneAndPeriodKey(srcTaskDyObj);
        // 当前的任务：薪资核算组&薪资方案&薪资期间
        final String currPayRollGrpSceneAndPeriodKey =
            payRollTaskService.getPayRollGrpSceneAndPeriodKey(getModel().getDataEntity());
        // 薪资核算组、薪资方案、期间均未变化时，沿用原核算次数
        boolean isNeedRollBackCalCount = srcPayRollGrpSceneAndPeriodKey != null && srcTaskDyObj != null
            && srcPayRollGrpSceneAndPeriodKey.equals(currPayRollGrpSceneAndPeriodKey);
        // Example: a saved task with calcount 3 whose group, scene and period are unchanged keeps
        // 3. If any of the three differs, the service computes a new count, and "1" is used when
        // it returns null.
        if (isNeedRollBackCalCount) {
            getModel().setValue("calcount", srcTaskDyObj.get("calcount"));
        } else {
            // 否则重新计算核算次数
            final String calCount = payRollTaskService.getCalCount(getModel().getDataEntity());
            getModel().setValue("calcount", calCount == null ? "1" : calCount);
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // Only the first changed row is inspected. An empty change set ends the handler with no
        // side effects.
        final ChangeData[] changeSets = args.getChangeSet();
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }
        final String name = args.getProperty().getName();
        final Object newValue = changeSets[0].getNewValue();
        switch (name) {
            case "payrollgroup":
                final PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // Three cases for a new group. When it was cleared, every dependent field is
                // emptied and locked. When a different group is chosen, the dependents are
                // emptied, org is taken from the new group and the scene is unlocked. When the
                // same group is re-chosen, the scene is only unlocked. In every case changeRetro
                // runs afterwards.
                final Long oldPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getOldValue());
                final Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject)changeSets[0].getNewValue());
                if (newPayRollGroupId == null) {
                    // 用户手动删除：薪资核算组
                    clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "calrulev",
                        "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    getView().setEnable(false, "payrollscene", "period", "calrulev", "exratedate", "paydate");
                } else if (!newPayRollGroupId.equals(oldPayRollGroupId)) {
                    // 薪资核算组变更
                    clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "calrulev",
                        "periodtype", "period", "callistviewv", "org", "exratedate", "paydate");
                    // org is set after clearFields on purpose, because that call also empties org.
                    getModel().setValue("org", payRollTaskService
                        .getDyObjFieldId((DynamicObject)changeSets[0].getNewValue(), "org"));
                    getView().setEnable(true, "payrollscene");
                } else {
                    getView().setEnable(true, "payrollscene");
                }

                // 设置是否启用回算
                changeRetro();
                break;
            case "tasktype":
                // 切换任务类型时设置自动添加人员及是否限制加入
                adjustAutoAddPersonSwitch((String)args.getChangeSet()[0].getNewValue());
                break;
            case "payrollscenev":
                // 薪资方案版本切换时，清空或带出相关字段
                adjustCalRuleAndPeriodType((DynamicObject)changeSets[0].getNewValue());
                // 设置考勤日期可见性
                setAttDaterangeVisible();
                break;
            case "payrollscene":
                // 切换薪资方案时同步是否限制加入
                DynamicObject scene = getModel().getDataEntity().getDynamicObject("payrollscene");
                if (scene != null) {
                    getModel().setValue("islimitadd", scene.get("islimitadd"));
                }
                // 已选择薪资方案时是否限制加入才可编辑
                getView().setEnable(scene != null, "islimitadd");
                // 设置是否启用回算
                changeRetro();
                break;
            case "periodtype":
                // 薪资期间类型改变时设置核算频率
                final DynamicObject periodTypeInfo;
                // Period type null or id 0 clears the calculation frequency. Otherwise the
                // frequency id stored on the period type is copied into calfrequency.
                if ((periodTypeInfo = (DynamicObject)changeSets[0].getNewValue()) == null
                    || periodTypeInfo.getLong("id") == 0) {
                    getModel().setValue("calfrequency", null);
                } else {
                    getModel().setValue("calfrequency", periodTypeInfo.getLong("calfrequency.id"));
                }
                break;
            case "period":
                // Re-selecting the same period record is ignored, so calrulev and the period dates
                // are not wiped for nothing.
                if(checkDataUnChanged(changeSets)){
                    break;
                }
                // 期间改变。清空计算规则版本和期间相关字段
                adjustFieldAboutPeriod((DynamicObject)changeSets[0].getNewValue());
                //设置考勤日期可见
                setAttDaterangeVisible();
                // 已启用回算时重新设置回算信息
                Boolean enable = getModel().getDataEntity().getBoolean("isenableretro");
                if (enable){
                    changeRetro();
                }
                // 设置算税标准日期
                setTaxStartDateAndEndDate();
                // Tax dates are filled first and then shown or hidden. Both depend on the rule
                // version's tax setting, and the period reset above may have changed that rule
                // version.
                setTaxStartDateAndEndDateVisible();
                break;
            case "isenableretro":
                // Turning retro on goes through changeRetro, which fills in type and date from the
                // group and scene versions. Turning it off hides the two fields and empties them.
                Boolean isEnableRetro = (Boolean)changeSets[0].getNewValue();
                if (isEnableRetro) {
                    getView().setVisible(true, "retrodate", "retrotasktype");
                    changeRetro();
                } else {
                    getView().setVisible(false, "retrodate", "retrotasktype");
                    //关闭取消回算日期，回算任务类型
                    getModel().setValue("retrodate", null);
                    getModel().setValue("retrotasktype", null);
                }
                break;
            case "calrulev":
                // A new rule version can switch engine tax calculation on or off, so the tax dates
                // are refilled and their visibility is refreshed.
                setTaxStartDateAndEndDate();
                setTaxStartDateAndEndDateVisible();
                break;
            case "TAXSTARTDATE":
                // 标准起始日期，校验
                String validateMsg =
                    PayRollTaskService.createInstance().validateTaxDate((Date)newValue, null);
                showTaxDateError(validateMsg, "TAXSTARTDATE");
                break;
            case "TAXENDDATE":
                // 标准截止日期，校验
                Date startDate = this.getModel().getDataEntity().getDate("TAXSTARTDATE");
                // The end date is checked against the start date currently on the entity, so the
                // pair is validated together.
                validateMsg = PayRollTaskService.createInstance().validateTaxDate(startDate, (Date)newValue);
                showTaxDateError(validateMsg, "TAXENDDATE");
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when both the old and new values exist and have the same id. A change from
     * empty to a value, or from a value to empty, counts as a change.
     */
    private boolean checkDataUnChanged(ChangeData[] changeSets) {
        DynamicObject oldDyObj = (DynamicObject)changeSets[0].getOldValue();
        DynamicObject newDyObj = (DynamicObject)changeSets[0].getNewValue();
        // 判断F7是否选择同一条记录，即对应的id是否相同
        if (oldDyObj != null && newDyObj != null && oldDyObj.getLong("id") == newDyObj.getLong("id")) {
            return true;
        }
        return false;
    }

    /**
     * 期间改变时处理方式
     *
     * @param periodDyObj 期间信息对象
     */
    private void adjustFieldAboutPeriod(DynamicObject periodDyObj) {
        // Every period-derived value is cleared before anything else, so no stale dates survive a
        // period change. A null period or a period with id 0 then locks calrulev and the two dates
        // and stops here.
        clearFields("calrulev", "STARTDATE", "ENDDATE", "payrollyearshow", "payrolldate", "payrollyear", "payrollmonth", "exratedate", "paydate", "ATTSTARTDATE", "ATTENDDATE");
        if (periodDyObj == null || periodDyObj.getLong("id") == 0) {
            getView().setEnable(false, "calrulev", "exratedate", "paydate");
            return;
        }
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // 薪资方案版本配置了计算列表规则时，校验期间是否有效
        DynamicObject payRollSceneVDyObj;
        Long calListRuleID;
        // Only when the scene version has a calc list rule (id not 0) is the period's end date
        // checked against it. On failure the error is shown, the dependent fields are locked and
        // period is emptied again.
        if ((payRollSceneVDyObj = this.getModel().getDataEntity().getDynamicObject("payrollscenev"))
            != null && (calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0) {
            final String errMsg =
                payRollTaskService.checkCalListRuleV(calListRuleID, periodDyObj.getDate("enddate"));
            if (errMsg != null) {
                this.getView().showErrorNotification(errMsg);
                getView().setEnable(false, "calrulev", "exratedate", "paydate");
                this.clearFields("period");
                return;
            }
        }
        // 校验通过则设置：计算规则版本、起始、结束、汇率日期
        long calRuleId = getModel().getDataEntity().getLong("calrule.id");
        // The service fills the rule version and the period dates from the chosen period and the
        // current calrule.
        payRollTaskService.setDateAboutPeriodAndCalRuleV(getView(), periodDyObj, calRuleId);
        // 设置完期间 统计核算次数
        setCalCount();
        // An empty default name clears the name field instead of writing an empty string.
        final String defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(getModel().getDataEntity());
        if (defaultPayRollTaskName.length() > 0) {
            this.getModel().setValue("name", defaultPayRollTaskName);
        } else {
            this.getModel().setValue("name", null);
        }
        getView().setEnable(true, "exratedate", "paydate");
        this.getView().updateView();
    }

    /**
     * A non-empty scene version clears the fields it controls, copies its aftercal value and
     * unlocks period. An empty one also clears the group version, calrule and periodtype and locks
     * period.
     */
    private void adjustCalRuleAndPeriodType(final DynamicObject paySceneVDyObj) {
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            clearFields("calrulev", "period", "aftercal", "exratedate", "paydate", "ATTENDDATE", "ATTSTARTDATE");
            this.getModel().setValue("aftercal", paySceneVDyObj.getString("aftercal"));
            getView().setEnable(true, "period");
        } else {// paySceneV为空时，清空薪资方案版本相关字段
            clearFields("payrollgroupv", "calrule", "calrulev", "periodtype", "period", "aftercal", "callistviewv",
                "exratedate", "paydate", "ATTENDDATE", "ATTSTARTDATE");
            getView().setEnable(false, "period");
        }

        // Both branches leave rule version and dates locked. They open again only when
        // adjustFieldAboutPeriod accepts a period.
        getView().setEnable(false, "calrulev", "exratedate", "paydate");
    }

    /**
     * 切换任务类型时设置自动添加人员及是否限制加入
     */
    private void adjustAutoAddPersonSwitch(final String taskType) {
        // Example: type "0" switches auto-add on and hides islimitadd, setting it to false. Type
        // "1" switches auto-add off, shows islimitadd and copies the scene's value when a scene
        // exists. Any other type switches auto-add off and hides islimitadd as false. A null type
        // changes nothing.
        if (taskType == null) {
            return;
        }
        Boolean isCommonSwitch = "0".equals(taskType) ? true : false;
        getModel().setValue("isautoaddperson", isCommonSwitch);

        // 仅任务类型为1时显示是否限制加入
        getView().setVisible("1".equals(taskType), "islimitadd");
        DynamicObject scene = getModel().getDataEntity().getDynamicObject("payrollscene");
        // 切换任务类型 需要重置限制加入的值
        if (scene != null && "1".equals(taskType)) {
            getModel().setValue("islimitadd", scene.get("islimitadd"));
        }
        if (!"1".equals(taskType)) {
            getModel().setValue("islimitadd", Boolean.FALSE);
        }
        getView().updateView("isautoaddperson");
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        // The parameter is cast to a list picker. Each case then edits or replaces that picker
        // before it opens.
        final String fieldKey = event.getProperty().getName();
        final ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup":
                final List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                // Adds org permission filters to the group picker's own filter list, so only
                // groups in authorised orgs are listed.
                PayRollTaskService.setOrgAuthorFilter(qFilters, getCheckRightAppId("/UHMBBGZQ65X"));

                break;
            case "payrollscene":
                // The standard scene picker is always cancelled. A custom list built from the
                // group id and today's date (time stripped) is shown instead. When no group is
                // chosen, nothing opens at all.
                event.setCancel(true);
                final DynamicObject payRollGrpDyObj;
                final long payRollGrpId;
                if ((payRollGrpDyObj = (DynamicObject)this.getModel().getValue("payrollgroup")) == null
                    || (payRollGrpId = payRollGrpDyObj.getLong("id")) == 0) {
                    break;
                }
                final ListShowParameter showParameter =
                    PayRollTaskService.createInstance().getPayRollGroupEntityInfoShowParameter(payRollGrpId,
                        SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                // 修改核算任务时使用修改权限项，否则使用公用权限项
                if (SWCStringUtils
                    .equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("from"), "modify")) {
                    showParameter.setCustomParam("permissionId", "4715a0df000000ac");
                } else {
                    showParameter.setCustomParam("permissionId", HRQXX0183);
                }
                // The picker's selection returns through closedCallBack under this action id,
                // which applies the group and scene fields.
                showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                getView().showForm(showParameter);
                break;
            case "calrulev":
                // Rule versions are limited to valid versions of the current calrule. Their
                // effective window runs from the parsed start date up to the period's end date,
                // which is null when no period is chosen. Without a calrule the picker opens
                // unfiltered.
                final DynamicObject calRuleDy = (DynamicObject)this.getModel().getValue("calrule");
                if (calRuleDy != null) {
                    long calRuleId = calRuleDy.getLong("id");
                    QFilter qFilter = new QFilter("boid", "=", calRuleId);
                    qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
                    Date enddate = this.getModel().getDataEntity().getDate("period.enddate");
                    Date startdate = null;
                    try {
                        startdate = SWCDateTimeUtils.parseDate("0001-01-01");
                    } catch (ParseException e) {
                        // A parse failure is logged and turned into a business exception carrying
                        // the full stack trace, which aborts the picker.
                        log.error(e);
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }

                    param.setCustomParam("effdatestart", startdate);
                    param.setCustomParam("effdateend", enddate);

                    // 追加计算规则版本过滤条件
                    param.getListFilterParameter().getQFilters().add(qFilter);
                    log.info(
                        "CalPayrollTaskNewEdit.beforeF7Select KEY_CAL_RULEV: " + "qFilter={}, param.getCustomParams()={}",
                        qFilter.toString(), param.getCustomParams().toString());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        // The status is read once here, before any check can change the entity.
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();

        final String operateKey = formOperate.getOperateKey();

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");

        switch (operateKey) {
            case "save":

                // 开启计算引擎算税, 校验标准起始，截止日期
                if (isOpenTaxCalByCalEngine()) {
                    // With engine tax calculation on, both tax dates are validated together. A
                    // failure cancels save before any later check runs.
                    String taxDateMsg = PayRollTaskService.createInstance().validateTaxDate(
                        dataEntity.getDate("TAXSTARTDATE"), dataEntity.getDate("TAXENDDATE"));
                    if (!StringUtils.isEmpty(taxDateMsg)) {
                        getView().showErrorNotification(taxDateMsg);
                        args.setCancel(true);
                        return;
                    }
                }

                // 仅创建、待计算状态的任务继续校验
                if (!CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus)
                    && !CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
                    // Tasks not in CREATE or UNCAL leave here with save still allowed. They skip
                    // the remaining checks, the count update and every confirmation.
                    return;
                }
                // 是否继续修改，并提示结果覆盖项
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // saveContinueConfirm is set only by a Yes on the result-cover prompt. The
                // re-invoked save then skips this prompt, and this class never resets the flag.
                Boolean isContinueChange = (Boolean)pageCache.get("saveContinueConfirm", Boolean.class);
                if (!Boolean.TRUE.equals(isContinueChange) && checkResultCoverChanged()) {
                    String msg = ResManager.loadKDString("检测到调整后的计算规则版本中，存在薪酬项目被调整为不允许结果覆盖。若存在覆盖数据，系统将会清空。",
                        "CalPayrollTaskNewEdit_9", "swc-hsas-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(RESULT_COVER_CALLBACK_KEY));
                    // Save is cancelled while the confirm is open. It continues only if
                    // confirmCallBack gets Yes and invokes save again.
                    args.setCancel(true);
                    break;
                }

                // A primary key of 0 means a first save. The confirm variant depends on the entity
                // id and on whether task type is "0". A true result means a confirm was shown, so
                // this save stops and TaskConfirmEnum.confirmCallBack handles the answer.
                if (Long.valueOf(0L).equals(getModel().getDataEntity().getPkValue())) {
                    // 新增任务保存前确认
                    TaskConfirmEnum taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(),
                        "0".equals(this.getModel().getValue("tasktype")));
                    if (taskConfirmEnum != null && taskConfirmEnum.confirmBeforeSave(this)) {
                        args.setCancel(true);
                        break;
                    }
                }

                // 校验当前任务添加人员是否完成
                if (checkIsOpenAddPersonTable(args)) {
                    // The progress check has already cancelled the operation and shown the
                    // message, so only a return is needed.
                    return;
                }
                // 校验是否允许当前用户保存数据
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView().getParentView(), true)) {
                    // A true result from the permission helper blocks the save in the parent
                    // view's context.
                    args.setCancel(true);
                    return;
                }
                // 校验是否允许修改，不允许修改则直接返回
                if (checkBeforeSave(args)) {
                    // checkBeforeSave has already set the cancel flag from the result of
                    // checkAllowModified.
                    return;
                }

                // 设置核算次数
                setCalCount();
                // 设置新增任务信息
                setCreateTaskInfo();

                // For an UNCAL task the save operation gets allmodify set to "false" in its
                // options.
                if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(),
                    this.getModel().getDataEntity().getString("taskstatus"))) {
                    OperateOption operateOption = formOperate.getOption();
                    operateOption.setVariableValue("allmodify", Boolean.FALSE.toString());
                }
                // 计算规则版本变更且存在回溯计算任务时，提示是否同步更新
                Long newRule = dataEntity.getLong("calrulev.id");
                // Example: bound with rule version 100, now 200, and the task has retro tasks. A
                // confirm is shown and save is cancelled. Both answers set hasRetroConfirm and
                // save again, so this prompt appears only once per page.
                Long oldRule = (Long)pageCache.get("oldCalRuleV", Long.class);
                Boolean hasRetroConfirm = (Boolean)pageCache.get("hasRetroConfirm", Boolean.class);
                if (!Boolean.TRUE.equals(hasRetroConfirm) && newRule.compareTo(oldRule) != 0) {
                    boolean changeRetroCheck = CalPayrollTaskHelper.checkHasRetro((Long)dataEntity.getPkValue());
                    if (changeRetroCheck) {
                        String msg = ResManager.loadKDString("检测到存在回溯计算任务，是否同步更新回溯计算任务的计算规则版本？",
                            "CalPayrollTaskNewEdit_11", "swc-hsas-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("hasRetro"));
                        args.setCancel(true);
                    }
                }
                break;
            case "modify":
                // The same data and function right check as in save runs first, before any data
                // permission check.
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }

                // 判断是否有修改 薪资核算任务 权限
                if (!PayRollTaskService.checkDataPermission(getModel().getDataEntity(true).getPkValue(), "modify",
                    getCheckRightAppId("/UHMBBGZQ65X"))) {
                    // The message is built from the operation name, the entity's display name and
                    // the permission item name.
                    final String entityName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    final String permItemName = PayrollTaskHelper.getPermItemName(formOperate.getPermissionItemId());
                    String msg =
                        MessageFormat.format(ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。", "CalPayrollTaskNewEdit_10",
                            "swc-hsas-formplugin", new Object[0]), formOperate.getOperateName(), entityName, permItemName);
                    this.getView().showErrorNotification(msg);
                    args.setCancel(true);
                    break;
                }

                // Discarded tasks cannot be modified, and neither can history-import tasks (type
                // "2") below.
                if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskStatus)) {
                    getView().showTipNotification(ResManager.loadKDString("任务已废弃，无法修改。", "CalPayrollTaskNewEdit_1",
                        "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                final String taskType = dataEntity.getString("tasktype");
                if (SWCStringUtils.equals(taskType, "2")) {
                    getView().showTipNotification(ResManager.loadKDString("历史数据导入类型的核算任务不允许修改。",
                        "CalPayrollTaskNewEdit_12", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // A task still adding people cannot be modified either; the helper cancels and
                // shows the task number.
                if (checkIsOpenAddPersonTable(args)) {
                    return;
                }

                // 设置字段可编辑性
                checkBeforeModify();
                // When all checks pass, the modify operation continues and setFieldsEditAndLock
                // has applied the per-status locks.
                break;
            case "donothing_closenotice":
                // Only hides the notice panel; no data is touched.
                getView().setVisible(Boolean.FALSE, "noticeflex");
                break;
            
            default:
                break;
        }
    }

    /**
     * Asks the service whether the current rule version changes result-cover settings for this
     * task. A true result drives the result-cover confirm in save.
     */
    private boolean checkResultCoverChanged() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        long calRuleVid = dataEntity.getLong("calrulev.id");
        long calTaskId = dataEntity.getLong("id");
        return payRollTaskService.checkResultCoverChanged(calTaskId, calRuleVid);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Empty return data, for example a picker closed with no selection, is ignored.
        final Object returnDataObj = closedCallBackEvent.getReturnData();
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "hsas_payrollgrpschis":
                final ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnDataObj;
                final Object result =
                    PayRollTaskService.checkAndGetPayRollGroupInfo((Long)returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for (final String errMsg : (List<String>)result) {
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    final Map<String, Long> resultMap = (Map<String, Long>)result;
                    // A true result means the period type is invalid; the map is then not applied,
                    // so the form keeps its earlier values.
                    boolean isInValid = PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this, resultMap.get("periodtype"));
                    if (isInValid){
                        return;
                    }
                    // Each key is a model field, so every id in the map is written straight into
                    // its field.
                    resultMap.forEach((k, value) -> {
                        this.getModel().setValue(k, value);
                    });
                    // false syncs ishandleproration from the new group version and scene, not only
                    // its enablement.
                    setProrationCalEnable(false);
                    this.getView().updateView();
                    // Marks payrollscene as changed, so the field shows the change marker.
                    BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true),
                        Collections.singletonList("payrollscene"), BizChangedHelper.OperateEnum.ADD);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate)args.getSource();
        final String operateKey = formOperate.getOperateKey();

        IFormView parentView = null;
        switch (operateKey) {
            case "save":
                // 判断【保存】操作是否失败
                OperationResult operationResult = args.getOperationResult();
                // A failed save may name the field that caused it in the isSaveErrorMark option.
                // That field and its dependents are cleared so the user picks them again.
                if (operationResult != null && !operationResult.isSuccess()) {
                    OperateOption option = formOperate.getOption();
                    String variableValue = option.getVariableValue("isSaveErrorMark", "");
                    // 根据保存失败标记清空对应字段
                    updateViewByOpMark(variableValue);
                    return;
                }

                if (this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy")) {
                    // After a successful save the form is no longer a copy, so later bindings skip
                    // the copy reset in beforeBindData.
                    this.getView().getFormShowParameter().getCustomParams().remove("iscopy");
                }
                parentView = this.getView().getParentView();
                // The list page behind this form is refreshed and the refresh action is pushed to
                // it.
                if (parentView != null) {
                    parentView.invokeOperation("refresh");
                    this.getView().sendFormAction(parentView);
                }
                if (args.getOperationResult().isSuccess()) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject dataEntity = this.getModel().getDataEntity();

                    // A null key means nothing was persisted, so the auto-add and summary steps
                    // are skipped.
                    final Long taskPkId = payRollTaskService.getPkId(dataEntity.getPkValue());
                    if (taskPkId == null) {
                        return;
                    }
                    // 任务的人员添加分为自动加人和手动加人
                    if (Boolean.TRUE.equals(this.getModel().getValue("isautoaddperson"))
                        && CalPersonListHelper.validateRuleVersion(taskPkId, this.getView(), true)) {
                        // 状态是创建的才需要显示自动加人进度
                        if (CalPayrollTaskStateEnum.CREATE.getCode()
                            .equals(dataEntity.getString("taskstatus"))) {
                            // The form closes before the auto-add starts. The result is shown in
                            // the parent: an error code as an error, otherwise a progress display
                            // for the new task.
                            this.getView().close();
                            // 自动添加核算人员
                            final String errorCode = payRollTaskService.autoAddCalPerson(taskPkId);
                            if (SWCStringUtils.isNotEmpty(errorCode)) {
                                this.getView().getParentView().showErrorNotification(errorCode);
                                this.getView().sendFormAction(this.getView().getParentView());
                            } else {
                                CalPersonHelper.showAddPersonProgress(taskPkId,
                                    dataEntity.getString("name"), this.getView().getParentView(),
                                    true, false);
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                        }
                    } else {
                        // 保存成功后更新缓存信息
                        PayRollTaskSummaryService.createInstance().updateSummaryCache(this);
                        getModel().setDataChanged(false);
                        this.getView().updateView();
                    }
                }
                break;

            default:
                break;
        }
    }

    private void updateViewByOpMark(String variableValue) {
        // An empty mark means the failure was not tied to a field, so nothing is cleared.
        if (SWCStringUtils.isEmpty(variableValue)) {
            return;
        }
        switch (variableValue) {
            // Each mark clears its own field and the fields below it. For example, "period" clears
            // period, calrulev, exratedate and paydate, while "payrollgroup" clears everything and
            // also locks the scene.
            case "payrollgroup":
                this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev",
                    "calrule", "periodtype", "calfrequency", "aftercal", "callistviewv", "calcount", "org");
                getView().setEnable(false, "payrollscene");
                break;
            case "payrollscene":
                this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "calrule", "periodtype",
                    "calfrequency", "aftercal", "callistviewv", "calcount");
                break;
            case "period":
                this.clearFields("period", "calrulev", "exratedate", "paydate");
                break;
            case "calrulev":
                this.clearFields("calrulev");
                break;
            default:
                break;
        }
        getView().updateView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes matters only for the retro prompt. A cancelled result-cover
        // prompt leaves the save cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            if (RESULT_COVER_CALLBACK_KEY.equals(callBackId)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Setting the flag before invoking save makes the second pass skip the
                // result-cover prompt.
                pageCache.put("saveContinueConfirm", Boolean.TRUE);
                // 删除不允许结果覆盖项目的覆盖数据
                long calTaskId = dataEntity.getLong("id");
                ISWCAppCache appCache =
                    SWCAppCache.get(String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId));
                String cacheKey = String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId);
                List<Long> itemIdList = (List<Long>)appCache.get(cacheKey, List.class);
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                payRollTaskService.deleteItemCoverData(calTaskId, itemIdList);

                this.getView().invokeOperation("save");
            } else if ("hasRetro".equals(callBackId)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // The flag goes in before the rule version of the retro tasks is rewritten and
                // save is invoked again. This keeps the retro prompt from reopening.
                pageCache.put("hasRetroConfirm", Boolean.TRUE);
                // 修改回算任务里的计算规则版本id，重新保存
                long calRuleVId = dataEntity.getLong("calrulev.id");
                long calTaskId = dataEntity.getLong("id");
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                payRollTaskService.updateRetroTaskCalRuleV(calRuleVId, calTaskId);
                this.getView().invokeOperation("save");
            } else {
                // Callback ids not owned by this class belong to the first-save confirm raised
                // through TaskConfirmEnum.
                TaskConfirmEnum.confirmCallBack(this, callBackId);
            }
        } else {
            // 不同步更新回算任务，直接重新保存
            if ("hasRetro".equals(callBackId)) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // Cancel on the retro prompt still saves, just without updating the retro tasks'
                // rule version.
                pageCache.put("hasRetroConfirm", Boolean.TRUE);
                this.getView().invokeOperation("save");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only the listed fields keep their change markers when the form closes; every other
        // field's marker is dropped.
        super.beforeClosed(e);
        // 需要展示变更标识的字段
        List<String> allNeedShowFieldBorderList = Arrays.asList("name", "tasktype", "payrollgroup",
            "payrollscene", "period", "isautoaddperson", "tracker", "calrulev", "exratedate",
            "paydate", "calstepcfgv");
        // 变更标识中只保留上述字段
        BizChangedHelper.operateBizChangedSet(getModel().getDataEntity(true), allNeedShowFieldBorderList,
            BizChangedHelper.OperateEnum.RETAIN);
    }

    /**
     * 是否启用回算
     */
    private void changeRetro(){
        // Retro is offered only when both the group version and the scene version allow it. In
        // that case it is switched on, the task type is copied from the scene version and both
        // fields become required and visible. Otherwise retro is switched off, emptied, locked and
        // hidden.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        String retroMethod = dataEntity.getString("payrollgroupv.retrodatemethod");
        String retroTaskType = dataEntity.getString("payrollscenev.retrotasktype");
        Date grpRetroDate = dataEntity.getDate("payrollgroupv.retrodate");
        Integer prePeriodCount = dataEntity.getInt("payrollgroupv.preperiodcount");
        FieldEdit retroTaskTypeEdit = this.getControl("retrotasktype");
        FieldEdit retroDateEdit = this.getControl("retrodate");
        //都启用时进行修改，其他情况置灰
        if(grpRetro && sceneRetro){
            this.getView().setEnable(true, "isenableretro");
            //默认勾选启用回算
            this.getModel().setValue("isenableretro", true);
            //从薪资方案中取值
            this.getModel().setValue("retrotasktype", retroTaskType);
            //设置必录
            retroTaskTypeEdit.setMustInput(true);
            //回溯日期
            retroDateEdit.setMustInput(true);
            getView().setVisible(true, "retrodate", "retrotasktype");
            // 按回算日期方式设置回算日期
            if (SWCStringUtils.equals("1", retroMethod)) {
                // Method "1" takes the fixed date from the group version.
                this.getModel().setValue("retrodate", grpRetroDate);
            } else if (SWCStringUtils.equals("2", retroMethod)) {
                // 最近n个期间起始日：1、获取期间类型id，当前期间起始日
                Long periodType = dataEntity.getLong("periodtype.id");
                Date curPeriodDate = dataEntity.getDate("period.startdate");
                // 2、算日期
                if (curPeriodDate != null) {
                    // Method "2" counts back preperiodcount periods of the task's period type from
                    // the current period start. With no period start the date is cleared. Any
                    // other method leaves retrodate unchanged.
                    RetroCalService retroCalService = new RetroCalService();
                    Date retroDate = null;
                    try {
                        retroDate = retroCalService.assembleRetroDate(periodType, curPeriodDate, prePeriodCount);
                    } catch (Exception exception) {
                        log.error("assembleRetroDate error", exception);
                        // The failure is logged and rethrown as a business exception with the full
                        // trace, so the field change is aborted.
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                    }
                    this.getModel().setValue("retrodate", retroDate);
                } else {
                    this.getModel().setValue("retrodate", null);
                }
            }
        } else {
            this.getModel().setValue("isenableretro", false);
            this.getModel().setValue("retrodate", null);
            //关闭取消回算日期，回算任务类型
            this.getModel().setValue("retrotasktype", null);
            this.getView().setEnable(false, "isenableretro");
            getView().setVisible(false, "retrodate", "retrotasktype");
            //取消必录
            retroTaskTypeEdit.setMustInput(false);
            retroDateEdit.setMustInput(false);
        }

    }

    private void setDefaultTracker() {
        IDataModel model = getModel();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // The tracker field is replaced by a new collection holding only the service's default
        // tracker. Any trackers already present are dropped.
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        model.setValue("tracker", collection);
    }

    private void setTrackerFilter() {
        // The tracker picker lists only records whose enable value is "1".
        QFilter qFilter = new QFilter("enable", "=", "1");
        BasedataEdit trackerF7 = getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    /**
     * 校验当前任务是否允许修改
     */
    private boolean checkAllowModified() {
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        Long taskPkId;
        // An unsaved task (null key) is always allowed. Otherwise the service's message, if any,
        // is shown and the result is false.
        if ((taskPkId = payRollTaskService.getPkId(getModel().getDataEntity().getPkValue())) == null) {
            return true;
        }
        String errMsg = payRollTaskService.checkAllowModified(taskPkId, getModel().getDataEntity().getString("taskstatus"));
        if (errMsg != null) {
            getView().showErrorNotification(errMsg);
            return false;
        }
        return true;
    }

    private void setCreateTaskInfo() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Applied only on the first save (id 0). Values are written directly onto the entity and
        // not through model setValue.
        if (dataEntity.getLong("id") == 0) {
            dataEntity.set("tasknewmethod", "1");
            dataEntity.set("tasknewtplhis", null);
            // 任务的新增人
            dataEntity.set("tasknewperson", model.getDataEntity().get("creator.name"));
            // The calculation step configuration is set from the group version and the scene just
            // before the first save.
            CalStepHelper.setCalStepCfg(dataEntity, dataEntity.getLong("payrollgroupv.id"),
                dataEntity.getLong("payrollscene.id"));
        }
    }

    /**
     * 编辑页面设置：除掉 期间、组织、薪资方案等已选项 只有计算规则等项可以修改
     */
    private void setPartModifyPage() {
        // 不可修改的字段
        getView().setEnable(false, "ishandleproration", "payrollgroup", "description", "period", "tasktype",
            "org", "tracker", "payrollscene", "callistviewv", "isautoaddperson", "islimitadd");
        // 可修改的字段
        getView().setEnable(true, "calrulev", "exratedate", "paydate", "name", "calstepcfg", "retrodate",
            "retrotasktype");
    }

    /**
     * 设置薪资年度值,优先原始值
     */
    private void setPayrollYearShow() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        int payrollYear = dataEntity.getInt("payrollyear");
        Date lastYear = dataEntity.getDate("payrollyearshow");
        // A payrollyear of 0 leaves the field as it is. If the stored display date already falls
        // in payrollyear, it is kept. Otherwise today's date with its year replaced is used; for
        // example, payrollyear N gives today's month and day in year N.
        if (payrollYear != 0) {
            if (lastYear != null && lastYear.getYear() + 1900 == payrollYear) {
                return;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, payrollYear);
            model.setValue("payrollyearshow", calendar.getTime());
        }
    }

    /**
     * 校验任务是否正在添加核算人员
     */
    private boolean checkIsOpenAddPersonTable(BeforeDoOperationEventArgs args) {
        // Progress is looked up in the app cache under a key derived from the task id. A missing
        // entry, or status 2, lets the operation continue.
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        CalPersonAddProgressInfo progressMap =
            (CalPersonAddProgressInfo)appCache.get(CalPersonHelper.getAddPersonProgresKey((Long)getModel().getDataEntity().getPkValue()),
                CalPersonAddProgressInfo.class);
        // 正在添加核算人员时不允许操作
        if (progressMap != null && 2 != progressMap.getStatus()) {
            // Any other progress status cancels the operation and shows the task number in the
            // message. The true result tells the caller to stop.
            args.setCancel(true);
            final String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。",
                "CalPayrollTaskNewEdit_4", "swc-hsas-formplugin", new Object[0]);
            final String errorMsg =
                String.format(Locale.ROOT, format, getModel().getDataEntity().getString("number"));
            this.getView().showErrorNotification(errorMsg);
            return true;
        }
        return false;
    }

    /**
     * 保存时检查
     */
    private boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        // The cancel flag is set from the check result every time, so an allowed task ends with
        // cancel false.
        boolean notAllowModified = !checkAllowModified();
        args.setCancel(notAllowModified);
        return notAllowModified;
    }

    /**
     * 修改时检查
     */
    private void checkBeforeModify() {
        setFieldsEditAndLock();
    }

    /**
     * 每个字段可编可锁判断
     */
    private void setFieldsEditAndLock() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String taskStatus = dataEntity.getString("taskstatus");
        // 标记为修改
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The page is marked as modify mode and set to VIEW status with bill status EDIT.
        // setViewLockableForModify relies on from=modify at later bindings.
        formShowParameter.setCustomParam("from", "modify");
        formShowParameter.setStatus(OperationStatus.VIEW);
        ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);

        // CREATE tasks keep every field editable. UNCAL tasks get the partial-modify layout, where
        // the group, scene and period are locked but the rule version and dates stay editable.
        if (CalPayrollTaskStateEnum.CREATE.getCode().equals(taskStatus)
            || CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)) {
            if (SWCStringUtils.equals(CalPayrollTaskStateEnum.UNCAL.getCode(),
                this.getModel().getDataEntity().getString("taskstatus"))) {
                setPartModifyPage();
            }
            return;
        }
        // 其他状态：仅名称和计算步骤配置可修改
        this.getView().setEnable(false, "ishandleproration", "payrollgroup", "description", "period", "tasktype",
            "org", "tracker", "payrollscene", "callistviewv", "isautoaddperson", "calrulev", "exratedate",
            "paydate", "islimitadd", "retrodate", "retrotasktype");
        // Every other status leaves only the name and the calculation step configuration editable.
        this.getView().setEnable(true, "name", "calstepcfg");
    }

    private void clearFields(String... fieldNameArr) {
        for (final String fieldName : fieldNameArr) {
            // Each field is set to null through the model one at a time, in the order given.
            getModel().setValue(fieldName, null);
        }
    }

    /**
     * 设置考勤起始日期和截止日期
     */
    private void setAttDaterangeVisible() {
        //********************设置考勤起始期间截止期间可见控制********************
        // 默认为不可见
        Boolean flag = Boolean.FALSE;
        //获取薪资方案版本
        DynamicObject payRollScene = (DynamicObject)getModel().getValue("payrollscenev");
        // The attendance range follows the scene version's isenableatt flag. When it is on, the
        // range is looked up from the scene version, the task period and the version's period
        // type, and the field is required. When it is off, both dates are cleared and the field is
        // optional.
        if(!SWCObjectUtils.isEmpty(payRollScene)){
            //获取是否启用考勤
            flag = payRollScene.getBoolean("isenableatt");
        }
        //设置考勤起始截止日期控件是否可见
        this.getView().setVisible(flag, "attdaterange");
        //********************初始化考勤起始期间截止期间数据**********************
        if(flag){
            DynamicObject calTask = (DynamicObject)getModel().getDataEntity();
            PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
            DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payRollScene,calTask.getDynamicObject("period"),payRollScene.getDynamicObject("periodtype"));
            if(!SWCObjectUtils.isEmpty(calPeriodObj)){
                // Dates are copied only when the lookup returns a record; otherwise the earlier
                // attendance dates stay.
                getModel().setValue("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                getModel().setValue("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
            // 设置考勤日期为必录（若可见则必录，否则不必录）
            FieldEdit fieldEdit = (FieldEdit)this.getView().getControl("attdaterange");
            fieldEdit.setMustInput(true);
        }else{
            getModel().setValue("ATTSTARTDATE", null);
            getModel().setValue("ATTENDDATE", null);
            // 设置考勤日期为必录（若可见则必录，否则不必录）
            FieldEdit fieldEdit = (FieldEdit)this.getView().getControl("attdaterange");
            fieldEdit.setMustInput(false);
        }
    }

    private void setTaxStartDateAndEndDateVisible() {
        boolean openTaxCalByCalEngine = isOpenTaxCalByCalEngine();
        // The tax range is shown and required only when engine tax calculation is on. It is
        // editable only while the task status is in the allowed set, "1" or "2".
        getView().setVisible(openTaxCalByCalEngine, "taxdaterange","TAXSTARTDATE","TAXENDDATE");
        // 开启计算引擎算税时必录
        DateRangeEdit taxDateRange = (DateRangeEdit)this.getView().getControl("taxdaterange");
        taxDateRange.setMustInput(openTaxCalByCalEngine);
        // 控制是否可编辑
        String taskStatus = this.getModel().getDataEntity().getString("taskstatus");
        getView().setEnable(enableTaxDateTaskstatuSet.contains(taskStatus), "taxdaterange","TAXSTARTDATE","TAXENDDATE");
    }

    private void setTaxStartDateAndEndDate() {
        Date taxStartDate = null;
        Date taxEndDate = null;
        DynamicObject period = getModel().getDataEntity().getDynamicObject("period");
        // 选择期间后，计算引擎算税：标准日期赋值
        if (this.isOpenTaxCalByCalEngine() && period != null) {
            // Both tax dates are always overwritten. They take the period's tax dates when engine
            // tax is on and a period exists, and are null otherwise.
            taxStartDate = period.getDate("taxstartdate");
            taxEndDate = period.getDate("taxenddate");
        }
        getModel().setValue("TAXSTARTDATE", taxStartDate);
        getModel().setValue("TAXENDDATE", taxEndDate);
    }

    private boolean isOpenTaxCalByCalEngine() {
        DynamicObject calRulev = this.getModel().getDataEntity().getDynamicObject("calrulev");
        Boolean isOpenTaxCalByCalEngine = Boolean.FALSE;
        // Engine tax is on only when a rule version is chosen and its opentaxcal value passes the
        // tax helper's test; no rule version means off.
        if(calRulev != null && TaxCalServiceHelper.isOpenTaxCalByCalEngine(calRulev.getString("opentaxcal"))){
            isOpenTaxCalByCalEngine = Boolean.TRUE;
        }
        return isOpenTaxCalByCalEngine;
    }

    private void showTaxDateError(String msg, String taxDateKey) {
        // An empty message means the date passed validation and is left as it is.
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        getView().showErrorNotification(msg);
        // 校验失败数据置空，且不提示数据变更
        getModel().beginInit();
        getModel().setValue(taxDateKey, null);
        getModel().endInit();
    }

}
