/*
 * Fills and guards the fields of a personal-tax record form by reading and writing its data model
 * and enabling, disabling or requiring its controls. The model's current values (employee,
 * assignment, dates, credential type, employment type, relief flags, region levels) drive the lock
 * lists, must-input flags and cleared dependants. Employee or assignment data fetched elsewhere as
 * maps is copied in through setParamsByEmployeeInfo and setParamsByEmpPosOrgRelInfo, which respect
 * already-entered values unless a change flag forces overwriting. The helpers also build query
 * filters for assignment pickers, region pickers and overlapping-record checks, and register one
 * shared F7 listener on the picker controls.
 */
package kd.swc.hsas.formplugin.web.employee.tax;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

class EmployeeTaxCNEditPluginHelper {
    private static final Log LOG = LogFactory.getLog(EmployeeTaxCNEditPluginHelper.class);

    /**
     * Runs only for a new record; edit or view status leaves the stored end date unchanged.
     */
    static void setDefaultEndDate(IFormView formView) {
        OperationStatus status = formView.getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            LOG.debug("当前状态非新增态，不设置默认结束日期。");
            return;
        }

        IDataModel model = formView.getModel();
        // set(year, month, day) keeps the current time-of-day fields, so the stored value carries
        // the hour and minute of form opening.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2999, Calendar.DECEMBER, 31);
        Date defaultEndDate = calendar.getTime();
        model.setValue("enddate", defaultEndDate);
        LOG.debug("已为新增态表单设置默认结束日期: {}", defaultEndDate);
    }

    /**
     * Blanks every value derived from the old employee, so the caller can refill them from the new
     * employee's data.
     */
    static void clearParamsAfterEmployeeChange(IDataModel model) {
        LOG.debug("员工变更，开始清空相关参数。");
        model.setValue("assignment", null);
        model.setValue("credentialstype", null);
        model.setValue("percrenumber", null);
        model.setValue("education", null);
        model.setValue("credentialstypename", null);
        model.setValue("taxpayernum", null);
        LOG.debug("员工变更相关参数已清空。");
    }

    static void clearParamsAfterAssignmentChange(IDataModel model) {
        LOG.debug("组织分配号变更，开始清空管理组织参数。");
        model.setValue("adminorg", null);
        LOG.debug("管理组织参数已清空。");
    }

    /**
     * A null assignment clears the field; otherwise only its id is written, and the model resolves
     * the reference from it.
     */
    static void setAssignmentWithoutPropertyChange(IDataModel model, DynamicObject assignment) {
        // 作用：设置值，不触发属性改变事件
        model.beginInit();
        if (assignment == null) {
            model.setValue("assignment", null);
        } else {
            model.setValue("assignment", assignment.getLong("id"));
        }
        model.endInit();
    }

    /**
     * Recomputes enabled state and must-input flags from the current model values, so it can be
     * called again after any field that feeds these rules changes.
     */
    static void setControlByParams(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        OperationStatus status = formView.getFormShowParameter().getStatus();

        List<String> lockFields = new ArrayList<>(10);
        List<String> unLockFields = new ArrayList<>(10);
        collectLockFieldAndUnLockField(status, dataEntity, lockFields, unLockFields);
        // Locks are applied before unlocks; each branch below puts a key into only one of the two
        // lists, so the order does not decide the final state.
        formView.setEnable(Boolean.FALSE, lockFields.toArray(new String[0]));
        formView.setEnable(Boolean.TRUE, unLockFields.toArray(new String[0]));

        // 受雇日期
        DateEdit dateEdit = formView.getControl("empdate");
        // Employment date is required for every employment type except "4", the same test
        // setMustInputBeforeSave applies to the field property.
        dateEdit.setMustInput(!"4".equals(dataEntity.getString("emptype")));
        // 护照、其它证件类型时，必填项：税收居民身份、出生地、入境时间、预离境时间
        setMustInputForNonResidentIdCard(formView);
        // 纳税人识别号必填
        FieldEdit taxPayernum = formView.getControl("taxpayernum");
        taxPayernum.setMustInput(true);
    }

    /**
     * A missing credential type counts the same as any id other than 1010, so all four fields
     * become required until a type is chosen.
     */
    private static void setMustInputForNonResidentIdCard(IFormView formView) {
        DynamicObject credentialstype = formView.getModel().getDataEntity().getDynamicObject("credentialstype");
        boolean isNonResidentIdCard = credentialstype == null || credentialstype.getLong("id") != 1010L;
        FieldEdit taxReason = formView.getControl("taxreason");
        taxReason.setMustInput(isNonResidentIdCard);
        FieldEdit birthPlace = formView.getControl("birthplace");
        birthPlace.setMustInput(isNonResidentIdCard);
        FieldEdit firstEntryDate = formView.getControl("firstentrydate");
        firstEntryDate.setMustInput(isNonResidentIdCard);
        FieldEdit expectedLeaveDate = formView.getControl("departdate");
        expectedLeaveDate.setMustInput(isNonResidentIdCard);
    }

    /**
     * Fills the two output lists rather than returning them; a key added to neither list keeps
     * whatever enabled state the view already has.
     */
    private static void collectLockFieldAndUnLockField(OperationStatus status, DynamicObject dataEntity, List<String> lockFields, List<String> unLockFields) {
        // 开始日期或结束日期为空的时候锁定组织分配号和员工
        if (dataEntity.getDate("startdate") == null || dataEntity.getDate("enddate") == null) {
            lockFields.add("assignment");
            lockFields.add("employee");
        } else {
            // 没有员工信息时，锁定 [组织分配号]
            if (dataEntity.getDynamicObject("employee") == null) {
                lockFields.add("assignment");
                lockFields.add("phone");
                lockFields.add("email");
            } else {
                unLockFields.add("assignment");
                unLockFields.add("phone");
                unLockFields.add("email");
            }

            // Outside new-record status the employee and tax unit are fixed, so an existing record
            // cannot be moved to another person or unit.
            if (!OperationStatus.ADDNEW.equals(status)) {
                lockFields.add("employee");
                lockFields.add("taxunit");
            } else {
                unLockFields.add("taxunit");
                unLockFields.add("employee");
            }
        }

        // 雇佣类型为 0、1、2 时才可编辑雇佣情况
        String empType = dataEntity.getString("emptype");
        // Same allowed set as doEmpTypeChange, which clears the field that is locked here.
        if (!"0".equals(empType) && !"1".equals(empType) && !"2".equals(empType)) {
            lockFields.add("empsituation");
        } else {
            unLockFields.add("empsituation");
        }

        // 证件类型 id 为 1010 时锁定纳税人识别号等字段
        DynamicObject credentialstype = dataEntity.getDynamicObject("credentialstype");
        if (credentialstype != null && credentialstype.getLong("id") == 1010L) {
            lockFields.add("taxpayernum");
            lockFields.add("chinesename");
            lockFields.add("taxreason");
            lockFields.add("otheridtype");
            lockFields.add("otheridnumber");
            lockFields.add("birthplace");
            lockFields.add("firstentrydate");
            lockFields.add("departdate");
        } else {
            unLockFields.add("taxpayernum");
            unLockFields.add("chinesename");
            unLockFields.add("taxreason");
            unLockFields.add("otheridtype");
            // Within the unlocked branch the other-ID number stays locked until an other-ID type
            // is entered.
            if (SWCStringUtils.isEmpty(dataEntity.getString("otheridtype"))) {
                lockFields.add("otheridnumber");
            }else {
                unLockFields.add("otheridnumber");
            }
            unLockFields.add("birthplace");
            unLockFields.add("firstentrydate");
            unLockFields.add("departdate");
        }

        // 烈属不为是时锁定烈属证书号
        if ("1".equals(dataEntity.getString("martyrsfamily"))) {
            unLockFields.add("martyrsfamilynum");
        } else {
            lockFields.add("martyrsfamilynum");
        }
        // 残疾不为是时锁定残疾证书号
        if ("1".equals(dataEntity.getString("disability"))) {
            unLockFields.add("disabilitynum");
        } else {
            lockFields.add("disabilitynum");
        }

        // 按照层级控制行政区域字段可编辑
        if (dataEntity.getDynamicObject("regpermres") == null) {
            lockFields.add("regpermrescity");
        } else {
            unLockFields.add("regpermrescity");
        }
        if (dataEntity.getDynamicObject("regpermrescity") == null) {
            lockFields.add("regpermrescounty");
        } else {
            unLockFields.add("regpermrescounty");
        }
        if (dataEntity.getDynamicObject("habitres") == null) {
            lockFields.add("habitrescity");
        } else {
            unLockFields.add("habitrescity");
        }
        if (dataEntity.getDynamicObject("habitrescity") == null) {
            lockFields.add("habitrescounty");
        } else {
            unLockFields.add("habitrescounty");
        }
        if (dataEntity.getDynamicObject("address") == null) {
            lockFields.add("addresscity");
        } else {
            unLockFields.add("addresscity");
        }
        if (dataEntity.getDynamicObject("addresscity") == null) {
            lockFields.add("addresscounty");
        } else {
            unLockFields.add("addresscounty");
        }
    }

    /**
     * Restricts the assignment picker to the chosen employee's records; with no employee, or no
     * list, nothing is added and the picker is unfiltered.
     */
    static void addAssignmentFilter(List<QFilter> filterList, DynamicObject employee) {
        if (filterList == null || employee == null) {
            return;
        }
        filterList.add(new QFilter("employee", "=", employee.getLong("id")));
    }

    /**
     * Callers that pass only the two flags get false for the date-change and view flags, so phone,
     * email and dates are filled only when empty or when the employee changed.
     */
    static void setParamsByEmployeeInfo(Map<String, Object> employeeInfo, IDataModel model, boolean isUpdateAssignment, boolean isEmployeeChange) {
        // 默认参数重载，给不太关注的参数默认值。
        setParamsByEmployeeInfo(employeeInfo, model, isUpdateAssignment, isEmployeeChange, false, false);
    }

    static void setParamsByEmployeeInfo(Map<String, Object> employeeInfo, IDataModel model,
                                        boolean isUpdateAssignment, boolean isEmployeeChange,
                                        boolean isStartDateOrEndDateChange, boolean isView) {
        if (employeeInfo == null) {
            return;
        }
        model.setValue("credentialstype", employeeInfo.get("credentialstype"));
        model.setValue("credentialstypename", employeeInfo.get("credentialstypename"));
        model.setValue("percrenumber", employeeInfo.get("percrenumber"));
        model.setValue("education", employeeInfo.get("education"));
        // 组织分配号先清空再赋值
        if (isUpdateAssignment) {
            // The assignment is blanked before the new value is written, as the existing comment
            // requires, rather than written over directly.
            model.setValue("assignment", null);
            model.setValue("assignment", employeeInfo.get("assignment"));
        }
        DynamicObject dateEntity = model.getDataEntity();
        // 纳税人识别号为空或员工变更时，取证件号码
        if (StringUtils.isEmpty(dateEntity.getString("taxpayernum")) || isEmployeeChange) {
            // The taxpayer number defaults to the credential number, copied from the map rather
            // than from the model.
            model.setValue("taxpayernum", employeeInfo.get("percrenumber"));
        }
        // In view mode phone, email and both dates are never written, while the credential fields
        // and taxpayer number above still are.
        if (!isView && (StringUtils.isEmpty(dateEntity.getString("phone")) || isEmployeeChange)) {
            String phone = (String) employeeInfo.get("phone");
            // Strips only the exact "+86-" prefix, e.g. "+86-123" becomes "123"; other formats and
            // null pass through unchanged.
            phone = SWCStringUtils.isNotEmpty(phone) && phone.startsWith("+86-") ? phone.substring(4) : phone;
            model.setValue("phone", phone);
        }
        if (!isView && (StringUtils.isEmpty(dateEntity.getString("email")) || isEmployeeChange)) {
            model.setValue("email", employeeInfo.get("email"));
        }
        // A date-range change refreshes employment and quit dates even when they are already
        // filled, unlike phone and email.
        if (!isView && (dateEntity.getDate("empdate") == null || isEmployeeChange || isStartDateOrEndDateChange)) {
            model.setValue("empdate", employeeInfo.get("empdate"));
        }
        if (!isView && (dateEntity.getDate("quitdate") == null || isEmployeeChange || isStartDateOrEndDateChange)) {
            model.setValue("quitdate", employeeInfo.get("quitdate"));
        }
        // These fields belong to the previous employee's credentials and have no source in the
        // map, so they are only blanked.
        if (isEmployeeChange) {
            model.setValue("chinesename", null);
            model.setValue("taxreason", null);
            model.setValue("otheridtype", null);
            model.setValue("otheridnumber", null);
            model.setValue("birthplace", null);
            model.setValue("firstentrydate", null);
            model.setValue("departdate", null);
        }
    }

    /**
     * A null map blanks the admin org instead of keeping the previous one, so it never stays from
     * an earlier assignment.
     */
    static void setParamsByEmpPosOrgRelInfo(Map<String, Object> empPosOrgRelInfo, IDataModel model) {
        if (empPosOrgRelInfo == null) {
            model.setValue("adminorg", null);
            return;
        }
        model.setValue("adminorg", empPosOrgRelInfo.get("adminorg"));
    }

    /**
     * Matches other active records (taxstatus "1") on the same assignment under a different tax
     * unit whose period overlaps the given range, excluding the record being edited.
     */
    static QFilter getEmployeeTaxCNFilter(Long assignmentId, Long taxUnitId, Date startDate, Date endDate, Long curentDataId) {
        QFilter filter = new QFilter("assignment", "=", assignmentId);
        filter.and("taxunit", "!=", taxUnitId);
        // Both bounds are inclusive, so a record ending on the same day the new range starts still
        // counts as overlapping.
        filter.and("startdate", "<=", endDate);
        filter.and("enddate", ">=", startDate);
        filter.and("taxstatus", "=", "1");
        filter.and("id", "!=", curentDataId);
        return filter;
    }

    /**
     * Returns the assignment's own id when it is primary, otherwise its primary assignment's id,
     * and null when no assignment is selected.
     */
    static Long getMainAssignmentId(IDataModel model){
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject assignment = dataEntity.getDynamicObject("assignment");
        if ( assignment == null ) {
            return null;
        }
        Long mainAssignmentId ;
        if ( assignment.getBoolean("isprimary") ) {
            mainAssignmentId = assignment.getLong("id");
        } else {
            mainAssignmentId = assignment.getLong("primaryassignment.id");
        }
        return mainAssignmentId;
    }

    /**
     * Wraps the three query parameters in one map inside a one-element list.
     */
    static List<Map<String, Object>> getParamsForQueryMainEmpPosOrgRelMap(Long assignmentId, Date startDate, Date endDate) {
        Map<String, Object> param = new HashMap<>(3);
        param.put("assignment", assignmentId);
        param.put("startdate", startDate);
        param.put("enddate", endDate);
        List<Map<String, Object>> params = new ArrayList<>(1);
        params.add(param);
        return params;
    }

    /**
     * Any employment type outside "0", "1" and "2", including null, clears the employment
     * situation to match the lock in collectLockFieldAndUnLockField.
     */
    static void doEmpTypeChange(IDataModel model, String empType) {
        if (!"0".equals(empType) && !"1".equals(empType) && !"2".equals(empType)) {
            model.setValue("empsituation", null);
        }
    }

    /**
     * Clears each certificate number whose flag is not "1", so a value entered before the flag was
     * switched off is not kept.
     */
    static void checkPersonalTaxRelief(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        if ( !"1".equals(dataEntity.getString("martyrsfamily"))) {
            model.setValue("martyrsfamilynum", null);
        }
        if ( !"1".equals(dataEntity.getString("disability"))) {
            model.setValue("disabilitynum", null);
        }
    }

    /**
     * Adds a fixed basedatafield = 1 condition for the top-level region pickers; a null list is
     * ignored.
     */
    static void addProvinceQFilter(List<QFilter> filterList) {
        if (filterList == null) {
            return;
        }
        QFilter filter = new QFilter("basedatafield", "=", 1L);
        filterList.add(filter);
    }

    /**
     * A parentId of 0 means no parent is selected, and no filter is added.
     */
    static void addAdminDivisionFilter(List<QFilter> filterList, long parentId) {
        if (filterList == null || parentId==0) {
            return;
        }
        QFilter filter = new QFilter("parent", "=", parentId);
        filterList.add(filter);
    }

    /**
     * One listener serves the employee, assignment and all nine region pickers, so it must tell
     * them apart by the control that raised the event.
     */
    static void registListener(BeforeF7SelectListener listener, IFormView view) {
        BasedataEdit employee = (BasedataEdit) view.getControl("employee");
        employee.addBeforeF7SelectListener(listener);
        BasedataEdit assignment = (BasedataEdit) view.getControl("assignment");
        assignment.addBeforeF7SelectListener(listener);

        BasedataEdit regpermres = (BasedataEdit) view.getControl("regpermres");
        BasedataEdit habitres = (BasedataEdit) view.getControl("habitres");
        BasedataEdit address = (BasedataEdit) view.getControl("address");
        BasedataEdit regpermresCity = (BasedataEdit) view.getControl("regpermrescity");
        BasedataEdit habitresCity = (BasedataEdit) view.getControl("habitrescity");
        BasedataEdit addressCity = (BasedataEdit) view.getControl("addresscity");
        BasedataEdit regpermresCountry = (BasedataEdit) view.getControl("regpermrescounty");
        BasedataEdit habitresCountry = (BasedataEdit) view.getControl("habitrescounty");
        BasedataEdit addressCountry = (BasedataEdit) view.getControl("addresscounty");
        regpermres.addBeforeF7SelectListener(listener);
        habitres.addBeforeF7SelectListener(listener);
        address.addBeforeF7SelectListener(listener);
        regpermresCity.addBeforeF7SelectListener(listener);
        habitresCity.addBeforeF7SelectListener(listener);
        addressCity.addBeforeF7SelectListener(listener);
        regpermresCountry.addBeforeF7SelectListener(listener);
        habitresCountry.addBeforeF7SelectListener(listener);
        addressCountry.addBeforeF7SelectListener(listener);
    }

    /**
     * Appends the employee's name to the tab title; with no employee the title is left as it is.
     */
    public static void setTitle(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity();
        DynamicObject employee = dataEntity.getDynamicObject("employee");
        if (employee != null) {
            String name = employee.getString("name");
            UpdateTabNameHelper.updateTabNameBySuffixValue(view, name);
        }
    }

    /**
     * True means the dates are acceptable: either date missing or a quit date on or after the
     * employment date passes, and only a quit date strictly before it fails.
     */
    static boolean checkQuitDate(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity();
        Date empDate = dataEntity.getDate("empdate");
        Date quitDate = dataEntity.getDate("quitdate");
        if (empDate == null || quitDate == null || !quitDate.before(empDate)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a parent region field to its immediate child; county fields and unknown keys map to
     * nothing and cause no change.
     */
    static void doAddressChange(IFormView view, String fieldKey) {
        IDataModel model = view.getModel();
        String nextFieldKey = null;
        switch (fieldKey) {
            case "regpermres":
                nextFieldKey = "regpermrescity";
                break;
            case "regpermrescity":
                nextFieldKey = "regpermrescounty";
                break;
            case "habitres":
                nextFieldKey = "habitrescity";
                break;
            case "habitrescity":
                nextFieldKey = "habitrescounty";
                break;
            case "address":
                nextFieldKey = "addresscity";
                break;
            case "addresscity":
                nextFieldKey = "addresscounty";
                break;
            default:
                break;
        }
        if (SWCStringUtils.isNotEmpty(nextFieldKey)) {
            // Only the next level is cleared and re-enabled here, using whether the parent still
            // has a value, as collectLockFieldAndUnLockField does.
            model.setValue(nextFieldKey, null);
            view.setEnable(model.getDataEntity().getDynamicObject(fieldKey) != null, nextFieldKey);
        }
    }

    /**
     * Applies the same required rules as setControlByParams, but on the field properties instead
     * of the controls; properties that are missing are skipped.
     */
    static void setMustInputBeforeSave(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // 受雇日期
        DateEdit empDateEdit = (DateEdit) formView.getControl("empdate");
        DateProp empDateProp = (DateProp) empDateEdit.getProperty();
        if (empDateProp != null) {
            empDateProp.setMustInput(!"4".equals(dataEntity.getString("emptype")));
        }
        // 护照、其它证件类型时，必填项：税收居民身份、出生地、入境时间、预离境时间
        DynamicObject credentialstype = dataEntity.getDynamicObject("credentialstype");
        boolean isNonResidentIdCard = credentialstype == null || credentialstype.getLong("id") != 1010L;
        FieldEdit taxReason = (FieldEdit) formView.getControl("taxreason");
        FieldProp taxReasonProp = (FieldProp) taxReason.getProperty();
        if (taxReasonProp != null) {
            taxReasonProp.setMustInput(isNonResidentIdCard);
        }
        FieldEdit birthPlace = (FieldEdit) formView.getControl("birthplace");
        BasedataProp birthPlaceProp = (BasedataProp) birthPlace.getProperty();
        if (birthPlaceProp != null) {
            birthPlaceProp.setMustInput(isNonResidentIdCard);
        }
        FieldEdit firstEntryDate = (FieldEdit) formView.getControl("firstentrydate");
        DateProp firstEntryDateProp = (DateProp) firstEntryDate.getProperty();
        if (firstEntryDateProp != null) {
            firstEntryDateProp.setMustInput(isNonResidentIdCard);
        }
        FieldEdit expectedLeaveDate = (FieldEdit) formView.getControl("departdate");
        DateProp expectedLeaveDateProp = (DateProp) expectedLeaveDate.getProperty();
        if (expectedLeaveDateProp != null) {
            expectedLeaveDateProp.setMustInput(isNonResidentIdCard);
        }

        // 纳税人识别号必填
        FieldEdit taxPayerNum = (FieldEdit) formView.getControl("taxpayernum");
        FieldProp taxPayerNumProp = (FieldProp) taxPayerNum.getProperty();
        if (taxPayerNumProp != null) {
            taxPayerNumProp.setMustInput(true);
        }
    }
}
