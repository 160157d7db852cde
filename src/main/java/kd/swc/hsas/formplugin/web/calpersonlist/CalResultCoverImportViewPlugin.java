/*
 * Drives a dialog that imports result-cover data from an Excel file into a payroll calculation
 * task. The opening page passes taskId, taskName, pageId, traceId, coverType and pageType as
 * custom parameters, and the getters read them back on every call rather than caching them. The
 * user downloads a template and uploads a file; upload stores the file's path in the model. The
 * user then presses one of two import buttons, and importDataWithAction validates the file through
 * the ResultCoverService chosen by coverType, starts a background task, hands the file location
 * back to the parent page and closes. Every button click must first pass an import permission
 * check.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.common.constants.ImportPostAction;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

/**
 * 结果覆盖excel导入
 */
public final class CalResultCoverImportViewPlugin extends SWCBaseFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(CalResultCoverImportViewPlugin.class);

    /**
     * Control keys. click dispatches on these, and initialize registers click listeners for all of
     * them except the upload control, which gets an upload listener instead.
     */
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_IMPORT_AND_CAL = "btn_import_and_cal";
    private static final String KEY_BTN_DOWNLOAD = "btndownloadhasitem";
    private static final String KEY_BTN_DOWNLOAD_NOITEM = "btndownloadnoitem";
    private static final String KEY_BTN_RESETFILE = "btnresetfile";
    private static final String KEY_BTN_UPLOAD = "btnupload";
    private static final String LISTDOWLOADTPL = "listdowloadtpl";

    @Override
    public void initialize() {
        // 注册事件监听
        addClickListeners(KEY_BTN_OK, KEY_BTN_DOWNLOAD, KEY_BTN_RESETFILE, KEY_BTN_DOWNLOAD_NOITEM, LISTDOWLOADTPL,
                KEY_BTN_IMPORT_AND_CAL);
        // Registering this plugin on the upload control is what routes the uploaded file URLs into
        // upload(UploadEvent).
        Image uploadControl = this.getControl(KEY_BTN_UPLOAD);
        uploadControl.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The file panel starts hidden and is shown only after an upload. keyfields stays disabled
        // until importtype changes to a value other than "new".
        this.getView().setVisible(false, "filepanel");
        this.getView().setEnable(Boolean.FALSE, "keyfields");

        Label title = this.getControl("title");
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageType = (String) param.getCustomParam("pageType");
        String coverType = this.getCoverType();
        // flexpanelap17 is shown only when the dialog is opened from the salary detail result page
        // with coverType "2". A null pageType or coverType hides it.
        if ("salaryDetailResultPage".equals(pageType) && SWCStringUtils.equals("2", coverType)) {
            this.getView().setVisible(true, "flexpanelap17");
        } else {
            this.getView().setVisible(false, "flexpanelap17");
        }


        String titleStr;
        // coverType "2" picks the calculation-result-cover title and hides labelap4. Any other
        // value, including null, picks the segmented-cover title and hides labelap42 and
        // flexpanelap151.
        if (SWCStringUtils.equals("2", coverType)) {
            titleStr = ResManager.loadKDString("计算结果覆盖", "CalResultCoverImportViewPlugin_0", "swc-hsas-formplugin");
            this.getView().setVisible(Boolean.FALSE, "labelap4");
        } else {
            titleStr = ResManager.loadKDString("分段覆盖数据", "CalResultCoverImportViewPlugin_3", "swc-hsas-formplugin");
            this.getView().setVisible(Boolean.FALSE, "labelap42");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap151");
        }
        title.setText(titleStr);

        // iscarrypersoninfo is overwritten only when it is currently false, so a true value is
        // kept. A missing hasSelectedPersons parameter counts as false.
        Boolean hasSelectedPersons = (Boolean) param.getCustomParam("hasSelectedPersons");
        if (Boolean.FALSE.equals(this.getModel().getDataEntity().getBoolean("iscarrypersoninfo"))) {
            this.getModel().setValue("iscarrypersoninfo", Boolean.TRUE.equals(hasSelectedPersons));
        }


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // keyfields is enabled for any new importtype value except "new", compared
        // case-insensitively. A null new value also enables it, because equalsIgnoreCase(null)
        // returns false.
        if ("importtype".equalsIgnoreCase(propName)) {
            this.getView().setEnable(Boolean.valueOf(!"new".equalsIgnoreCase((String) e.getChangeSet()[0].getNewValue())), "keyfields");
        }
    }

    @Override
    public void click(EventObject evt) {
        // The check runs before the key is dispatched, so without the permission even template
        // download and file reset are refused.
        boolean exist = SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson",
                "4730fc9f000003ae");
        if (!exist) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("无“核算名单”的“导入”权限，请联系管理员。",
                            "CalResultCoverImportViewPlugin_7", "swc-hsas-formplugin"));
            return;
        }

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Both import buttons share one path. They differ only in the post action, which
            // selects the tip text and is passed to the parent by its name.
            case KEY_BTN_OK:
                // 导入并回滚计算
                this.importDataWithAction(ImportPostAction.IMPORT_AND_ROLLBACK);
                break;
            case KEY_BTN_IMPORT_AND_CAL:
                // 导入并计算
                this.importDataWithAction(ImportPostAction.IMPORT_AND_CALCULATE);
                break;
            case KEY_BTN_DOWNLOAD_NOITEM:
            case KEY_BTN_DOWNLOAD:
            // These three keys become template types inside downloadTemplate.
            case LISTDOWLOADTPL:
                this.downloadTemplate(key);
                break;
            case KEY_BTN_RESETFILE:
                this.resetFileInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first uploaded URL is used, and an empty URL array leaves the form unchanged. The
     * upload panel is swapped for the file panel, and the method records the relative path and the
     * full attachment URL that importDataWithAction later requires.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            IFormView view = this.getView();
            String url = (String) urls[0];
            view.setVisible(Boolean.TRUE, "filepanel");
            view.setVisible(Boolean.FALSE, "uploadpanel");
            IDataModel model = this.getModel();
            // Keeps the text after the last slash, e.g. "a/b/pay.xlsx" gives "pay.xlsx". If there
            // is no slash, lastIndexOf returns -1, the start index becomes 0 and the whole URL is
            // kept.
            String filename = url.substring(url.lastIndexOf('/') + 1);
            model.setValue("filename", filename);

            String fullUrl = UrlService.getAttachmentFullUrl(url);
            model.setValue("filepath", url);
            model.setValue("fullpath", fullUrl);

            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                    "文件{0}已成功上传。", "CalResultCoverImportViewPlugin_11",
                    "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("上传文件",
                    "CalResultCoverImportViewPlugin_13",
                    "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_DOWNLOAD, opNameBridge, null, opDescBridge, new String[]{filename});
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        // String.valueOf turns a missing taskId into the text "null" instead of throwing.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_IMPORT.getOperationKey());
    }

    private String getCoverType() {
        FormShowParameter param = this.getView().getFormShowParameter();
        return (String) param.getCustomParam("coverType");
    }

    private String getTraceId() {
        FormShowParameter param = this.getView().getFormShowParameter();
        return (String) param.getCustomParam("traceId");
    }

    private Long getTaskId() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // The cast assumes the parameter was stored as a Long; any other numeric type would throw
        // ClassCastException.
        Long taskId = (Long) param.getCustomParam("taskId");
        return taskId;
    }


    private String getTaskName() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String taskName = (String) param.getCustomParam("taskName");
        return taskName;
    }

    private String getPageId() {
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = (String) param.getCustomParam("pageId");
        return pageId;
    }

    /**
     * fullpath is not cleared here. Clearing filepath is still enough to make importDataWithAction
     * refuse to run until a new file is uploaded.
     */
    private void resetFileInfo() {
        this.getModel().setValue("filename", "");
        this.getModel().setValue("filepath", "");
        this.getView().setVisible(false, "filepanel");
        this.getView().setVisible(true, "uploadpanel");
    }

    /**
     * Checks run in a fixed order, and each failure shows an error and returns before later steps:
     * file present, Excel parse, template check, duplicate items, item match (coverType "2" only),
     * then non-empty data rows. Only after all of them pass does it notify the parent, start the
     * background task, return data and close. The rows are parsed here only for validation and
     * counting; the parent receives just the URL.
     */
    private void importDataWithAction(final ImportPostAction postAction) {
        String url = this.getModel().getDataEntity().getString("filepath");
        String fullUrl = (String) this.getModel().getValue("fullpath");
        if (SWCStringUtils.isEmpty(fullUrl) || StringUtils.isBlank(url)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "CalResultCoverImportViewPlugin_16",
                    "swc-hsas-formplugin"));
            return;
        }
        String coverType = this.getCoverType();

        List<Map<Integer, String>> dataHead = Lists.newArrayListWithCapacity(10);
        List<Map<Integer, String>> dataRow = Lists.newArrayListWithCapacity(10);
        // readExcelData fills the two lists in place. Any exception is reported as a single
        // generic parse error, and its cause is not shown.
        try {
            CalResultCoverHelper.readExcelData(url, dataHead, dataRow);
        } catch (Exception e) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("解析excel异常，请稍后重试。", "CalResultCoverImportViewPlugin_18",
                            "swc-hsas-formplugin"));
            return;
        }

        // The service is chosen by coverType, the same selection downloadTemplate uses to export
        // the template.
        ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        boolean checkResult = resultCoverService.checkExcelTemplate(dataHead, this.getTaskId());
        if (!checkResult) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("导入模板有误，请按照下载的模板填写并导入。", "CalResultCoverImportViewPlugin_4",
                            "swc-hsas-formplugin"));
            return;
        }


        // Index 2 is the third header row, which holds the salary item names. This assumes
        // checkExcelTemplate passes only templates with at least three header rows; otherwise
        // get(2) throws.
        boolean uniqueItemOrNot = resultCoverService.checkItemDuplicate(dataHead.get(2));
        if (!uniqueItemOrNot) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("导入模板存在重复的薪酬项目，请检查后重新填写。",
                            "CalResultCoverImportViewPlugin_15",
                            "swc-hsas-formplugin"));
            return;
        }

        // 当允许薪酬项目重名功能开启，上传的模板中薪酬项目全部未匹配成功时，提示请检查模板
        if (SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName()
                && SWCStringUtils.equals("2", coverType)) {
            CalResultCoverService calResultCoverService = new CalResultCoverService();
            Map<String, Map<String, String>> salaryItemMap = calResultCoverService.getTaskRuleSalaryItemInfo(this.getTaskId());
            Map<Integer, String> headerRow = dataHead.get(2);
            // The remark column is found by its localized caption, so it is recognized only when
            // the header uses the same language as the current locale.
            String remark = ResManager.loadKDString("备注", "ResultCoverService_34", "swc-hsas-business");
            Integer remarkIndex = null;
            for (Map.Entry<Integer, String> entry : headerRow.entrySet()) {
                if (remark.equals(entry.getValue())) {
                    remarkIndex = entry.getKey();
                    break;
                }
            }
            // 统计可匹配的薪酬项目数量
            int totalItemCount = 0;
            int matchedCount = 0;
            // Columns 0 to 2 and the remark column are skipped. Example: a header {3:"A", 4:"B",
            // 5:remark} gives totalItemCount 2; if neither "A" nor "B" is a key of salaryItemMap,
            // matchedCount stays 0 and the import stops. A header with no item columns (total 0)
            // passes this check.
            for (Map.Entry<Integer, String> entry : headerRow.entrySet()) {
                if (entry.getKey() >= 3
                        && !entry.getKey().equals(remarkIndex)) {
                    totalItemCount++;
                    if (salaryItemMap.containsKey(entry.getValue())) {
                        matchedCount++;
                    }
                }
            }
            if (totalItemCount > 0 && matchedCount == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("上传的模板未匹配到薪酬项目，请检查模板中的薪酬项目数据。", "CalResultCoverImportViewPlugin_21", "swc-hsas-formplugin"));
                return;
            }
        }

        // This runs after the header checks, so a template with a bad header reports that error
        // even when it has no data rows.
        if (SWCListUtils.isEmpty(dataRow)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("模板数据为空，请检查后重新填写。",
                            "CalResultCoverImportViewPlugin_17",
                            "swc-hsas-formplugin"));
            return;
        }

        final String tipsMsg;
        if (postAction == ImportPostAction.IMPORT_AND_CALCULATE) {
            tipsMsg = ResManager.loadKDString("开始导入数据并进行计算，请稍后刷新页面查看数据。",
                    "CalResultCoverImportViewPlugin_20", "swc-hsas-formplugin");
        } else {
            tipsMsg = ResManager.loadKDString("开始导入数据，并对已经计算的人员进行计算回滚，请稍后刷新页面查看数据。",
                    "CalResultCoverImportViewPlugin_19", "swc-hsas-formplugin");
        }

        // 关闭前向父页面发送提示
        IFormView parentView = this.getView().getParentView();
        // sendFormAction pushes the tip to the parent at once, because this view closes right
        // after. With no parent view the tip is skipped, but the import still proceeds.
        if (parentView != null) {
            this.getView().getParentView().showTipNotification(tipsMsg);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        // 启动后台任务
        this.initFloatingTask(dataRow.size());
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
        returnData.put("isOk", Boolean.TRUE);
        returnData.put("url", url);
        returnData.put("fullPath", fullUrl);
        returnData.put("coverType", coverType);
        returnData.put("postAction", postAction.name());
        // The parent receives the file location, cover type and post action name. This dialog does
        // not write the imported data itself.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    private void downloadTemplate(String key) {
        Long taskId = this.getTaskId();
        String coverType = this.getCoverType();
        String tplType;
        // btndownloadhasitem gives type "1" and listdowloadtpl gives "3". btndownloadnoitem, the
        // only other key routed here, gives "2".
        if (KEY_BTN_DOWNLOAD.equals(key)) {
            tplType = "1";
        } else if (LISTDOWLOADTPL.equals(key)) {
            tplType = "3";
        } else {
            tplType = "2";
        }
        ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
        // Tax item columns follow the task's tax-calculation status, and person info columns
        // follow the iscarrypersoninfo checkbox. A null checkbox value counts as false.
        Boolean exportTaxItem = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        boolean exportPersonInfo = Boolean.TRUE.equals(this.getModel().getValue("iscarrypersoninfo"));
        resultCoverService.exportExcelTemplate(tplType, this.getView(), exportTaxItem, exportPersonInfo);
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge(
                "操作成功。", "CalResultCoverImportViewPlugin_14",
                "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("下载导入模板",
                "CalResultCoverImportViewPlugin_12",
                "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), KEY_BTN_DOWNLOAD, opNameBridge, null, opDescBridge, new String[]{});
    }

    private void initFloatingTask(int total) {
        Map<String, Object> params = new HashMap<>(16);
        // The task display name is built by substituting the task name into the {0} placeholder.
        String name = ResManager.loadKDString("结果覆盖数据导入-{0}", "CalResultCoverImportViewPlugin_10", "swc-hsas-formplugin", this.getTaskName());
        Long taskId = this.getTaskId();
        String traceId = this.getTraceId();
        String pageId = this.getPageId();
        params.put("progressType", "22");
        params.put("taskId", taskId);
        params.put("total", total);
        params.put("coverType", this.getCoverType());
        params.put("traceId", traceId);
        String bgTaskId = HRBackgroundTaskHelper.getInstance().createBaskgroundTask("swc_hsas_resultcover_import", name, true, pageId, params);
        // The background task id is stored in the app cache under a key built from traceId, so
        // other code can look it up by the same traceId. A null traceId makes the key end in
        // "null", and Locale.ROOT keeps the formatting independent of the default locale.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
        appCache.put("bgTaskId", bgTaskId);
    }

}
