/*
 * Server side of saving a tax import/export template: a template saved in a scene that has no
 * enabled default becomes the scene's default, and a template saved as default (after the user
 * confirmed it on the edit page) takes the place of the scene's former default, which becomes
 * non-default, or disabled when it is system preset, as the confirm message says.
 */
package kd.swc.hsas.opplugin.cntax;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxTemplateSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
        for (DynamicObject template : e.getDataEntities()) {
            Map<String, List<DynamicObject>> defaults =
                TaxImportExportTemplateHelper.getDefaultTaxTemplateByScene(Collections.singletonList(template));
            List<DynamicObject> sceneDefaults = defaults.get(TaxImportExportTemplateHelper.getSceneKey(template));
            if (sceneDefaults == null) {
                template.set("defaulttemplate", "1");
                continue;
            }
            if (!"1".equals(template.getString("defaulttemplate"))) {
                continue;
            }
            for (DynamicObject former : sceneDefaults) {
                if (former.getLong("id") == template.getLong("id")) {
                    continue;
                }
                DynamicObject stored = helper.loadSingle(former.getLong("id"));
                stored.set(former.getBoolean("issyspreset") ? "enable" : "defaulttemplate", "0");
                helper.saveOne(stored);
            }
        }
    }
}
