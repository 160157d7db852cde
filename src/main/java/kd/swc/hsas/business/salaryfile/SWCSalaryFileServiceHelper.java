/*
 * Salary file (hsas_salaryfile) services used by pages: opening a salary file's detail page.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCSalaryFileServiceHelper {

    /** Detail page of a salary file (SalaryFileDetailViewPlugin). */
    private static final String DETAIL_FORM = "hsas_salaryfiledetailview";

    /**
     * Opens the detail page of the salary file in a new tab, captioned with its number and person;
     * a file that no longer exists gives an error instead.
     */
    public static void assembleSalaryFileDataAndOpenFormView(Long salaryFileId, IFormView view) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFile = helper.queryOne("id,number,employee.name", salaryFileId);
        if (salaryFile == null) {
            view.showErrorNotification(ResManager.loadKDString("薪资档案不存在，可能已被删除。",
                "SWCSalaryFileServiceHelper_0", "swc-hsas-business", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(DETAIL_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("salaryfileId", salaryFileId);
        showParameter.setCaption(salaryFile.getString("number") + " - " + salaryFile.getString("employee.name"));
        showParameter.setPageId(view.getPageId() + "_salaryfile_" + salaryFileId);
        view.showForm(showParameter);
    }
}
