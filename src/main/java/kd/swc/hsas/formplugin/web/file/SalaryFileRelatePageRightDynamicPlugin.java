/*
 * Checks a view permission before opening a related page tab when a label on the salary file form
 * is clicked. The clicked label key is mapped to the entity whose permission applies. The check
 * throws when the user lacks the fixed permission item on that entity, and only after it passes
 * does the inherited showRelatedPage open the tab.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCRelatePageRightDynamicPlugin;

/**
 * 配置单据分录的关联页签权限与薪酬核算的权限获取策略自定义
 *
 */
public class SalaryFileRelatePageRightDynamicPlugin extends SWCRelatePageRightDynamicPlugin {

    @Override
    public void click(EventObject evt) {
        // Clicks from any control other than a Label are ignored.
        if( evt.getSource() instanceof Label) {
            Label curClickLabel = (Label) evt.getSource();
            String labelName = curClickLabel.getKey();
            // 校验权限
            this.checkRelatedPagePerm(labelName);
            // 打开页签
            this.showRelatedPage(labelName);
        }
    }

    /**
     * 校验页签权限
     */
    private void checkRelatedPagePerm(String labelName) {
        // Labels with no mapping give null, so no check is made and the page still opens.
        String entryName = this.getEntryName(labelName);
        if (SWCStringUtils.isNotEmpty(entryName)) {
            this.checkPermission("47150e89000000ac", ResManager.loadKDString("查看", "SalaryFileRelatePageRightDynamicPlugin_0", "swc-hsas-formplugin",
                    new Object[0]), entryName);
        }
    }

    /**
     * 获取页签的实体
     */
    private String getEntryName(String labelName) {
        String entryName = null;
        switch(labelName) {
            case "hsas_salaryfile":
                entryName = "hsas_salaryfile";
                break;
            case "hsas_empposorgrel_enthis":
                entryName = "hsas_empposorgrel_enthis";
                break;
            case "hsas_empposorgrelhis":
                entryName = "hsas_empposorgrelhis";
                break;
            // Most keys map to themselves, but layout keys map to a different entity; for example,
            // hsas_regularitemlayout is checked against hsas_regularitemhis.
            case "hsas_regularitemlayout":
                entryName = "hsas_regularitemhis";
                break;
            case "hsas_paysetting":
                entryName = "hsas_paysetting";
                break;
            case "hsas_costallothis":
                entryName = "hsas_costallothis";
                break;
            case "hsas_salarystruhis":
                entryName = "hsas_salarystruhis";
                break;
            case "hsas_persontaxfilehis":
                entryName = "hsas_persontaxfilehis";
                break;
            case "hsas_salarystrulayout":
                entryName = "hsas_salarystru";
                break;
            // The person sidebar view is checked against hsas_person.
            case "hsas_personsidebarview":
                entryName = "hsas_person";
                break;
            case "hsas_salarytaxfilerel":
                entryName = "hsas_salarytaxfilerel";
                break;
            default:
                break;
        }

        return entryName;
    }

    private boolean checkPermission(String permItemId, String opName, String entityName) {
        // The current user id is parsed from the request context string.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The app id used for the check comes from the inherited getCheckRightAppId with a fixed
        // argument.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, this.getCheckRightAppId("/UHMBBGZQ65X"), entityName, permItemId);
        if (!hasPerm) {
            // A missing permission aborts the click with a business exception, so the method never
            // returns false.
            throw new KDBizException(SWCPermissionServiceHelper.getNoPermTips(opName));
        } else {
            return hasPerm;
        }
    }

}
