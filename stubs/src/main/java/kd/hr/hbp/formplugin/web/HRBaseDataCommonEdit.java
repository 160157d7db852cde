// Stand-in for the HR library's common edit plug-in of HR base data: the base edit plug-in, with
// the fields whose changes are not checked when the page closes.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

public abstract class HRBaseDataCommonEdit extends HRDataBaseEdit {
    /** Fields left out of the check for unsaved changes. */
    protected List<String> getUnCheckField() {
        return new ArrayList<>();
    }
}
