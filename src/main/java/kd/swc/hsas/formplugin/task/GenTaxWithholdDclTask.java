/*
 * Watches generation progress for a withholding declaration job by reading a
 * TaxDeclareGenProgressInfo from the "hsas" application cache every second and reporting it to the
 * background task framework. It uses the same "cache_gentaxpersonrecord_key_%s" key template as
 * the person record task, filled with the taskId and uuId from the parameter map. The loop returns
 * on a missing record, 100 percent, status 2, or three hours without change.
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

public class GenTaxWithholdDclTask extends CommonBizTask {

    private static final Log logger = LogFactory.getLog(GenTaxWithholdDclTask.class);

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
                return;
            }
            int status = progressInfo.getStatus();
            int progress = 0;
            Integer total = progressInfo.getTotal();
            Integer finishCount = progressInfo.getFinish();
            if (!total.equals(0)) {
                // Rounding mode 4 is half up at scale 2: 1 of 3 gives 0.33, which becomes 33 after
                // multiplying by 100. A zero total skips the division and leaves 0.
                progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, 4).multiply(new BigDecimal("100")).intValue();

            }
            if(progress >= 100) {
                // Completion is reported once more before returning, so the framework sees the
                // final percentage.
                HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
                return;
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(this.taskId, progress, "", null);
            if (status == 2) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the error logged, and the task then stops
                // polling.
                Thread.currentThread().interrupt();
                logger.error("休眠失败：{}", e.getMessage());
                return;
            }
            Date now = new Date();
            if (progress != preProgress) {
                preProgress = progress;
                // preChangeTime moves only when the percentage differs from the last one, so the
                // three-hour limit measures time without progress.
                preChangeTime = now;
            }
            // 进度超过三小时无变化则退出
            if(now.getTime() - preChangeTime.getTime() > 3 * 60 * 60 * 1000) {
                return;
            }
        } while (true);
    }
}
