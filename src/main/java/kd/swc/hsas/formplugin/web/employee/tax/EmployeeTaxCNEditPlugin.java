/*
 * Drives the edit form for an employee's China individual-income-tax record: it fills employee-
 * and assignment-derived fields, controls which buttons show, and checks uniqueness as the user
 * edits. Field edits arrive in propertyChanged, which calls handlers that query the application
 * service and pass the results to EmployeeTaxCNEditPluginHelper; each handler ends by re-applying
 * control state through setControlByParams. When a page is opened from the current list to add a
 * record, a duplicate employee/tax-unit pair raises a confirm dialog. Its answer either reloads
 * this page onto the existing record, or rolls the changed field back, guarded by a page-cache
 * flag. The "save as new data" operation copies the validated entity under a pre-generated id,
 * saves it directly, and reloads the page onto the copy.
 */
package kd.swc.hsas.formplugin.web.employee.tax;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.swc.hsas.business.cntax.taxemployee.EmployeeTaxCNHelper;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.service.domain.employee.IEmployeeTaxCNDomainService;
import kd.swc.hsbp.business.service.employee.IEmployeeTaxCNApplicationService;
import kd.swc.hsbp.common.util.GlobalParam;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 员工个税信息编辑插件
 */
public class EmployeeTaxCNEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * JSON key for the id of the existing record found by the duplicate check;
     * getConfirmCustomValue writes it and confirmCallBack reads it back, so both sides must use
     * this constant.
     */
    public static final String EMPLOYEE_TAX_CN_ID = "employeeTaxCnId";
    /**
     * JSON key for the employee id held before the change; it is filled only when the duplicate
     * check was triggered by an employee change.
     */
    public static final String OLD_EMPLOYEE_ID = "oldEmployeeId";
    private static final Log LOGGER = LogFactory.getLog(EmployeeTaxCNEditPlugin.class);
    /**
     * 纳税单位id
     */
    public static final String OLD_TAX_UNIT_ID = "oldTaxUnitId";
    /**
     * Callback id of the duplicate-record confirm dialog; confirmCallBack only acts on events
     * carrying this id.
     */
    private static final String EXISTED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT = "existedEmployeeTaxCnForEmployeeAndTaxUnit";


    /**
     * Prefix of a GlobalParam key, suffixed with the page id so pages open at the same time do not
     * share the flag; beforeBindData sets it and afterBindData consumes and removes it.
     */
    private static final String FIRST_MODIFY_PAGE = "FIRST_MODIFY_PAGE_FOR_Employee_TaxCN_Edit_Plugin";
    /**
     * Page-cache flag set when the user declines the duplicate dialog, so the rollback setValue
     * that follows does not re-run the duplicate check and open the dialog again; the employee and
     * tax-unit handlers clear it afterwards.
     */
    private static final String CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT = "ConfirmedEmployeeTaxCnForEmployeeAndTaxUnit";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Listener registration is delegated to the helper, which receives this plugin and the
        // view.
        EmployeeTaxCNEditPluginHelper.registListener(this, getView());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        // 为每个页面复制一份实体结构
        MainEntityType originalEntityType = e.getOriginalEntityType();
        try {
            // Cloning gives each page its own entity type, so changes made to it for one page do
            // not reach other pages sharing the original metadata.
            e.setNewEntityType((MainEntityType) originalEntityType.clone());
        } catch (CloneNotSupportedException ex) {
            LOGGER.error("Failed to clone MainEntityType", ex);
            // If cloning fails, the page falls back to the shared original type rather than
            // failing to open.
            e.setNewEntityType(originalEntityType);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 设置页面参数,包括员工有关信息
        updateEmployeeInfo(false, false, false, true);
        // 设置工作记录有关信息
        updateAssignmentInfo();

        // 判断是否是修改页面
        if (isModifyPage()) {
            // 记录下是第一次进入修改页面
            GlobalParam.set(FIRST_MODIFY_PAGE + getView().getPageId(), Boolean.TRUE);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 设置页面控制元素
        EmployeeTaxCNEditPluginHelper.setControlByParams(getView());
        // 设置结束日期默认值
        EmployeeTaxCNEditPluginHelper.setDefaultEndDate(getView());

        // 第一次进入修改页面时设置为编辑状态
        String pageId = getView().getPageId();
        // The flag is read once and removed at once, so the switch to edit layout happens only on
        // the first bind and not on later reloads of the same page.
        if (Boolean.TRUE.equals(GlobalParam.get(FIRST_MODIFY_PAGE + pageId))) {
            editPageForExistedEntity();
            GlobalParam.remove(FIRST_MODIFY_PAGE + pageId);
        }

        // 从历史列表页打开时调整按钮可见性
        String customParam = (String) getView().getFormShowParameter().getCustomParam("pageCustomParam");
        // Pages opened from the history list, whether to modify, view or add, always use the plain
        // save button instead of edit, history and save-as-new.
        boolean isHisPage = "modifyFromHisListPage".equals(customParam) || "viewFromHisListPage".equals(customParam)
                || "addFromHisListPage".equals(customParam);
        if (isHisPage) {
            getView().setVisible(Boolean.FALSE, new String[]{"donothing_edit", "donothing_hisversioninfo", "donothing_save_new_data"});
            getView().setVisible(Boolean.TRUE, new String[]{"save"});
        }

        // Binding and the defaults above write to the model, so the dirty flag is reset to avoid a
        // false unsaved-changes prompt.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both save paths refresh assignment-derived fields first, so values depending on the
        // current dates and assignment are current when the operation validates.
        switch (operateKey) {
            case "donothing_save_new_data":
                // 更新工作记录派生信息
                updateAssignmentInfo();
                // 标记为页面保存并设置保存前的必录项
                formOperate.getOption().setVariableValue("isPageSave", "1");
                EmployeeTaxCNEditPluginHelper.setMustInputBeforeSave(getView());
                break;
            case "save":
                // 在当前列表页新增时, 已存在相同员工和纳税单位的档案则取消保存
                if (isAddFromCurrListPage() && existedEmployeeTaxCn(true, null)) {
                    args.setCancel(true);
                    return;
                }
                // 更新工作记录派生信息
                updateAssignmentInfo();
                // 标记为页面保存并设置保存前的必录项
                formOperate.getOption().setVariableValue("isPageSave", "1");
                EmployeeTaxCNEditPluginHelper.setMustInputBeforeSave(getView());

                break;
            default:
                break;
        }
    }


    /**
     * 操作之后事件,保存为新数据时复制当前数据保存,并在当前页面打开新数据的查看页
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A missing operation result counts as failure, so none of the follow-up steps below run.
        boolean isSuccessfully = operationResult != null && operationResult.isSuccess();
        switch (operateKey) {
            case "save":
                // 设置页面控制元素
                EmployeeTaxCNEditPluginHelper.setControlByParams(getView());
                // 设置标题
                EmployeeTaxCNEditPluginHelper.setTitle(getView());
                // 如果保存成功,且是在列表页新增
                if (isSuccessfully && isAddFromCurrListPage()) {
                    // After a successful add from the current list, the page switches to read-only
                    // with edit and history buttons.
                    viewPageForExistedEntity();
                }
                break;
            case "donothing_save_new_data":
                // 校验成功后拷贝数据保存为新记录
                if (isSuccessfully) {
                    // The id is generated before saving so the page can be reloaded on exactly
                    // that record once the copy is stored.
                    DynamicObject oldEmployeeTaxCnDy = getModel().getDataEntity(true);
                    long newPkId = DB.genGlobalLongId();
                    // 保存新纳税档案数据到数据库
                    OperationResult opResult = copyAndSaveEmployeeTaxCn(oldEmployeeTaxCnDy, formOperate, newPkId);
                    // 保存成功
                    if (opResult != null && opResult.isSuccess()) {

                        // 自定义参数表示在当前列表页查看
                        Map<String, Object> customParams = new HashMap<>(2);
                        customParams.put("pageCustomParam", "viewFromCurrListPage");
                        // 在当前页面打开新数据的查看页
                        openViewForSpecialPkId(newPkId, BillOperationStatus.VIEW, customParams);
                        // 设置界面状态为只能查看
                        viewPageForExistedEntity();
                    } else if (opResult != null) {
                        // 保存不成功
                        operationResult.setShowMessage(false);
                        getView().showOperationResult(opResult, formOperate.getOperateName().toString());
                    }
                }
                break;
            case "donothing_edit":
                if (isSuccessfully) {
                    // 切换为编辑状态
                    editPageForExistedEntity();
                }
                break;
            case "donothing_hisversioninfo":
                // 打开当前员工和纳税单位的历史纳税档案列表
                DynamicObject employeeTaxCNDy = getModel().getDataEntity(true);
                long pkId = employeeTaxCNDy.getLong("id");
                // An id of 0 means the record has not been saved yet, so no history list is opened
                // for it.
                if (isSuccessfully && pkId > 0) {
                    // 此处的参数为员工和纳税单位的id
                    ListShowParameter listShow = EmployeeTaxCNHelper.getEmployeeTaxCNHisListShowParameterForOneEmpoyeeOrTaxUnit(
                            employeeTaxCNDy.getLong("employee.id"), employeeTaxCNDy.getLong("taxunit.id"));
                    // The flag tells the history list to show the history of this one employee and
                    // tax unit only.
                    listShow.setCustomParam("isShowSingleHistory", Boolean.TRUE.toString());
                    String empNumber = employeeTaxCNDy.getString("employee.name");
                    String taxUnitName = employeeTaxCNDy.getString("taxunit.name");
                    String caption = ResManager.loadKDString("{0}-{1}历史", "EmployeeTaxCNEditPlugin_4", "swc-hsas-formplugin",
                            new Object[]{empNumber, taxUnitName});
                    listShow.setCaption(caption);
                    getView().showForm(listShow);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();
        // Only the first change-set entry is read; the handlers assume one row changed per event.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        IFormView view = getView();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        switch (fieldKey) {
            case "employee":
                // Both values are cast to DynamicObject; either may be null when the field is set
                // or cleared.
                doEmployeeChange((DynamicObject) oldValue, (DynamicObject) newValue);
                break;
            case "assignment":
                // 更新工作记录派生信息，包括组织等
                if (!doAssignmentChange((DynamicObject)oldValue, (DynamicObject)newValue)){
                    // Clearing the assignment fires propertyChanged again with a null new value,
                    // which reaches the clear branch of doAssignmentChange and resets derived
                    // fields.
                    model.setValue("assignment",null);
                }
                break;
            case "startdate":
            case "enddate":
                doStartDateAndEndDateChange();
                break;
            case "taxpayertype":
                // 纳税人类型变更时提示税款扣缴方法
                doTaxPayerTypeChange((String)oldValue, (String)newValue);
                break;
            case "emptype":
                EmployeeTaxCNEditPluginHelper.doEmpTypeChange(model, (String)newValue);
                // 调整页面元素
                EmployeeTaxCNEditPluginHelper.setControlByParams(view);
                break;
            case "disability":
            case "martyrsfamily":
                EmployeeTaxCNEditPluginHelper.checkPersonalTaxRelief(model);
                // 调整页面元素
                EmployeeTaxCNEditPluginHelper.setControlByParams(view);
                break;
            case "taxunit":
                doTaxUnitChange((DynamicObject)oldValue);
                break;

            case "quitdate":
                // 校验离职日期与任职受雇从业日期大小
                if (!EmployeeTaxCNEditPluginHelper.checkQuitDate(model)) {
                    // The invalid quit date is cleared before the tip shows, so the model never
                    // keeps a quit date that failed checkQuitDate.
                    getModel().setValue("quitdate", null);
                    getView().showTipNotification(
                            ResManager.loadKDString("离职日期不能早于任职受雇从业日期，请检查员工的离职日期或调整任职受雇从业日期。",
                                    "EmployeeTaxCNEditPlugin_2",
                                    "swc-hsas-formplugin", new Object[0]));
                }
                break;
            case "taxstatus":
                // 更新工作记录派生信息，包括组织等
                if (!doAssignmentChange(null, dataEntity.getDynamicObject("assignment"))){
                    model.setValue("assignment",null);
                }
                break;
            case "regpermres":
            case "habitres":
            case "address":
            case "regpermrescity":
            case "habitrescity":
            case "addresscity":
                // 处理地址变更
                EmployeeTaxCNEditPluginHelper.doAddressChange(view, fieldKey);
                break;
            case "otheridtype":
                doOtherIdTypeChange((String)newValue);
                break;
            default:
                break;
        }
    }

    private void doOtherIdTypeChange(String newValue) {
        // Without another id type, the id number is disabled and cleared, so a stale number cannot
        // stay attached to an empty type.
        if (SWCStringUtils.isEmpty(newValue)){
            getView().setEnable(Boolean.FALSE,"otheridnumber");
            getModel().setValue("otheridnumber",null);
        }else {
            getView().setEnable(Boolean.TRUE,"otheridnumber");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // The filters chain province to city to county: each city picker is limited by its
        // province id and each county picker by its city id, read from the current entity. An
        // unset parent yields id 0 from getLong.
        String fieldKye = beforeF7SelectEvent.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        switch (fieldKye) {
            // 组织分配号按员工过滤
            case "assignment":
                // Assignment choices are filtered by the employee now on the form, which may be
                // null.
                EmployeeTaxCNEditPluginHelper.addAssignmentFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getDynamicObject("employee"));
                break;
            case "regpermres":
            case "habitres":
            case "address":
                EmployeeTaxCNEditPluginHelper.addProvinceQFilter(beforeF7SelectEvent.getCustomQFilters());
                break;
            case "regpermrescity":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("regpermres.id"));
                break;
            case "habitrescity":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("habitres.id"));
                break;
            case "addresscity":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("address.id"));
                break;
            case "regpermrescounty":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("regpermrescity.id"));
                break;
            case "habitrescounty":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("habitrescity.id"));
                break;
            case "addresscounty":
                EmployeeTaxCNEditPluginHelper.addAdminDivisionFilter(beforeF7SelectEvent.getCustomQFilters(),
                        dataEntity.getLong("addresscity.id"));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case EXISTED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT:
                String customValue = event.getCustomVaule();
                // The custom value is the JSON built by getConfirmCustomValue; an empty value
                // leaves customJson null, and then neither branch does anything.
                JSONObject customJson = null;
                if (HRStringUtils.isNotEmpty(customValue)) {
                    customJson = JSON.parseObject(customValue);
                }
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    if (customJson != null) {
                        // 打开查看界面
                        Long employeeTaxCNId = customJson.getLong(EMPLOYEE_TAX_CN_ID);
                        // 自定义参数表示在当前列表页查看
                        Map<String, Object> customParams = new HashMap<>(2);
                        customParams.put("pageCustomParam", "viewFromCurrListPage");
                        // The page is reloaded in place onto the existing record, replacing the
                        // half-entered new record.
                        openViewForSpecialPkId(employeeTaxCNId, BillOperationStatus.VIEW, customParams);
                        // 设置界面状态为只能查看
                        viewPageForExistedEntity();
                    }
                } else {
                    // 点击了否，回滚数据
                    if (customJson != null){
                        Long oldEmployeeId = customJson.getLong(OLD_EMPLOYEE_ID);
                        Long oldTaxUnitId = customJson.getLong(OLD_TAX_UNIT_ID);
                        // The flag is set before setValue, because setValue fires propertyChanged
                        // at once and the handler must skip the duplicate check for this rollback.
                        getPageCache().put(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT, Boolean.TRUE.toString());
                        if (oldEmployeeId != null){
                            // A stored old id of 0 (no previous employee) becomes null, so the
                            // field is cleared rather than set to id 0. Example: the first
                            // employee picked, old id 0, is reset to empty.
                            Long value = oldEmployeeId.compareTo(0L) > 0 ? oldEmployeeId : null;
                            getModel().setValue("employee",value);
                            // Only one of the two old ids is ever filled, so restoring the
                            // employee ends the rollback.
                            break;
                        }
                        if (oldTaxUnitId != null){
                            Long value = oldTaxUnitId.compareTo(0L) > 0 ? oldTaxUnitId : null;
                            getModel().setValue("taxunit", value);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 在当前页面打开一个纳税档案的查看页
     */
    private void openViewForSpecialPkId(Long employeeTaxCNId, BillOperationStatus billOperationStatus, Map<String,Object> customParams) {
        // Rewrites the current page's show parameter rather than opening a new form, so the same
        // page shows the given record.
        BaseView view = (BaseView) getView();
        BaseShowParameter showParameter = (BaseShowParameter) view.getFormShowParameter();
        showParameter.setPkId(employeeTaxCNId);
        // Extra custom parameters are set before the caller's map is applied, so entries in
        // customParams with the same key override them.
        showParameter.setCustomParam("disable_control_title", Boolean.TRUE.toString());
        showParameter.setCustomParam("ue_param", Boolean.TRUE.toString());
        showParameter.setBillStatus(billOperationStatus);
        if (customParams != null) {
            customParams.forEach(showParameter::setCustomParam);
        }
        // The changed parameter is cached before loading, so the view keeps the new record id and
        // status from now on.
        view.cacheFormShowParameter();
        view.load(employeeTaxCNId);
        getModel().setDataChanged(false);
    }

    private void doStartDateAndEndDateChange() {
        DynamicObject dataEntity = getModel().getDataEntity();
        // Employee info is re-queried only when both dates and an employee are set, since the
        // query is bounded by that date range; otherwise only control state is refreshed.
        if (dataEntity.getDate("startdate") != null && dataEntity.getDate("enddate") != null
                && dataEntity.getDynamicObject("employee") != null){
            updateEmployeeInfo(true, false, true, false);
        }else {
            EmployeeTaxCNEditPluginHelper.setControlByParams(getView());
        }
    }

    private void doEmployeeChange(DynamicObject oldEmployee, DynamicObject newEmployee) {
        // Setting an empty employee to empty changes nothing, but the confirm flag is still
        // cleared so it cannot leak into a later change.
        if (oldEmployee == null && newEmployee == null) {
            getPageCache().remove(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT);
            return ;
        }
        if (newEmployee == null) {
            // 员工置空,清空所有数据
            EmployeeTaxCNEditPluginHelper.clearParamsAfterEmployeeChange(getModel());
            EmployeeTaxCNEditPluginHelper.setControlByParams(getView());
            getPageCache().remove(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT);
            return;
        }
        boolean hadConfirm = Boolean.TRUE.toString()
                .equals(getPageCache().get(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT));
        // 在当前列表页新增时, 不能存在相同的员工和纳税单位的纳税档案
        if (!hadConfirm && isAddFromCurrListPage() && existedEmployeeTaxCn(false, oldEmployee)) {
            return;
        }
        // The flag covers one rollback only, so it is removed before the normal update.
        getPageCache().remove(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT);
        // 根据员工及起始截止日期更新人员有关信息字段
        updateEmployeeInfo(true, true);
    }

    private void updateEmployeeInfo(boolean isUpdateAssignment, boolean isEmployeeChange) {
        // Shorthand that leaves out the date-change and view flags.
        updateEmployeeInfo(isUpdateAssignment, isEmployeeChange, false, false);
    }

    private void updateEmployeeInfo(boolean isUpdateAssignment, boolean isEmployeeChange,
                                    boolean isStartDateOrEndDateChange, boolean isView) {
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        // An id of 0 means no real employee is referenced, so the service is not called.
        if (employee == null || employee.getLong("id") == 0) {
            // 员工置空时不需要调用查询
            return;
        }
        // The service takes a batch of query rows; here one row holds the employee id and the
        // form's date range, which may be null.
        List<Map<String, Object>> params = new ArrayList<>(1);
        Map<String, Object> param = new HashMap<>(3);
        param.put("employee", employee.getLong("id"));
        param.put("startdate", dataEntity.getDate("startdate"));
        param.put("enddate", dataEntity.getDate("enddate"));
        params.add(param);
        Map<Long, Map<String, Object>> employeeInfoMap = IEmployeeTaxCNApplicationService.getInstance()
                .queryEmployeeInfoForTaxCN(params);
        Map<String, Object> employeeInfo;
        // The result is keyed by employee id; a missing entry is passed on as an empty map so the
        // helper still runs without a null.
        if (employeeInfoMap != null && employeeInfoMap.containsKey(employee.getLong("id"))) {
            // 获取员工相关信息
            employeeInfo = employeeInfoMap.get(employee.getLong("id"));
        } else {
            employeeInfo = new HashMap<>(0);
        }
        EmployeeTaxCNEditPluginHelper.setParamsByEmployeeInfo(employeeInfo, getModel(),
                isUpdateAssignment, isEmployeeChange, isStartDateOrEndDateChange, isView);
        // 设置控制元素
        EmployeeTaxCNEditPluginHelper.setControlByParams(getView());
    }

    /**
     * 工作记录变更之后触发更新员工信息
     *
     * @param oldValue 原值
     * @param newValue 新值
     */
    private boolean doAssignmentChange(DynamicObject oldValue, DynamicObject newValue) {
        // Returns false only when the assignment-uniqueness check fails; the callers then clear
        // the assignment field.
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (newValue == null) {
            // 工作记录为空,清空所有数据
            EmployeeTaxCNEditPluginHelper.clearParamsAfterAssignmentChange(getModel());
            return true;
        }
        long assignmentId = newValue.getLong("id");
        DynamicObject dataEntity = getModel().getDataEntity();
        long taxUnitId = dataEntity.getLong("taxunit.id");
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        // Without an assignment id or both dates, the change is accepted with no check and no
        // refresh.
        if (assignmentId == 0 || startDate == null || endDate == null) {
            return true;
        }
        // With no tax unit, uniqueness cannot be checked, so only assignment-derived fields are
        // refreshed.
        if (taxUnitId == 0) {
            updateAssignmentInfo();
            return true;
        }
        // 校验唯一性
        boolean isAssignmentUnique = IEmployeeTaxCNApplicationService.getInstance().isAssignmentUnique();
        long currentDataId = dataEntity.getLong("id");
        // Uniqueness is enforced only when the service reports the check is on and tax status is
        // "1"; the current record's id is passed so it does not match itself.
        if (isAssignmentUnique && "1".equals(dataEntity.getString("taxstatus"))) {
            DynamicObject existEmployeeTaxCN = queryExistEmployeeTaxCN(assignmentId, taxUnitId, startDate, endDate, currentDataId);
            if (existEmployeeTaxCN != null) {
                String taxUnitName = existEmployeeTaxCN.getString("taxunit.name");
                String msg = ResManager.loadKDString(
                        "组织分配号在一个时点只能创建一个个税状态为“正常”的员工个税信息：{0}～{1}间已创建纳税单位为{2}的员工个税信息。",
                        "EmployeeTaxCNEditPlugin_0", "swc-hsas-formplugin", new Object[0]);
                getView().showTipNotification(
                        MessageFormat.format(msg,
                                SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"),
                                SWCDateTimeUtils.format(endDate, "yyyy-MM-dd"), taxUnitName));
                return false;
            }
        }
        // 更新工作记录派生信息
        updateAssignmentInfo();
        return true;
    }

    /**
     * 根据工作记录信息更新工作记录派生信息
     */
    private void updateAssignmentInfo() {
        DynamicObject dataEntity = getModel().getDataEntity();
        Date startDate = dataEntity.getDate("startdate");
        Date endDate = dataEntity.getDate("enddate");
        DynamicObject assignment = dataEntity.getDynamicObject("assignment");
        // With no assignment or date range, nothing is queried and the derived fields keep their
        // values.
        if (assignment == null || startDate == null || endDate == null) {
            return;
        }
        Long assignmentId = assignment.getLong("id");
        List<Map<String, Object>> params = EmployeeTaxCNEditPluginHelper.getParamsForQueryMainEmpPosOrgRelMap(
                assignmentId, startDate, endDate);
        // The service result is keyed by assignment id; the entry for this assignment, which may
        // be null, goes to the helper to set organization-related fields.
        Map<Long, Map<String, Object>> mainEmpPosOrgRelMap = IEmployeeTaxCNApplicationService.getInstance()
                .queryMainEmpPosOrgRelMap(params);
        if (mainEmpPosOrgRelMap != null) {
            // 设置工作记录派生信息
            EmployeeTaxCNEditPluginHelper.setParamsByEmpPosOrgRelInfo(mainEmpPosOrgRelMap.get(assignmentId), getModel());
        }
    }

    /**
     * 查出与当前的纳税档案导致组织分配号在一个时点只能创建一个个税状态为“正常”的员工个税信息的已存在的纳税档案
     */
    private DynamicObject queryExistEmployeeTaxCN(long assignmentId, long taxUnitId, Date startDate, Date endDate, Long curentDataId) {
        // Only the tax unit name is selected, as that is all the conflict message uses; the helper
        // builds the filter from the assignment, tax unit, date range and current record id.
        return IEmployeeTaxCNDomainService.getInstance()
                .queryOriginalOne("taxunit.name", new QFilter[]{
                        EmployeeTaxCNEditPluginHelper.getEmployeeTaxCNFilter(assignmentId, taxUnitId, startDate, endDate, curentDataId)});
    }

    /**
     * 纳税人类型由1变为0时, 提示税款扣缴方法
     *
     * @param oldValue 原值
     * @param newValue 新值
     */
    private void doTaxPayerTypeChange(String oldValue, String newValue) {
        // Only the change from "1" to "0" shows the notice; other changes, or setting the type for
        // the first time, show nothing.
        if ("0".equals(newValue) && "1".equals(oldValue)) {
            getView().showTipNotification(
                    ResManager.loadKDString(
                            "非居民个人在一个纳税年度内税款扣缴方法应当保持不变，达到居民个人条件时，应当告知扣缴义务人基础信息变化情况，年度终了后再按照居民个人有关规定办理汇算清缴。",
                            "EmployeeTaxCNEditPlugin_1",
                            "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void doTaxUnitChange(DynamicObject oldTaxUnitDy) {
        boolean hadConfirm = Boolean.TRUE.toString()
                .equals(getPageCache().get(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT));
        // 在当前列表页新增时, 不能存在相同的员工和纳税单位的纳税档案
        if (!hadConfirm && isAddFromCurrListPage() && existedEmployeeTaxCn(true, oldTaxUnitDy)) {
            return ;
        }
        // The flag is cleared so the next tax-unit change is checked again.
        getPageCache().remove(CONFIRMED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT);
        // 纳税单位变更后的联动
        doEmployeeTaxCnUnitChange();
    }

    /**
     * 纳税单位变更提示后的工作
     */
    private void doEmployeeTaxCnUnitChange() {
        // 没有工作记录时更新员工信息, 否则按工作记录更新
        if (getModel().getDataEntity().getDynamicObject("assignment") == null){
            // With no assignment, employee info is reloaded and the assignment is updated from it;
            // with one, the uniqueness check runs against the new tax unit.
            updateEmployeeInfo(true, false);
        }else {
            if (!doAssignmentChange(null, getModel().getDataEntity().getDynamicObject("assignment"))) {
                getModel().setValue("assignment",null);
            }
        }
    }

    /**
     * 在当前列表页新增时，如果存在纳税档案，要弹窗
     *
     * @param isTaxUnit 是否变更的纳税单位
     * @param oldDyObj  原值
     * @return 如果存在, true; 否则为false
     */
    private boolean existedEmployeeTaxCn(boolean isTaxUnit, DynamicObject oldDyObj) {
        DynamicObject employeeTaxCNDy = getModel().getDataEntity(true);
        // The lookup uses the form's current employee and tax unit ids, which are 0 when unset.
        Long employeeTaxCnId = EmployeeTaxCNHelper.existedEmployeeTaxCnForEmployeeAndTaxUnit(
                employeeTaxCNDy.getLong("employee.id"), employeeTaxCNDy.getLong("taxunit.id"));
        if (employeeTaxCnId != null) {
            // A null old value is stored as 0, which confirmCallBack turns back into an empty
            // field.
            Long oldId = oldDyObj == null ? 0L : oldDyObj.getLong("id");
            String customValue;
            // isTaxUnit decides which old-id slot is filled, and confirmCallBack uses that to know
            // which field to roll back.
            if (isTaxUnit) {
                customValue = getConfirmCustomValue(employeeTaxCnId, null, oldId);
            }else {
                customValue = getConfirmCustomValue(employeeTaxCnId, oldId, null);
            }
            showConfirmMsgIfExistedEmployeeTaxCN(customValue);
            return true;
        }
        return false;
    }

    private void showConfirmMsgIfExistedEmployeeTaxCN(String preVal) {
        // 员工、纳税单位唯一性校验
        DynamicObject employeeTaxCNDy = getModel().getDataEntity(true);
        // This plugin is the callback target, so the answer returns through confirmCallBack with
        // this id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(EXISTED_EMPLOYEE_TAX_CN_FOR_EMPLOYEE_AND_TAX_UNIT,
                this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = HSASErrInfoEnum.EMPLOYEE_TAX_CN_EXISTS_OBJDECT_DATA.getInfo(new Object[]{
                employeeTaxCNDy.getString("employee.name"),
                employeeTaxCNDy.getString("taxunit.name")
        });
        // The JSON in preVal travels with the dialog as its custom value, since the answer arrives
        // in a later event.
        getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks,
                null, preVal);
    }

    private String getConfirmCustomValue(Long employeeTaxCnId, Long oldEmployeeId, Long oldtaxUnitId) {
        // Null ids are still put; confirmCallBack reads them back as null and skips the matching
        // rollback.
        JSONObject customJson = new JSONObject();
        customJson.put(EMPLOYEE_TAX_CN_ID, employeeTaxCnId);
        customJson.put(OLD_EMPLOYEE_ID, oldEmployeeId);
        customJson.put(OLD_TAX_UNIT_ID, oldtaxUnitId);
        return customJson.toJSONString();
    }

    /**
     * 设置页面状态为存量编辑
     */
    private void editPageForExistedEntity() {
        getView().setStatus(OperationStatus.EDIT);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter) formShowParameter;
            // The status is also written to the bill show parameter, so it is kept when the
            // parameter is cached below.
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
        }
        // Pages opened from the current list save through save-as-new, keeping the stored record
        // unchanged; other pages use the plain save.
        boolean isCurrListPage = isAddFromCurrListPage() || isViewFromCurrListPage();
        getView().setVisible(Boolean.FALSE, "donothing_edit", "donothing_hisversioninfo");
        getView().setVisible(!isCurrListPage, "save");
        getView().setVisible(isCurrListPage, "donothing_save_new_data");
        // Employee and tax unit are locked in edit mode, so a stored record's pair cannot change
        // and the duplicate check is not needed.
        getView().setEnable(Boolean.FALSE, "employee", "taxunit");
        getModel().setDataChanged(false);
        // Caching keeps the EDIT status in the stored show parameter for later requests on this
        // page.
        getView().cacheFormShowParameter();
    }

    /**
     * 只能查看
     */
    private void viewPageForExistedEntity() {
        // Only the view status is changed here; the show parameter is not updated or cached.
        getView().setStatus(OperationStatus.VIEW);
        getView().setVisible(Boolean.TRUE, "donothing_edit", "donothing_hisversioninfo");
        getView().setVisible(Boolean.FALSE, "save");
    }

    /**
     * 是否是修改页面
     */
    private boolean isModifyPage() {
        // getDataEntity(true) forces the full entity, so the id read here is the stored primary
        // key, or 0 for a new record.
        long pkId = getModel().getDataEntity(true).getLong("id");
        boolean isOpenModfifyFromCurrList = "modifyFromCurrListPage".equals(
                getView().getFormShowParameter().getCustomParam("pageCustomParam"));
        boolean isOpenModfifyFromHisList = "modifyFromHisListPage".equals(
                getView().getFormShowParameter().getCustomParam("pageCustomParam"));
        return (isOpenModfifyFromHisList || isOpenModfifyFromCurrList) && pkId > 0
                && OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     * 判断是否是在当前列表页查看
     *
     * @return 如果是在当前列表页查看,返回true, 否则返回false
     */
    private boolean isViewFromCurrListPage() {
        String pageCustomParam = (String) getView().getFormShowParameter().getCustomParam("pageCustomParam");
        // Returns false when the parameter is missing, since equals on a constant handles null.
        return "viewFromCurrListPage".equals(pageCustomParam);
    }

    /**
     * 判断是否是在当前列表页新增
     *
     * @return 如果是在当前列表页新增,返回true, 否则返回false
     */
    private boolean isAddFromCurrListPage() {
        String pageCustomParam = (String) getView().getFormShowParameter().getCustomParam("pageCustomParam");
        return "addFromCurrListPage".equals(pageCustomParam);
    }

    private OperationResult copyAndSaveEmployeeTaxCn(DynamicObject sourceEmployeeTaxCnDy, FormOperate formOperate,
                                                     Long newPkId) {
        // 拷贝数据
        DynamicObject newEmployeeTaxCnDy = HRBaseServiceHelper
                .create(sourceEmployeeTaxCnDy.getDataEntityType().getName()).generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sourceEmployeeTaxCnDy, newEmployeeTaxCnDy);
        newEmployeeTaxCnDy.set("id", newPkId);
        // 保存数据, 内部调用OperationServiceImpl
        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption oldOption = formOperate.getOption();
        // 复制原操作选项, 并跳过数据权限校验
        OperateOption newOption;
        if (oldOption != null) {
            // The original option is copied, not changed, so flags such as isPageSave carry over
            // without touching the form operation's own option.
            newOption = oldOption.copy();
        } else {
            newOption = OperateOption.create();
        }
        // These variables ask the save operation to skip data-permission checks for the copy.
        newOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        newOption.setVariableValue("ishasright", Boolean.TRUE.toString());
        newOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        // The save runs locally on the copy and its result is returned, so a failure reaches the
        // caller instead of being thrown.
        return operationService.localInvokeOperation("save",
                new DynamicObject[]{newEmployeeTaxCnDy}, newOption);
    }
}
