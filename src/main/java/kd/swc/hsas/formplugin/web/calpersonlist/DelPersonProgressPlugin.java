/*
 * Shows the progress of deleting persons from a calculation task's person list. It polls a
 * CalPersonOPProgressInfo kept in the "hsas" app cache under a key derived from the taskId custom
 * parameter. Each tick turns the finish and total counts into a percentage for the bar and the
 * label. At 100 it marks the page closable, shows the deletion result on the parent view, pushes
 * updates to the parent and, when the grandparent is a list, refreshes it before closing.
 * beforeClosed blocks every close until that closable flag is set.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 人员名单页面-删除人员进度页面
 *
 */
public final class DelPersonProgressPlugin extends AbstractFormPlugin
        implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(DelPersonProgressPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String KEY_LBLPROGRESS = "lblprogress";

    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The bar starts first, then the label shows zero finished against the cached total. If no
        // progress info is cached yet, the label keeps its design text.
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
        Long taskId = (Long)this.getView().getFormShowParameter().getCustomParam("taskId");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        CalPersonOPProgressInfo progressInfo =
                appCache.get(CalPersonHelper.getDelPersonProgresKey(taskId), CalPersonOPProgressInfo.class);
        if (progressInfo != null){
            this.setInfoText(progressInfo.getTotal(), 0);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Long taskId = (Long)this.getView().getFormShowParameter()
                .getCustomParam("taskId");
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        CalPersonOPProgressInfo progressInfo = appCache.get(CalPersonHelper.getDelPersonProgresKey(taskId),
                CalPersonOPProgressInfo.class);
        if (progressInfo == null){
            this.getPageCache().put("couldClose", "1");
            this.getView().close();
        } else {
            // Stays 0 when total is 0, which avoids dividing by zero.
            int percentage = 0;
            int total = progressInfo.getTotal();
            int finishCount = progressInfo.getFinish();
            if (total > 0){
                // The ratio is cut to two decimals before scaling. For example, 4999 of 5000 gives
                // 0.9998, which truncates to 0.99 and shows as 99. Only finish equal to total
                // yields exactly 100, so the completion branch never fires early.
                percentage = new BigDecimal(String.valueOf(finishCount))
                        .divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_DOWN)
                        .multiply(new BigDecimal("100")).intValue();
            }
            progressEvent.setProgress(percentage);
            this.setInfoText(total, finishCount);
            if (percentage == 100){
                // Set before close is called below, so beforeClosed lets this close through.
                this.getPageCache().put("couldClose", "1");
                IFormView parentView = this.getView().getParentView();
                CalPersonListHelper.showDelResult(total, progressInfo.getFailList(), parentView);
                if (parentView != null){
                    // sendFormAction pushes the changes made to the parent, and later to the
                    // refreshed grandparent list, from this view's event to the client.
                    this.getView().sendFormAction(parentView);
                    IFormView grandfatherView = parentView.getParentView();
                    if (grandfatherView instanceof IListView) {
                        ((IListView) grandfatherView).refresh();
                        this.getView().sendFormAction(grandfatherView);
                    }
                }
                this.getView().close();
            }
        }
    }

    /**
     * Fills {0} with the finished count and {1} with the total in the localized message.
     */
    private void setInfoText(int total, int finishCount){
        Label lblprogress = this.getControl(KEY_LBLPROGRESS);
        lblprogress.setText(
                ResManager.loadKDString("正在进行分批处理，每批5000人，已完成{0}，总数{1}人。",
                "DelPersonProgressPlugin_0", "swc-hsas-formplugin", finishCount, total));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // couldClose becomes "1" only in onProgress, on completion or when no progress info is cached.
        String couldClose = this.getView().getPageCache().get("couldClose");
        if (!SWCStringUtils.equals("1", couldClose)){
            // 处理未完成时禁止关闭
            e.setCancel(true);
        }
    }
}
