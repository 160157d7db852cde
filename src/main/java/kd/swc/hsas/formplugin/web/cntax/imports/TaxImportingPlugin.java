/*
 * Runs the progress dialog for importing tax data files. When the form data is created, it builds
 * a TaxResultImportConfig from the show parameters and queues two tasks, one for the
 * "resolveExcel" step and one for the "importData" step, on separate thread pools. Each
 * progress-bar tick reads the page-cache entry "Cached_Import_Logger", a JSON string with
 * progress, counts and err, and updates the labels, finishes, or reports an error and closes. A
 * suspend click puts a flag for this page in the app cache that is removed when progress reaches
 * 100, and the OK button downloads the error file and reopens the import form.
 */
package kd.swc.hsas.formplugin.web.cntax.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.SerializationUtils;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.imports.CnTaxImportHelper;
import kd.swc.hsas.business.cntax.imports.TaxDeductImportTask;
import kd.swc.hsas.business.cntax.imports.TaxResultImportConfig;
import kd.swc.hsas.business.cntax.imports.TaxResultImportTask;
import kd.swc.hsas.business.cntax.taxdeduct.TaxDeductHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.GlobalParam;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

/**
 * 个税数据导入过程插件
 */
public class TaxImportingPlugin extends SWCBaseFormPlugin implements ProgresssListener {
    private static Log log = LogFactory.getLog(TaxImportingPlugin.class);
    /**
     * Custom-parameter key holding the main entity number that afterCreateNewData reads from the
     * show parameters.
     */
    public static String PARA_ENTITYID = "entityid";

    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btnsuspend");
        ProgressBar progressbar = this.getControl("progressbarap");
        // Registering this plugin makes the bar call onProgress on each tick, which is the only
        // place the import state is polled.
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        log.info("ImportTaxResultImportingPlugin-----show progress");
        IFormView view = getView();
        // 隐藏结果面板和按钮
        this.getView().setVisible(false, "failpanel", "successpanel", "btnclose", "btnok", "buttonap");
        FormShowParameter showParam = view.getFormShowParameter();
        String mainEntityId = (String) showParam.getCustomParam(PARA_ENTITYID);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        mainEntityType.getDisplayName().toString();
        LocaleString localString = new LocaleString(
                ResManager.loadKDString("正在导入数据", "TaxImportingPlugin_0", "swc-hsas-formplugin", new Object[0]));
        Label label = this.getControl("title");
        label.setText(localString.toString());

