/*
 * Polls the "hsas" application cache once a second for the progress record of a running generation
 * job and passes its percentage to the background task framework. The cache key is built from the
 * taskId and uuId in the parameter map, but progress is reported against the inherited taskId
 * field. Polling ends when the record is gone, when the percentage reaches 100, when status is 2,
 * or after three hours with no change.
 */
package kd.swc.hsas.formplugin.task;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.bgtask.CommonBizTask;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class GenTaxPersonRecordTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(GenTaxPersonRecordTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long taskId = (Long)map.get("taskId");
        String uuId = (String)map.get("uuId");
        int preProgress = 0;
        Date preChangeTime = new Date();
        do {
            TaxDeclareGenProgressInfo progressInfo = (TaxDeclareGenProgressInfo)SWCAppCache
                .get("hsas")
                .get(TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId), TaxDeclareGenProgressInfo.class);
            if (progressInfo == null) {
                // A missing record ends polling without sending any further progress.
                return;
            }
            int status = progressInfo.getStatus();
            int progress = 0;
            Integer total = progressInfo.getTotal();
            Integer finishCount = progressInfo.getFinish();
            if (!total.equals(0)) {
                // finish/total is rounded half up to two decimals, then multiplied by 100 and
                // truncated; 2 of 3 gives 0.67 and so 67. When total is 0 the percentage stays 0.
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, 4).multiply(new BigDecimal("100")).intValue();

            }
            if(progress >= 100) {
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
                return;
            }
            // Progress is sent before the status check, so a run that ends with status 2 still
            // reports its last value.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
            if (status == 2) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("休眠失败：{}", e.getMessage());
                return;
            }
            Date now = new Date();
            if (progress != preProgress) {
                preProgress = progress;
                // The stall timer restarts only when the percentage moves; the limit below is 3 *
                // 60 * 60 * 1000 = 10,800,000 ms.
                preChangeTime = now;
            }
            // 进度超过三小时无变化则退出
            if(now.getTime() - preChangeTime.getTime() > 3 * 60 * 60 * 1000) {
                return;
            }
        } while (true);
    }
}
