/*
 * Summary shown on the payroll calculation task page: how many calculation persons the task has
 * and how many are calculated, put in the summary label and kept per task in the
 * hsas_tasksummary app cache.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class PayRollTaskSummaryService {

    /**
     * Each call returns a new instance, and the instance holds no state.
     */
    public static PayRollTaskSummaryService createInstance() {
        return new PayRollTaskSummaryService();
    }

    /**
     * Recounts on every call. The counts are queried even when the page has no summarylabel
     * control; in that case nothing is shown.
     */
    public void setTaskSummary(AbstractFormPlugin plugin) {
        Map<String, Integer> summary = countSummary(plugin);
        Label label = plugin.getView().getControl("summarylabel");
        if (label != null) {
            label.setText(MessageFormat.format(ResManager.loadKDString("核算人数：{0}，已计算：{1}", "PayRollTaskSummaryService_0",
                "swc-hsas-business"), summary.get("total"), summary.get("caled")));
        }
    }

    /**
     * The task's primary key, as a string, keys the cache entry. The entry holds a freshly counted
     * map, not the one last shown in the label.
     */
    public void updateSummaryCache(AbstractFormPlugin plugin) {
        Object pk = plugin.getView().getModel().getDataEntity().getPkValue();
        SWCAppCache.get("hsas_tasksummary").put(String.valueOf(pk), countSummary(plugin));
    }

    /**
     * Runs two count queries on hsas_calperson for this task. The calculated count includes any
     * status other than uncalculated. For example, 10 persons with 3 uncalculated give total 10
     * and caled 7.
     */
    private Map<String, Integer> countSummary(AbstractFormPlugin plugin) {
        Object pk = plugin.getView().getModel().getDataEntity().getPkValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        Map<String, Integer> summary = new HashMap<>(2);
        summary.put("total", helper.count(new QFilter[] {new QFilter("caltask.id", "=", pk)}));
        summary.put("caled", helper.count(new QFilter[] {new QFilter("caltask.id", "=", pk),
            new QFilter("calstatus", "!=", CalStateEnum.UNCAL.getCode())}));
        return summary;
    }
}
