/*
 * Salary file helpers shared by the salary file pages: sub-page names and refreshing the pages
 * around an edited file.
 */
package kd.swc.hsas.common.utils;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.cache.SWCPageCache;

public final class SalaryFileUtils {
    private SalaryFileUtils() {
    }

    /** The display name of the page (entity) with this number. */
    public static String getPageNameByPageNumber(String pageNumber) {
        return EntityMetadataCache.getDataEntityType(pageNumber).getDisplayName().getLocaleValue();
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