        ProgressBar progress = this.getControl("progressbarap");
        // 释放当前线程的globalparam
        GlobalParam.remove();
        try {
            // The bar starts before any setup that can throw, so if setup fails the first tick
            // still reads the error entry cached in the catch block below.
            progress.start();

            String sceneType = (String) this.getView().getFormShowParameter().getCustomParam("sceneType");
            TaxResultImportConfig conf = buildImportConfig(sceneType, showParam, mainEntityId);
            // 并发
            RequestContext requestContext = RequestContext.get();
            // Both branches give the same RequestContext and config to two tasks, one per step
            // name, each queued on its own pool.
            if (StringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode())) {// 税局扣缴数据导入
                SWCThreadPoolFactory.getImportPrepareThreadPool()
                        .execute(new TaxResultImportTask(requestContext, conf, "resolveExcel"));
                SWCThreadPoolFactory.getImportHanddataThreadPool()
                        .execute(new TaxResultImportTask(requestContext, conf, "importData"));
            } else {
                // Any scene other than tax report import takes the deduction path, which also
                // passes the amtprecision of the CNY currency object to both tasks.
                DynamicObject cnyObj = new TaxDeductHelper().getCNYCurrency();
                SWCThreadPoolFactory.getImportPrepareThreadPool().execute(
                        new TaxDeductImportTask(cnyObj.getInt("amtprecision"), requestContext, conf, "resolveExcel"));
                SWCThreadPoolFactory.getImportHanddataThreadPool().execute(
                        new TaxDeductImportTask(cnyObj.getInt("amtprecision"), requestContext, conf, "importData"));
            }
        } catch (Throwable ex) {
            log.error("[taximport]TaxImportingPlugin afterCreateNewData initTask error:", ex);
            String msg = ex.getMessage();
            // Falls back to a fixed message when the exception carries none, for example a
            // NullPointerException.
            if (StringUtils.isEmpty(msg)) {
                msg = ResManager.loadKDString("任务初始化异常。", "TaxImportingPlugin_1", "swc-hsas-formplugin", new Object[0]);
            }

            // Uses the same shape onProgress reads; progress -1 sends the next tick into
            // importProgressError, which shows err and closes the dialog.
            JSONObject map = new JSONObject();
            map.put("progress", -1);
            map.put("err", msg);
            getPageCache().put("Cached_Import_Logger", JSON.toJSONString(map));
        }
    }

    /**
     * Validates the show parameters and assembles the config, throwing KDException with a user
     * message when a required piece is missing.
     */
    private TaxResultImportConfig buildImportConfig(String sceneType, FormShowParameter showParam, String mainEntityId) {
        // 核算任务
        CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper
                .loadTaxTaskEntity((Long) BaseDataConverter.convert(showParam.getCustomParam("calTaskId"), Long.class));
        // 核算任务或者计算规则不存在，提示，导入关闭窗口
        if (SWCStringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode())
                && (Objects.isNull(taskEntity) || Objects.isNull(taskEntity.getCalRuleEntityV()))) {
            // Only tax report import needs the payroll task and its calculation rule; for
            // deduction import a null task entity is passed into the config unchanged.
            throw new KDException(ResManager.loadKDString("查询核算任务及计算规则异常。",
                    "TaxImportingPlugin_2", "swc-hsas-formplugin", new Object[0]));
        }
        // 模板 模板为空，查询已删除，提示，导入关闭窗口
        DynamicObject taxTemplateDyn = CnTaxImportHelper
                .getTaxTemplateById((Long) BaseDataConverter.convert(showParam.getCustomParam("templateId"), Long.class));
        // A template is required in every scene.
        if (Objects.isNull(taxTemplateDyn)) {
            throw new KDException(ResManager.loadKDString("模板不存在。", "TaxImportingPlugin_3", "swc-hsas-formplugin", new Object[0]));
        }

        String urlToFileNameMapStr = (String) showParam.getCustomParam("urlToFileNameMap");
        Map<String, String> urlToFileNameMap =
                StringUtils.isEmpty(urlToFileNameMapStr) ? null : (Map<String, String>) SerializationUtils.deSerializeFromBase64(urlToFileNameMapStr);
        Map<String, Integer> fileRowCountMap = (Map<String, Integer>) showParam.getCustomParam("fileRowCountMap");
        // An absent parameter, an empty string and an empty map all end here.
        if (urlToFileNameMap == null || urlToFileNameMap.isEmpty()) {
            throw new KDException(ResManager.loadKDString("文件路径不存在。", "TaxImportingPlugin_4", "swc-hsas-formplugin", new Object[0]));
        }
        Long taxUnitId = (Long) BaseDataConverter.convert(showParam.getCustomParam("taxUnitId"), Long.class);
        TaxResultImportConfig config = new TaxResultImportConfig(this.getView(), urlToFileNameMap, fileRowCountMap,
                mainEntityId, taskEntity, taxTemplateDyn, taxUnitId, getCheckRightAppId("/UHMBBGZQ65X"));
        return config;
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Stays 0 while no entry is cached; the fastjson parse of a missing string yields null, so
        // the bar reports 0 until the first entry appears.
        int importProgress = 0;
        String cacheLogStr = getPageCache().get("Cached_Import_Logger");
        log.info("Cached_Import_Logger<----" + cacheLogStr);
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // importProgress* 返回格式 -1 失败 0-100 进度值
            // err 错误信息
            String err = info.getString("err");
            // Either a negative progress or any non-empty err counts as failure, even when
            // progress is otherwise positive.
            if (importProgress < 0 || StringUtils.isNotEmpty(err)) {
                // 报错
                importProgressError(info);
                // Returns without setting progress, because importProgressError has already
                // stopped the bar and closed the view.
                return;
            }
            Label rowCount = this.getControl("rowcount");
            Label successLabel = this.getControl("successcount");
            Label failedLabel = this.getControl("failcount");
            int currentrow = info.getIntValue("currentrow");
            int total = info.getIntValue("total");
            int succeed = info.getIntValue("succeed");
            int failed = info.getIntValue("failed");
            rowCount.setText("" + total);
            successLabel.setText("" + succeed);
            // Once a row has been processed, every tick sets the bar's itime metadata to 3000
            // again.
            if (currentrow > 0) {
                // 导入进度条开始
                importProcessing();
            }
            if (importProgress >= 100) {
                // 导入完展示
                importProgressDone(info, succeed);
                // After completion the failed label shows total minus succeed instead of the
                // cached count; for example, total 10 and succeed 7 show 3. importProgressDone
                // still chooses the buttons from the cached failed value.
                failed = total - succeed;
            }

            failedLabel.setText("" + failed);
        }
        // Values of 100 or more are passed to the bar unchanged.
        progressEvent.setProgress(importProgress);
    }
    /***
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control oSource = (Control) evt.getSource();
        String controlKey = oSource.getKey();
        switch (controlKey) {
            case "btnok": {
                // 点击确定，进行错误日志查看 ， 二次导入
                detailsClick();
                continueImport();
                break;
            }
            case "btnsuspend":
                IFormView view = getView();
                // 显示Loding视图
                getView().showLoading(new LocaleString(ResManager
                        .loadKDString("正在中止导入数据，请稍等。",
                                "TaxImportingPlugin_5", "swc-hsas-formplugin", new Object[0])));
                // 设置键值
                getAppCache(view).put(getSuspendKey(), getSuspendKey());
                view.setVisible(false, "flexpanelap");
                Map<String, Object> metaMap = new HashMap<>(16);
                metaMap.put("gr", 1);
                view.updateControlMetadata("suspendpanel", metaMap);
                IPageCache pageCache = this.getView().getPageCache();
                // This page-level marker makes importProgressDone show the suspend-complete title
                // instead of the import-complete title.
                pageCache.put("issuspend", "true");
                break;
            default:
                break;
        }
    }

    /**
     * Reopens the hsas_taxdataimport form in the current form area so the user can import again,
     * rebuilding the parameters for the current scene.
     */
    private void continueImport() {
        FormShowParameter currParameter = this.getView().getFormShowParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taxdataimport");
        formShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        String scenType = (String) currParameter.getCustomParam("sceneType");
        // Deduction import carries only sceneType. Other scenes also pass taxgroup, a label and a
        // caption. In both cases the close callback keeps the current callback's class, with
        // action "taxdataimport" or "taxdataimport_start".
        if (TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode().equals(scenType)) {
            formShowParameter.setCustomParam("sceneType", currParameter.getCustomParam("sceneType"));
            // Requires that the current form was opened with a close callback, since its class
            // name is read here.
            formShowParameter.setCloseCallBack(new CloseCallBack(currParameter.getCloseCallBack().getClassName(), "taxdataimport"));
        } else {
            formShowParameter.setCustomParam("sceneType", currParameter.getCustomParam("sceneType"));
            formShowParameter.setCustomParam("taxgroup", currParameter.getCustomParam("taxgroup"));
            formShowParameter.setCustomParam("labelName", ResManager.loadKDString(
                    "选择个税扣缴数据导入方案", "TaxImportingPlugin_6", "swc-hsas-formplugin", new Object[0]));
            formShowParameter.setCaption(ResManager
                    .loadKDString("导入税局扣缴数据", "TaxImportingPlugin_7", "swc-hsas-formplugin", new Object[0]));
            formShowParameter.setCloseCallBack(new CloseCallBack(currParameter.getCloseCallBack().getClassName(), "taxdataimport_start"));
        }
        formShowParameter.setParentFormId(null);
        // The new form is attached to this dialog's parent page rather than to this dialog.
        String pageId = this.getView().getParentView().getPageId();
        formShowParameter.setParentPageId(pageId);
        this.getView().showForm(formShowParameter);
    }

    // 获取缓存
    private IAppCache getAppCache(IFormView view) {
        // Uses the cache of the app that owns itc_taxdata, so the suspend flag, keyed by this
        // page, reaches the import tasks rather than being held in this page's cache.
        String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
        return AppCache.get(appId);
    }

    private String getSuspendKey() {
        String billFormId = "itc_taxdata";
        return "IMPT_SUSPEND_" + billFormId + "_" + getView().getPageId();
    }

    /**
     * 点击下载，查看错误日志，
     */
    private void detailsClick() {
        // Reads a URL from the page cache and asks the client to download it; with no URL, only a
        // notification appears.
        String errFileUrl = getPageCache().get("errFileUrl");
        if (StringUtils.isNotEmpty(errFileUrl)) {
            IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
            proxy.addAction("download", errFileUrl + "&a=t");
        } else {
            getView().showErrorNotification(
                    ResManager.loadKDString("日志数据不存在。", "TaxImportingPlugin_8", "swc-hsas-formplugin", new Object[0]));
        }
    }

    private void downloadDetail(Object obj) {
        Map<String, Object> map = JSONObject.parseObject(((JSONObject) obj).toJSONString(), Map.class);
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        if (!CollectionUtils.isEmpty(map)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                Map<String, String> value = (Map<String, String>) entry.getValue();
                String errFile = value.get("errFile");
                if (StringUtils.isNotEmpty(errFile)) {

                    proxy.addAction("download", errFile + "&a=t");
                    break;
                }
            }
        }
    }

    private void detailClickErrorShow(ImportLogger logger) {
        if (logger.getFailed() > 0) {
            // 存在失败记录，提示稍后再试
            getView().showErrorNotification(
                    ResManager.loadKDString("请稍后再试。", "TaxImportingPlugin_10", "swc-hsas-formplugin", new Object[0]));
        } else {
            // 只有成功记录
            String msg = logger.toString().trim();
            if (!msg.isEmpty()) {
                getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * Moves the dialog into its finished state; it is called on every tick whose progress is 100
     * or more.
     */
    private void importProgressDone(JSONObject info, int succeed) {
        // Hides the loading mask that a suspend click shows.
        getView().hideLoading();
        this.getView().setVisible(false, "btncancel", "btnsuspend");
        int failed = info.getIntValue("failed");
        // 导入完成，失败数量存在，则开放查看明细功能
        // 失败数量不存在，则开放关闭功能
        if (failed > 0) {
            this.getView().setVisible(true, "btnok", "buttonap");
        } else {
            this.getView().setVisible(true, "buttonap");
        }

        // Clears this page's suspend flag so it does not outlast this import.
        this.getAppCache(this.getView()).remove(getSuspendKey());
        IPageCache pageCache = this.getView().getPageCache();
        String isSuspend = pageCache.get("issuspend");
        // A suspend click during this import leaves issuspend set; it is removed here so the title
        // switches only once.
        if (StringUtils.isNotEmpty(isSuspend)) {
            LocaleString title = new LocaleString(ResManager
                    .loadKDString("中止完成", "TaxImportingPlugin_11", "swc-hsas-formplugin", new Object[0]));
            Label label = this.getControl("title");
            label.setText(title.toString());
            pageCache.remove("issuspend");
        } else {
            LocaleString title = new LocaleString(ResManager
                    .loadKDString("导入完成", "TaxImportingPlugin_12", "swc-hsas-formplugin", new Object[0]));
            Label label = this.getControl("title");
            label.setText(title.toString());
        }
    }

    private void importProgressError(JSONObject info) {
        // A missing err gives an empty detail in the message.
        String err = info.containsKey("err") ? (String) info.get("err") : "";
        this.getView().showMessage(
                MessageFormat.format(
                        ResManager.loadKDString("导入过程异常，请联系管理员：{0}",
                                "TaxImportingPlugin_13", "swc-hsas-formplugin", new Object[0]),
                        err));
        ProgressBar progressbar = this.getControl("progressbarap");
        // Stopping the bar ends further onProgress calls before the global parameters are cleared
        // and the dialog closes.
        progressbar.stop();
        GlobalParam.remove();
        this.getView().close();
    }

    /**
     * Called on every tick after the first processed row, so the same metadata update is repeated.
     */
    private void importProcessing() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("itime", 3000);
        this.getView().updateControlMetadata("progressbarap", meta);
    }
}
