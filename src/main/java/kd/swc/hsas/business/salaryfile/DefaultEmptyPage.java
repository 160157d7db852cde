/*
 * The page shown in a salary file container when the employee has no record of that kind: it
 * shows the message its opener passed as "emptyPageShowMessage" in the "cardname" label.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

public class DefaultEmptyPage {
    public static final String SHOW_MESSAGE = "emptyPageShowMessage";
    private static final String LABEL_CARDNAME = "cardname";

    /** Fills the empty page from its show parameter before it binds. */
    public static void initPage(IFormView view) {
        Object message = view.getFormShowParameter().getCustomParam(SHOW_MESSAGE);
        Label label = view.getControl(LABEL_CARDNAME);
        if (message != null && label != null) {
            label.setText(message.toString());
        }
    }
}
