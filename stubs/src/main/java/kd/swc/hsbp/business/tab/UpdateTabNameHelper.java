// Stand-in for the payroll library's tab title helper: the tab caption gets a suffix.
package kd.swc.hsbp.business.tab;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class UpdateTabNameHelper {
    private UpdateTabNameHelper() {
    }

    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        if (suffix == null || suffix.isEmpty()) {
            return;
        }
        String caption = view.getFormShowParameter().getCaption();
        String title = (caption == null ? "" : caption) + " - " + suffix;
        view.getFormShowParameter().setCaption(title);
        Host.log(view.getFormId(), "tabName", title);
    }
}
