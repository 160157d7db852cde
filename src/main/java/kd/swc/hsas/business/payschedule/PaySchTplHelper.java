/*
 * Helpers of pay schedule templates: opening the list of the pay schedules one generation run
 * produced, found by their generation batch.
 */
package kd.swc.hsas.business.payschedule;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PaySchTplHelper {

    /** Opens the pay schedules of the batch in a new tab; with no batch nothing was generated and nothing opens. */
    public static void showFilterListPage(String generateBatch, AbstractFormPlugin plugin) {
        if (SWCStringUtils.isEmpty(generateBatch)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_payschedule");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("generatebatch", "=", generateBatch));
        showParameter.setListFilterParameter(listFilterParameter);
        plugin.getView().showForm(showParameter);
    }
}
