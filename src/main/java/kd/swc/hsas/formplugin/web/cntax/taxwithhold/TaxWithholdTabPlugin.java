/*
 * Tab list for withholding declarations that, before the form opens, puts the declaration-export
 * scene code on its show parameter. When tab pages exist, it also sets the first tab's key as the
 * starting category id. Tabs are keyed by the taxcategory field and are not grouped.
 */
package kd.swc.hsas.formplugin.web.cntax.taxwithhold;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.container.TabPageAp;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsas.formplugin.web.cntax.TaxMulTabList;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**      
 * @Description 个税扣缴申报TAB列表控件
 * 
 */
public final class TaxWithholdTabPlugin extends TaxMulTabList {

    /** {@inheritDoc} */
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        args.getFormShowParameter().setCustomParam("sceneType", TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode());
        TabPageAp[] tabPageAps = getTabPage(args.getFormShowParameter());
        if(SWCArrayUtils.isEmpty(tabPageAps)) {
            return;
        }
        // Tab keys must be numeric ids, or Long.valueOf throws NumberFormatException, and only the
        // first tab is used.
        Long taxCategoryId = Long.valueOf(tabPageAps[0].getKey());
        args.getFormShowParameter().setCustomParam("taxCategoryId", taxCategoryId);
    }

    protected String tabFilterKey() {
        return "taxcategory";
    }

    /** {@inheritDoc} */
    @Override
    protected boolean tabByGroup() {
        return false;
    }

}
