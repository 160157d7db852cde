/*
 * Backs the page shown when an employee has no salary file. Clicking "newlabel" either refreshes
 * the parent page or checks whether the user may add records on the target page. The salary file
 * id, status and page number come from the form's custom params.
 */
package kd.swc.hsas.formplugin.web;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.swc.hsas.business.salaryfile.DefaultEmptyPage;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

/**
 * 员工的没有工资档案时候的界面
 */
public class HSASDefaultEmptyPagePlugin extends SWCBaseFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The page content is set up by DefaultEmptyPage before data binding.
        DefaultEmptyPage.initPage(this.getView());
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"newlabel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            // The parent is refreshed if the stored salary file status has changed since the page
            // opened; otherwise only the add permission is checked.
            case "newlabel":
                boolean isValidate = isAlreadyValidate();
                if (isValidate) {
                    IFormView parentView = this.getView().getParentView();
                    parentView.invokeOperation("refresh"); // 刷新父页面
                    // The refresh runs on the parent view, so the action has to be sent to it from
                    // this view.
                    this.getView().sendFormAction(parentView);
                } else {// 校验对应页面的新增权限
                    embedTargetFlex();
                }
                break;
        }
    }

    /**
     * 是否已被提交或者复核
     */
    private boolean isAlreadyValidate() {
        boolean isValidate = false;
        String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileId");
        String status = (String) this.getView().getFormShowParameter().getCustomParam("status");// 工资档案状态
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject salaryFileDyobj = null;
        // Without a salaryfileId no query runs, and the method returns false.
        if (salaryFileId != null) {
            // 根据Id，查询已经存在的工资档案
            salaryFileDyobj = serviceHelper.queryOne(Long.parseLong(salaryFileId));
        }
        // true only when the file exists and its stored status differs from the status passed to
        // the page.
        if (null != salaryFileDyobj && !SWCStringUtils.equals(salaryFileDyobj.getString("status"), status)) {
            isValidate = true;
        }
        return isValidate;
    }

    /**
     * 校验对应页面的新增权限，无权限时提示
     */
    private void embedTargetFlex() {
        String targetFlex = (String) this.getView().getFormShowParameter().getCustomParam("targetFlex");// 工资档案表单Id
        this.getView().getParentView();
        String pageNumber = (String) this.getView().getFormShowParameter().getCustomParam("pageNumber");
        // An empty pageNumber skips the check, so no notification is shown.
        if (!SWCStringUtils.isEmpty(pageNumber) && !hasAddPermission(pageNumber)){
            String pageName = SalaryFileUtils.getPageNameByPageNumber(pageNumber);
            // The page name is put into the localized message with the root locale.
            this.getView().showErrorNotification(String.format(Locale.ROOT, ResManager.loadKDString("您没有“%s”的“新增”权限。", "HSASDefaultEmptyPagePlugin_0",
                    "swc-hsas-formplugin", new Object[0]), pageName));
        }
    }

    private boolean hasAddPermission(String entityName){
        // Add permission on the given entity is checked against the app resolved from
        // "/UHMBBGZQ65X".
        return SWCPermissionServiceHelper.hasPerm(getCheckRightAppId("/UHMBBGZQ65X"), entityName, "47156aff000000ac");
    }
}
