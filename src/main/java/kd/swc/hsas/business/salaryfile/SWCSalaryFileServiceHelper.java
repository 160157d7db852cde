// Product service helper for salary files: currencies from the payroll group, the salary-item filter of
// a file, and opening a file's detail page.
package kd.swc.hsas.business.salaryfile;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SWCSalaryFileServiceHelper {

    /** Form of the salary-file detail page (embedded file, pay setting, ... with its toolbar). */
    public static final String DETAIL_FORM = "hsas_salaryfiledetail";

    private SWCSalaryFileServiceHelper() {
    }

    /** Puts the salary file's payroll-group currency on row size-1 of the page's entry. */
    public static void setCurrencyIntoEntryentity(IFormView view, int size) {
        DynamicObject salaryFile = (DynamicObject) view.getModel().getValue("salaryfile");
        if (salaryFile == null) {
            return;
        }
        Long currencyId = getCurrencyId(String.valueOf(salaryFile.getLong("id")));
        if (currencyId != null) {
            view.getModel().setValue("currency", currencyId, size - 1);
        }
    }

    /** Salary items usable for the file on the page: items of its payroll region or of every region. */
    public static QFilter filterSalaryItem(IDataModel model) {
        DynamicObject salaryFile = (DynamicObject) model.getValue("salaryfile");
        long regionId = salaryFile == null ? 0L : salaryFile.getLong("payrollregion.id");
        QFilter filter = new QFilter("country.id", "=", 0L);
        if (regionId != 0L) {
            filter = filter.or(new QFilter("country.id", "=", regionId));
        }
        return filter;
    }

    /** Currency id of the salary file's payroll group, or null. */
    public static Long getCurrencyId(String salaryFileId) {
        if (salaryFileId == null || salaryFileId.isEmpty()) {
            return null;
        }
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne("payrollgroup",
            Long.valueOf(salaryFileId));
        if (salaryFile == null) {
            return null;
        }
        String currencyId = getCurrencyIdInPayRollGroup(String.valueOf(salaryFile.getLong("payrollgroup.id")));
        return currencyId == null ? null : Long.valueOf(currencyId);
    }

    /** Currency id of a payroll group as text, or null when the group or its currency is missing. */
    public static String getCurrencyIdInPayRollGroup(String payrollGroupId) {
        if (payrollGroupId == null || payrollGroupId.isEmpty() || "0".equals(payrollGroupId)) {
            return null;
        }
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("currency", Long.valueOf(payrollGroupId));
        if (group == null || group.getLong("currency.id") == 0L) {
            return null;
        }
        return String.valueOf(group.getLong("currency.id"));
    }

    public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView view) {
        assembleSalaryFileDataAndOpenFormView(pkId, view, "false");
    }

    /** Opens the detail page of a salary file in a new tab; readOnly "true" hides its submit/audit buttons. */
    public static void assembleSalaryFileDataAndOpenFormView(Long pkId, IFormView view, String readOnly) {
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne("number,name,employee,status", pkId);
        if (salaryFile == null) {
            view.showTipNotification(ResManager.loadKDString("数据已不存在，请刷新后重试。", "SWCSalaryFileServiceHelper_0",
                "swc-hsas-business"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAIL_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPageId(view.getPageId() + pkId);
        parameter.setCustomParam("salaryfileId", String.valueOf(pkId));
        parameter.setCustomParam("employeeId", String.valueOf(salaryFile.getLong("employee.id")));
        parameter.setCustomParam("isOnlyView", readOnly);
        parameter.setCaption(ResManager.loadKDString("薪资档案 - {0}", "SWCSalaryFileServiceHelper_1", "swc-hsas-business",
            salaryFile.getString("employee.name")));
        view.showForm(parameter);
    }
}
