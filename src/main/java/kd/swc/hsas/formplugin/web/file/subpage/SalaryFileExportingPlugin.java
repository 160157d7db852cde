/*
 * Drives the export progress page: it titles the page, starts the progress bar and hands a salary
 * file export task to a shared thread pool. The task gets the caller's request context, a config
 * built from this form's custom parameters, and this page's id. On each bar tick, onProgress reads
 * the progress, the download url and the count details from this view's page cache and updates the
 * bar and the labels. A finish flag in the same cache splits completion over two ticks: first the
 * download, then closing the page.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportConfig;
import kd.swc.hsas.business.dataport.salaryfile.SalaryFileExportDataTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 薪资档案导出进度条
 */
public final class SalaryFileExportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_INITTIPS = "inittips";
    private static final String IS_FINISH = "isfinish";
    private static final String KEY_PROGRESSDATAS = "progressdatas";


    /**
     * The plugin has to be added as the bar's listener here, before afterCreateNewData starts the
     * bar, or onProgress would never be called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        progressBar.addProgressListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Label title = (Label) this.getControl(KEY_BILLNAME);

        // The caption of the exported entity comes from the "entityName" custom parameter and is
        // placed into the {0} slot of the localized message.
        String text = ResManager.loadKDString("正在导出{0}，完成后将自动下载", "SalaryFileExportingPlugin_0",
                "swc-hsas-formplugin", this.getEntityName());

        title.setText(text);

        // The bar starts ticking before the task is submitted, so the first ticks may find nothing
        // in the cache and show progress 0.
        this.startBar();

        try {
            SalaryFileExportConfig config = this.getConfig();

            // The context is taken on the UI thread because the task runs on a pool thread, which
            // would otherwise lack the caller's request context.
            kd.bos.context.RequestContext requestConext = kd.bos.context.RequestContext.get();

            // The page id lets the background task address this page, whose cache onProgress reads
            // on every tick.
            SWCThreadPoolFactory.getCommonExportThreadpool().execute(new SalaryFileExportDataTask(requestConext, config, this.getView().getPageId()));
        } catch (Throwable ex) {
            // Any failure while building the config or submitting the task reaches the user as a
            // business exception whose message is the full stack trace text.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }

    }

    /*
     * 获取导出参数
     */
    private SalaryFileExportConfig getConfig() {
        // Only four custom parameters are copied, under the same keys; a parameter that was not
        // passed is stored as a null value, not left out.
        FormShowParameter showParameter = this.getView().getFormShowParameter();

        Map<String, Object> params = new HashMap<>(16);

        // 是否具有税务档案权限
        params.put("hastaxfileperm", showParameter.getCustomParam("hastaxfileperm"));
        // 目标页面id
        params.put("targetpageid", showParameter.getCustomParam("targetpageid"));
        // 是否是全量导出
        params.put("isexportall", showParameter.getCustomParam("isexportall"));
        // 是否为导入
        params.put("isimport", showParameter.getCustomParam("isimport"));
        SalaryFileExportConfig exportConfig = new SalaryFileExportConfig(params);

        return exportConfig;
    }

    @Override
    public void onProgress(ProgressEvent e) {

        // A new cache wrapper is built on each tick, so every tick reads the current cached values
        // rather than keeping its own copy.
        SWCPageCache cache = new SWCPageCache(this.getView());

        String url = (String) cache.get("url", String.class);

        Integer cacheProgress = (Integer) cache.get("progress", Integer.class);

        // Missing progress counts as 0, so the bar stays at the start until a value is cached.
        int progress = cacheProgress == null ? 0 : cacheProgress;

        boolean isFinish = this.getFinishFlag();

        // Completion takes two ticks: when the cached progress is 100 the bar shows 99, sets the
        // finish flag and queues the download; on the next tick the flag is seen and the bar stops
        // and the page closes. Without the flag the download action would be queued again on every
        // tick.
        if (isFinish) {
            this.stopBar();

            this.getView().close();
        } else if (progress >= 100) {
            progress = 99;

            cache.put(IS_FINISH, "1");

            if (StringUtils.isNotBlank(url)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);

                clientViewProxy.addAction("download", url);
            }
        }

        // The value is still reported on the closing tick, in which case it is the raw cached
        // progress, for example 100.
        e.setProgress(progress);

        this.showExportDetails();
    }

    /**
     * Counts come from a map cached under "data"; if there is no map, the labels keep their
     * previous text.
     */
    private void showExportDetails() {
        SWCPageCache paCache = new SWCPageCache(this.getView());

        Map<String, Object> data = (Map<String, Object>) paCache.get("data", Map.class);

        if (data == null) {
            return;
        }

        Object total = data.get(KEY_TOTAL);
        String totalCount = total == null ? null : String.valueOf(total);

        // A missing or empty count shows the localized "unknown" text instead of a blank or the
        // word null.
        if (SWCStringUtils.isEmpty(totalCount)) {
            totalCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1", "swc-hsas-formplugin");
        }

        Object complete = data.get(KEY_COMPLETE);
        String completeCount = complete == null ? null : String.valueOf(complete);

        if (SWCStringUtils.isEmpty(completeCount)) {
            completeCount = ResManager.loadKDString("未知", "SalaryFileExportingPlugin_1", "swc-hsas-formplugin");
        }

        Label totalLabel = (Label) this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);

        Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);

        // The test is on the key and not the value, so a "total" entry that holds null still hides
        // the initial tips and applies the metadata change to the progress-data panel.
        if (data.containsKey(KEY_TOTAL)) {
            this.getView().setVisible(false, KEY_INITTIPS);
            Map<String, Object> notHidden = new HashMap<>();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }

    /*
     * 获取结束标识
     */
    private boolean getFinishFlag() {
        SWCPageCache cache = new SWCPageCache(this.getView());

        String isfinish = (String) cache.get(IS_FINISH, String.class);

        return SWCStringUtils.equals(isfinish, "1");
    }

    private String getEntityName() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entityName");
    }

    private void startBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }
}
