/*
 * Drives two list actions on payroll calculation persons: creating approval bills and viewing the
 * existing ones. Creating runs in stages. beforeDoOperation filters the selected persons and opens
 * a modal with close callback "calapproveviewclose". closedCallBack then runs OP_CREATEAPPROVE for
 * each task and opens a result form, and closing that form opens the created bills in a new tab.
 * The stages share data through the page cache ("calPayRollTaskContextcreateapprove",
 * "approveBillNoList") and through an app cache keyed by the modal's page id. Viewing first checks
 * the query permission, then lists the bills whose entries reference the selected persons.
 */
package kd.swc.hsas.formplugin.web.cal;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算名单-生成审批单与查看审批单
 *
 */
public final class HSASCalTableListApproveBillPlugin extends AbstractCalPersonList {

    private static final Log LOGGER = LogFactory.getLog(HSASCalTableListApproveBillPlugin.class);

    /**
     * 返回当前界面所需要的操作key
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        // Only these two operations are handled here; any other enum value falls to the default
        // branches of the switches below.
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEAPPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_SHOWAPPROVEDETAIL);
        return calPersonOperationEnums;
    }

    /**
     * 是否需要判断必须有选择数据
     * @return true 必须选择数据 false 可以不选择数据
     */
    @Override
    protected boolean isSelectData() {
        // Viewing details never requires a selection, because the bills are found from the task's
        // persons. Creating defers to isSelectRequired. Any other operation requires a selection.
        switch (calPersonOperationEnum){
            case OP_SHOWAPPROVEDETAIL:
                return false;
            case OP_CREATEAPPROVE:
                return isSelectRequired();
            default:
                return true;
        }
    }

    /**
     * 是否可以选择数据
     * @return true 可以选择数据 false 不能选择数据
     */
    @Override
    protected boolean isCanSelectData() {
        // Traced per case: OP_CREATEAPPROVE returns true at once. OP_SHOWAPPROVEDETAIL makes
        // isSelectData false, so the switch returns true. Any other operation makes isSelectData
        // true and returns false. Only these two operations can ever return true.
        if(calPersonOperationEnum == CalPersonOperationEnum.OP_CREATEAPPROVE){
            return true;
        }
        if(isSelectData()){
            return false;
        }
        switch (calPersonOperationEnum){
            case OP_SHOWAPPROVEDETAIL:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The source is cast to FormOperate so that its OperateOption can be read in the create
        // branch.
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (calPersonOperationEnum){
            case OP_SHOWAPPROVEDETAIL:
                //查看审批明细
                showApproveDetail(calPayRollTask);
                break;
            case OP_CREATEAPPROVE:
                // 回调触发的操作不再重复处理
                OperateOption option = formOperate.getOption();
                // When the option carries a "CallBackInvoke" variable, the operation was reissued
                // from a callback. In that case the filtering and the modal are skipped, so the
                // dialog does not open a second time.
                if (!option.tryGetVariableValue("CallBackInvoke", new RefObject<>())) {
                    //生成审批单
                    dealCreateApproveInfo(calPayRollTask);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 生成审批单
     */
    private void dealCreateApproveInfo(CalPayRollTask calPayRollTask) {
        // Output parameter: isHaveValidData adds the ids of on-hold persons to this set while it
        // builds the returned map.
        Set<String> calPersonOnHoldSet = new HashSet<>(16);
        Map<String, String> calPersonCalTableMap = isHaveValidData(calPayRollTask, calPersonOnHoldSet);
        // The map is empty when no selected person passes the filters. Cancel then stops the base
        // flow, and nothing is opened.
        if (calPersonCalTableMap.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "只可对核算状态为“审批不通过”或“已审核”、且档案未废弃的核算记录操作生成审批单。",
                    "HSASCalTableListApproveBillPlugin_4", "swc-hsas-formplugin", new Object[0]));
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            return;
        }
        // Confirm is set before the modal opens. The real creation happens later, in
        // closedCallBack, once the modal returns.
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        openApproveView(calPayRollTask, calPersonCalTableMap, calPersonOnHoldSet);
    }

    /**
     * 筛选可生成审批单的核算人员，并收集其中暂停发放的人员
     */
    private Map<String, String> isHaveValidData(CalPayRollTask calPayRollTask, Set<String> calPersonOnHoldSet) {
        List<Long> calPersons = calPayRollTask.getCalPersons();
        LOGGER.info("[isHaveValidData] calPersons.size={}, ids={}", calPersons.size(), calPersons);
        // The base filter keeps only the selected ids and drops salary files whose status is "E";
        // the error message above states this rule to the user.
        QFilter baseFilter = new QFilter("id", "in", calPersons);
        baseFilter.and("salaryfile.status", "!=", "E");
        // A person qualifies only with calstatus AUDIT or APPROVALED_NOT_PASS. Persons whose
        // onholdstatus is STATUS_STOPPAY are excluded. On-hold persons are kept but flagged below.
        QFilter statusFilter = new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode()));
        statusFilter.and("onholdstatus", "not in", Collections.singletonList(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode())));
        baseFilter.and(statusFilter);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonCol = calPersonHelper.queryOriginalCollection(
                "id,calresultid,onholdstatus",
                new QFilter[]{baseFilter});

