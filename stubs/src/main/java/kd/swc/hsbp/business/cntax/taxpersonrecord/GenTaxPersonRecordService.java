// Stand-in for the payroll library's tax person record service: a task's tax settings read from
// its calculation rule version (hsas_calrule: trdtaxcalmode, opentaxcal) in the host store.
package kd.swc.hsbp.business.cntax.taxpersonrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class GenTaxPersonRecordService {
    private GenTaxPersonRecordService() {
    }

    /** How a third party calculates the tax under the rule version ("2": the third party declares directly), or null. */
    public static String getTrdTaxCalModeByCalRuleVid(Long calRuleVid) {
        DynamicObject rule = calRuleVid == null ? null : Store.find("hsas_calrule", calRuleVid);
        return rule == null ? null : rule.getString("trdtaxcalmode");
    }

    /** Whether the task's tax person records can be worked on: the task still exists. */
    public static boolean checkTaxPersonRecord(Long calTaskId) {
        return calTaskId != null && Store.find("hsas_calpayrolltask", calTaskId) != null;
    }

    /** The task's tax calculation setting: 0 none, 1 tax calculated, 2 tax calculated with results imported. */
    public static int getTaxCalSet(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.find("hsas_calpayrolltask", calTaskId);
        Object rule = task == null ? null : task.get("calrulev");
        String openTaxCal = rule instanceof DynamicObject ? ((DynamicObject) rule).getString("opentaxcal") : null;
        return openTaxCal == null || !openTaxCal.matches("\\d+") ? 0 : Integer.parseInt(openTaxCal);
    }
}
