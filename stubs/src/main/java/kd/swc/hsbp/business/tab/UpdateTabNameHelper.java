// Stand-in for the payroll library's tab title helper: the new title of the page's tab is logged.
package kd.swc.hsbp.business.tab;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public final class UpdateTabNameHelper {
    private UpdateTabNameHelper() {
    }

    /** The tab shows exactly this title. */
    public static void updateTabNameByWholeValue(IFormView view, String title) {
        view.setFormTitle(new LocaleString(title));
    }

    /** The tab shows the form's caption followed by " - " and the suffix. */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        String caption = view.getFormShowParameter().getCaption();
        updateTabNameByWholeValue(view, (caption == null ? "" : caption) + " - " + suffix);
    }

    /** The tab shows the caption followed by the value of a field of the page's data. */
    public static void updateTabName(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        updateTabNameBySuffixValue(view, value == null ? "" : String.valueOf(value));
    }
}
