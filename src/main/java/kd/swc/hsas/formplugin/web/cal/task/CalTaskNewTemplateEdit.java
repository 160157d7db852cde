/*
 * Drives the edit form of a payroll calculation task template. It narrows the lookups for payroll
 * group, payroll scene, message template and schedule plan, and keeps dependent fields consistent
 * when the effective date, payroll group or notify way change. It also runs manual schedule
 * execution and log viewing from toolbar operations. The notify entry grid mirrors the text field
 * notifyconfig: initEntryData rebuilds the rows from it on create, on load and after every
 * operation, and setNotifyConfig writes the rows back when a row changes. Confirm dialogs carry
 * the old value so confirmCallBack can restore it on cancel, and a page-cache flag blocks
 * operations while the effective-date prompt is open.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsas.business.task.CalTaskNewSheduleTask;
import kd.swc.hsas.common.enums.CalTaskTplMsgSceneEnum;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.schedule.SwcBizSchConfigConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <p>薪资核算任务模板新版-编辑页面
 */
public final class CalTaskNewTemplateEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {

    /**
     * Callback id for the notify-way change confirmation; the custom value it carries is the
     * notify way held before the change, used to restore it on cancel.
     */
    private static final String MODIFYNOTIFYWAY_ACTION_ID = "modifynotifyway_confirmcallback";

    private static final String ACTION_NEWSHEDULE = "newshedule";

    /**
     * Callback id for the bsed change confirmation; the custom value is the old bsed as epoch
     * milliseconds, parsed back into a Date on cancel.
     */
    private static final String ACTION_BRED_CHANGE = "action_bred_change";

    /**
     * Callback id for the manual schedule run confirmation; the custom value is the plan id read
     * from schconfig.schedule.
     */
    private static final String ACTION_MANAUL_EXCUTESCH = "action_manaul_excutesch";

    /**
     * Operation keys checked in afterDoOperation; they act only after the operation itself reports
     * success.
     */
    private static final String OP_VIEWLOG = "donothing_viewlog";

    private static final String OP_MANUAL = "donothing_manual";

    private static final String KEY_NAME_SAMPLE = "namesample";

    private static final String KEY_EXPSCENE = "expscene";

    private static final String KEY_NOTIFYOBJ = "notifyobj";

    /**
     * A row whose notify object equals this value needs no message template in isEntryDataCorrect,
     * and default rows are created with it.
     */
    private static final String NOTIFYOBJ_NOT_NOTIFY = "1";

    private static final String KEY_MSGTEMPLATE = "msgtemplate";

    /**
     * Set to "true" while the bsed confirmation is unanswered; beforeDoOperation cancels every
     * operation while it holds, and modifyBredAfterConfirm removes it.
     */
    private static final String PAGE_CACHE_MODIFY_BRED = "page_cache_modify_bred";

    /**
     * Fixed, ordered scene codes of the notify entry. The order matters: default rows are created
     * in this order, setMsgTplFilter picks the scene by the current row index, and
     * modifyNotifyWayAfterConfirm clears the template of the first KEY_SCENES.length rows.
     */
    private static final String[] KEY_SCENES = new String[] {
            CalTaskTplMsgSceneEnum.TASKTPLCALLFAIL.getCode(), CalTaskTplMsgSceneEnum.PAYROLLGROUPCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALPAYROLLSCENECALLFAIL.getCode(), CalTaskTplMsgSceneEnum.CALPERIODCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.CALPERSONRULECALLFAIL.getCode(), CalTaskTplMsgSceneEnum.CALLISTVIEWCALLFAIL.getCode(),
            CalTaskTplMsgSceneEnum.TASKNEWDATAFAIL.getCode()
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增页面
        if (isNewPage()) {
            this.getModel().setValue("chargeperson", RequestContext.get().getCurrUserId());
            this.getModel().setDataChanged(false);
            // Because the flag was just reset, initEntryData sees a clean form and resets the flag
            // again after filling the default rows.
            this.initEntryData(false);
        } else {
            this.afterLoadData(e);
        }
    }

