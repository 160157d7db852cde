/*
 * Runs the accumulator-result import from the list view: an operation opens a modal import dialog,
 * and that dialog calls back into this plugin for template settings, column metadata, header
 * validation, the data import itself and logging. The import type chosen in the dialog ("new" or
 * another type) runs through most of these callbacks. For "new", the adjustment columns are
 * dropped from both the template and the expected header, and the import goes to the new-data
 * importer. Any other type goes to the adjustment importer. After an import, a log record is
 * written whose bill number starts with a fixed prefix, and the "view details" operation lists
 * those records for the current user.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.payroll.IAccResultImportExtPlugin;
import kd.sdk.swc.hsas.common.events.accresult.BeforeHandleAccResultImportDataEventArgs;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.common.constants.ImportConstants;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.IDataPort;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 累加结果导入
 */
public final class AccResultListImportPlugin extends SWCDataBaseEdit implements IDataPort {
    private static Log log = LogFactory.getLog(AccResultListImportPlugin.class);
    /**
     * Upper limit on data rows per import file, handed to the import framework through
     * ImportConfig.setMaxRowCount.
     */
    private static final int MAXROWCOUNT = 5000;
    /**
     * 上传文件
     */
    private static final String IMPORT_DATA = "donothing_importdata";
    /**
     * 上传前缀
     */
    private static final String IMPORT_BILLNO_PREFIX = "IMPORT_ACCRESULT_";
    /**
     * 导入类型：初始化
     */
    private static final String IMPORTTYPE_NEW = "new";
    /**
     * 打开本次导入详情
     */
    private static final String VIEW_IMPORT_RESULT = "donothing_importdetails";
    /**
     * 初始化导入的时候默认忽略的列
     */
    private static final List<String> NEW_IGNORECOLUMN_KEY_LIST = Arrays.asList("adjustamount", "adjustreason");