        LOGGER.info("[isHaveValidData] after status+salaryfile filter, result size={}", calPersonCol.size());
        // Keys are calculation person ids and values are their calresultid, both as strings. For
        // example, 10 selected persons of which 7 match give a map of 7 entries.
        Map<String, String> calPersonCalTableMap = new HashMap<>(calPersonCol.size());
        for (DynamicObject calPerson : calPersonCol) {
            calPersonCalTableMap.put(calPerson.getString("id"), calPerson.getString("calresultid"));
            // An on-hold person stays in the map and is also recorded in the set, so the modal can
            // tell these persons apart.
            if (SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPerson.getString("onholdstatus"))) {
                calPersonOnHoldSet.add(calPerson.getString("id"));
            }
        }
        return calPersonCalTableMap;
    }

    /**
     * 打开生成审批单界面
     * @param calPayRollTask
     * @param calPersonCalTableMap
     */
    private void openApproveView(CalPayRollTask calPayRollTask, Map<String, String> calPersonCalTableMap, Set<String> calPersonOnHoldSet) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hsas_calviewapprovebill");
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setShowTitle(false);
        SWCPageCache pageCache = new SWCPageCache(getView());
        // totalSize is the number of selected persons before filtering, not the map size. With 10
        // selected and 7 valid it stores 10.
        pageCache.put("totalSize",calPayRollTask.getCalPersons().size());
        show.setCustomParam("calPersonCalTableMap",calPersonCalTableMap);
        // The set travels as a JSON string, while the map is passed as a custom parameter
        // directly.
        show.setCustomParam("calPersonOnHoldSet", JSON.toJSONString(calPersonOnHoldSet));
        show.setCustomParam("calTaskId",calPayRollTask.getCalPayRollTaskId().toString());
        //获取薪资核算组以及组织信息
        DynamicObject calTaskInfo = getCalTaskInfo(calPayRollTask.getCalPayRollTaskId(),"org.id,org.name,payrollgroup,calrulev.id");
        show.setCustomParam("payrollgroupId",calTaskInfo.getLong("payrollgroup.id"));
        show.setCustomParam("orgName", calTaskInfo.getString("org.name"));
        show.setCustomParam("orgId", calTaskInfo.getLong("org.id"));
        show.setCustomParam("calRuleVid", calTaskInfo.getString("calrulev.id"));
        // This action id must match the "calapproveviewclose" case in closedCallBack, or the
        // confirmed modal would create nothing.
        CloseCallBack closeCallBack = new CloseCallBack(this, "calapproveviewclose");
        show.setCloseCallBack(closeCallBack);
        getView().showForm(show);

        // These entries are written after showForm so that pageId holds the modal's page id.
        // getCreatedApproveBillList later uses it as the app cache key where the created bill
        // numbers are read.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        operationParam.put("orgId", String.valueOf(calTaskInfo.getLong("org.id")));
        operationParam.put("payrollgroupId", String.valueOf(calTaskInfo.getLong("payrollgroup.id")));
        operationParam.put("orgName", calTaskInfo.getString("org.name"));
        operationParam.put("pageId", show.getPageId());
        operationParam.put("taskId", String.valueOf(calPayRollTask.getCalPayRollTaskId()));
    }

    /**
     * 查看审批明细
     * @param calPayRollTask
     */
    private void showApproveDetail(CalPayRollTask calPayRollTask) {
        // Without the query right on hsas_approvebill, the operation is cancelled and no list
        // opens.
        if(!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(),getCheckRightAppId("/UHMBBGZQ65X"),"hsas_approvebill","47150e89000000ac")){
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            getView().showErrorNotification(ResManager.loadKDString("您没有“薪资审批单”的“查询”权限。","CalPayRollTaskApproveBillList_0","swc-hsas-formplugin"));
            return;
        }

        calPayRollTask.getCalPayRollTaskId();
        ListShowParameter show = new ListShowParameter();
        // 注意看BillFormid为你要显示的单据标识
        show.setBillFormId("hsas_approvebill");
        // 显示风格MainNewTabPage在新标签页打开.
        show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<Long> calPersons = calPayRollTask.getCalPersons();
        // Null or empty person lists get the same message as "no bills found", because in both
        // cases there is nothing to show.
        if (calPersons == null || calPersons.size() < 1) {
            getView().showErrorNotification(ResManager.loadKDString("权限内记录未生成审批单，无可查询数据。",
                    "HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Set<Long> calApproveIdSet = getApproveIdSet(calPersons);
        if (calApproveIdSet.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("权限内记录未生成审批单，无可查询数据。",
                    "HSASCalTableListApproveBillPlugin_14", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // The list opens restricted to exactly the bill ids found for the selected persons.
        QFilter calApproveIdFilter = new QFilter("id", "in", calApproveIdSet);
        show.getListFilterParameter().setFilter(calApproveIdFilter);
        CalStepHelper.setPageDrawer(this.getView(), show);
        this.getView().showForm(show);
    }

    /**
     * Finds the bills that have any entry whose calpersonid is among the given persons. The
     * returned set removes duplicates when one bill covers several persons, and it is empty when
     * none match.
     */
    private Set<Long> getApproveIdSet(List<Long> calPersons) {
        SWCDataServiceHelper approveHelper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("calentryentity.calpersonid", "in", calPersons);
        DynamicObjectCollection approveCol = approveHelper.queryOriginalCollection("id", new QFilter[]{filter});
        // 借助Java 8的stream收集结果
        return approveCol.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 处理关闭窗口回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 处理子界面返回信息
        Map<String, Object> returnData =(Map<String, Object>)closedCallBackEvent.getReturnData();
        // The action id tells which child form closed: the creation modal or the result form.
        String actId = closedCallBackEvent.getActionId();
        switch (actId) {
            case "calapproveviewclose":
                // Null return data means the modal closed without confirming. The lock taken for
                // the operation is then released, because createApproveBill, which would otherwise
                // release it, is not called.
                if (returnData == null) {
                    // 点击取消按钮
                    releaseDistributedLock();
                } else {
                    createApproveBill(returnData);
                }
                break;
            // Closing the result form without return data does nothing. With return data, the
            // created bills are opened.
            case "createapproveresultclose":
                if(returnData == null) {
                    return;
                }
                jumpApproveBillDetail();
                break;
            default:
                break;
        }
    }

    private void jumpApproveBillDetail() {
        // The list is null when no creation step stored "approveBillNoList" in the page cache, and
        // then no tab opens.
        List<String> approveBillNos = JSON.parseObject(this.getView().getPageCache().get("approveBillNoList"), List.class);
        if (approveBillNos == null) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("hsas_approvebill");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill numbers go to the list as "defaultApproveBillNo" instead of as a filter built
        // here.
        parameter.setCustomParam("defaultApproveBillNo", approveBillNos);
        CalStepHelper.setPageDrawer(this.getView(), parameter);
        this.getView().showForm(parameter);
    }

    /**
     * 创建审批单
     * @param returnData
     */
    private void createApproveBill(Map<String, Object> returnData) {
        // 先清除审批单缓存
        IAppCache appCache = AppCache.get(getView().getPageId());
        // Old bill entries are removed from this view's app cache first, so leftovers from an
        // earlier run do not mix with the new one.
        appCache.remove("approveBillNo");
        appCache.remove("allCalTableIdList");

        // 获取返回值信息
        Long approveBillTplId = (Long) returnData.get("approveBillTplId");
        // Missing keys fall back to false for the flags and to empty strings for the texts.
        Boolean isAll = (Boolean) returnData.getOrDefault("isAll", false);
        Boolean isOnHold = (Boolean) returnData.getOrDefault("isOnHold", false);
        String calPersons = (String) returnData.getOrDefault("calPersons", "");
        String errorCustomMsg = (String) returnData.getOrDefault("errorCustomMsg", "");
        SWCDataServiceHelper approveBillTplHisHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        // The template row found by approveBillTplId supplies sourcevid, which is sent to the
        // operation as approveBillTplHisId.
        DynamicObject approveBillTplHisDy = approveBillTplHisHelper.queryOne("sourcevid", approveBillTplId);
        Long approveBillTplHisId = approveBillTplHisDy.getLong("sourcevid");
        // 获取数据
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // The context is serialized into the page cache so that afterDoOperation can rebuild the
        // same tasks later.
        getView().getPageCache().put("calPayRollTaskContextcreateapprove", SerializationUtils.toJsonString(calPayRollTaskContext));
        // Holds the results of all tasks that ran the operation, merged into one OperationResult
        // for the result form.
        OperationResult mergedResult = null;
        List<String> allApproveBillList = new ArrayList<>(10);
        for (CalPayRollTask validData : calPayRollTaskContext.getValidDatas()) {
            // 参数
            Map<String, String> operationParam = validData.getOperationParam();
            // These entries join those stored in openApproveView (orgId, pageId, and so on). All
            // of them become option variables.
            operationParam.put("approveBillTplId", String.valueOf(approveBillTplId));
            operationParam.put("approveBillTplHisId", String.valueOf(approveBillTplHisId));
            operationParam.put("isAll", String.valueOf(isAll));
            operationParam.put("isOnHold", String.valueOf(isOnHold));
            operationParam.put("calPersons", calPersons);
            operationParam.put("errorCustomMsg", errorCustomMsg);
            // 操作选项
            OperateOption option = OperateOption.create();
            option.setVariableValue("calTaskId", String.valueOf(validData.getCalPayRollTaskId()));
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            // Task parameters are copied after the fixed variables, so a parameter with the same
            // name as one of them would overwrite it.
            operationParam.forEach(option::setVariableValue);
            // 操作
            List<Long> calPersonIds = validData.getCalPersons();
            LOGGER.info("[createApproveBill] localInvokeOperation OP_CREATEAPPROVE, calTaskId={}, calPersonIds.size={}",
                    validData.getCalPayRollTaskId(), calPersonIds == null ? 0 : calPersonIds.size());
            // A task with a null or empty person list is logged and skipped, and it adds no
            // result.
            if (calPersonIds != null && !calPersonIds.isEmpty()) {
                Long[] ids = calPersonIds.toArray(new Long[0]);
                OperationServiceImpl opImpl = new OperationServiceImpl();
                // The operation runs locally on hsas_calperson for this task's person ids, with
                // the option built above.
                OperationResult opResult = opImpl.localInvokeOperation(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey(), "hsas_calperson", ids, option);
                LOGGER.info("[createApproveBill] OP done, billCount={}, successSize={}", opResult.getBillCount(), opResult.getSuccessPkIds().size());
                if (mergedResult == null) {
                    mergedResult = opResult;
                } else {
                    mergedResult.mergeOperateResult(opResult);
                }

                // The bill numbers created for this task are read from the app cache, their lock
                // status is updated, and they are added to the list cached for
                // jumpApproveBillDetail.
                List<String> approveBillList = getCreatedApproveBillList(validData);
                HSASCalApproveBillHelper.updateBillLockStatus(approveBillList);
                allApproveBillList.addAll(approveBillList);
                getView().getPageCache().put("approveBillNoList", JSON.toJSONString(allApproveBillList));
            } else {
                LOGGER.warn("[createApproveBill] calPersonIds is empty, skip OP invoke");
            }
        }
        // After all tasks have run, the lock is released and "operationCompleted" is flagged, but
        // only when a context is present.
        CalPayRollTaskContext ctx = getCalPayRollTaskContext();
        if (ctx != null) {
            releaseDistributedLock(ctx);
            getPageCache().put("operationCompleted", "true");
        }
        // When no task had persons, mergedResult stays null and no result form appears.
        if (mergedResult != null) {
            mergedResult.setShowMessage(false);
            String operateName = ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_7",
                    "swc-hsas-formplugin");
            showCreatePayDetailResult(mergedResult, operateName);
        }
    }

    /**
     * 生成审批单操作后显示结果
     * @param args
     * @param calPayRollTaskContext
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args, CalPayRollTaskContext calPayRollTaskContext) {
        // Only a non-null result of OP_CREATEAPPROVE is processed here; other operations pass
        // through.
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if(operationResult == null) {
            return;
        }
        if(CalPersonOperationEnum.OP_CREATEAPPROVE.getOperationKey().equals(opKey)) {
            // 从页面缓存读取任务上下文
            String calPayRollTaskContextJson = getView().getPageCache().get("calPayRollTaskContextcreateapprove");
            // Without the context that createApproveBill cached, the tasks cannot be rebuilt, so
            // nothing is shown.
            if (calPayRollTaskContextJson == null) {
                return;
            }
            CalPayRollTaskContext taskContext = SerializationUtils.fromJsonString(calPayRollTaskContextJson, CalPayRollTaskContext.class);
            // This repeats createApproveBill's per-task steps: read the bill numbers, update their
            // lock status and cache the list.
            for (CalPayRollTask validData : taskContext.getValidDatas()) {
                // 获取审批单列表
                List<String> approveBillList = getCreatedApproveBillList(validData);
                HSASCalApproveBillHelper.updateBillLockStatus(approveBillList);
                getView().getPageCache().put("approveBillNoList", JSON.toJSONString(approveBillList));
            }
            operationResult.setShowMessage(false);
            String operateName = ResManager.loadKDString("生成审批单", "HSASCalTableListApproveBillPlugin_7",
                    "swc-hsas-formplugin");
            showCreatePayDetailResult(operationResult, operateName);
        }
    }

    /**
     * 显示操作结果
     * @param operationResult 操作结果对象
     * @param operateName 操作名称
     */
    private void showCreatePayDetailResult(OperationResult operationResult, String operateName) {
        // Failures are derived as billCount minus successful ids. For example, 10 records with 7
        // successes give fail = 3, and the title reads 共10条核算记录，成功生成审批单7条，失败3条。
        int total = operationResult.getBillCount();
        int successSize = operationResult.getSuccessPkIds().size();
        int fail = (total - successSize);
        String format;
        if (fail == 0) {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                    "HSASCalTableListApproveBillPlugin_11", "swc-hsas-formplugin", new Object[0]);
        } else {
            format = ResManager.loadKDString("共{0}条核算记录，成功生成审批单{1}条，失败{2}条。",
                    "HSASCalTableListApproveBillPlugin_9", "swc-hsas-formplugin", new Object[0]);
        }
        // MessageFormat formats the numbers by locale, so 1200 would appear as 1,200.
        String title = MessageFormat.format(format, total, successSize, fail);
        showOperationResult(operationResult, operateName, title, successSize);
    }

    private void showOperationResult(OperationResult operationResult, String operateName, String title,
                                     int successSize) {
        // Both error and validation messages are collected. The list is empty when every record
        // succeeded.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        List<String> failList = errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        FormShowParameter parameters = getCreateApproveOperationResult(operateName, title, failList, successSize);
        // This callback leads to jumpApproveBillDetail when the result form returns data.
        parameters.setCloseCallBack(new CloseCallBack(this, "createapproveresultclose"));
        this.getView().showForm(parameters);
    }

    private FormShowParameter getCreateApproveOperationResult(String operateName, String title, List<String> failList,
                                                        int successSize) {
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_creatapproveresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        // At most five messages go into the HTML preview. With 8 messages, the first 5 are shown,
        // hasMore is true, and all 8 are still passed in failList.
        final int SHOW_SIZE = 5;
        int len = failList.size();
        for (int i = 0; i < SHOW_SIZE && i < len; i++) {
            buf.append(failList.get(i)).append("<br/>");
        }
        parameters.setCustomParam("hasMore", failList.size() > 5);
        // The closing div is appended before trimming, so the markup is complete even with no
        // messages.
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", failList);
        parameters.setCustomParam("successSize", successSize);
        return parameters;
    }

    private List<String> getCreatedApproveBillList(CalPayRollTask validData) {
        // The pageId here is the modal's id stored by openApproveView. When the set is absent an
        // empty list is returned; otherwise its entries are copied into a new list.
        ISWCAppCache appCache = SWCAppCache.get(validData.getOperationParam().get("pageId"));
        Set<String> approveNoSet = appCache.get("approveBillNoSet", Set.class);
        if (approveNoSet == null) {
            return new ArrayList<>(10);
        } else {
            return new ArrayList<>(approveNoSet);
        }
    }
}
