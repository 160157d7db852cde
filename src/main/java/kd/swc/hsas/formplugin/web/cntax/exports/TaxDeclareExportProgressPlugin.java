/*
 * Drives a modal progress page for tax declaration exports. After binding, it starts the bar and
 * submits two background tasks, a prepare step and then an export step. They go to the personnel
 * filing pool when pageType is "hsas_taxpersonrecord" and to the withholding pool otherwise. The
 * tasks and this page share state only through the page cache, and each progress tick reads
 * "progress", "url", "errorMsg", "total" and "complete" from it. An error message is shown on the
 * parent and the page closes. Reaching 100 downloads the file if a URL exists, writes an export
 * log and closes the page; otherwise the bar and the counts are updated.
 */
package kd.swc.hsas.formplugin.web.cntax.exports;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.swc.hsas.business.cntax.exports.TaxDeclareExportConfig;
import kd.swc.hsas.business.cntax.exports.TaxPersonRecordExportTask;
import kd.swc.hsas.business.cntax.exports.TaxWithholdExportTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.StringUtils;

public class TaxDeclareExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(TaxDeclareExportProgressPlugin.class);
    private static final String PROGRESSBARAP = "progressbarap";

    /**
     * Page cache keys for the row counts; the labels that show them use the same control keys.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_PROGRESS = "progress";

    @Override
    public void initialize() {
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        // Registered in initialize so the listener is in place before afterBindData starts the
        // bar.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        // The bar starts before the tasks are submitted, so early ticks may find an empty cache,
        // which reads as progress 0.
        startBar();
        exportTaxData();
    }

    @Override
    public void onProgress(ProgressEvent event) {
        SWCPageCache cache = new SWCPageCache(this.getView());
        String url = cache.get("url", String.class);
        Integer cacheProgress = cache.get("progress", Integer.class);
        // A missing progress entry counts as 0, so polling continues until the tasks write a
        // value.
        int progress = cacheProgress == null ? 0 : cacheProgress;
        String errorMsg = cache.get("errorMsg", String.class);
        // The error check comes before the progress check, so an error closes the page even if
        // progress has also been set.
        if (!StringUtils.isEmpty(errorMsg)) {
            this.getView().getParentView().showErrorNotification(errorMsg);
            // Pushes the notification raised on the parent view to the client, because this page
            // is about to close.
            this.getView().sendFormAction(this.getView().getParentView());
            stopBar();
            return;
        }
        // At 100 or more the page always closes. With a blank URL, nothing is downloaded or
        // logged.
        if (progress >= 100) {
            if (StringUtils.isNotBlank(url)) {
                String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
                // Withholding is the default entity. Only the exact pageType
                // "hsas_taxpersonrecord" switches it, which matches the pool choice in
                // exportTaxData.
                String entityNum = "hsas_taxwithholddcl";
                if(SWCStringUtils.equals(pageType,"hsas_taxpersonrecord")){
                    entityNum = pageType;
                }
                // The cached relative URL is wrapped for the hsas app and entity before the
                // download; the log keeps the relative URL.
                String fullUrl = SWCURLHelper.getSafeUrl("hsas", entityNum, url);
                this.getView().download(fullUrl);
                // 记录导出日志
                Integer total = cache.get(KEY_TOTAL, Integer.class);
                Integer successCount = cache.get(KEY_COMPLETE, Integer.class);
                buildExportLogObj(entityNum, url, total, successCount);
            }
            stopBar();
            return;
        }
        // Below 100 the cached value goes to the bar unchanged, so a cached 40 shows as 40
        // percent.
        event.setProgress(progress);
        showExportDetails();
    }

    /**
     * 记录导出日志
     */
    public static DynamicObject buildExportLogObj(String entityNum, String downloadUrl, Integer total,Integer successCount) {
        // Builds a finished export log row for bos_exportlog. The bill number comes from the code
        // rule service, and the id is a new global id. Create and finish times share one
        // timestamp, and the status and type fields get fixed codes. Total and complete are stored
        // as given, including null when the tasks never cached them. The method is static, so it
        // needs no view.
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject obj = (DynamicObject) objType.createInstance();
        ICodeRuleService codeRule = ServiceFactory.getService(ICodeRuleService.class);
        String billNo = codeRule.getNumber("bos_exportlog", obj, null);
        Date currentDate = TimeServiceHelper.now();
        obj.set("bizobject", entityNum);
        obj.set("billstatus", "C");
        obj.set("exportstatus", "1");
        obj.set("createtime", currentDate);
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("expttype", "1");
        obj.set("billno", billNo);
        obj.set("id", DBServiceHelper.genGlobalLongId());
        obj.set("downloadurl", downloadUrl);
        obj.set("finishtime", currentDate);
        obj.set("total", total);
        obj.set("complete", successCount);
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("bos_exportlog");
        // The row is saved at once, and the same object is returned to the caller.
        logHelper.saveOne(obj);
        return obj;
    }

    /**
     * 进度条开始
     */
    private void startBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.start();
    }

    /**
     * 进度条结束
     */
    private void stopBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.stop();
        // Stopping the bar also closes this page, which triggers beforeClosed.
        this.getView().close();
    }

    /**
     * 显示导出明细
     */
    private void showExportDetails() {
        SWCPageCache paCache = new SWCPageCache(this.getView());
        Integer total = paCache.get(KEY_TOTAL, Integer.class);
        // Nothing is shown until the tasks have cached a total.
        if (total == null) {
            return;
        }
        String totalCount = String.valueOf(total);
        if (SWCStringUtils.isEmpty(totalCount)) {
            totalCount = " ";
        }
        String completeCount = String.valueOf(paCache.get(KEY_COMPLETE, Integer.class));
        if (SWCStringUtils.isEmpty(completeCount)) {
            completeCount = " ";
        }

        Label totalLabel = (Label) this.getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);

        Label completeLabel = (Label) this.getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Boolean markComplete = (Boolean) getView().getFormShowParameter().getCustomParam("markComplete");
        // When the caller asked for records to be marked complete, the parent list is refreshed
        // and that refresh is pushed to the client.
        if (markComplete) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    @SuppressWarnings("unchecked")
    private void exportTaxData()  {
        try {
            RequestContext context = RequestContext.get();
            List<Long> pkIds = (List<Long>) this.getView().getFormShowParameter().getCustomParam("idList");
            Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
            Boolean markComplete = (Boolean) this.getView().getFormShowParameter().getCustomParam("markComplete");
            TaxDeclareExportConfig exportConfig = new TaxDeclareExportConfig(pkIds, templateId, this.getView());
            // The export fields are set up from the template before the config is handed to the
            // tasks.
            exportConfig.initExportFields();
            // markComplete travels inside the config, so the tasks read it from there rather than
            // from this view.
            exportConfig.getCustomParam().put("markComplete", markComplete);
            String orderBy = (String)this.getView().getFormShowParameter().getCustomParam("orderBy");
            exportConfig.setOrderBy(orderBy);
            String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
            if(SWCStringUtils.equals(pageType,"hsas_taxpersonrecord")){
                // Both steps share one config object and are queued on the same pool in
                // prepare-then-export order.
                SWCThreadPoolFactory.getTaxPersonRecordExportThreadPool().execute(new TaxPersonRecordExportTask(context, exportConfig, "prepareData"));
                SWCThreadPoolFactory.getTaxPersonRecordExportThreadPool().execute(new TaxPersonRecordExportTask(context, exportConfig, "exportdata"));
            }else {
                SWCThreadPoolFactory.getTaxWithholdExportThreadPool().execute(new TaxWithholdExportTask(context, exportConfig, "prepareData"));
                SWCThreadPoolFactory.getTaxWithholdExportThreadPool().execute(new TaxWithholdExportTask(context, exportConfig, "exportdata"));
            }
        } catch (Exception exp) {
            // Only failures while reading parameters, building the config or submitting tasks are
            // caught here; each is logged and rethrown as a business exception with a localized
            // message.
            logger.error("TaxDeclareExportProgressPlugin.exportTaxData error：", exp);
            throw new KDBizException(exp, new ErrorCode("", ResManager.loadKDString("个税申报数据导出异常，请联系管理员。", "TaxDeclareExportProgressPlugin_1", "swc-hsas-formplugin", new Object[0])));
        }
    }
}
