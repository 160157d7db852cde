// Product view helper for the tax file (itc_taxfile) kept beside a salary file: whether it applies, the
// embedded tax-file form, its checks and saving, and its preview.
package kd.swc.hsas.business.salaryfile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;

public final class SalaryTaxFileRelViewHelper {

    private static final String PROJECT = "swc-hsas-business";
    private static final String APP_ID_ITC = "17/+CT1QBPNP";
    private static final String TAX_FILE = "itc_taxfile";
    private static final String PERM_ADD = "47156aff000000ac";
    private static final String PERM_QUERY = "47150e89000000ac";
    /** Salary-file field to the tax-file field that follows it. */
    private static final Map<String, String> SALARY_TO_TAX = new HashMap<>(8);

    static {
        SALARY_TO_TAX.put("employee", "employee");
        SALARY_TO_TAX.put("payrollregion", "taxregion");
        SALARY_TO_TAX.put("org", "org");
        SALARY_TO_TAX.put("empgroup", "empgroup");
    }

    private SalaryTaxFileRelViewHelper() {
    }

    public static boolean enableTaxCal(long regionId) {
        return regionId != 0L && Boolean.TRUE.equals(TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(regionId));
    }

    public static boolean hasTaxFileAddPerm() {
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), APP_ID_ITC, TAX_FILE, PERM_ADD);
    }

    public static boolean hasTaxFileQueryPerm() {
        return SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), APP_ID_ITC, TAX_FILE, PERM_QUERY);
    }

    /** The embedded tax-file form shows only while "add tax file" is ticked. */
    public static void showOrHideTaxFile(IFormView view) {
        boolean checked = view.getModel().getDataEntity().getBoolean("addtaxfilecheckbox");
        view.setVisible(checked, "taxfileflex");
    }

    /** The embedded tax file needs a tax unit before anything is saved. */
    public static boolean standardValidate(IFormView view) {
        IFormView taxView = getTaxFileView(view);
        if (taxView == null) {
            view.showErrorNotification(ResManager.loadKDString("未找到个税档案信息。", "SalaryTaxFileRelViewHelper_0", PROJECT));
            return false;
        }
        if (taxView.getModel().getDataEntity().getDynamicObject("taxunit") == null) {
            view.showErrorNotification(ResManager.loadKDString("请填写个税档案的“纳税单位”。", "SalaryTaxFileRelViewHelper_1", PROJECT));
            return false;
        }
        return true;
    }

    /**
     * Saves the embedded tax file and links it to the salary file. Nothing is needed when neither the
     * checkbox is ticked nor the page adds a tax file to a given file. checkExists refuses a second tax
     * file of the employee in the same tax unit; with salaryFileId 0 only the checks run.
     */
    public static BaseResult<DynamicObject> saveTaxFile(IFormView view, long salaryFileId, int source, boolean checkExists) {
        boolean needTaxFile = view.getModel().getDataEntity().getBoolean("addtaxfilecheckbox")
            || view.getFormShowParameter().getCustomParam("salaryFileId") != null;
        IFormView taxView = getTaxFileView(view);
        if (!needTaxFile || taxView == null) {
            return BaseResult.ok(null);
        }
        DynamicObject taxData = taxView.getModel().getDataEntity();
        long employeeId = taxData.getLong("employee.id");
        if (employeeId == 0L) {
            employeeId = view.getModel().getDataEntity().getLong("employee.id");
        }
        long taxUnitId = taxData.getLong("taxunit.id");
        if (checkExists) {
            QFilter filter = new QFilter("employee.id", "=", employeeId).and(new QFilter("taxunit.id", "=", taxUnitId))
                .and(new QFilter("status", "!=", "E"));
            if (new SWCDataServiceHelper(TAX_FILE).isExists(new QFilter[] {filter})) {
                return BaseResult.failContinue(ResManager.loadKDString("该计薪人员在纳税单位“{0}”下已有个税档案。",
                    "SalaryTaxFileRelViewHelper_2", PROJECT, taxData.getString("taxunit.name")));
            }
        }
        if (salaryFileId == 0L) {
            return BaseResult.ok(null);
        }
        SWCDataServiceHelper taxHelper = new SWCDataServiceHelper(TAX_FILE);
        DynamicObject taxFile = taxHelper.generateEmptyDynamicObject();
        taxFile.set("employee", employeeId);
        taxFile.set("taxunit", taxUnitId);
        taxFile.set("taxregion", taxData.getLong("taxregion.id"));
        taxFile.set("org", taxData.getLong("org.id"));
        taxFile.set("status", "C");
        taxFile.set("taxstatus", "1");
        taxFile.set("iscurrentversion", Boolean.TRUE);
        taxFile.set("datasource", String.valueOf(source));
        taxFile.set("createtime", new Date());
        taxHelper.saveOne(taxFile);
        BaseResult<DynamicObject> rel = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile.getLong("id"),
            salaryFileId, null);
        if (!rel.isSuccess()) {
            return rel;
        }
        DynamicObject result = new SWCDataServiceHelper("hsas_taxfiletmp").generateEmptyDynamicObject();
        result.set("taxfile", taxFile.getLong("id"));
        result.set("taxregion", taxData.getLong("taxregion.id"));
        taxView.getModel().setDataChanged(false);
        return BaseResult.ok(result);
    }

    /** A change on the salary file is carried into the embedded tax file's matching field. */
    public static void propertyOfSalaryChanged(IFormView view, String fieldKey, Object newValue, Object oldValue) {
        String taxKey = SALARY_TO_TAX.get(fieldKey);
        IFormView taxView = getTaxFileView(view);
        if (taxKey == null || taxView == null) {
            return;
        }
        Object value = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        taxView.getModel().setValue(taxKey, value);
        taxView.updateView(taxKey);
        view.sendFormAction(taxView);
    }

    /** On the tax-file form: a value unlike the parent salary file's asks the user to check it. */
    public static void propertyOfTaxChanged(IFormView view, IDataEntityProperty property, Object newValue) {
        IFormView parentView = view.getParentView();
        String taxKey = property.getName();
        if (parentView == null || newValue == null) {
            return;
        }
        for (Map.Entry<String, String> entry : SALARY_TO_TAX.entrySet()) {
            if (!entry.getValue().equals(taxKey)) {
                continue;
            }
            long salaryValue = parentView.getModel().getDataEntity().getLong(entry.getKey() + ".id");
            long taxValue = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getLong("id") : 0L;
            if (salaryValue != 0L && salaryValue != taxValue) {
                view.showConfirm(ResManager.loadKDString("个税档案的“{0}”与薪资档案不一致，请确认。", "SalaryTaxFileRelViewHelper_3",
                    PROJECT, taxKey),
                    MessageBoxOptions.OK, new ConfirmCallBackListener("VALUE_NOT_SAME_TIPS_" + taxKey));
            }
        }
    }

    /** Fills a new tax file from the salary file on the parent page. */
    public static void initTaxFileBySalaryFile(IFormView parentView, IFormView view, boolean updateView) {
        DynamicObject salaryFile = parentView.getModel().getDataEntity();
        for (Map.Entry<String, String> entry : SALARY_TO_TAX.entrySet()) {
            long id = salaryFile.getLong(entry.getKey() + ".id");
            if (id != 0L) {
                view.getModel().setValue(entry.getValue(), id);
                if (updateView) {
                    view.updateView(entry.getValue());
                }
            }
        }
        view.getModel().setDataChanged(false);
    }

    /** The add-tax-file dialog is tall only when the user may add tax files; otherwise the tax part is not shown. */
    public static void resetHeight(FormShowParameter showParameter) {
        StyleCss css = showParameter.getOpenStyle().getInlineStyleCss();
        if (css == null) {
            css = new StyleCss();
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }
        css.setHeight(hasTaxFileAddPerm() ? "700px" : "400px");
    }

    /** Opens a tax file in a dialog, in view mode unless editable. */
    public static void showTaxFilePreview(long taxFileId, long regionId, int source, IFormView view, boolean editable) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(TAX_FILE);
        parameter.setPkId(taxFileId);
        parameter.setStatus(editable ? OperationStatus.EDIT : OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("regionId", regionId);
        parameter.setCustomParam("source", source);
        view.showForm(parameter);
    }

    private static IFormView getTaxFileView(IFormView view) {
        String pageId = view.getPageCache().get("taxFilePageId");
        return pageId == null ? null : view.getView(pageId);
    }
}
