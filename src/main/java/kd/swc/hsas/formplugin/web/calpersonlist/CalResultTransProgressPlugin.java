/*
 * Drives a polling progress bar that waits for the calculation result transfer tasks of one
 * calculation task to finish. On each progress tick, isTransFinished checks whether any matching
 * transfer task still has status "0" or "1". While one does, the shown value rises by STEP, is
 * kept in the page cache and is capped at MAX_PROGRESS. Once none remain, the bar jumps to
 * FINISH_PROGRESS, stops, hands TRANS_FINISHED_RETURN_DATA back to the parent view and closes. Any
 * close also resets the parent's "isopentransprog" page-cache flag to "0".
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 核算结果落表进度条
 */
public final class CalResultTransProgressPlugin extends AbstractFormPlugin
        implements ProgresssListener {

    /**
     * Sent to the parent view through returnDataToParent once no pending transfer task remains.
     */
    public static final String TRANS_FINISHED_RETURN_DATA = "transFinished";
    /**
     * Page-cache key holding the last shown progress as a decimal string, because the page cache
     * stores strings.
     */
    private static final String CACHE_KEY_PROGRESS = "trans_progress";
    private static final int STEP = 10;
    /**
     * 进度条自增上限，落表完成时直接置为 FINISH_PROGRESS
     */
    private static final int MAX_PROGRESS = 90;
    private static final int FINISH_PROGRESS = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long calTaskId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("payrolltaskdataid");
        boolean isFinished = this.isTransFinished(calTaskId);
        if (isFinished) {
            progressEvent.setProgress(FINISH_PROGRESS);
            ProgressBar progressBar = this.getControl("progressbarap");
            progressBar.stop();
            this.getView().returnDataToParent(TRANS_FINISHED_RETURN_DATA);
            this.getView().close();
        } else {
            // Simulated progress, since the real transfer state is only finished or not. A cached
            // 80 becomes 90, and a cached 90 stays 90 because min(100, 90) caps it. The bar
            // therefore never reaches 100 until the query reports completion.
            int next = Math.min(this.getCurrentProgress() + STEP, MAX_PROGRESS);
            this.getView().getPageCache().put(CACHE_KEY_PROGRESS, String.valueOf(next));
            progressEvent.setProgress(next);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // beforeClosed runs for every close, so the parent flag is cleared whether the transfer
        // finished or the user closed the dialog early.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.getPageCache().put("isopentransprog", "0");
        }
    }

    /**
     * Returns 0 when nothing is cached yet or the cached text is not an integer, so the first tick
     * shows STEP.
     */
    private int getCurrentProgress() {
        String cachedStr = this.getView().getPageCache().get(CACHE_KEY_PROGRESS);
        if (cachedStr == null) {
            return 0;
        }
        try {
            return Integer.parseInt(cachedStr);
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * 查询落表任务
     * @return true：无未开始或执行中的落表任务；false：落表仍在进行。
     */
    private boolean isTransFinished(Long calTaskId) {
        // A missing or non-positive task id, a null sub-bill name or a null sub-bill object all
        // count as finished, so the dialog closes on the first tick.
        if (calTaskId != null && calTaskId > 0) {
            String querySubBillName = CalPersonListHelper.getQuerySubBillName();
            if (querySubBillName == null) {
                return true;
            }
            DynamicObject querySubDy = CalPersonListHelper.getQuerySubDy(querySubBillName);
            if (querySubDy == null) {
                return true;
            }
            long id = querySubDy.getLong("id");
            long sourceVid = querySubDy.getLong("sourcevid");
            SWCDataServiceHelper transTaskHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
            QFilter transFilter = new QFilter("caltask", "=",
                    calTaskId);
            transFilter.and("caltabletransch", "=", id);
            transFilter.and("caltabletranschv", "=", sourceVid);
            // Per the method's doc, statuses "0" and "1" are the not-started and running states. A
            // task counts only if it also matches the calculation task, the sub-bill id and its
            // sourcevid.
            transFilter.and("transtatus", "in",
                    Arrays.asList("0", "1"));
            // 查询出落表任务为未开始或者执行中的任务记录
            DynamicObject runningTask = transTaskHelper.loadOne("id", transFilter.toArray());
            return runningTask == null;
        } else {
            return true;
        }
    }
}
