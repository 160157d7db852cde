/*
 * Publishes and recalls salary slips for the calculation tasks selected in the payroll-task list.
 * beforeDoOperation screens one task at a time and cancels retro tasks and tasks whose
 * after-calculation scheme is not the common one. execute then works on the tasks that are still
 * valid. Publishing checks the encryption parameter, counts the releasable calculation records per
 * task, and either opens the publish form directly or asks for confirmation first. Recalling
 * counts the released records and shows a recall confirmation. Dialog results come back through
 * closedCallBack by action id, and counts, enabled task ids, country and organizations pass
 * between steps through the page cache.
 */
package kd.swc.hsas.formplugin.web.guide;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 核算任务列表(发放/回收工资条)
 */
public final class CalPayrollTaskSalarySlipList extends AbstractCalPayRollTaskList {

    private static final Log logger = LogFactory.getLog(CalPayrollTaskSalarySlipList.class);

    /**
     * This list offers only the publish and recall operations; hasPerm, execute and
     * beforeDoOperation all switch on these two values.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATESALARY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_RECOVERSALARY);
        return calPersonOperationEnums;
    }

    /**
     * Both operations check the current user's permission on hsas_calperson, using the app id from
     * getCheckRightAppId and the permission code carried by the enum value. Any other operation
     * passes without a check.
     */
    @Override
    protected boolean hasPerm(CalPersonOperationEnum calPersonOperationEnum) {
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY:
            case OP_RECOVERSALARY:
                return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"),
                        "hsas_calperson", calPersonOperationEnum.getPermission());
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        // Both branches work only on the ids of tasks that are still in the context's valid list.
        List<Long> calPayRollTaskIds = calPayRollTaskContext.getValidDatas().stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList());
        switch (calPersonOperationEnum) {
            case OP_CREATESALARY: {
                // A present lock info means the slip encryption parameter is being configured.
                // Publishing then stops for every task with that message, and
                // releaseDistributedLock runs before returning.
                DLockInfo lockInfo = DLock.getLockInfo("salaryslipparameterlock");
                //参数配置加锁。校验是否正在进行工资条加密方式配置
                if (null != lockInfo) {
                    //正在配置加密方式，将说明文字填入错误结果，终止发放
                    setCalTaskCancelMessage(ResManager.loadKDString("{0}：正在进行工资条数据加密方式配置，请稍后再试。", "CalPayrollTaskSalarySlipList_8", "swc-hsas-formplugin", new Object[0]));
                    releaseDistributedLock();
                    return;
                }
                String encryptLevel = "";
                // encryptType is always "1" here and is cached next to the level read from the
                // parameter.
                String encryptType = "1";
                Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("salaryslip_encrypt");
                // A missing parameter map or a missing encryptlevel value stops publishing with
                // the message asking the user to choose an encryption method.
                if (paramMap != null && paramMap.get("encryptlevel") != null) {
                    encryptLevel = paramMap.get("encryptlevel").toString();
                    getPageCache().put("encryptlevel", encryptLevel);
                    getPageCache().put("encrypttype", encryptType);
                    // For level "1", at least one hsas_secretkey row must exist, counted with an
                    // empty filter array. Zero rows stop publishing with the security-setting
                    // message.
                    if("1".equals(encryptLevel)) {
                        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                        if(helper.count(new QFilter[]{}) == 0) {
                            //未进行工资条安全设置，将说明文字填入错误结果，终止发放
                            setCalTaskCancelMessage(ResManager.loadKDString("{0}：发布工资条失败，请先进行工资条安全设置。", "CalPayrollTaskList_15",
                                    "swc-hsas-formplugin", new Object[]{}));
                            releaseDistributedLock();
                            return;
                        }
                    }
                } else {
                    //未选择数据加密方式，将说明文字填入错误结果，终止发放
                    setCalTaskCancelMessage(ResManager.loadKDString("{0}：发布工资条失败，请先在“薪酬基础服务>参数配置>工资条>工资条加密”中选择数据加密方式。", "CalPayrollTaskList_17", "swc-hsas-formplugin", new Object[]{}));
                    releaseDistributedLock();
                    return;
                }
                // 分析核算任务列表
                analyzeCalTaskList(calPayRollTaskIds);
            }
            break;
            case OP_RECOVERSALARY: {
                // Recall first totals all, recallable and non-recallable records, then
                // showSecondConfirm decides whether to stop or to ask for confirmation.
                Map<String, String> resultMap = getRecoverData(calPayRollTaskIds);
                showSecondConfirm(resultMap, calPayRollTaskIds);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // Only tasks with a positive id are screened; a null or non-positive id leaves the task
        // untouched.
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        if(taskId != null && taskId > 0) {
            switch (calPersonOperationEnum) {
                case OP_CREATESALARY :
                case OP_RECOVERSALARY:
                    RetroCalService retroCalService = new RetroCalService();
                    // A retro task is canceled and a tip naming the operation is shown; the return
                    // skips the scheme check below.
                    boolean retroType  = retroCalService.checkTaskIsRetroType(taskId);
                    if(retroType){
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        this.getView().showTipNotification(ResManager.loadKDString( "该核算任务为回溯任务，不可进行{0}操作。",
                                "CalPayRollTaskApproveBillList_7", "swc-hsas-formplugin",
                                new Object[]{calPersonOperationEnum.getOperationName()}));
                        return;
                    }
                    SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                    // A task whose after-calculation scheme id differs from COMMON_SCHEME_ID is
                    // canceled with a validator message. When no scheme object is found, the task
                    // stays valid.
                    DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
                    if(schemeAfterCalObj != null) {
                        Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                        if(SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                                    ResManager.loadKDString("该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。", "CalPayrollTaskSalarySlipList_9",
                                    "swc-hsas-formplugin",
                                    new Object[]{schemeAfterCalObj.getString("number")}));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // Null return data is ignored. When isOk is true the result is routed by action id; when
        // it is false, releaseDistributedLock runs.
        if (returnData != null) {
            if ((Boolean) returnData.get("isOk")) {
                switch (actionId) {
                    case "createsalary":
                        // Confirming the first publish dialog opens the publish form, which reads
                        // the counts cached by analyzeCalTaskList.
                        showReleaseSalaryViewForm();
                        break;
                    case "releaseSalaryFormCloseCallBack":
                        // The success tip appears only when releaseSalarySlip returns true.
                        boolean success =  releaseSalarySlip(returnData);
                        if(success) {
                            // 页面提示发放后台任务启动成功
                            String msg = ResManager.loadKDString("后台已开始进行发布工资条处理，请耐心等候。", "CalPayrollTaskList_32"
                                    , "swc-hsas-formplugin", new Object[0]);
                            getView().showSuccessNotification(msg);
                        }
                        break;
                    case "recoverSalarySlip":
                        // recoverSalarySlip returns nothing, so the recall tip is always shown
                        // after it.
                        recoverSalarySlip();
                        // 页面提示回收后台任务启动成功
                        String msgRecover = ResManager.loadKDString("后台已开始进行工资条回收处理，请耐心等候。", "CalPayrollTaskList_33"
                                , "swc-hsas-formplugin", new Object[0]);
                        getView().showSuccessNotification(msgRecover);
                        break;
                    default:
                        break;
                }
            } else {
                releaseDistributedLock();
            }
        }
    }

    /**
     * 分析核算任务列表(判断是否允许发放)
     * @param calPayRollTaskIds 核算任务IDs
     */
    private void analyzeCalTaskList(List<Long> calPayRollTaskIds) {
        // 核算任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter qFilter = new QFilter("id", "in", calPayRollTaskIds);
        // Only id, number, country and organization are read for the selected tasks.
        DynamicObjectCollection tasks = helper.queryOriginalCollection("id,number,country.id,org.id", new QFilter[] {qFilter});
        // 记录核算记录对应的发放时点
        Map<Long, ReleaseSalarySlipEnum> releaseSalarySlip = PaySalarySlipHelper.getReleaseSalarySlip(calPayRollTaskIds);
        List<Long> enableReleaseList = new ArrayList<>(calPayRollTaskIds.size());
        // 仅包含权限
        List<QFilter> permFilter = PaySalarySlipHelper.getPermFilter(getCheckRightAppId("/UHMBBGZQ65X"), CalPersonOperationEnum.OP_CREATESALARY.getPermission());
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // 核算记录薪资状态 = 未发放
        QFilter salaryUnPayFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter();
        // 核算记录薪资状态 = 已发放
        QFilter salaryPayedFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter();
        int payedTotalCount = 0;
        int unPayTotalCount = 0;
        int calPersonTotalCount = 0;
        // 选择记录涉及的国家地区
        Set<String> countrySet = new HashSet<>(tasks.size());
        // 给后续界面使用
        String countryId = "";
        Set<Long> orgIdSet = new HashSet<>(16);
        for (DynamicObject task : tasks) {
            long calTaskId = task.getLong("id");
            int payedNum = 0;
            int unPayNum = 0;
            // countryId keeps the last task's value. Once the check below has passed, this is
            // either the one shared country or blank.
            countryId = task.getString("country.id");
            orgIdSet.add(task.getLong("org.id"));
            if (StringUtils.isNotBlank(countryId)) {
                countrySet.add(countryId);
            }
            //校验，不同国家地区
            if (countrySet.size() > 1) {
                setCalTaskCancelMessage(ResManager.loadKDString("{0}：发布工资条失败，该任务与其他所选核算任务国家/地区不一致。", "CalPayrollTaskList_34", "swc-hsas-formplugin",
                        new Object[]{}));
                releaseDistributedLock();
                return;
            }
            ReleaseSalarySlipEnum releaseSalarySlipEnum = releaseSalarySlip.get(calTaskId);
            QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
            // 核算任务下核算记录的数量
            int total = calPersonHelper.count("hsas_calperson", "id", PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter}, permFilter), WithDistinctable.get());
            calPersonTotalCount += total;
            // 核算记录发放时点不为null，则进一步校验其薪资状态
            if (releaseSalarySlipEnum != null) {
                QFilter calStatusFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseSalarySlipEnum);
                // The paid and unpaid counts also apply the timing-based filter for this task's
                // release timing plus the matching salary-status filter.
                payedNum = calPersonHelper.count("hsas_calperson", "id", PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter, calStatusFilter, salaryPayedFilter}, permFilter), WithDistinctable.get());
                unPayNum = calPersonHelper.count("hsas_calperson", "id", PaySalarySlipHelper.getQFilterArray(new QFilter[]{calTaskFilter, calStatusFilter, salaryUnPayFilter}, permFilter), WithDistinctable.get());
            }
            // 如果一个核算记录都没有，则该核算任务不具备发放的条件
            if ((payedNum + unPayNum) != 0) {
                enableReleaseList.add(calTaskId);
            } else {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), calPersonOperationEnum.getOperationKey());
            }
            payedTotalCount += payedNum;
            unPayTotalCount += unPayNum;
        }
        // 具备发放条件的核算任务集合为空时，直接结束流程
        if (enableReleaseList.size() == 0) {
            setCalTaskCancelMessage(ResManager.loadKDString("{0}：发布工资条失败，所选数据已发布或不发布工资条、未达到或未设置发布时点。", "CalPayrollTaskSalarySlipList_0", 
                    "swc-hsas-formplugin",
                    new Object[]{}));
            return;
        }

        List<Long> orgIdList;
        // With several organizations, the list holds the organizations the user may publish for.
        // It is empty when the user has all-organization permission or no result comes back. With
        // a single organization, that id alone is used.
        if(orgIdSet.size() > 1) {
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper
                    .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson", CalPersonOperationEnum.OP_CREATESALARY.getPermission());

            if(permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                orgIdList = permOrgs.getHasPermOrgs();
            } else {
                orgIdList = new ArrayList<>(10);
            }
        } else {
            orgIdList = new ArrayList<>(orgIdSet);
        }

        SWCPageCache cache = new SWCPageCache(getView());
        // enableList is stored as an object through SWCPageCache and read back in
        // releaseSalarySlip. The counts, country and organization JSON go into the page cache as
        // strings for showReleaseSalaryViewForm.
        cache.put("enableList", enableReleaseList);
        // 未发放的核算记录数量
        getView().getPageCache().put("unPayCount", String.valueOf(unPayTotalCount));
        // 已发放的核算记录数量
        getView().getPageCache().put("payedCount", String.valueOf(payedTotalCount));
        // 国家地区
        getView().getPageCache().put("countryId", countryId);
        // 组织
        getView().getPageCache().put("orgIdList", JSON.toJSONString(orgIdList));

        // 待发放的核算记录数量等于核算记录总数，则不触发二次确认框，直接打开发布工资条界面
        if(unPayTotalCount + payedTotalCount == calPersonTotalCount) {
            // When every permitted record is releasable, the confirmation is skipped. For example,
            // total 10 with 7 unpaid and 3 paid gives 10 == 10, so the form opens directly. With
            // only 8 releasable, the confirmation opens instead.
            showReleaseSalaryViewForm();
            return;
        }

        // The confirmation receives the unpaid, paid and total counts and the number of selected
        // tasks. Its close callback uses the operation key, and closedCallBack then opens the
        // publish form.
        FormShowParameter parameters = PaySalarySlipHelper.getPaySalConfirm(unPayTotalCount, payedTotalCount,
                calPersonTotalCount, "payRollTask", calPayRollTaskIds.size());
        parameters.setCloseCallBack(new CloseCallBack(this,
                calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey()));
        CalStepHelper.setPageDrawer(getView(), parameters);
        getView().showForm(parameters);
    }

    /**
     * 打开发布工资条界面
     */
    private void showReleaseSalaryViewForm () {
        // The values read here are written by analyzeCalTaskList. Integer.parseInt needs both
        // counts to be present, so this must run after that method.
        IPageCache pageCache = getPageCache();
        String unPayCount = pageCache.get("unPayCount");
        String payedCount = pageCache.get("payedCount");
        String countryId = pageCache.get("countryId");
        String orgString = pageCache.get("orgIdList");
        FormShowParameter releaseSalaryViewForm = PaySalarySlipHelper.getReleaseSalaryViewForm(Integer.parseInt(unPayCount), Integer.parseInt(payedCount));
        // Closing this form returns as releaseSalaryFormCloseCallBack, which leads closedCallBack
        // to releaseSalarySlip.
        releaseSalaryViewForm.setCloseCallBack(new CloseCallBack(this, "releaseSalaryFormCloseCallBack"));
        releaseSalaryViewForm.setCustomParam("countryId", countryId);
        releaseSalaryViewForm.setCustomParam("orgIdList", orgString);

        // 仅选择一个核算任务时，带出默认的工资条视图
        List<Long> calTaskIds = getCalTaskIds();
        // A default slip view is looked up only when exactly one task id is returned, using the
        // cached organization ids (an empty list when the cached string is empty). Otherwise
        // salaryViewId is set to null explicitly.
        if(calTaskIds.size() == 1) {
            List<Long> orgList = new ArrayList<>(10);
            if(SWCStringUtils.isNotEmpty(orgString)) {
                orgList = JSON.parseArray(orgString, Long.class);
            }
            releaseSalaryViewForm.setCustomParam("salaryViewId", PaySalarySlipHelper.getDefaultSalarySlipView(calTaskIds.get(0), orgList));
        } else {
            releaseSalaryViewForm.setCustomParam("salaryViewId", null);
        }

        CalStepHelper.setPageDrawer(getView(), releaseSalaryViewForm);
        getView().showForm(releaseSalaryViewForm);
    }

    /**
     * 回收工资条前，判断是否存在已发放的工资表
     * @param selectIds 核算任务IDs
     * @return 回收工资条的统计结果
     */
    private Map<String, String> getRecoverData(List<Long> selectIds) {
        // A null or empty selection returns null, which showSecondConfirm treats as nothing to
        // recall.
        if (selectIds == null || selectIds.size() == 0) {
            return null;
        }

        // 查询核算记录的过滤(仅包含权限)
        List<QFilter> pFilter = PaySalarySlipHelper.getPermFilter(getCheckRightAppId("/UHMBBGZQ65X"), CalPersonOperationEnum.OP_RECOVERSALARY.getPermission());

        Map<String, String> resultMap = new HashMap<>(3);
        int totalAllNum = 0;
        int enableAllNum = 0;
        int disenableAllNum = 0;
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        // 已发布工资条
        QFilter salaryFilter =  new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        for (Long calTaskId : selectIds) {
            int totalNum = 0;
            int enableNum = 0;
            int disenableNum = 0;
            QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
            // 非主表数据不能参与回收
            qFilter.and(new QFilter("calmainid", "=", 0L));
            // 总数
            totalNum = calTableHelper.count("hsas_calperson", "id", PaySalarySlipHelper.getQFilterArray(new QFilter[]{qFilter}, pFilter), WithDistinctable.get());
            // 可回收的数量
            enableNum = calTableHelper.count("hsas_calperson", "id", PaySalarySlipHelper.getQFilterArray(new QFilter[]{qFilter, salaryFilter}, pFilter), WithDistinctable.get());
            // 如果一个核算记录都没有，则该核算任务不具备回收的条件
            if (enableNum == 0) {
                // A task with nothing to recall is released on its own, but its records are still
                // added to the totals.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), calPersonOperationEnum.getOperationKey());
            }
            // 不可回收的数量
            disenableNum = totalNum - enableNum;
            totalAllNum += totalNum;
            enableAllNum += enableNum;
            disenableAllNum += disenableNum;
        }
        resultMap.put("total", String.valueOf(totalAllNum));
        resultMap.put("enable", String.valueOf(enableAllNum));
        resultMap.put("disenable", String.valueOf(disenableAllNum));
        return resultMap;
    }

    /**
     * 回收工资条的确认
     * @param resultMap 回收工资条的统计结果
     * @param selectIds 核算任务IDs
     */
    private void showSecondConfirm(Map<String, String> resultMap, List<Long> selectIds) {
        String enableNum = "0";
        if (resultMap != null) {
            enableNum = resultMap.getOrDefault("enable", "0");
        }
        // 必须存在已发放的工资表,才能进行回收
        if (resultMap == null || "0".equals(enableNum)) {
            setCalTaskCancelMessage(ResManager.loadKDString("{0}：回收工资条失败，所选核算任务中核算记录未发布工资条，或发布的工资条已回收或已失效。",
                    "CalPayrollTaskList_19", "swc-hsas-formplugin", new Object[]{}));
            releaseDistributedLock();
            return;
        }
        // A modal hsas_recoverconfirm form receives the totals and the selection size, including
        // tasks released for having nothing to recall. Its close returns as recoverSalarySlip.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setCloseCallBack(new CloseCallBack(this, "recoverSalarySlip"));
        parameters.setCustomParam("totalNum", Integer.parseInt(resultMap.get("total")));
        parameters.setCustomParam("calTableNum", selectIds.size());
        parameters.setCustomParam("enable", Integer.parseInt(enableNum));
        parameters.setCustomParam("disenable", Integer.parseInt(resultMap.get("disenable")));
        parameters.setFormId("hsas_recoverconfirm");
        CalStepHelper.setPageDrawer(getView(), parameters);
        getView().showForm(parameters);
    }

    /**
     * 发放工资条
     * @param returnData 返回数据
     * @return 发放结果
     */
    private boolean releaseSalarySlip(Map<String, Object> returnData) {
        SWCPageCache cache = new SWCPageCache(getView());
        // The slip view DTO and the useview flag come from the publish form's return data; a
        // missing useview is treated as false.
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returnData.get("calSalarySlipView");
        Boolean isUseOldView;
        if (returnData.get("useview") == null) {
            isUseOldView = false;
        } else {
            isUseOldView =  (Boolean) returnData.get("useview");
        }

        // 待发放的核算记录所在的核算任务
        List<Long> taskIdList = cache.get("enableList", List.class);

        return PaySalarySlipHelper.releaseSalarySlip(getView(), dto, taskIdList, null, isUseOldView, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * 回收工资条
     */
    private void recoverSalarySlip() {
        List<Long> taskIds = getCalTaskIds();
        // The recall uses the same app id for permission that was used when counting recallable
        // records.
        PaySalarySlipHelper.recoverSalarySlip(taskIds, null, getCheckRightAppId("/UHMBBGZQ65X"));
    }

    /**
     * Used by every stop path: each task still in the valid list is moved to the invalid list and
     * marked Cancel. The message gets the task number in its {0} placeholder, for example "T1:
     * ..." for task T1. showErrMsg is then called once.
     */
    private void setCalTaskCancelMessage(String msg) {
        CalPayRollTaskContext calPayRollTaskContext = getCalPayRollTaskContext();
        // 所有任务都置为无效，错误信息需要放入返回结果中
        for (CalPayRollTask calPayRollTask : calPayRollTaskContext.getValidDatas()) {
            calPayRollTaskContext.getInvalidDatas().add(calPayRollTask);
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
            calPayRollTask.setCalPayRollTaskValidatorErrorMsg(MessageFormat.format(msg, calPayRollTask.getNumber()));
        }
        showErrMsg();
    }
}
