/*
 * Drives a child dialog that quickly creates a payroll calculation task. Field edits cascade down
 * a chain: choosing the payroll group enables the payroll scene field. The scene's custom picker
 * (opened in beforeF7Select and answered in closedCallBack) fills the scene and version fields,
 * which enables period. Choosing a period resolves the calc rule version and a default task name,
 * and changeRetro re-derives the retro fields after each of these steps. On save,
 * beforeDoOperation runs name, permission, confirmation and attendance checks, then
 * afterDoOperation hands off to updatePayrollTask, which creates the task, updates the parent page
 * and either auto-adds persons or refreshes the person list. Closing is guarded by an
 * unsaved-changes confirm that confirmCallBack resolves.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.payrolltask.service.TaskConfirmEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select receives the F7 events registered in
 * registerListener for payrollgroup, payrollscene and period; period has no branch of its own
 * there, so its picker opens without changes from this class.
 */
public final class CalAutoCreatePayrollTaskEditPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Operation key matched in both beforeDoOperation and afterDoOperation, and also used as the
     * operation key of every op log written in updatePayrollTask.
     */
    private static final String OP_SAVE = "donothing_ok";  //保存按钮
    private static final String BTN_CLOSE = "donothing_close";  //关闭按钮
    private static final String BTN_OK = "btnok"; //确定按钮
    /**
     * Permission item string used for the payrollgroup data rule and as the permissionId custom
     * parameter of the scene picker; beforeDoOperation checks the same literal string.
     */
    private static final String HRQXX0182 = "2B+P=Q5GPS2Z";

    private static Log log = LogFactory.getLog(CalAutoCreatePayrollTaskEditPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The form opens only as a child page; afterCreateNewData and the save path both read
        // getParentView, so an open without a parent page id is cancelled.
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);  // 禁止直接打开单据详情页
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // The base registration runs first, then the OK button click and the three F7 listeners
        // are attached to this plugin.
        super.registerListener(eventObject);
        // 按钮注册事件监听
        addClickListeners(BTN_OK);
        // F7字段添加事件监听
        SWCPayRollSceneService.createInstance().multiSetBeforeF7SelectListener(this,
            new String[]{"payrollgroup", "payrollscene", "period"});
    }

    /**
     * Scene and period start disabled; the payrollgroup and payrollscenev branches of
     * propertyChanged are what enable them again, one after the other.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 薪资方案和核算期间需选择薪资核算组织后才能设值
        this.getView().setEnable(Boolean.FALSE, "payrollscene", "period");
    }

    /**
     * Runs after the new record exists, so the tracker default and filter apply to the live model;
     * the changed flag is reset so these defaults alone do not trigger the unsaved-changes confirm
     * on close.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认数据操作人
        setDefaultTracker();
        // 数据操作人基础资料F7设置过滤条件
        setTrackerFilter();
        //新增单据时需要设置单据的改变状态
        this.getModel().setDataChanged(false);

        // 从算薪平台进入时，带出父页面的薪资核算组织并开放薪资方案
        String calPlatform = (String) this.getView().getFormShowParameter().getCustomParam("calplatformflag");
        // A non-empty calplatformflag marks an open from the calc platform; the group is then read
        // from the grandparent view (the parent's parent), and only the scene field is enabled,
        // period stays locked.
        if (!StringUtils.isEmpty(calPlatform)) {
            IFormView parentView = this.getView().getParentView().getParentView();
            if (parentView != null) {
                DynamicObject params = parentView.getModel().getDataEntity();
                this.getModel().setValue("payrollgroup", params.getLong("payrollgroup.id"));
                this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
            }
        }
        // Runs last so it sees isenableretro and the group and scene version flags after the
        // defaults above; the checkbox is disabled when either version flag is false.
        initRetro();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        ChangeData[] changeSets = args.getChangeSet();
        // Every branch below reads changeSets[0], so an event with no change rows is ignored.
        if (SWCArrayUtils.isEmpty(changeSets)) {
            return;
        }

        String name = args.getProperty().getName();
        switch (name) {
            case "payrollgroup":
                // 新旧薪资核算组织
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // getFieldPkId turns the new group object into its id; null means the group was
                // cleared.
                Long newPayRollGroupId = payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getNewValue());

                if (newPayRollGroupId == null) {
                    // 清空薪资方案、核算期间、计算规则相关字段
                    this.clearFields("payrollscene", "payrollscenev", "payrollgroupv", "period", "calrulev");
                    // F7字段-是否可编辑 - 判定每次是否需要改变
                    this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene"});
                    this.getView().setEnable(Boolean.FALSE, new String[]{"period"});
                } else {
                    // Only a switch to a different group clears the scene, versions, period and
                    // rule version; re-selecting the same group keeps them and just enables the
                    // scene field.
                    if (!newPayRollGroupId.equals(payRollTaskService.getFieldPkId((DynamicObject) changeSets[0].getOldValue()))) {
                        this.clearFields("payrollscene", "payrollscenev", "payrollgroupv", "period", "calrulev");
                        this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"payrollscene"});
                    }
                }
                // Runs for every group change, including clearing, so the retro fields follow
                // whatever group and scene versions remain on the model.
                changeRetro();
                break;
            case "tasktype":
                // tasktype "0" turns the auto-add-person switch on; any other value, including
                // null, turns it off.
                this.adjustAutoAddPersonSwitch((String) changeSets[0].getNewValue());
                break;
            case "payrollscenev":
                // Clears or unlocks period depending on whether a scene version is present, then
                // recomputes retro from the new scene version.
                this.adjustCalRuleAndPeriod((DynamicObject) changeSets[0].getNewValue());
                changeRetro();
                break;
            case "period":
                this.adjustCalRuleVersion((DynamicObject) changeSets[0].getNewValue());

                // A period change recomputes retro only when retro is already ticked, because the
                // derived retro date under method "2" depends on the period start date.
                Boolean enable = this.getModel().getDataEntity().getBoolean("isenableretro");
                if (enable) {
                    changeRetro();
                }
                break;
            case "isenableretro":
                // Ticking shows and fills the retro date and task type through changeRetro;
                // unticking hides and empties them so no stale values are saved with the task.
                Boolean isEnableRetro = (Boolean) changeSets[0].getNewValue();
                if(isEnableRetro){
                    this.getView().setVisible(Boolean.TRUE,"retrodate","retrotasktype");
                    changeRetro();
                }else {
                    this.getView().setVisible(Boolean.FALSE,"retrodate","retrotasktype");
                    this.getModel().setValue("retrodate", null);
                    this.getModel().setValue("retrotasktype", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 切换薪资方案版本时，清空核算期间和计算规则，并调整核算期间的可编辑状态。
     *
     * @param paySceneVDyObj 薪资方案版本数据
     */
    private void adjustCalRuleAndPeriod(DynamicObject paySceneVDyObj) {
        // A present scene version opens period for a fresh choice; an empty one means the scene
        // was cleared, so every field derived from it, including payrollgroupv and callistviewv,
        // is emptied and period is locked.
        if (!SWCObjectUtils.isEmpty(paySceneVDyObj)) {
            // 清空计算规则和核算期间
            this.clearFields("period", "calrulev");
            // 核算期间可编辑标识
            this.getView().setEnable(Boolean.TRUE, new String[]{"period"});
        } else {
            // 清空薪资方案相关字段
            this.clearFields("payrollgroupv","payrollscene", "period",
                    "calrulev", "callistviewv");
            this.getView().setEnable(Boolean.FALSE, new String[]{"period"});
        }
    }

    /**
     * 根据核算期间调整计算规则版本
     *
     * @param periodDyObj 核算期间
     */
    private void adjustCalRuleVersion(DynamicObject periodDyObj) {
        // A null period or one whose id is 0 counts as no period, and both rule version and period
        // are cleared.
        if (periodDyObj == null || periodDyObj.getLong("id") == 0) {
            clearFields("calrulev", "period");
            return;
        }
        // 获取薪资方案
        DynamicObject payRollSceneVDyObj = this.getModel().getDataEntity().getDynamicObject("payrollscenev");
        // Without a scene version there is no calc rule to resolve, so the chosen period is
        // rejected the same way.
        if (payRollSceneVDyObj == null) {
            clearFields("calrulev", "period");
            return;
        }
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // 核算期间结束日期，也即规则的生效日期
        Date endDate = periodDyObj.getDate("enddate");
        Long calListRuleID;
        // 获取薪资方案对应薪资项目序列id
        if ((calListRuleID = payRollSceneVDyObj.getLong("callistrule.id")) != 0) {
            String errMsg = payRollTaskService.checkCalListRuleV(calListRuleID, endDate);
            if (errMsg != null) {
                this.getView().showErrorNotification(errMsg);
                this.clearFields("calrulev", "period");
                return;
            }
        }

        // The chained condition below succeeds only when the scene version has a calc rule,
        // queryCalRuleVersionArr returns at least one version effective by endDate, and the first
        // element has a non-zero id; only element 0 is used, and any failure falls through to the
        // tip and clears period and rule version.
        Long calRuleId,calRuleVId;
        DynamicObject[] calRuleVersionArr;
        // 获取薪资方案下对应计算规则的生效版本
        if ((calRuleId = payRollSceneVDyObj.getLong("calrule.id")) != 0
                && (calRuleVersionArr = PayrollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate)) != null
                && calRuleVersionArr.length != 0
                && (calRuleVId = calRuleVersionArr[0].getLong("id")) != 0) {
            IDataModel model = this.getModel();
            // calrulev is set first so the data entity passed to getCalPayRollTaskDefaultName
            // already holds the new rule version.
            model.setValue("calrulev", calRuleVId);
            // 获取默认的任务名称
            String defaultPayRollTaskName = payRollTaskService.getCalPayRollTaskDefaultName(this.getModel().getDataEntity());
            // 默认任务名称不为空
            if (defaultPayRollTaskName.length() > 0) {
                // An empty default name clears name instead of keeping a name built for an earlier
                // period.
                this.getModel().setValue("name", defaultPayRollTaskName);
            } else {
                this.getModel().setValue("name", null);
            }
            // 校验薪资核算组织版本
            payRollTaskService.verifyPayrollGrpV(getView(), endDate);
            // Returning here skips the tip below, which is reached only when no usable rule
            // version was found.
            return;
        }
        // 计算规则在期间结束日期前不存在已生效的版本
        this.getView().showTipNotification(ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。", "CalAutoCreatePayrollTaskEditPlugin_0", "swc-hsas-formplugin", new Object[0]));
        this.clearFields("calrulev", "period");
    }

    private void adjustAutoAddPersonSwitch(String newValue){
        // Example: newValue "0" gives true, while "1" or null gives false.
        Boolean isCommonSwitch = "0".equals(newValue);
        boolean preAutoAddPerson = getModel().getDataEntity(true).getBoolean("isautoaddperson");
        // The switch is written only when it differs from the current value; updateView runs in
        // both cases so the control shows the model value.
        if (!isCommonSwitch.equals(preAutoAddPerson)) {
            getModel().setValue("isautoaddperson", isCommonSwitch);
        }
        this.getView().updateView("isautoaddperson");
    }

    /**
     * 设置默认的数据操作人
     */
    private void setDefaultTracker() {
        // tracker takes a collection, so the single default tracker is wrapped in a one-element
        // collection.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.add(PayRollTaskHelper.queryDefaultTracker());
        this.getModel().setValue("tracker", collection);
    }

    /**
     * 设置数据操作人的过滤条件
     */
    private void setTrackerFilter() {
        // Only records whose enable value is "1" are offered in the tracker F7.
        QFilter qFilter = new QFilter("enable", "=", "1");
        BasedataEdit trackerF7 = (BasedataEdit)this.getControl("tracker");
        trackerF7.setQFilter(qFilter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
        switch (fieldKey) {
            case "payrollgroup":  // 薪资核算组织过滤
                // Filters are appended to the list filter parameter of the picker about to open,
                // so they narrow this selection only.
                List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
                QFilter dataRuleForBdPropFilter =
                    SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                    checkRightAppId, "hsas_calpayrolltask", "payrollgroup", HRQXX0182);
                // A null data rule adds no rule filter; the org authorisation filter from
                // setOrgAuthorFilter is appended either way.
                if (dataRuleForBdPropFilter != null) {
                    qFilters.add(dataRuleForBdPropFilter);
                }
                PayRollTaskService.setOrgAuthorFilter(qFilters, checkRightAppId);
                break;
            case "payrollscene":  // 薪资方案选择下拉框
                // 取消事件
                event.setCancel(true);
                DynamicObject payRollGrpDyObj;
                long payRollGrpId = 0;
                // A missing group and a group with id 0 are treated alike: the scene field is
                // locked and emptied.
                if ((payRollGrpDyObj = (DynamicObject)getModel().getValue("payrollgroup")) == null || (payRollGrpId = payRollGrpDyObj.getLong("id")) == 0) {
                    // 取消可编辑属性
                    this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene"});
                    // 清除界面 薪资方案 值
                    this.getModel().setValue("payrollscene",null);
                    return;
                }
                // 获取面板参数
                ListShowParameter showParameter = PayRollTaskService.createInstance()
                    .getPayRollGroupEntityInfoShowParameter(payRollGrpId, SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                // 单独添加权限字段
                showParameter.setCustomParam("permissionId", HRQXX0182);
                // 注册返回的 CloseCallBack 监听
                showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                // The list is built for the chosen group as of today with the time part stripped
                // by getDateWithoutMinTs; closedCallBack matches the action id
                // hsas_payrollgrpschis to handle the returned selection.
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Closing the picker without a selection returns empty data and leaves the form unchanged.
        if (SWCObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                // 获取选中的行
                ListSelectedRowCollection returnDataList = (ListSelectedRowCollection)returnDataObj;
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                // Only the first selected row is used; the service answers with either a List of
                // error messages or a Map from field keys to ids.
                Object result = PayRollTaskService.checkAndGetPayRollGroupInfo((Long)returnDataList.get(0).getPrimaryKeyValue());
                if (result instanceof List) {
                    for(String errMsg : (List<String>)result){
                        this.getView().showErrorNotification(errMsg);
                    }
                } else if (result instanceof Map) {
                    Map<String, Long> resultMap = (Map<String, Long>)result;
                    // This plugin and the returned period type are passed to
                    // checkPeriodTypeInfoAndSetFilterForPeriod; a true result returns before any
                    // field is written and also skips changeRetro.
                    boolean isInValid = payRollTaskService.checkPeriodTypeInfoAndSetFilterForPeriod(this,resultMap.get("periodtype"));
                    if (isInValid) {
                        return;
                    }
                    // Of the returned map only these four keys are written to the model; other
                    // entries such as periodtype are only read by the check above.
                    List<String> needStoreFieldArr = Arrays.asList("payrollscene", "payrollscenev", "payrollgroupv", "callistviewv");
                    for(Map.Entry<String, Long> entry : resultMap.entrySet()){
                        if (!needStoreFieldArr.contains(entry.getKey())){
                            continue;
                        }
                        this.getModel().setValue(entry.getKey(),entry.getValue());
                    }
                    this.getView().updateView();
                }

                // Runs after the error-list branch as well, so retro is recomputed from whatever
                // versions are on the model at that point.
                changeRetro();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_SAVE:
                String taskName = this.getModel().getDataEntity().getString("name");
                // A null name skips the uniqueness check. When the name already exists the save is
                // cancelled; the field tip and message are shown and the method returns only when
                // checkFieldsMustInput gives a non-empty map, otherwise the checks below still run
                // on the cancelled save.
                if (taskName != null && PayRollTaskHelper.queryCount(taskName) > 0) {
                    // 取消事件
                    args.setCancel(true);
                    // 返回提示信息
                    Map<String, Object> resultMap = PayRollTaskService.checkFieldsMustInput(taskName);
                    if (!resultMap.isEmpty()) {
                        this.getView().showFieldTip((FieldTip)resultMap.get("FieldTip"));
                        this.getView().showTipNotification((String)resultMap.get("errMsg"));
                        return;
                    }
                }

                // 父页面的业务数据校验操作，若发生权限变化，则提示并取消
                if (SWCPermissionServiceHelper.checkCancelDataAndFunctionRight(this.getView().getParentView(), true)) {
                    args.setCancel(true);
                    return;
                }

                // 校验逻辑
                boolean hasViewPermssion = SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"),"hsas_calpayrolltask", "2B+P=Q5GPS2Z");
                if (!hasViewPermssion) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无薪资核算任务的快速创建权限。","CalAutoCreatePayrollTaskEditPlugin_7", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The confirmation set is looked up by entity id and whether tasktype is "0"; null
                // means no extra confirmation. A true result from confirmBeforeSave cancels, and
                // callback ids other than continue_close are later routed to
                // TaskConfirmEnum.confirmCallBack.
                TaskConfirmEnum taskConfirmEnum = TaskConfirmEnum.getInstance(this.getView().getEntityId(), "0".equals(this.getModel().getValue("tasktype")));
                if (taskConfirmEnum != null) {
                    boolean cancel = taskConfirmEnum.confirmBeforeSave(this);
                    if (cancel) {
                        args.setCancel(true);
                        return;
                    }
                }


                DynamicObject srcTaskInfoDyObj = this.getModel().getDataEntity();
                DynamicObject payrollSceneVInfo = srcTaskInfoDyObj.getDynamicObject("payrollscenev");
                // Attendance dates are checked only when the scene version enables attendance; an
                // empty range from getAttDateRange, built from the scene version, period and the
                // version's period type, blocks the save.
                if (payrollSceneVInfo.getBoolean("isenableatt")) {
                    // 校验考勤日期生成
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo,
                        srcTaskInfoDyObj.getDynamicObject("period"), payrollSceneVInfo.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(calPeriodObj)) {
                        this.getView().showErrorNotification(
                            ResManager.loadKDString("当前薪资期间无可用的“上个期间”或“上上个期间”，考勤起止日期生成失败。", "CalAutoCreatePayrollTaskEditPlugin_8",
                                "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }

                break;
            case BTN_CLOSE:
                // 关闭前检查是否有未保存的更改
                ConfirmCallBackListener listener = new ConfirmCallBackListener("continue_close", this);
                IDataModel dataModel = this.getModel();
                String changeDesc = null;
                List<String> allNeedShowFieldBorderList = Arrays.asList("name", "tasktype", "payrollgroup", "payrollscene", "period", "isautoaddperson", "tracker", "description");
                // The data entity is run through operateBizChangedSet with this field list and
                // RETAIN before the changed check; a change description is requested only when
                // getDataChanged is true, and an empty description closes without asking.
                BizChangedHelper.operateBizChangedSet(dataModel.getDataEntity(true), allNeedShowFieldBorderList, BizChangedHelper.OperateEnum.RETAIN);
                if (dataModel.getDataChanged()) {
                    changeDesc = dataModel.getChangeDesc();
                }
                if (SWCStringUtils.isNotEmpty(changeDesc)) {
                    String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "CalAutoCreatePayrollTaskEditPlugin_2", "swc-hsas-formplugin", new Object[0]) + "\r\n" + ResManager.loadKDString("请保存，否则将丢失这些更改。", "CalAutoCreatePayrollTaskEditPlugin_3", "swc-hsas-formplugin", new Object[0]);
                    // The regex matches the literal backslash-r backslash-n text, turning escaped
                    // sequences in the loaded resource strings into real line breaks.
                    msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                    this.getView().showConfirm(msg, changeDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save, listener);
                } else {
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        switch(formOperate.getOperateKey()){
            case OP_SAVE:
                // Called after every save operation, successful or not; updatePayrollTask writes
                // the op log for both outcomes itself.
                updatePayrollTask(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer is acted on; any other answer leaves the form open.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if ("continue_close".equals(messageBoxClosedEvent.getCallBackId())) {
                // This dialog closes first, then the page that opened it.
                this.getView().close();
                this.getView().getParentView().close();
            } else {
                TaskConfirmEnum.confirmCallBack(this,messageBoxClosedEvent.getCallBackId());
            }
        }
    }

    /**
     * Sets the first state of the retro fields when a new record is created, before any group or
     * scene is chosen.
     */
    private void initRetro() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        FieldEdit retroTaskType = (FieldEdit) this.getControl("retrotasktype");
        FieldEdit retroDate = (FieldEdit) this.getControl("retrodate");
        // Visibility and must-input of retro date and task type are kept in step with the
        // isenableretro checkbox.
        if(isEnableRetro){
            this.getView().setVisible(Boolean.TRUE,"retrodate","retrotasktype");
            retroTaskType.setMustInput(true);
            retroDate.setMustInput(true);
        }else {
            this.getView().setVisible(Boolean.FALSE,"retrodate","retrotasktype");
            retroTaskType.setMustInput(false);
            retroDate.setMustInput(false);
        }
        //未启用回溯禁用勾选框
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        // The checkbox is only ever disabled here; changeRetro enables it once both the group and
        // the scene version allow retro.
        if(!grpRetro || !sceneRetro) {
            this.getView().setEnable(Boolean.FALSE,"isenableretro");
        }
    }

    /**
     * Recomputes all retro fields from the currently chosen group and scene versions; called after
     * group, scene version, period, picker return and checkbox changes.
     */
    private void changeRetro(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean grpRetro = dataEntity.getBoolean("payrollgroupv.isenableretro");
        boolean sceneRetro = dataEntity.getBoolean("payrollscenev.isenableretro");
        String retroMethod = dataEntity.getString("payrollgroupv.retrodatemethod");
        Date grpRetroDate = dataEntity.getDate("payrollgroupv.retrodate");
        String retroTaskType = dataEntity.getString("payrollscenev.retrotasktype");
        Integer prePeriodCount = dataEntity.getInt("payrollgroupv.preperiodcount");
        FieldEdit retroTaskTypeEdit = (FieldEdit) this.getControl("retrotasktype");
        FieldEdit retroDateEdit = (FieldEdit) this.getControl("retrodate");

        // Retro applies only when both versions enable it; the checkbox is then forced on, the
        // task type copied from the scene version and the date set by the group version's method.
        if(grpRetro && sceneRetro) {
            retroTaskTypeEdit.setMustInput(true);
            retroDateEdit.setMustInput(true);
            //启用回溯勾选框可填
            this.getView().setEnable(Boolean.TRUE,"isenableretro");
            this.getModel().setValue("isenableretro", Boolean.TRUE);
            this.getView().updateView("isenableretro");
            //回溯日期可编辑
            this.getView().setVisible(Boolean.TRUE, "retrodate", "retrotasktype");
            this.getModel().setValue("retrotasktype", retroTaskType);
            this.getView().updateView("retrotasktype");
            //控制回溯日期
            if(SWCStringUtils.equals("1",retroMethod)){
                this.getModel().setValue("retrodate", grpRetroDate);
            }
            else if(SWCStringUtils.equals("2",retroMethod)){
                // Under method "2" the date comes from assembleRetroDate using the current
                // period's type, its start date and the group version's preperiodcount.
                Long periodType = dataEntity.getLong("period.periodtypeid");
                Date curPeriodDate = dataEntity.getDate("period.startdate"); //当前核算期间开始日期
                // With no period start date, meaning no period chosen yet, the retro date is
                // emptied instead.
                if(curPeriodDate != null){
                    RetroCalService retroCalService = new RetroCalService();
                    Date retroDate = null;
                    try {
                        retroDate = retroCalService.assembleRetroDate(periodType, curPeriodDate, prePeriodCount);
                    } catch (Exception exception) {
                        log.error("assembleRetroDate error", exception);
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                    }
                    this.getModel().setValue("retrodate", retroDate);
                }else{
                    this.getModel().setValue("retrodate", null);
                }
            }
            this.getView().updateView("retrodate");
        }
        else{
            // When either version lacks retro, the fields are made optional, emptied, hidden and
            // the checkbox locked, so nothing retro-related is saved.
            retroTaskTypeEdit.setMustInput(false);
            retroDateEdit.setMustInput(false);
            this.getModel().setValue("isenableretro", Boolean.FALSE);
            this.getModel().setValue("retrodate", null);
            this.getModel().setValue("retrotasktype", null);
            this.getView().setEnable(Boolean.FALSE,"isenableretro");
            this.getView().setVisible(Boolean.FALSE, "retrodate", "retrotasktype");
        }
    }

    /**
     * Second half of the save: creates the task through the service, then updates the parent page
     * and starts person handling for the new task.
     */
    private void updatePayrollTask(AfterDoOperationEventArgs args) {
        ResManager.loadKDString("保存", "CalAutoCreatePayrollTaskEditPlugin_4", "swc-hsas-formplugin", new Object[0]);
        // A failed save operation only writes a failure op log; no task is created.
        if (!args.getOperationResult().isSuccess()) {
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存失败。", "CalAutoCreatePayrollTaskEditPlugin_6", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskEditPlugin_4", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), OP_SAVE, opNameBridge, null, opDescBridge, new String[0]);
            return;
        }
        // 获取目标数据
        DynamicObject srcTaskInfoDyObj = this.getModel().getDataEntity();
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // 保存数据
        Map<String, String> resultMap = null;
        try {
            // addPayrollTask receives the model's data entity and answers with a map read by key:
            // isSaveErrorMark and SaveErrorField on a business error, otherwise id and name of the
            // new task.
            resultMap = payRollTaskService.addPayrollTask(this.getModel().getDataEntity());
        } catch (Exception exception) {
            log.error("CalAutoCreatePayrollTaskEditPlugin.updatePayrollTask: ", exception);
            // Code-rule failures are shown as a notification and end the save quietly; any other
            // exception is logged and rethrown.
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            if (codeRuleInfo != null) {
                this.getView().showErrorNotification(codeRuleInfo);
                return;
            }

            throw exception;
        }

        // 根据错误标识动态调整界面（含错误提示）
        if (resultMap.get("isSaveErrorMark") != null) {
            updateViewByOpMark(resultMap);
            return;
        }

        // 返回父页面
        IFormView parentView = this.getView().getParentView();
        // From the calc platform, data is returned to the parent only when auto-add is off;
        // otherwise the parent runs its refresh operation and receives the queued actions.
        String calPlatform = (String) this.getView().getFormShowParameter().getCustomParam("calplatformflag");
        if (parentView != null) {
            if (!StringUtils.isEmpty(calPlatform)) {
                if(!srcTaskInfoDyObj.getBoolean("isautoaddperson")) {
                    this.getView().returnDataToParent("calplatformflag");
                }
            } else {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        // The dialog closes before the follow-up work, which therefore reports through
        // getParentView.
        this.getView().close();
        // The service returns the id as a string, which is parsed here into the task id.
        Long taskId = Long.valueOf(resultMap.get("id"));
        // 根据开关是否打开进入人员处理列表页面
        if(srcTaskInfoDyObj.getBoolean("isautoaddperson") && CalPersonListHelper.validateRuleVersion(taskId,this.getView().getParentView(),true)){
            String taskName = resultMap.get("name");
            String errorCode = payRollTaskService.autoAddCalPerson(taskId);
            if(SWCStringUtils.isNotEmpty(errorCode)){
                this.getView().getParentView().showErrorNotification(errorCode);
            } else  {
                CalPersonHelper.showAddPersonProgress(taskId, taskName, this.getView().getParentView(), true,false);
            }
        } else {
            //初始化进度条
            CalPersonListHelper.createProgressInfo(taskId);
            //刷新核算人员并比较当前期间差异
            try {
                // Remote calls to the hscs service run in order, refresh first and then the period
                // diff; any failure is only logged, so the saved task stands.
                SWCMServiceUtils
                    .invokeSWCService("hscs", "ICalPersonService", "getCalRefreshList",
                        new Object[] { taskId,new ArrayList<>(0),"updateandadd" });
                SWCMServiceUtils.invokeSWCService(
                    "hscs",
                    "ICalPersonService",
                    "compareCurrentPeriodDiff",
                    new Object[] { taskId,
                         CalPersonOperationEnum.OP_REFRESH.getOperationKey() });
            }catch (Exception ex){
                log.error("ICalPersonService.getCalRefreshList error: ", ex);
            }
        }
        // Queued view actions are sent to the parent before the success op log is written.
        this.getView().sendFormAction(this.getView().getParentView());
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存成功。", "CalAutoCreatePayrollTaskEditPlugin_5", "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "CalAutoCreatePayrollTaskEditPlugin_4", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(getView(), OP_SAVE, opNameBridge, null, opDescBridge, new String[0]);
    }

    /**
     * Resets the fields tied to a save error and shows the message for the failing field.
     */
    private void updateViewByOpMark(Map<String, String> resultMap) {
        String errMark = resultMap.get("isSaveErrorMark");
        String errField = resultMap.get("SaveErrorField");
        // Both the mark and the field are needed; if either is empty nothing is cleared or shown.
        if (SWCStringUtils.isEmpty(errMark)|| SWCStringUtils.isEmpty(errField)) {
            return;
        }
        // The mark names the highest field to reset: payrollgroup clears everything and locks
        // scene and period, payrollscene clears from the scene down and locks period, and period
        // or calrulev clear only those two.
        switch (errMark){
            case "payrollgroup":
                // 清空界面所有薪资核算相关字段值
                this.clearFields("payrollgroup", "payrollgroupv", "payrollscene", "payrollscenev", "period",
                        "calrulev", "callistviewv");
                // 清空后，禁用薪资方案及核算期间
                this.getView().setEnable(Boolean.FALSE, new String[]{"payrollscene"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"period"});
                break;
            case "payrollscene":
                // 清空界面薪资方案及后续相关字段值
                this.clearFields("payrollgroupv", "payrollscene", "payrollscenev", "period",
                        "calrulev", "callistviewv");
                // 清空后，禁用核算期间
                this.getView().setEnable(Boolean.FALSE, new String[]{"period"});
                break;
            case "period":
            case "calrulev":
                // 同adjustCalRuleVersion方法
                this.clearFields("calrulev", "period");
                break;
            default:
                break;
        }

        // The message is looked up by errField, not by errMark; a field without a message shows
        // nothing, but the view is refreshed either way.
        Map<String, String> fieldErrMsgWhenSaveMap = PayRollTaskService.getFieldErrMsgWhenSaveMap(true);
        String errMsg = fieldErrMsgWhenSaveMap.get(errField);
        if (!SWCStringUtils.isEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }
        this.getView().updateView();
    }

    /**
     * Nulls each named field through the model in argument order; an empty argument list does
     * nothing.
     */
    private void clearFields(String... fieldNames) {
        for(String fieldName : fieldNames){
            this.getModel().setValue(fieldName, null);
        }
    }
}
