/*
 * Hooks the failure-list export: before the export confirmation appears, it sets the entity
 * description shown in that message to the localized name for failure details of generated tax
 * declaration data.
 */
package kd.swc.hsas.formplugin.web.cntax.taxrecorddetail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;

/**
 * 个税申报数据生成失败详情 export plugin
 */
public class TaxRecordFailListPlugin implements HRExportPlugin {

    @Override
    public void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args) {
        ListView view = (ListView) SessionManager.getCurrent().getViewNoPlugin(args.getPageId());
        args.setEntityNameDesc(ResManager.loadKDString("个税申报数据生成失败详情","TaxRecordFailListPlugin_0","swc-hsas-formplugin"));
    }
}
