// Stand-in for the platform's report show parameter: a form show parameter with the report's
// form configuration.
package kd.bos.report;

import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private transient FormConfig formConfig;

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}
