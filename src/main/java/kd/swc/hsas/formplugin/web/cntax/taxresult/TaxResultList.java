/*
 * Configures the inherited multi-tab list so that tabs are built per tax group and rows are
 * filtered by the "taxcategory.taxgroup" field.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import kd.swc.hsas.formplugin.web.cntax.TaxMulTabList;

/**
 * 纳税义务列表插件
 *
 */
public class TaxResultList extends TaxMulTabList {

    /**
     *  tab过滤标识
     *
      */
    protected String tabFilterKey(){
        return "taxcategory.taxgroup";
    }

    /**
     * tab按taxGroup还是taxCategory
     *
     * @return
     */
    @Override
    protected boolean tabByGroup(){
        return true;
    }

}
