// Stand-in for the payroll library's related-page plug-in: a click on a label of a salary-file page
// opens the related page named by the label in a new tab, carrying the page's custom parameters.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public abstract class SWCRelatePageRightDynamicPlugin extends SWCBaseFormPlugin {
    protected void showRelatedPage(String labelKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(labelKey);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        parameter.setCustomParam("currentRelatePage", labelKey);
        getView().showForm(parameter);
    }
}
