/*
 * Drives the pay-detail operations of the payroll calculation-person list: creating pay details,
 * viewing them, deleting them, approving and disapproving. The inherited field
 * calPersonOperationEnum selects the branch in every override, and calPayRollTaskContext supplies
 * the task whose persons are acted on. Creating details checks the task, publishes a batch message
 * and opens a progress board; closing the board opens a result form, and closing that refreshes
 * the list. Deleting details and disapproving first show an OK/Cancel confirm. On OK, the same
 * operation is invoked again with the option variable CallBackInvoke set, so the confirm step is
 * skipped on that second pass.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.business.cal.helper.CalPayRollTaskCalHelper;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsas.business.cal.service.calperson.ProcessHandler;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.mq.BatchPayDetailPublisher;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.formplugin.web.guide.AbstractCalPersonList;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * 薪资核算发放管理
 */
public final class HSASCalTableListPayPlugin extends AbstractCalPersonList {
    /**
     * Lists the operations this list offers: create pay, view pay detail, delete detail, approve
     * and disapprove, in that order.
     */
    @Override
    protected List<CalPersonOperationEnum> operationKey() {
        List<CalPersonOperationEnum> calPersonOperationEnums = new ArrayList<>();
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_CREATEPAY);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_VIEWPAYDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DELDETAIL);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_APPROVE);
        calPersonOperationEnums.add(CalPersonOperationEnum.OP_DISAPPROVE);
        return calPersonOperationEnums;
    }

    /**
     * Returns false only for viewing pay details and true for every other operation, so viewing is
     * the one read-only action marked as not mutually exclusive.
     */
    @Override
    protected boolean operationMutex() {
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
                return true;
        }
    }

    @Override
    protected void execute() {
        // Viewing reads only the first valid task from the context. Delete detail only records an
        // "invokeOperation" flag in the page cache. Create pay calls doOperation and then falls
        // through to the empty default.
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                openPayDetailList(
                        (CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0));
                break;
            case OP_DELDETAIL:
                getPageCache().put("invokeOperation", "true");
                break;
            case OP_CREATEPAY:
                doOperation();
            default:
                break;
        }
    }

    /**
     * When selection is not required this returns false at once. Otherwise viewing pay details
     * returns false and every other operation returns true.
     */
    @Override
    protected boolean isSelectData() {
        if (!isSelectRequired()) {
            return false;
        }
        switch (calPersonOperationEnum) {
            case OP_VIEWPAYDETAIL:
                return false;
            default:
                return true;
        }
    }

    /**
     * When selection is not required, any selection is allowed. Otherwise it returns true only
     * when isSelectData is true and the current operation is one of the listed cases; all other
     * paths end in false.
     */
    @Override
    protected boolean isCanSelectData() {
        if (!isSelectRequired()) {
            return true;
        }

        if (isSelectData()) {
            switch (calPersonOperationEnum) {
                case OP_VIEWPAYDETAIL:
                case OP_DELDETAIL:
                case OP_CREATEPAY:
                case OP_APPROVE:
                case OP_DISAPPROVE:

                case OP_CREATEAPPROVE:
                case OP_CREATESALARY:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    protected String getAsyncBatchConfirmMsg(CalPersonOperationEnum opEnum,
            ListSelectedRowCollection selectedRows) {

        // With no rows selected, the delete-detail message says every pay detail will be deleted;
        // with rows selected, it covers only the selection.
        switch (opEnum) {
            case OP_DELDETAIL:// 删除明细
                if (selectedRows == null || selectedRows.isEmpty()) {
                    return ResManager.loadKDString(
                            "默认对全部发放明细进行删除，将删除生成的发放明细，同时废弃付款失败、报盘失效、已解薪、银行卡变更中的发放明细。若已发布的工资条中显示了发放明细，将同步回收工资条。是否确认？",
                            "HSASCalTableListPayPlugin_30", "swc-hsas-formplugin",
                            new Object[0]);
                }
                return ResManager.loadKDString(
                        "将删除生成的发放明细，同时废弃付款失败、报盘失效、已解薪、银行卡变更中的发放明细。若已发布的工资条中显示了发放明细，将同步回收工资条。是否确认?",
                        "HSASCalTableListPayPlugin_29", "swc-hsas-formplugin",
                        new Object[0]);
            case OP_DISAPPROVE:// 反审核
                return ResManager.loadKDString(
                        "反审批时，会将已解薪的代发单对应数据废弃，确定继续？",
                        "HSASCalTableListPayPlugin_27", "swc-hsas-formplugin",
                        new Object[0]);
        }
        // Operations other than delete detail and disapprove get no batch confirmation text from
        // this plugin.
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args, CalPayRollTask calPayRollTask) {
        // The event source is cast to FormOperate so its option can be checked later for the
        // CallBackInvoke variable.
        FormOperate formOperate = (FormOperate) args.getSource();
        Long taskId = calPayRollTask.getCalPayRollTaskId();
        // A null or non-positive task id skips the retro and scene checks entirely but still
        // reaches the validation switch below.
        if (taskId != null && taskId > 0) {
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask(taskId);
            switch (calPersonOperationEnum) {
                case OP_VIEWPAYDETAIL:
                case OP_CREATEPAY:
                    RetroCalService retroCalService = new RetroCalService();
                    // A retro task cancels both viewing and creating pay, and names the current
                    // operation in the tip.
                    boolean retroType = retroCalService.checkTaskIsRetroType(taskId);
                    if(retroType){
                        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                        getView().showTipNotification(
                                ResManager.loadKDString(
                                        "该核算任务为回溯任务，不可进行{0}操作。",
                                        "CalPayRollTaskApproveBillList_7",
                                        "swc-hsas-formplugin",
                                        calPersonOperationEnum.getOperationName()));
                        return;
                    }
                    // A null after-calculation object places no restriction. Otherwise any scheme
                    // id that differs from COMMON_SCHEME_ID cancels the operation; for example, an
                    // equal id gives compareTo 0 and the check passes.
                    if (schemeAfterCalObj != null) {
                        Long schemeAfterCalId = schemeAfterCalObj
                                .getLong("id");
                        // 非薪资发放方案不生成明细
                        if (SWCPayRollSceneConstant.COMMON_SCHEME_ID
                                .compareTo(schemeAfterCalId) != 0) {
                            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                            getView().showTipNotification(
                                    ResManager.loadKDString(
                                            "该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                                            "CalPayrollTaskSalarySlipList_9",
                                            "swc-hsas-formplugin",
                                            schemeAfterCalObj
                                                    .getString("number")));
                            return;
                        }
                    }
                // Viewing and creating pay fall through to here once both checks pass, so control
                // goes on to the validation switch.
                default:
                    break;
            }
        }
        /*
         先做前置校验，防止后续执行
         */
        switch (calPersonOperationEnum) {
            case OP_DELDETAIL:
                // The variable is present only when confirmCallBack re-invokes the operation after
                // OK, so the confirm dialog appears only on the first pass and is not shown again
                // in a loop.
                boolean hasCallBackInvoke = formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject());
                if (!hasCallBackInvoke) {
                    deleteDetailValidator(calPayRollTask);
                }
                break;
            case OP_CREATEPAY:
                Long calTaskId = calPayRollTask.getCalPayRollTaskId();
                // If the task's calculation rule has no pay-out item, creating details is
                // cancelled with a validator error before anything is published.
                if (!hasPayOutItem(calTaskId)) {
                    calPayRollTask.setValidatorResult(false);
                    calPayRollTask.setCalPayRollTaskValidatorErrorMsg(
                            ResManager.loadKDString("当前计算规则下无实发项目，无法生成明细。",
                                    "HSASCalTableListPayPlugin_25",
                                    "swc-hsas-formplugin", new Object[0]));
                    calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Cancel);
                    return;
                }
                // The task id is stored as a string under "caltaskid" in the operation parameters,
                // and the task is marked Confirm before publishing starts.
                calPayRollTask.getOperationParam().put("caltaskid", calTaskId.toString());
                calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
                doOperation();
                break;
            case OP_DISAPPROVE:
                boolean hasCallBackInvoke1 = formOperate.getOption().tryGetVariableValue("CallBackInvoke", new RefObject());
                if (!hasCallBackInvoke1) {
                    disapproveValidator(calPayRollTask);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Nothing extra happens after an operation completes; result handling runs through the close
     * callbacks instead.
     */
    @Override
    protected void afterDoOperation(AfterDoOperationEventArgs args,
            CalPayRollTaskContext calPayRollTaskContext) {

    }

    /**
     * 生成发放明细
     */
    public void doOperation() {
        // Only the first valid task in the context is used; its calculation persons, task id and
        // the context trace id (as batch id) go into the published message.
        CalPayRollTask calPayRollTask = (CalPayRollTask) calPayRollTaskContext.getValidDatas().get(0);
        ProcessHandler processHandler = new DefaultProcessHandler();
        Map<String, Object> param = new HashMap<>(16);
        param.put("calPersonList", calPayRollTask.getCalPersons());
        param.put("calPayRollTaskId", calPayRollTask.getCalPayRollTaskId());
        param.put("batchId", calPayRollTaskContext.getTraceId());
        // The detail type is always NORMAL and the entity name is fixed to the calculation-person
        // entity.
        param.put("createPayDetailType", CreatePayDetailType.NORMAL);
        param.put("entityName",
                "hsas_calperson");
        BatchPayDetailPublisher.publishBatchPayDetailMsg(param);
        Map<String, Object> processHandlerParam = new HashMap<>(2);
        // The board's close callback id "processCloseCallBack" is the one closedCallBack matches
        // to open the result form. The context is passed as a JSON string, not as an object.
        processHandlerParam.put("closeCallBack",
                new CloseCallBack(this, "processCloseCallBack"));
        processHandlerParam.put("calPayRollTaskContext",
                SerializationUtils.toJsonString(calPayRollTaskContext));
        // The board title fills the localized "%s" pattern with the operation name, formatted with
        // Locale.ROOT.
        processHandler.open(this.getView(), String
                .format(Locale.ROOT,
                        ResManager.loadKDString("薪资核算%s看板",
                                "AbstractCalPayRollTaskList_0",
                                "swc-hsas-formplugin",
                                new Object[0]),
                        calPersonOperationEnum.getOperationName()),
                processHandlerParam);
    }

    /**
     * 反审批校验
     *
     */
    private void disapproveValidator(CalPayRollTask calPayRollTask) {

        // The confirm dialog appears only when some of the task's persons have a released on-hold
        // agency bill. Otherwise nothing is shown and the operation goes on directly.
        boolean flag = CalDetailHelper.hasOnHoldReleaseAgencyBill(calPayRollTask.getCalPersons());
        if (flag) {
            String msg = ResManager.loadKDString("反审批时，会将已解薪的代发单对应数据废弃，确定继续？",
                    "HSASCalTableListPayPlugin_27",
                    "swc-hsas-formplugin", new Object[0]);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey()));
            // The task is marked Confirm while the dialog waits for the user's answer.
            calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);
        }
    }

    /**
     * Unlike disapproval, deleting details always asks for confirmation; only the wording depends
     * on whether list rows are selected.
     */
    private void deleteDetailValidator(CalPayRollTask calPayRollTask) {
        String msg;
        // The view is cast to ListView to read the current row selection. A null or empty
        // selection picks the delete-all message.
        ListSelectedRowCollection selectedRows = ((ListView)getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            msg = ResManager.loadKDString(
                    "默认对全部发放明细进行删除，将删除生成的发放明细，同时废弃付款失败、报盘失效、已解薪、银行卡变更中的发放明细。若已发布的工资条中显示了发放明细，将同步回收工资条。是否确认？",
                    "HSASCalTableListPayPlugin_30", "swc-hsas-formplugin", new Object[0]);
        } else {
            msg = ResManager.loadKDString(
                    "将删除生成的发放明细，同时废弃付款失败、报盘失效、已解薪、银行卡变更中的发放明细。若已发布的工资条中显示了发放明细，将同步回收工资条。是否确认?",
                    "HSASCalTableListPayPlugin_29", "swc-hsas-formplugin", new Object[0]);
        }
        getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CalPersonOperationEnum.OP_DELDETAIL.getOperationKey()));
        calPayRollTask.setCancelEnum(CalPayRollTask.CancelEnum.Confirm);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Callback ids are compared with the literals "disapprove" and "deletepaydetail", while
        // the listeners are registered with getOperationKey(). A branch runs only when those keys
        // equal these literals; any other id goes to the superclass.
        switch (e.getCallBackId()) {
            case "disapprove":
                // Both OK and Yes count as acceptance. Accepting re-invokes the operation with
                // CallBackInvoke set, which beforeDoOperation reads to skip the validator.
                if (MessageBoxResult.OK.equals(e.getResult())
                        || MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_DISAPPROVE.getOperationKey(),
                            operateOption);
                } else {
                    // On cancel or any other result the operation is not re-invoked, so the
                    // distributed lock is released here.
                    releaseDistributedLock();
                }
                break;
            case "deletepaydetail":
                if (MessageBoxResult.OK.equals(e.getResult())
                        || MessageBoxResult.Yes.equals(e.getResult())) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("CallBackInvoke", "true");
                    getView().invokeOperation(CalPersonOperationEnum.OP_DELDETAIL.getOperationKey(),
                            operateOption);
                } else {
                    releaseDistributedLock();
                }
                break;
            default:
                super.confirmCallBack(e);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The superclass handles the event first; this method then reacts only to its own two
        // action ids.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object data = event.getReturnData();
        FormShowParameter calOperationResultForm;
        switch (actionId) {
            case "processCloseCallBack":
                // The result form opens only when the progress board returns data. That data is
                // handed on unchanged as the calPayRollTaskContext parameter.
                if (data != null) {
                    calOperationResultForm = CalPayRollTaskCalHelper
                            .getModalFormShowParameter("hsas_caloperationresult");
                    calOperationResultForm.setCustomParam(
                            "calPayRollTaskContext", data);
                    calOperationResultForm
                            .setCloseCallBack(new CloseCallBack(this, "hsas_caloperationresult"));
                    this.getView().showForm(calOperationResultForm);
                }
                break;
            case "hsas_caloperationresult":
                // Closing the result form refreshes the list so new pay states show up; this case
                // then falls through to the empty default.
                getView().invokeOperation("refresh");
            default:
                break;
        }
    }

    /**
     * 打开计算发放明细列表
     *
     */
    private void openPayDetailList(CalPayRollTask calPayRollTask) {
        String defaultTaskNumber = calPayRollTask.getNumber();
        List<Long> calPersons = calPayRollTask.getCalPersons();
        Map<String, Date> payrollDateMap = new HashMap<>(16);
        List<String> defaultTaskNumbers = new ArrayList<>();
        // Null or empty persons go straight to the "no pay detail" error without opening anything.
        if ( calPersons != null && !calPersons.isEmpty()){
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_paydetail");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            HSASCalListService service = new HSASCalListService();
            // With more than 10000 persons, for example 10001, the code only checks that data
            // exists and filters the pay-detail list by calpersonid. With exactly 10000 or fewer
            // it loads each person row to work out default employee and task numbers.
            if (calPersons.size() > 10000) {
                // 是否存在业务数据
                if (!service.isExsitCalTableForShowDetail(calPersons)) {
                    String msg = ResManager.loadKDString(
                            "权限内记录未生成发放明细，无可查询数据。",
                            "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin",
                            new Object[0]);
                    getView().showErrorNotification(msg);
                    return;
                }
                // Both branches filter from the first to the last day of the payroll date's month;
                // a payroll date in the middle of a month yields that month's first and last days.
                payrollDateMap.put("beginDate", SWCDateTimeUtils.firstDayOfMonth(calPayRollTask.getPayrollDate()));
                payrollDateMap.put("endDate", SWCDateTimeUtils.lastDayOfMonth(calPayRollTask.getPayrollDate()));
                show.setCustomParam("defaultDateMap", payrollDateMap);
                show.setCustomParam("abandonedstatus", "0");
                QFilter filter = new QFilter("calpersonid", "in", calPersons);
                show.getListFilterParameter().setFilter(filter);
                this.getView().showForm(show);
            } else {
                QFilter filter = new QFilter("id", "in", calPersons);
                DynamicObject[] dyObjs = service
                        .queryCalTableForShowDetail(new QFilter[] {filter});
                List<String> defaultEmpNumbers = new ArrayList<>();
                Map<Long, String> onHoldDatasMap = new HashMap<>(dyObjs.length);
                boolean isCreateDetail = false;
                // A row whose pay status is unpaid, paying, paid, prepare-pay or pay-failed counts
                // as having details. Its employee and task numbers are added once each, even when
                // several rows share them.
                for (DynamicObject dyObj : dyObjs) {
                    String paystatus = dyObj.getString("paystatus");
                    if (SWCStringUtils.equals(PayStateEnum.UNPAY.getCode(), paystatus)
                            || SWCStringUtils.equals(PayStateEnum.PAYING.getCode(), paystatus)
                            || SWCStringUtils.equals(PayStateEnum.PAID.getCode(), paystatus)
                            || SWCStringUtils.equals(PayStateEnum.PREPAREPAY.getCode(), paystatus)
                            || SWCStringUtils.equals(PayStateEnum.PAYFAIL.getCode(), paystatus)) {
                        isCreateDetail = true;
                        String empNumber = dyObj.getString("salaryfile.employee.empnumber");
                        String taskNumber = dyObj.getString("caltask.number");
                        if (!defaultEmpNumbers.contains(empNumber)) {
                            defaultEmpNumbers.add(empNumber);
                        }
                        if (!defaultTaskNumbers.contains(taskNumber)) {
                            defaultTaskNumbers.add(taskNumber);
                        }

                    }

                    //废弃发放数据
                    String onholdstatus = dyObj.getString("onholdstatus");
                    // A row that still has no details created but has a non-empty on-hold status
                    // is collected by id with its employee number. Such rows may have abandoned
                    // pay details that should still be viewable.
                    if(SWCStringUtils.isNotEmpty(onholdstatus) && SWCStringUtils.equals(PayStateEnum.UNCREATE.getCode(), paystatus)){
                        onHoldDatasMap.put(dyObj.getLong("id"),dyObj.getString("salaryfile.employee.empnumber"));
                    }
                }

                // If any collected on-hold person has pay details, the helper has already added
                // those employee numbers. The task's own number is then added so the list's
                // default filter includes it.
                if(confirmAbandonPayDetails(defaultEmpNumbers, onHoldDatasMap)){
                    if (!defaultTaskNumbers.contains(defaultTaskNumber)) {
                        defaultTaskNumbers.add(defaultTaskNumber);
                    }
                    isCreateDetail = true;
                }

                // The list opens only if at least one person has details or has abandoned details;
                // otherwise the same "no data" error as the other branches is shown.
                if(isCreateDetail){
                    payrollDateMap.put("beginDate", SWCDateTimeUtils.firstDayOfMonth(calPayRollTask.getPayrollDate()));
                    payrollDateMap.put("endDate", SWCDateTimeUtils.lastDayOfMonth(calPayRollTask.getPayrollDate()));
                    show.setCustomParam("defaultEmpNumbers", defaultEmpNumbers);
                    show.setCustomParam("defaultTaskNumbers", defaultTaskNumbers);
                    show.setCustomParam("defaultDateMap", payrollDateMap);
                    show.setCustomParam("abandonedstatus", "0");
                    // 设置显示风格
                    CalStepHelper.setPageDrawer(getView(), show);
                    getView().showForm(show);
                } else {
                    String msg = ResManager.loadKDString("权限内记录未生成发放明细，无可查询数据。",
                            "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin",
                            new Object[0]);
                    getView().showErrorNotification(msg);
                }
            }
        } else {
            String msg = ResManager.loadKDString("权限内记录未生成发放明细，无可查询数据。",
                    "HSASCalTableListPayPlugin_6", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(msg);
        }
    }

    /**
     * Pay details are queried by the on-hold persons' ids. Each match adds that person's employee
     * number to the caller's list, skipping duplicates. The result is true whenever at least one
     * detail row comes back, for example one matching detail gives true and one new number.
     */
    private boolean confirmAbandonPayDetails(List<String> defaultEmpNumbers, Map<Long, String> onHoldDatasMap){
        boolean isHavingAbanPayDetails = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("calpersonid", "in", onHoldDatasMap.keySet());
        DynamicObject[] payDetailsObjs = helper.query("id,calpersonid",new QFilter[]{qFilter});
        if(null != payDetailsObjs && payDetailsObjs.length > 0){
            isHavingAbanPayDetails = true;
            for(DynamicObject payDetailsObj:payDetailsObjs){
                Long id = payDetailsObj.getLong("calpersonid");
                String empNumber = onHoldDatasMap.get(id);
                if (!defaultEmpNumbers.contains(empNumber)) {
                    defaultEmpNumbers.add(empNumber);
                }
            }
        }
        return isHavingAbanPayDetails;
    }

    /**
     * 当前计算规则下实发项目 校验
     **/
    private boolean hasPayOutItem(Long calTaskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String selectProperties = "calrulev.calruleitementry.ispayoutitem";
        DynamicObject taskInfo = helper.queryOne(selectProperties,calTaskId);
        DynamicObjectCollection ent = taskInfo
                .getDynamicObjectCollection("calrulev.calruleitementry");
        // A null or empty entry collection returns false, which makes beforeDoOperation cancel
        // detail creation.
        if(ent != null){
            for (DynamicObject dynamicObject : ent){
                boolean ispayoutitem = dynamicObject.getBoolean("ispayoutitem");
                if(ispayoutitem){
                    return true;
                }

            }
        }
        return false;
    }
}
