// Product helper for persons on salary-file pages.
package kd.swc.hsas.business.person;

import kd.bos.form.IFormView;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;

public final class PersonHelper {

    private PersonHelper() {
    }

    /** Employee id that the page was opened for ("employeeId" custom param, text or number), or null. */
    public static Long getPersonId(IFormView view) {
        Long id = BaseDataConverter.convert(view.getFormShowParameter().getCustomParam("employeeId"), Long.class);
        return id == null || id == 0L ? null : id;
    }
}
