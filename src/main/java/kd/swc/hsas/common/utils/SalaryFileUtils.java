// Product utility for salary-file pages: sub-page names and refreshing the pages around an edited file.
package kd.swc.hsas.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.cache.SWCPageCache;

public final class SalaryFileUtils {

    private static final String PROJECT = "swc-hsas-common";

    private SalaryFileUtils() {
    }

    /** Display name of a salary-file sub-page by its entity number; unknown numbers come back as they are. */
    public static String getPageNameByPageNumber(String pageNumber) {
        if (pageNumber == null) {
            return null;
        }
        switch (pageNumber) {
            case "hsas_salaryfile":
                return ResManager.loadKDString("薪资档案", "SalaryFileUtils_0", PROJECT);
            case "hsas_paysetting":
                return ResManager.loadKDString("发放设置", "SalaryFileUtils_1", PROJECT);
            case "hsas_onholdfile":
                return ResManager.loadKDString("停缓发", "SalaryFileUtils_2", PROJECT);
            case "hsas_itemgrpcfg":
                return ResManager.loadKDString("项目分组配置", "SalaryFileUtils_3", PROJECT);
            case "hsas_caltimerecord":
                return ResManager.loadKDString("计薪时间记录", "SalaryFileUtils_4", PROJECT);
            default:
                return pageNumber;
        }
    }

    /** Refreshes the person-file preview embedded in the parent page, found through its "pageids" cache. */
    public static void refreshSalaryFilePreview(IFormView parentView, IFormView view) {
        if (parentView == null) {
            return;
        }
        IFormView preview = findChild(parentView, "hsas_personfile_preview");
        if (preview != null) {
            preview.invokeOperation("refresh");
            view.sendFormAction(preview);
        }
    }

    /** Refreshes the page that holds the parent (the right page of the salary-file list) after opKey ran. */
    public static void refreshSalaryFileRightPage(IFormView parentView, IFormView view, String opKey) {
        if (parentView == null || parentView.getParentView() == null) {
            return;
        }
        IFormView rightPage = parentView.getParentView();
        rightPage.getPageCache().put("lastOperateKey", opKey);
        rightPage.invokeOperation("refresh");
        view.sendFormAction(rightPage);
    }

    @SuppressWarnings("unchecked")
    private static IFormView findChild(IFormView parentView, String formNumber) {
        Map<String, String> pageIds = new SWCPageCache(parentView).get("pageids", Map.class);
        if (pageIds == null || pageIds.get(formNumber) == null) {
            return null;
        }
        return parentView.getView(pageIds.get(formNumber));
    }
}
