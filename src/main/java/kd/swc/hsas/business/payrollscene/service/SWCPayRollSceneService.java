/*
 * Page and data services around payroll scenes: opening a pop-up page from a plug-in, hooking a
 * plug-in to the pickers of several fields, and reading the after-calculation scheme
 * (hsas_schemeaftercal) that a calculation task's scene uses.
 */
package kd.swc.hsas.business.payrollscene.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCPayRollSceneService {

    public static SWCPayRollSceneService createInstance() {
        return new SWCPayRollSceneService();
    }

    /**
     * Opens the form as a modal child of the plug-in's page; its close comes back to the plug-in
     * under the form id.
     */
    public void openPopupOfF7Name(String formId, AbstractFormPlugin plugin, Map<String, Object> customParams,
        boolean showTitle) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(plugin.getView().getPageId());
        showParameter.setShowTitle(showTitle);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        plugin.getView().showForm(showParameter);
    }

    public <T extends AbstractFormPlugin & BeforeF7SelectListener> void multiSetBeforeF7SelectListener(T plugin,
        String[] fieldKeys) {
        for (String fieldKey : fieldKeys) {
            BasedataEdit edit = plugin.getView().getControl(fieldKey);
            if (edit != null) {
                edit.addBeforeF7SelectListener(plugin);
            }
        }
    }

    public DynamicObject getAfterCalObjByTask(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,aftercal.id",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        if (task == null || task.getLong("aftercal.id") == 0L) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_schemeaftercal").queryOriginalOne("id,number,name",
            new QFilter[] {new QFilter("id", "=", task.getLong("aftercal.id"))});
    }

    /**
     * The after-calculation scheme (hsas_schemeaftercal: id, calapprove, costallot, genbizdata)
     * of a scene version, or null when the scene has none.
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long payRollSceneVId) {
        DynamicObject scene = new SWCDataServiceHelper("hsas_payrollscene").queryOriginalOne("id,aftercal.id",
            new QFilter[] {new QFilter("id", "=", payRollSceneVId)});
        if (scene == null || scene.getLong("aftercal.id") == 0L) {
            return null;
        }
        return new SWCDataServiceHelper("hsas_schemeaftercal").queryOriginalOne("id,calapprove,costallot,genbizdata",
            new QFilter[] {new QFilter("id", "=", scene.getLong("aftercal.id"))});
    }

    /**
     * Locks the org a page's payroll scenes were chosen for once the page shows a saved record; the
     * country stays open, a change of it clears the scenes.
     */
    public void lockCommonFields(kd.bos.form.IFormView view) {
        Object pkId = view.getFormShowParameter().getPkId();
        if (pkId != null && !"0".equals(String.valueOf(pkId))) {
            view.setEnable(Boolean.FALSE, "org");
        }
    }

    /**
     * The filter every pick list of a payroll group's settings shares: enabled, audited data, and
     * for other payroll groups those of the same org other than the record itself. The country
     * filter is the caller's.
     */
    public QFilter getCommonQFilter(DynamicObject data, String orgKey, String countryKey, String propertyName) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        if ("payrollgrpmulsum".equals(propertyName)) {
            filter.and("org.id", "=", data.getLong(orgKey + ".id"));
            filter.and("id", "!=", data.getLong("id"));
        }
        return filter;
    }
}
