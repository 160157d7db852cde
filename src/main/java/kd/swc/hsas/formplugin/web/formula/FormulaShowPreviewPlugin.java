/*
 * Fills the read-only "formulapreview" editor control with a formula expression passed in by the
 * opening page as the custom parameter "content". When that parameter is missing or empty, the
 * control gets no data.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 算薪公式
 */
public final class FormulaShowPreviewPlugin extends SWCDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String formulaExp = (String) this.getView().getFormShowParameter().getCustomParam("content");
        if (SWCStringUtils.isEmpty(formulaExp)) {
            return;
        }
        initEditor(formulaExp);
    }

    /**
     * 初始化预览编辑控件
     */
    private void initEditor(String formulaExp) {

        CustomControl showEditor = this.getView().getControl("formulapreview");
        Map<String, Object> data = new HashMap<>();
        // The editor key is built from the parent view, with the other two arguments null.
        data.put("key", FormulaDataServiceHelper.getEditorKey(getView().getParentView(),null,null));
        data.put("method", "setValue");
        data.put("value", formulaExp);
        // The current time in milliseconds makes each payload distinct even when the same formula
        // is shown again.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

}