    /**
     * Only the upload operation is handled here. The dialog receives this view's entity id and
     * page id plus the entry key, so its callbacks can reach this view's entry. Closing the dialog
     * ends in closedCallBack below, which refreshes the list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (SWCStringUtils.equals(operateKey, IMPORT_DATA)) {
            FormShowParameter importShowParameter = new FormShowParameter();
            importShowParameter.setCustomParam("entityid", this.getView().getEntityId());
            importShowParameter.setFormId("hsas_accresultimport");
            // 导入类型
            importShowParameter.setCustomParam("showImportType", "new,override");
            // 隐藏的导入类型
            importShowParameter.setCustomParam("hideImportType", "radiofield2");
            importShowParameter.setCustomParam("entrykey", "entryentity");
            importShowParameter.setCustomParam("entryview", this.getView().getPageId());
            importShowParameter.setCloseCallBack(new CloseCallBack(this, "ImportStartCloseCallBack"));
            importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            importShowParameter.setCaption(ResManager.loadKDString("将数据导入到累加器", "AccResultListImportPlugin_0", "swc-hsas-formplugin"));
            getView().showForm(importShowParameter);
        }
    }

    /**
     * 导入模板Config
     *
     * @param evt
     */
    public void onGetImportConfig(OnGetImportConfigEvent evt) {
        // Builds the default template configuration: complete import, at most 5000 rows, split
        // into batches, a caption with the entity number, and a warning text. The file name ends
        // in zero-padded month and day, so 7 March gives the prefix followed by "0307".
        // Locale.ROOT keeps these digits ASCII whatever the user's locale.
        ImportConfig config = new ImportConfig();
        config.setImportType(ImportConfig.ImportType.Complete);
        config.setMaxRowCount(MAXROWCOUNT);
        StringBuilder templateFirstName = new StringBuilder();
        templateFirstName.append(ResManager.loadKDString("累加结果", "AccResultListImportPlugin_1", "swc-hsas-formplugin"));
        templateFirstName.append(" # hsas_accresult");
        config.setTemplateCaption(templateFirstName.toString());
        String modelName = ResManager.loadKDString("累加结果调整", "AccResultListImportPlugin_2", "swc-hsas-formplugin");
        config.setModelName(modelName);
        LocalDate now = LocalDate.now();
        // 模板文件名称
        String templateFilePrefix = ResManager.loadKDString("数据模板_累加结果调整数据模板_", "AccResultListImportPlugin_3", "swc-hsas-formplugin");
        config.setTemplateFileName(templateFilePrefix + String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth()));
        StringBuilder templateWarningInfo = new StringBuilder();
        templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求", "AccResultListImportPlugin_4", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段", "AccResultListImportPlugin_5", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "AccResultListImportPlugin_6", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("3、累加器的累加维度为“按薪资档案累计”时，档案编号必填", "AccResultListImportPlugin_23", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("4、累加子维度不为空时，必填", "AccResultListImportPlugin_24", "swc-hsas-formplugin"));
        config.setTemplateWarningInfo(templateWarningInfo.toString());
        config.setNeedSplitBatchImport(true);
        evt.setImportConfig(config);
    }

    /**
     * 校验导入模板
     *
     * @param evt 文件导入数据事件参数
     */
    public void onValidateTemplate(DataImportEvent evt) {
        // The import type is read from the dialog's model (the event source), not from this list
        // view.
        AbstractFormPlugin source = (AbstractFormPlugin) evt.getSource();
        String importType = (String) source.getView().getModel().getValue("importtype");
        // 数据表头数据：实体id与字段名称（显示）
        List<Map<Integer, String>> dataHead = evt.getDataHead();
        // 数据
        List<Map<Integer, String>> dataRow = evt.getDataRow();

        // The expected header is rebuilt the same way the template was built. For "new" it must
        // drop the same ignored columns as loadCustomEntryMetas, or a freshly downloaded template
        // will fail this check.
        List<Map<String, Object>> columns = this.geEntryColumns(this.getView());
        Set<String> ignoreColumns = new HashSet<>(16);
        if (IMPORTTYPE_NEW.equals(importType)) {
            ignoreColumns.addAll(NEW_IGNORECOLUMN_KEY_LIST);
        }
        List<EntryColumnContainer> containers = getEntryColumnContainers(columns, ignoreColumns);
        int headHeight = SWCExportEntryHelper.calcSheetHeadHeight(containers);
        // 数据表头：实体id与字段名称（显示）
        List<Map<Integer, String>> dataHeadSource = this.getSourceHeadData(containers, headHeight);
        // The result starts with no failure. Only the two early exits call failed(), so reaching
        // the end means the file passed.
        ValidateResults validateResult = new ValidateResults(ErrorLevel.Error);
        // Header mismatch is checked before the data rows, so a wrong template is reported as a
        // format error even when it holds data.
        if (!isEqualCollection(dataHeadSource, dataHead)) {
            validateResult.failed();
            source.getView().showErrorNotification(ImportConstants.IMPORT_TEMPLATE_ERROR());

            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传失败，导入模板格式错误。", "AccResultListImportPlugin_8", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), IMPORT_DATA, "", enumBridge);
            evt.setValidateResults(validateResult);
            return;
        }
        // An empty data sheet gives an empty copy, and the import is then rejected as "no valid
        // data".
        List<Map<Integer, String>> copyList = copyList(dataRow);
        if (copyList == null || copyList.size() == 0) {
            validateResult.failed();
            // 未解析到有效数据
            source.getView().showMessage(ImportConstants.PARSED_INVALID_DATA(), ImportConstants.LOGGING_DATA(), MessageTypes.Default);
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("上传失败，未解析到有效数据。", "AccResultListImportPlugin_9", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), IMPORT_DATA, "", enumBridge);
            evt.setValidateResults(validateResult);
            return;
        }
        // Each outcome, success included, writes an operation log entry under the upload operation
        // key.
        MultiLangEnumBridge enumBridge = new MultiLangEnumBridge("文件上传成功", "AccResultListImportPlugin_10", "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), IMPORT_DATA, "", enumBridge);
        evt.setValidateResults(validateResult);
    }

    /**
     * 执行数据导入
     *
     * @param evt 文件导入数据事件参数
     */
    public void dataImport(DataImportEvent evt) {
        // The import type now comes from the import context. For validation it was read from the
        // dialog model.
        String importType = evt.getImportContext().getImportType();
        // 数据
        List<Map<Integer, String>> dataRow = evt.getDataRow();
        // The default extension is used when no registered implementation of
        // IAccResultImportExtPlugin replaces it.
        HRPluginProxy<IAccResultImportExtPlugin> extProxy = HRPlugInProxyFactory.create(
                new DefaultAccResultImportExtPlugin(),
                IAccResultImportExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.payroll.IAccResultImportExtPlugin",
                null);

        // Extensions are called with the rows and the import type before either importer runs.
        BeforeHandleAccResultImportDataEventArgs event = new BeforeHandleAccResultImportDataEventArgs(this);
        event.setDataRow(dataRow);
        event.setImportType(importType);
        extProxy.callBefore(given0 -> {
            IAccResultImportExtPlugin plugin = (IAccResultImportExtPlugin) given0;
            plugin.beforeHandleData(event);
            return null;
        });

        ProgressHandler processHandler = evt.getProcessHandler();
        String appId = evt.getImportContext().getAppId();
        // When the context carries no app id, a fixed app id is used instead, and the chosen value
        // is logged.
        if (SWCStringUtils.isEmpty(appId)) {
            appId = "/UHMBBGZQ65X";
        }
        log.info("AccResultListImportPlugin dataImport appId = {}", appId);

        // Only "new" takes the new-data importer. Every other type, such as an override, takes the
        // adjustment importer. Both report progress through the same handler.
        if (IMPORTTYPE_NEW.equals(importType)) {
            AccResultImportNewPlugin importNewPlugin = new AccResultImportNewPlugin(processHandler);
            importNewPlugin.dataImport(dataRow, appId);
        } else {
            AccResultImportAdjustDataPlugin importAdjustDataPlugin = new AccResultImportAdjustDataPlugin(processHandler);
            importAdjustDataPlugin.dataImport(dataRow, appId);
        }
    }

    /**
     * 导入完成后写入导入日志
     *
     * @param evt 文件导入数据事件参数
     */
    public void afterImport(DataImportEvent evt) {
        // Totals and the error file come from the progress handler, so this must run after
        // dataImport has filled it.
        ProgressHandler processHandler = evt.getProcessHandler();
        String srcFile = evt.getFilePath();
        writeImportLog(processHandler.getTotal(),
                processHandler.getFailedRow(),
                getImportData(processHandler.getErrorLogFile(), processHandler.getFailedRow(),
                        processHandler.getTotal(), srcFile));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Opening the import details happens before the operation runs, using only the operation
        // key.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals(operateKey, VIEW_IMPORT_RESULT)) {
            accResultImportDetails();
        }
    }

    /**
     * 构造导入结果数据
     */
    private String getImportData(String failPath, int failed, int total, String srcFile) {
        // Builds the log payload that ImportLogHelper stores. The per-file record is keyed by the
        // source file path. rowIndex is always 0 and lastRowIndex equals total, and complete is
        // always true. For example, total 120 and failed 3 give
        // {"complete":true,"info":{"<srcFile>":{"failed":3,"total":120,"lastRowIndex":120,...}}}.
        JSONObject dataObj = new JSONObject();
        dataObj.put("delRows", new ArrayList<>(1));
        dataObj.put("errFile", failPath);
        dataObj.put("failed", failed);
        dataObj.put("lastRowIndex", total);
        dataObj.put("logCache", new HashMap<>(1));
        dataObj.put("rowIndex", 0);
        dataObj.put("srcFile", srcFile);
        dataObj.put("total", total);

        JSONObject pathObj = new JSONObject();
        pathObj.put(srcFile, dataObj);

        JSONObject retObj = new JSONObject();
        retObj.put("complete", Boolean.TRUE);
        retObj.put("info", pathObj);

        return retObj.toJSONString();
    }

    private void accResultImportDetails() {
        // Opens the generic list of import log records in a new main tab instead of a custom form.
        ListShowParameter importDetailsShowParameter = new ListShowParameter();
        importDetailsShowParameter.setFormId("bos_list");
        importDetailsShowParameter.setBillFormId("bos_importlog");
        importDetailsShowParameter.setCaption(ResManager.loadKDString("累加结果导入结果", "AccResultListImportPlugin_21", "swc-hsas-formplugin"));
        importDetailsShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Matches log records written by writeImportLog, whose bill numbers start with the same
        // prefix. Only records created by the current user are listed, newest first.
        QFilter filter = new QFilter("billno", "like", IMPORT_BILLNO_PREFIX + "%");
        filter.and("creator", "=", RequestContext.get().getCurrUserId());
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), "createtime desc");
        importDetailsShowParameter.setListFilterParameter(filterParameter);
        getView().showForm(importDetailsShowParameter);
    }

    /**
     * 写入导入日志
     */
    private void writeImportLog(int total, int fail, String dataStr) {
        // Adding the page id to the prefix lets accResultImportDetails find the record with a
        // "like" filter.
        String billNo = IMPORT_BILLNO_PREFIX + this.getView().getPageId();
        String name = ResManager.loadKDString("累加结果批量导入详情", "AccResultListImportPlugin_20", "swc-hsas-formplugin");
        // 保存日志
        Object pkId = ImportLogHelper.create(billNo, name);
        // Stores the totals and the JSON from getImportData on the record just created.
        ImportLogHelper.logAll(pkId, dataStr, total, fail);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshes the list whenever any child form opened with a callback closes, not only the
        // import dialog.
        super.closedCallBack(closedCallBackEvent);
        this.getView().updateView();
    }


    /**
     * 按导入类型过滤分录列，初始化导入时忽略调整列
     *
     * @param evt
     */
    public void loadCustomEntryMetas(LoadCustomEntryMetasEvent evt) {
        // Column metadata comes from this list view's entry, while the import type comes from the
        // dialog. For "new" the adjustment columns are removed. For other types an empty ignore
        // list keeps every container, in a new list.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.getView(), "entryentity");
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        String importType = (String) importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {
            wrapper.setContainers(filterContainers(wrapper.getContainers(), NEW_IGNORECOLUMN_KEY_LIST));
        } else {
            wrapper.setContainers(filterContainers(wrapper.getContainers(), new ArrayList<>(0)));
        }
        evt.setEntryColumnWrapper(wrapper);
    }

    /**
     * 过滤容器
     */
    private List<EntryColumnContainer> filterContainers(List<EntryColumnContainer> containers, List<String> ignoreColumnKeyList) {
        // A null container list is passed through unchanged.
        if (containers == null) {
            return containers;
        }
        // Only top-level containers are tested by key, and the kept ones stay in their original
        // order.
        List<EntryColumnContainer> list = new ArrayList<EntryColumnContainer>(containers.size());
        for (EntryColumnContainer entry : containers) {
            if (ignoreColumnKeyList.contains(entry.getKey())) {
                continue;
            }
            list.add(entry);
        }
        return list;
    }

    /**
     * 初始化导入时模板不写入数据
     *
     * @param evt
     */
    public void beforeWriteTemplate(BeforeWriteTemplateEvent evt) {
        // An empty collection makes the "new" template contain headers only, with none of the
        // list's current rows.
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        String importType = (String) importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {
            evt.setDynamicObjectCollection(new DynamicObjectCollection());
        }
    }

    /**
     * 初始化模板：调整提示行及必录、不必录的标题列
     *
     * @param evt
     */
    public void beforeDownLoadTemplate(DownLoadTemplateEvent evt) {
        // Changes apply only to the "new" template, after the framework has built the workbook.
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        String importType = (String) importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {

            // 获取分录实体
            EntityType entityType = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
            SXSSFWorkbook wb = evt.getWb();
            // The sheet is looked up by the entry entity's display name in the current language,
            // so this relies on the framework naming the sheet that way.
            SXSSFSheet sheet = wb.getSheet(entityType.getDisplayName().getLocaleValue());
            setWarningRow(wb, sheet);
            // POI row and cell indexes are zero-based, so row 3 here and cells 5, 6 and 9 below
            // are positions in that header layout. If the column order or the ignored columns
            // change, these positions must change with them.
            SXSSFRow titleRow = sheet.getRow(3);

            // 第5列设为非必填
            setNoMustCellTitle(titleRow, 5, wb);

            // 第6列设为必填
            setMustCellTitle(titleRow, 6, wb);

            // 第9列设为必填
            setMustCellTitle(titleRow, 9, wb);
        }

    }

    /**
     * 文件名称：数据模板_累加结果初始化数据模板
     */
    public void getTemplateFileName(OnGetImportConfigEvent evt) {
        // Only the "new" type gets its own file name, built with the same zero-padded month and
        // day suffix as onGetImportConfig. Other types leave the event's configuration untouched.
        AbstractFormPlugin importPlugin = (AbstractFormPlugin) evt.getSource();
        String importType = (String) importPlugin.getView().getModel().getValue("importtype");
        if (IMPORTTYPE_NEW.equals(importType)) {
            ImportConfig config = new ImportConfig();
            config.setTemplateFileName("");
            LocalDate now = LocalDate.now();
            String templateFilePrefix = ResManager.loadKDString("数据模板_累加结果初始化数据模板_", "AccResultListImportPlugin_26", "swc-hsas-formplugin");
            config.setTemplateFileName(templateFilePrefix + String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth()));
            evt.setImportConfig(config);
        }

    }

    /**
     * Prefixes the title with "*" and sets a new font on the cell's existing style. The new font
     * leaves its other settings at their defaults.
     */
    private void setMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
        SXSSFCell cell = titleRow.getCell(cellIndex);
        String value = cell.getStringCellValue();
        value = "*" + value;
        cell.setCellValue(value);
        CellStyle style = cell.getCellStyle();
        Font requriedFont = wb.createFont();
        // 红色
        requriedFont.setColor((short) 10);
        style.setFont(requriedFont);
    }

    /**
     * Removes the first character of the title, so the cell must already start with the
     * required-field asterisk. Otherwise a real character of the caption is lost.
     */
    private void setNoMustCellTitle(SXSSFRow titleRow, int cellIndex, SXSSFWorkbook wb) {
        SXSSFCell cell = titleRow.getCell(cellIndex);
        String value = cell.getStringCellValue();
        value = value.substring(1, value.length());
        cell.setCellValue(value);
        CellStyle style = cell.getCellStyle();
        Font font = wb.createFont();
        // 黑色
        font.setColor((short) 0x7FFF);
        style.setFont(font);

    }

    /**
     * Replaces the template's warning cell at row 1, column 0. Its fifth line, about result
     * precision, differs from the one in onGetImportConfig. A new style is created here, so only
     * this cell's font changes.
     */
    private void setWarningRow(SXSSFWorkbook wb, SXSSFSheet sheet) {
        SXSSFRow warningRow = sheet.getRow(1);
        SXSSFCell warningCell = warningRow.getCell(0);
        StringBuilder templateWarningInfo = new StringBuilder();
        templateWarningInfo.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求", "AccResultListImportPlugin_4", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段", "AccResultListImportPlugin_5", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "AccResultListImportPlugin_6", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("3、累加器的累加维度为“按薪资档案累计”时，档案编号必填", "AccResultListImportPlugin_23", "swc-hsas-formplugin")).append('\n')
                .append(ResManager.loadKDString("4、累加结果值数据小数位数将按累加器的币种精度或数据精度进行处理", "AccResultListImportPlugin_27", "swc-hsas-formplugin"));

        warningCell.setCellValue(templateWarningInfo.toString());
        CellStyle warningStyle = wb.createCellStyle();
        warningCell.setCellStyle(warningStyle);
        Font font = wb.createFont();
        warningStyle.setFont(font);
        // The colour is set after the font is attached to the style, which works because the style
        // keeps a reference to the same font.
        font.setColor((short) 10);
    }

    /**
     * Reads the "metas" entry from the view's custom control metadata and extracts the columns of
     * "entryentity".
     */
    public List<Map<String, Object>> geEntryColumns(IFormView entryView) {
        Map<String, Object> map = SWCExportEntryHelper.invokeLoadCustomControlMetas(entryView);
        return SWCExportEntryHelper.getEntryColumnsFromMeta((Map) map.get("metas"), "entryentity");
    }

    /**
     * 得到列容器
     *
     * @return List<EntryColumnContainer>
     */
    private List<EntryColumnContainer> getEntryColumnContainers(List<Map<String, Object>> columns, Set<String> ignoreSet) {
        // Converts column maps into containers, then removes ignored keys from that list before
        // returning it.
        EntryColumnWrapper wrapper = SWCExportEntryHelper.convertToEntryColumnInfo(columns);
        List<EntryColumnContainer> containers = wrapper.getContainers();
        SWCExportEntryHelper.removeIgnoreColumn(containers, ignoreSet);
        return containers;
    }

    /**
     * 获取输入文件标头数据
     */
    private List<Map<Integer, String>> getSourceHeadData(List<EntryColumnContainer> containers, int headHeight) {
        // 当前所有字段信息
        Map<String, KeyValue> captions = SWCExportEntryHelper.getEntryFieldCaptions(containers);
        // Row 0 of the expected header maps column positions to field keys. The positions follow
        // the order in which the captions map iterates its keys, so the check only holds when that
        // order matches the column order in the file.
        Map<Integer, String> entryColId = getEntryFiledId(captions);

        // One row per header level and one column per field. For example, a header height of 2 and
        // 10 fields give a 2x10 array, and with the key row, 3 maps in all.
        String[][] headArray = new String[headHeight][captions.size()];
        SWCExportEntryHelper.fillSheetHeadArray(containers, headArray, 0, 0);
        // 得到表头表格数据
        List<Map<Integer, String>> headList = getEntryHeadStructs(headArray);

        // 数据表头：实体id与字段名称（显示）
        List<Map<Integer, String>> dataHeadSource = Lists.newArrayListWithCapacity(headHeight + 1);
        // The field-key row goes first, followed by the caption rows in order, so the shape
        // matches the parsed file header.
        dataHeadSource.add(entryColId);
        dataHeadSource.addAll(headList);
        return dataHeadSource;
    }


    private Map<Integer, String> getEntryFiledId(Map<String, KeyValue> captions) {
        Map<Integer, String> result = new HashMap<>(16);
        int index = 0;
        for (String key : captions.keySet()) {
            result.put(index, key);
            index++;
        }
        return result;
    }

    /**
     * 将二维数组转换成导入格式Map数据
     */
    public List<Map<Integer, String>> getEntryHeadStructs(String[][] strArray) {
        // Null cells, such as the unfilled parts of merged captions, are left out, so a row map
        // can be smaller than the array width.
        List<Map<Integer, String>> resultList = new ArrayList<>(strArray.length);
        for (int i = 0; i < strArray.length; i++) {
            // 每一行map对象
            Map<Integer, String> map = new HashMap<>(strArray[i].length);
            for (int j = 0; j < strArray[i].length; j++) {
                if (null != strArray[i][j]) {
                    map.put(j, strArray[i][j]);
                }
            }
            resultList.add(map);
        }
        return resultList;
    }

    /**
     * 判断两个集合是否相同
     */
    public boolean isEqualCollection(List<Map<Integer, String>> beCompareList, List<Map<Integer, String>> compareList) {
        // 任一为空或大小不同则不相同，否则按索引逐行对比
        if (null == beCompareList || null == compareList || beCompareList.size() != compareList.size()) {
            return false;
        }

        // Rows are compared by position, so the same rows in a different order count as different.
        for (int i = 0; i < beCompareList.size(); i++) {
            // 遍历每行
            if (!chekMapEqual(beCompareList.get(i), compareList.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean chekMapEqual(Map<Integer, String> map, Map<Integer, String> beCompareMap) {
        // The size check comes first because the loop only walks keys of the first map. Without
        // it, extra keys in the second map would go unnoticed.
        if (map.size() != beCompareMap.size()) {
            return false;
        }
        //逐一对比key和value,完全相等返回true
        for (Map.Entry<Integer, String> entry : map.entrySet()) {
            // 判空
            String m1value = entry.getValue() == null ? "" : entry.getValue();
            // Null values and missing keys both count as an empty string, so {0:"a",1:null} equals
            // {0:"a",1:""}.
            String m2value = beCompareMap.get(entry.getKey()) == null ? "" : beCompareMap.get(entry.getKey());
            if (!m1value.equals(m2value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 复制数据行
     */
    private List<Map<Integer, String>> copyList(List<Map<Integer, String>> dataRows) {
        // Each row map is rebuilt as a new instance of its own class with the same entries. The
        // cell strings themselves are shared with the original rows.
        List<Map<Integer, String>> deepCopyList = new ArrayList<>(dataRows.size());
        for (Map<Integer, String> dataRow : dataRows) {
            try {
                Map newInstance = dataRow.getClass().newInstance();
                newInstance.putAll(dataRow);
                deepCopyList.add(newInstance);
            } catch (Exception e) {
                // A map class that cannot be instantiated reflectively stops validation with a
                // business exception.
                log.error(e);
                throw new KDBizException(e, new ErrorCode("copyList", e.getMessage()));
            }
        }
        return deepCopyList;
    }

}
