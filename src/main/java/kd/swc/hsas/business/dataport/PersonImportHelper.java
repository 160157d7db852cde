// Product helper of salary-file import and export: opens the export progress page for a list.
package kd.swc.hsas.business.dataport;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class PersonImportHelper {

    /** The export progress page (SalaryFileExportingPlugin). */
    public static final String EXPORTING_FORM = "hsas_salaryfileexporting";

    private PersonImportHelper() {
    }

    /**
     * Opens the exporting page for the list view; the export reads the ids ("selectIds") or the row
     * count ("total") that the list left in its page cache, so the list's page id goes along.
     */
    public static void openExportingPage(boolean isExportAll, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EXPORTING_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("hastaxfileperm", Boolean.valueOf(view.getPageCache().get("hastaxfileperm")));
        parameter.setCustomParam("targetpageid", view.getPageId());
        parameter.setCustomParam("isexportall", isExportAll);
        parameter.setCustomParam("isimport", Boolean.FALSE);
        parameter.setCustomParam("entityName", ResManager.loadKDString("薪资档案", "PersonImportHelper_0", "swc-hsas-business"));
        view.showForm(parameter);
    }
}
