/*
 * Default progress handler of batch operations on payroll calculation tasks. Counts are added up
 * per task in the SWC_PAYROLL_TASK app cache under "process" + traceId + task id as a map of
 * successCount and failCount, which the operation result page reads. open shows the progress
 * board as a modal child page carrying the task context.
 */
package kd.swc.hsas.business.cal.service.calperson;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class DefaultProcessHandler implements ProcessHandler {

    public static final String PROCESS_FORM_ID = "hsas_caltaskprocess";

    private static final Object LOCK = new Object();

    @Override
    public void update(int successCount, int failCount, String traceId, Long calPayRollTaskId) {
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        String key = "process" + traceId + calPayRollTaskId;
        synchronized (LOCK) {
            HashMap<String, Integer> counter = appCache.get(key, HashMap.class);
            if (counter == null) {
                counter = new HashMap<>(2);
            }
            counter.merge("successCount", successCount, Integer::sum);
            counter.merge("failCount", failCount, Integer::sum);
            appCache.put(key, counter);
        }
    }

    @Override
    public void open(IFormView view, String caption, Map<String, Object> param) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(PROCESS_FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(caption);
        showParameter.setCustomParam("calPayRollTaskContext", param.get("calPayRollTaskContext"));
        Object closeCallBack = param.get("closeCallBack");
        if (closeCallBack instanceof CloseCallBack) {
            showParameter.setCloseCallBack((CloseCallBack) closeCallBack);
        }
        view.showForm(showParameter);
    }
}