    @Override
    public void afterLoadData(final EventObject e) {
        super.afterLoadData(e);
        // Rebuilds the notify rows from the stored notifyconfig text each time data is loaded.
        this.initEntryData(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        UpdateTabNameHelper.updateTabName(this.getView(), "name");
        // initPanel fills the notifyway combo from message channels and decides whether the scene
        // field is editable, before data is bound.
        this.initPanel();
        setNameSample();
        // 历史页面
        if (this.isHisPage()) {
            // On a history version page the organization stays read-only.
            this.getView().setEnable(false, "org");
        }
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false"); // 设置不需要补行
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 薪资核算组
        BasedataEdit payrollGrp = this.getView().getControl("payrollgrp");
        // All four lookups share this plugin as listener; beforeF7Select dispatches on the field
        // name.
        payrollGrp.addBeforeF7SelectListener(this);
        // 薪资核算场景
        BasedataEdit payrollScene = this.getView().getControl("payrollscene");
        payrollScene.addBeforeF7SelectListener(this);
        // 分录消息模板字段
        BasedataEdit msgTemplate = this.getControl("msgtemplate");
        msgTemplate.addBeforeF7SelectListener(this);
        // 调度计划
        BasedataEdit schPlan = this.getView().getControl("schconfig");
        schPlan.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "payrollgrp":
                payrollGrpF7(event);
                break;
            case "payrollscene":
                payrollSceneF7(event);
                break;
            case "msgtemplate":
                // The template list depends on the chosen channel, so the lookup is cancelled with
                // a tip until notifyway has a value.
                String notifyway = (String) this.getModel().getValue("notifyway");
                if (SWCStringUtils.isEmpty(notifyway)) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择通知方式", "CalTaskTemplatesEdit_12", "swc-hsas-formplugin"));
                    break;
                }
                setMsgTplFilter(event);
                break;
            case "schconfig":
                // 调度计划
                schPlanF7(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The confirmchange toolbar item is stopped before its operation starts if any notifying
        // row lacks a template; beforeDoOperation repeats the check for the operation itself.
        if ("confirmchange".equals(evt.getItemKey()) && !isEntryDataCorrect()) {
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 正在问生效日期的修改，先不让操作
        if ("true".equals(this.getView().getPageCache().get(PAGE_CACHE_MODIFY_BRED))) {
            args.setCancel(true);
            return;
        }
        // 分录信息的完整性校验
        if (("save".equals(operateKey) || "submit".equals(operateKey))
                || "confirmchange".equals(operateKey)) {
            // Save, submit and confirmchange all require every notifying row to have a template;
            // isEntryDataCorrect shows the tip for the first bad row.
            if (!isEntryDataCorrect()) {
                args.setCancel(true);
                return;
            }
        }
        // 新增数据保存前的确认
        TaskConfirmEnum taskConfirmEnum;
        // Only a new record (primary key 0) outside the history page is checked; when
        // confirmBeforeSave returns true the operation is cancelled here, and the answer comes
        // back through the "callback_id_before_save_common" branch of confirmCallBack.
        if (!isHisPage() && Long.valueOf(0).equals(this.getModel().getDataEntity().getPkValue())
                && (taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(), null)) != null) {
            boolean isConfirm = taskConfirmEnum.confirmBeforeSave(this);
            if (isConfirm) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // A null or failed result, and enable or disable, only refresh the entry; in every path
        // the rebuild passes true, so the refresh never leaves the form marked as changed.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess() || "enable".equals(operateKey) || "disable".equals(operateKey)) {
            // 操作失败或启用、禁用时，只重新初始化分录信息
            initEntryData(true);
            return;
        }
        if (OP_VIEWLOG.equals(operateKey)) {
            showTplLog();
        } else if (OP_MANUAL.equals(operateKey)) {
            manualExecuteSch();
        }
        initEntryData(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        switch (name) {
            case "bsed":
                // A new bsed may invalidate the payroll group, whose lookup filters on it.
                modifyBred(changeSets);
                break;
            case "payrollgrp":
                modifyPayrollGrp(changeSets);
                break;
            case "notifyway":
                modifyNotifyWayBeforeConfirm(changeSets);
                break;
            case "nameprefix":
                // Any of the three name parts changes the sample, so each recomputes it.
                setNameSample();
                break;
            case "namebody":
                setNameSample();
                break;
            case "namesuffix":
                setNameSample();
                break;
            case "notifyobj":
                // Editing a row's notify object or template re-serializes all rows into
                // notifyconfig, keeping the stored text equal to the grid.
                setNotifyConfig();
                break;
            case "msgtemplate":
                setNotifyConfig();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent event) {
        super.beforeClosed(event);
        event.setSkipNoField(true);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (callBackId) {
            case MODIFYNOTIFYWAY_ACTION_ID:
                // Cancel restores the notify way passed as custom value; the other answer clears
                // the templates.
                modifyNotifyWayAfterConfirm(result, event.getCustomVaule());
                break;
            case ACTION_BRED_CHANGE:
                modifyBredAfterConfirm(event, result);
                break;
            case ACTION_MANAUL_EXCUTESCH:
                // Only Yes starts the run; any other answer leaves the template untouched.
                if (MessageBoxResult.Yes.equals(result)) {
                    executeSchAfterConfirm(event.getCustomVaule());
                }
                break;
            case "callback_id_before_save_common":
                if (result == MessageBoxResult.Yes) {
                    // Only Yes is handed to TaskConfirmEnum.confirmCallBack with the same callback
                    // id; any other answer leaves the save cancelled.
                    TaskConfirmEnum.confirmCallBack(this, callBackId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 修改生效日期的二次确认后动作
     * 
     * @param event
     * @param result
     */
    private void modifyBredAfterConfirm(MessageBoxClosedEvent event, MessageBoxResult result) {
        // The flag is removed first, whatever the answer, so operations are allowed again.
        this.getView().getPageCache().remove(PAGE_CACHE_MODIFY_BRED);
        // Cancel puts the old bsed back inside beginInit/endInit so the restore does not reach
        // propertyChanged and reopen the prompt; the other answer keeps the new date and clears
        // group and scene.
        if (MessageBoxResult.Cancel.equals(result)) {
            String bredStr = event.getCustomVaule();
            this.getModel().beginInit();
            this.getModel().setValue("bsed", new Date(Long.parseLong(bredStr)));
            this.getModel().endInit();
            this.getView().updateView("bsed");
        } else {
            clearBred();
        }
    }

    /**
     * 清除薪资核算组和薪资核算场景
     */
    private void clearBred() {
        // Values are cleared inside init so modifyPayrollGrp is not triggered; that is why the
        // scene field is disabled explicitly at the end.
        this.getModel().beginInit();
        this.getModel().setValue("payrollgrp", null);
        this.getModel().setValue("payrollscene", null);
        this.getModel().endInit();
        this.getView().updateView("payrollgrp");
        this.getView().updateView("payrollscene");
        this.getView().setEnable(false, "payrollscene");
    }

    /**
     * 薪资核算组F7过滤
     * 
     * @param event
     */
    private void payrollGrpF7(BeforeF7SelectEvent event) {
        // Groups are filtered on firstbsed against bsed, so the lookup is refused with a tip until
        // bsed is set.
        if (SWCObjectUtils.isEmpty(this.getModel().getValue("bsed"))) {
            event.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先维护“生效日期”的值。",
                    "CalTaskTemplatesEdit_18", "swc-hsas-formplugin"));
            return;
        }
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        QFilter qFilter = buildSalaryCalGroupFilter();
        // The group list is limited by buildSalaryCalGroupFilter to the template's organization
        // and date.
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 薪资核算场景F7过滤
     * 
     * @param event
     */
    private void payrollSceneF7(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Scene candidates come from the selected group's version: hsas_payrollgrp is queried by
        // boid equal to the group id, datastatus 1 and the history-version filter, and the scene
        // ids of its payrollsceneentry rows are collected.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("boid", "=", dataEntity.getLong("payrollgrp.id"));
        filter.and("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(filter);
        String selProps = "payrollsceneentry,payrollscene.id";
        DynamicObject[] payrollGrpVs = helper.query(selProps, filter.toArray());
        Set<Long> payrollSceneIds = new HashSet<>(16);
        // Only the first returned row is read; with none, the id set stays empty and the filter is
        // built with no ids.
        if (Objects.nonNull(payrollGrpVs) && payrollGrpVs.length > 0) {
            DynamicObjectCollection dyColl = payrollGrpVs[0].getDynamicObjectCollection("payrollsceneentry");
            for (DynamicObject dyObj : dyColl) {
                long payrollSceneId = dyObj.getLong("payrollscene.id");
                payrollSceneIds.add(payrollSceneId);
            }
        }
        QFilter qFilter = new QFilter("id", "in", payrollSceneIds);
        // The collected ids are further limited to status C and enable 1.
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 调度计划F7过滤
     * 
     * @param event
     */
    private void schPlanF7(BeforeF7SelectEvent event) {
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        // Only schedule configs whose useobj is the calc-task-template constant, with status C and
        // enable 1, are offered.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("useobj", "=", SwcBizSchConfigConstants.PRE_DATA_CAL_TASK_TPL);
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 修改生效日期
     * 
     * @param changeSets
     */
    private void modifyBred(ChangeData[] changeSets) {
        // A bsed change matters only when a group is already chosen; with no group the date
        // changes without any prompt.
        if (Objects.nonNull(changeSets) && changeSets.length > 0) {
            DynamicObject payrollGrp = this.getModel().getDataEntity().getDynamicObject("payrollgrp");
            if (!SWCObjectUtils.isEmpty(payrollGrp)) {
                // 有薪资核算组时，如果修改生效日期，需要提醒核算组和场景会清空
                Date oldValue = (Date) changeSets[0].getOldValue();
                // With no previous date there is nothing to restore on cancel, so group and scene
                // are cleared at once without asking.
                if (oldValue == null) {
                    clearBred();
                    return;
                }
                this.getView().getPageCache().put(PAGE_CACHE_MODIFY_BRED, "true");
                String msg = ResManager.loadKDString("修改生效日期后，薪资核算组和薪资核算场景的值将被清空，是否继续？", "CalTaskTemplatesEdit_17",
                        "swc-hsas-formplugin");
                // The old date travels as epoch milliseconds so a cancel can rebuild the exact
                // Date.
                showConfirm(ACTION_BRED_CHANGE, msg, Long.toString(oldValue.getTime()));
            }
        }
    }

    /**
     * 调度计划手工执行
     */
    private void manualExecuteSch() {
        // The plan id comes from the chosen schedule config; an empty one shows an error and
        // nothing runs.
        String schPlanId = this.getModel().getDataEntity().getString("schconfig.schedule");
        if (!SWCStringUtils.isEmpty(schPlanId)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            // The enable state is read from the stored template, not from the form; a stored "0"
            // refuses the run with the template number in the tip.
            DynamicObject calTaskDy = helper.queryOne("enable", new QFilter[] {new QFilter("id", "=", this.getModel().getValue("id"))});
            if (Objects.nonNull(calTaskDy) && "0".equals(calTaskDy.getString("enable"))) {
                this.getView().showTipNotification(
                        String.format(Locale.ROOT, ResManager.loadKDString("%s：禁用状态不允许手工执行调度计划。", "CalTaskTemplatesEdit_11", "swc-hsas-formplugin"),
                                this.getModel().getValue("number")));
                return;
            }
            // A template with no version valid for the current date cannot be run.
            if (null == CalTaskNewTplHelper.getTplV(getModel().getDataEntity().getLong("id"))) {
                this.getView().showTipNotification(
                        String.format(Locale.ROOT, ResManager.loadKDString("%s：当前日期无可用模板版本。", "CalTaskTemplatesEdit_24", "swc-hsas-formplugin"),
                                this.getModel().getValue("number")));
                return;
            }
            String msg = ResManager.loadKDString("你正在手工执行按核算任务模板创建薪资核算任务，确定继续？", "CalTaskTemplatesEdit_25", "swc-hsas-formplugin");
            // The plan id is kept as the custom value of the confirmation; the run starts only
            // from confirmCallBack on Yes.
            showConfirm(ACTION_MANAUL_EXCUTESCH, msg, schPlanId);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("调度计划配置的调度计划为空。", "CalTaskTemplatesEdit_23", "swc-hsas-formplugin"));
        }
    }

    /**
     * 调度计划确认后执行
     * 
     * @param schPlanId
     */
    private void executeSchAfterConfirm(String schPlanId) {
        Map<String, Object> params = new HashMap<>(16);
        // The parameters mark the job as real-time and name the template id as business object;
        // executeBiz is called directly in this request, and any exception is rethrown as
        // KDBizException carrying the full stack trace.
        params.put("IS_SWC_JOB_REALTIME", "true");
        params.put("swcBizObjId", this.getModel().getDataEntity().getLong("id"));
        CalTaskNewSheduleTask calTaskNewSheduleTask = new CalTaskNewSheduleTask();
        try {
            calTaskNewSheduleTask.executeBiz(RequestContext.get(), params, this.getModel().getDataEntity().getLong("id"));
        } catch (Exception exc) {
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exc));
        }
        // The message is shown only when executeBiz returns without throwing.
        this.getView().showMessage(ResManager.loadKDString("调度作业已执行，请稍后查看核算任务创建日志。", "CalTaskTemplatesEdit_29", "swc-hsas-formplugin"));
    }

    /**
     * 查看当前模板的执行日志
     */
    private void showTplLog() {
        ListShowParameter showParameter = new ListShowParameter();
        // 可以通过该参数使列表不进行权限校验
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        // The log list receives the current template number as a one-element array in custom param
        // tplnumbers.
        showParameter.setCustomParam("tplnumbers", new String[] {this.getModel().getDataEntity().getString("number")});
        showParameter.setBillFormId("hsas_caltasknewlog");
        this.getView().showForm(showParameter);
    }

    /**
     * 构造薪资核算组过滤字段
     */
    private QFilter buildSalaryCalGroupFilter() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A group qualifies when it belongs to the template organization's masterid, has status C
        // and enable 1, and its firstbsed is on or before the template bsed; a group first
        // effective after bsed is excluded.
        QFilter qFilter = new QFilter("org", "=", dataEntity.getLong("org.masterid"));
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("firstbsed", "<=", this.getModel().getDataEntity().getDate("bsed"));
        return qFilter;
    }

    /**
     * 修改模板通知方式的提醒语
     * 
     * @param customValue
     *            修改前的值
     */
    private void modifyNotifyWayTips(String customValue) {
        String msg = ResManager.loadKDString("修改通知方式后，分录消息模板的数据将被清空，是否继续？", "CalTaskTemplatesEdit_13", "swc-hsas-formplugin");
        showConfirm(MODIFYNOTIFYWAY_ACTION_ID, msg, customValue);
    }

    /**
     * 显示二次确认
     * 
     * @param actionId
     *            二次确认回调标识
     * @param msg
     *            显示信息
     * @param customValue
     *            自定义值，在callback时可以通过event.getCustomVaule()获取
     */
    private void showConfirm(String actionId, String msg, String customValue) {
        // The listener routes the answer to this plugin's confirmCallBack under actionId; the
        // OKCancel buttons are relabelled through a map keyed by the Cancel and Yes result values,
        // which the callbacks compare against.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        // 设置按钮名称
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CalTaskTemplatesEdit_1", "swc-hsas-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "CalTaskTemplatesEdit_3", "swc-hsas-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    /*
     * 是否新增页面
     */
    private boolean isNewPage() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // Both the form id and the ADDNEW status must match; any other status goes through the
        // load path.
        return SWCStringUtils.equals(param.getFormId(), "hsas_caltasknewtpl") && param.getStatus() == OperationStatus.ADDNEW;
    }

    /**
     * 修改薪资核算组
     * 
     * @param changeSets
     */
    private void modifyPayrollGrp(ChangeData[] changeSets) {
        if (Objects.nonNull(changeSets) && changeSets.length > 0) {
            // Any change of group invalidates the scene, so it is cleared and its field is enabled
            // only when the new group is not empty.
            this.getModel().setValue("payrollscene", null);
            if (SWCObjectUtils.isEmpty(changeSets[0].getNewValue())) {
                this.getView().setEnable(false, "payrollscene");
            } else {
                this.getView().setEnable(true, "payrollscene");
            }
        }
    }

    /**
     * 通知方式修改二次确认
     * 
     * @param changeSets
     */
    private void modifyNotifyWayBeforeConfirm(ChangeData[] changeSets) {
        // 有任一分录消息模板信息的情况下，才会提醒
        if (Objects.nonNull(changeSets) && changeSets.length > 0 && Objects.nonNull(changeSets[0].getOldValue())
                && !SWCStringUtils.isEmpty((String) this.getModel().getValue("notifyconfig"))) {
            // 通知方式修改前值
            String oldValue = (String) changeSets[0].getOldValue();
            modifyNotifyWayTips(oldValue);
        }
    }

    /**
     * 通知方式修改二次确认后动作
     * 
     * @param result
     * @param customVaule
     */
    private void modifyNotifyWayAfterConfirm(MessageBoxResult result, String customVaule) {
        if (MessageBoxResult.Cancel.equals(result)) {
            IDataModel model = this.getModel();
            // The old notify way is written inside init so the restore does not reach
            // propertyChanged and prompt again.
            model.beginInit();
            model.setValue("notifyway", customVaule);
            model.endInit();
            this.getView().updateView("notifyway");
        } else {
            // notifyconfig is emptied, then the template of each row index below KEY_SCENES.length
            // is cleared; each such change goes through propertyChanged to setNotifyConfig, which
            // rewrites notifyconfig from the rows.
            this.getModel().setValue("notifyconfig", null);
            for (int i = 0; i < KEY_SCENES.length; i++) {
                this.getModel().setValue(KEY_MSGTEMPLATE, null, i);
            }
        }
    }

    /**
     * 判断是否为历史页面
     * 
     * @return boolean
     */
    private boolean isHisPage() {
        return BaseDataHisHelper.isHisPage(this.getView());
    }

    /*
     * 初始化面板
     */
    private void initPanel() {
        ComboEdit notifyWay = this.getControl("notifyway");
        // 动态将消息渠道赋给通知方式
        String selectProperties = "name,number";
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Combo items come from msg_channel rows with enable 1, using number as value and name as
        // label.
        DynamicObjectCollection msgChannels = new SWCDataServiceHelper("msg_channel").queryOriginalCollection(selectProperties, qFilter.toArray());
        ArrayList<ComboItem> data = new ArrayList<>(msgChannels.size());
        for (DynamicObject msgChannel : msgChannels) {
            // 系统通知不能选择
            if ("sysnotice".equals(msgChannel.getString("number"))) {
                // 系统通知不用于此模块
                continue;
            }
            data.add(new ComboItem(new LocaleString(msgChannel.getString("name")), msgChannel.getString("number")));
        }
        notifyWay.setComboItems(data);
        // Runs on each bind, so the scene field's state follows the loaded group.
        setPayrollSceneEnable();
        if (this.isHisPage()) {
            this.getView().setEnable(false, "number");
        }
    }

    /**
     * 设置薪资核算场景是否可用
     */
    private void setPayrollSceneEnable() {
        // Without bsed, group and scene are cleared because the group lookup needs a date; the
        // scene field is enabled only when a group remains.
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        if (SWCObjectUtils.isEmpty(bsed)) {
            this.getModel().setValue("payrollgrp", null);
            this.getModel().setValue("payrollscene", null);
        }
        Object value = this.getModel().getValue("payrollgrp");
        if (value != null) {
            this.getView().setEnable(true, "payrollscene");
        } else {
            this.getView().setEnable(false, "payrollscene");
        }
    }

    /**
     * 设置模板名称样例
     */
    private void setNameSample() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String namePrefix = dataEntity.getString("nameprefix");
        String nameBody = dataEntity.getString("namebody");
        String nameSuffix = dataEntity.getString("namesuffix");
        // All three parts must be set; otherwise the sample keeps whatever value it held before.
        if (SWCObjectUtils.isEmpty(namePrefix) || SWCObjectUtils.isEmpty(nameBody) || SWCObjectUtils.isEmpty(nameSuffix)) {
            return;
        }
        // 薪资核算组的名称，薪资核算组可能为空
        String payrollGrpName = dataEntity.getString("payrollgrp.name");
        if (SWCObjectUtils.isEmpty(payrollGrpName)) {
            payrollGrpName = ResManager.loadKDString("薪资核算组名称", "CalTaskTemplatesEdit_27", "swc-hsas-formplugin");
        }
        // 薪资核算场景的名称，可能为空
        String payrollSceneName = dataEntity.getString("payrollscene.name");
        if (SWCObjectUtils.isEmpty(payrollSceneName)) {
            payrollSceneName = ResManager.loadKDString("薪资核算场景名称", "CalTaskTemplatesEdit_26", "swc-hsas-formplugin");
        }
        // 薪资计算规则，可能为空
        String calRuleName = dataEntity.getString("payrollscene.calrule.name");
        if (SWCObjectUtils.isEmpty(calRuleName)) {
            calRuleName = ResManager.loadKDString("计算规则名称", "CalTaskTemplatesEdit_22", "swc-hsas-formplugin");
        }
        String periodName = ResManager.loadKDString("（期间名称）", "CalTaskNewTplNameCfgPlugin_7", "swc-hsas-formplugin");
        // nameBody picks the middle: A has none, B the calc rule, C the group, D the scene; any
        // other value leaves the sample. Example: prefix "P", body "C", suffix "S" and no group
        // gives P, the group placeholder, the period placeholder, then S.
        switch (nameBody) {
            // @formatter:off
            case "A":
                this.getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + periodName + nameSuffix);
                break;
            case "B":
                this.getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + calRuleName + periodName + nameSuffix);
                break;
            case "C":
                this.getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + payrollGrpName + periodName + nameSuffix);
                break;
            case "D":
                this.getView().getModel().setValue(KEY_NAME_SAMPLE, namePrefix + payrollSceneName + periodName + nameSuffix);
                break;
            // @formatter:on
            default:
                break;
        }
    }

    /**
     * @Description : 初始化分录信息
     * @param isAfterDoOp
     *            是否在afterDoOperation后调用
     */
    private void initEntryData(boolean isAfterDoOp) {
        // The dirty flag is read before rebuilding, because deleting and re-adding rows changes
        // it.
        boolean dataChanged = this.getModel().getDataChanged();
        String notifyCfgStr = this.getModel().getDataEntity().getString("notifyconfig");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 分录清空后，再重新赋值
        model.deleteEntryData("entryentity");
        TableValueSetter setter = new TableValueSetter();
        setter.addField(KEY_EXPSCENE, new Object[0]);
        setter.addField(KEY_NOTIFYOBJ, new Object[0]);
        setter.addField(KEY_MSGTEMPLATE, new Object[0]);
        // 为空时，自己填充分录实体数据
        if (SWCObjectUtils.isEmpty(notifyCfgStr)) {
            // With no stored text, one row per KEY_SCENES entry is created with notify object "1"
            // and no template, in that order, and the rows are then serialized into notifyconfig.
            for (String scene : KEY_SCENES) {
                setter.addRow(new Object[] {scene, String.valueOf(1), null});
            }
            // 批量新增分录会引起数据修改状态变化，末尾按需重置
            model.batchCreateNewEntryRow("entryentity", setter);
            setNotifyConfig();
        } else {
            // 不为空时，用存储值填充实体数据
            List<Map<String, String>> dataList = new ArrayList<>(10);
            try {
                // Stored text is a JSON list of maps keyed expscene, notifyobj and msgtemplate
                // (the template id); rows are added in stored order, and a parse failure is
                // rethrown as KDBizException.
                dataList = (List<Map<String, String>>) SerializationUtils.fromJsonString(notifyCfgStr, List.class);
            } catch (Exception exc) {
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exc));
            }
            for (Map<String, String> rowMap : dataList) {
                String scene = rowMap.get(KEY_EXPSCENE);
                String notifyObj = rowMap.get(KEY_NOTIFYOBJ);
                String msgTemplate = rowMap.get(KEY_MSGTEMPLATE);
                setter.addRow(new Object[] {scene, notifyObj, msgTemplate});
            }
            model.batchCreateNewEntryRow("entryentity", setter);
        }
        // 原本未修改或操作后的刷新时，分录初始化不记为数据已修改
        if (!dataChanged || isAfterDoOp) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 消息模板字段的过滤值设置
     * 
     * @param event
     */
    private void setMsgTplFilter(BeforeF7SelectEvent event) {
        QFilter qFilter = new QFilter("msgentity.number", "=", "hsas_caltasknewtpl");
        qFilter.and("msgtype", "=", "message");
        qFilter.and("msgchannel", "=", this.getModel().getDataEntity().getString("notifyway"));
        // The scene is chosen by row position: the third row uses KEY_SCENES[2], prefixed with
        // "hsas_" to match msgscene, so row order must follow KEY_SCENES.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        qFilter.and("msgscene", "=", "hsas_".concat(KEY_SCENES[entryCurrentRowIndex]));
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        param.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 设置分录信息到消息模板存储字段
     */
    private void setNotifyConfig() {
        // Writes through setValue, so notifyconfig always holds the whole grid, not only the
        // edited row.
        this.getModel().setValue("notifyconfig", SerializationUtils.toJsonString(this.getResultList()));
    }

    /**
     * 获取填写的分录数据
     * 
     * @return 分录结果
     */
    private List<Map<String, String>> getResultList() {
        // Each row becomes a map of expscene, notifyobj and the template id as strings, the same
        // keys initEntryData reads back.
        List<Map<String, String>> resultList = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            Map<String, String> rowMap = new HashMap<>(16);
            rowMap.put(KEY_EXPSCENE, entity.getString(KEY_EXPSCENE));
            rowMap.put(KEY_NOTIFYOBJ, entity.getString(KEY_NOTIFYOBJ));
            rowMap.put(KEY_MSGTEMPLATE, entity.getString("msgtemplate.id"));
            resultList.add(rowMap);
        }
        return resultList;
    }

    /**
     * 检查分录数据的正确性
     * 
     * @return boolean 检查结果 true为没有问题
     */
    private boolean isEntryDataCorrect() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The row number in the tip is 1-based; the first row with another notify object than "1"
        // and no template stops the check, e.g. the third row gives "row 3".
        int index = 1;
        for (DynamicObject entry : entryEntity) {
            String notifyObjStr = entry.getString(KEY_NOTIFYOBJ);
            DynamicObject msgTpl = entry.getDynamicObject(KEY_MSGTEMPLATE);
            if (!NOTIFYOBJ_NOT_NOTIFY.equals(notifyObjStr) && SWCObjectUtils.isEmpty(msgTpl)) {
                this.getView().showTipNotification(
                        String.format(Locale.ROOT, ResManager.loadKDString("单据体第%s行：指定通知对象时，必须选择对应的消息模板。", "CalTaskTemplatesEdit_28", "swc-hsas-formplugin"), index));
                return false;
            }
            index++;
        }
        return true;
    }
}
