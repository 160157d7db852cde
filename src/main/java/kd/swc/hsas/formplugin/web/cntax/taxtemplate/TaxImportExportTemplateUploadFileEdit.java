/*
 * Builds template entry rows from the header row of an uploaded Excel file. The upload event reads
 * the file through the attachment file service and collects the non-blank titles of the row whose
 * number equals the form's headerrownumber. It then drops titles that equal a fixed field of the
 * template type and creates one entry row per remaining title. Each row is matched by exact name
 * against lists that earlier steps left in the page cache as JSON; which lists apply depends on
 * scenetype. The work ends by moving to the next page.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.dto.TaxImportExportTemplateItemDTO;
import kd.swc.hsas.common.enums.TaxImportExportTemplateExportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateImportFixedFieldEnum;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * excel文件上传
 */
public final class TaxImportExportTemplateUploadFileEdit extends AbstractCNTaxImportExportTemplateEdit implements UploadListener {
    /**
     * Upload failures are logged here before they are rethrown as a business exception.
     */
    private static Log LOGGER = LogFactory.getLog(TaxImportExportTemplateUploadFileEdit.class);

    /**
     * The same control key is used both for the click listener and for the upload listener, so the
     * upload callback only works if the control exists when listeners are registered.
     */
    private static final String BTN_UPLOAD_EXCEL = "btnuploadexcel";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addClickListeners(new String[]{BTN_UPLOAD_EXCEL});
        // getControl can return null when the form has no such control, so the upload listener is
        // added only when the button is present.
        Button button = this.getControl(BTN_UPLOAD_EXCEL);
        if (null != button) {
            button.addUploadListener(this);
        }
    }

    /**
     * excel 模板数据读取
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Only the first URL is used; any further uploaded files are ignored.
        Object[] urls = evt.getUrls();

        if (urls.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "TaxImportExportTemplateUploadFileEdit_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        String url = (String) urls[0];
        if (StringUtils.isBlank(url)) {
            getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "TaxImportExportTemplateUploadFileEdit_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // The map is keyed by column index. It is a HashMap, so the entry rows are created in the
        // map's iteration order, which the language does not tie to column order.
        Map<Integer, String> title = new HashMap<>();
        // The header row number is read before the stream is opened, and the anonymous handler
        // captures it. It is compared directly with the reader's row numbers.
        int headerRowNumber = this.getModel().getDataEntity().getInt("headerrownumber");
        FileService service = FileServiceFactory.getAttachmentFileService();

        try (InputStream inputStream = service.getInputStream(url)) {
            // The reader passes every row of the sheet to the handler, but only the configured
            // header row adds to the map.
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    int rowNum = row.getRowNum();
                    Map<Integer, String> rowTitle = row.getData();
                    if (rowNum == headerRowNumber) {
                        rowTitle.forEach((index, titleName) -> {
                            if (StringUtils.isNotBlank(titleName)) {
                                title.put(index, titleName);
                            }
                        });
                    }

                }
            });
        } catch (Exception e) {
            LOGGER.error(e);
            // Any failure in opening, parsing or closing the stream ends the upload with a
            // business exception that carries the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

        // An empty map means the header row was missing or blank. The event is cancelled and
        // setEntry does not run.
        if (title.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("请上传正确的模板", "TaxImportExportTemplateUploadFileEdit_0", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        this.setEntry(title);
    }

    /**
     * Fixed fields have to be removed before the entry rows are built, or a fixed column would
     * also get a duplicate row of its own.
     */
    private void setEntry(Map<Integer, String> headers) {
        this.mergeFixedField(headers);
        this.entryImportData(headers);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("sitbs_entryimport".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) {
                return;
            }
        }
    }

    /**
     * The helper call runs with the model and view before any titles are removed. Template type
     * "1" compares titles against the import fixed-field enum, and every other value uses the
     * export enum.
     */
    private void mergeFixedField(Map<Integer, String> titles) {
        TaxImportExportTemplateHelper.taxTemplateExportImportFixedFieldInsert(this.getModel(), this.getView());
        String templateType = this.getModel().getDataEntity().getString("templatetype");
        if ("1".equals(templateType)) {
            for (TaxImportExportTemplateImportFixedFieldEnum value : TaxImportExportTemplateImportFixedFieldEnum.values()) {
                String alisName = value.getFieldName().getLocaleString().getLocaleValue();
                // 移除已有字段的标题
                extractedUploadField(titles, alisName);
            }
        } else {
            for (TaxImportExportTemplateExportFixedFieldEnum value : TaxImportExportTemplateExportFixedFieldEnum.values()) {
                String alisName = value.getFieldName().getLocaleString().getLocaleValue();
                extractedUploadField(titles, alisName);
            }
        }
    }

    /**
     * Changes the caller's map in place through the iterator, which avoids a
     * ConcurrentModificationException. Asterisks are stripped only for the comparison and the
     * stored title is left unchanged. For example, "*Name" becomes "Name" and is removed when a
     * fixed field's localized name is "Name".
     */
    private static void extractedUploadField(Map<Integer, String> titles, String alisName) {

        Set<Map.Entry<Integer, String>> entrySet = titles.entrySet();
        for (Iterator<Map.Entry<Integer, String>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, String> entry = iterator.next();
            String title = entry.getValue();
            if (StringUtils.isBlank(title)) {
                continue;
            }
            if (title.startsWith("*") || title.endsWith("*")) {
                title = title.replaceAll("\\*", "");
            }
            if (alisName.equals(title)) {
                iterator.remove();
            }
        }
    }

    /**
     * An empty or null map skips row creation but still advances the page, so both outcomes end on
     * the next page.
     */
    private void entryImportData(Map<Integer, String> headers) {
        if (null == headers || headers.isEmpty()) {
            this.toNextPage();
            return;
        }
        IDataModel model = this.getModel();
        String tmpType = this.getModel().getDataEntity().getString("templatetype");
        // 4. 遍历数据、字段匹配
        List<QuerySelectField> selectFields = getQuerySelectFieldsCache();
        // 获取导入模板的薪酬项目缓存
        List<TaxImportExportTemplateItemDTO> salaryItemCache = getSalaryItemCache();
        // 获取导入导出模板的第三方个税字段缓存
        List<TaxImportExportTemplateItemDTO> trdTaxFieldCache = getTrdTaxFieldCache();
        for (Map.Entry<Integer, String> entry : headers.entrySet()) {
            String header = entry.getValue();
            // A new entry row is created for every remaining header, even one that later matches
            // nothing, so the user can map it by hand.
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            // 导出方案 保存*号的值 到是否必填列上。
            if (header.startsWith("*") || header.endsWith("*")) {
                header = header.replaceAll("\\*", "");
                if (StringUtils.equals("2", tmpType)) {
                    model.setValue("isexport", Boolean.TRUE, rowIndex);
                    model.setValue("ismustinput", Boolean.TRUE, rowIndex);
                }
            }
            // 字段匹配
            this.matchField(header, rowIndex, selectFields, salaryItemCache, trdTaxFieldCache);
            // 导入方案处理
            if (StringUtils.equals("1", tmpType)) {
                model.setValue("importfield", header, rowIndex);
            }
            // 导出方案处理
            if (StringUtils.equals("2", tmpType)) {
                model.setValue("exportfield", header, rowIndex);
            }

        }
        this.toNextPage();
    }

    /**
     * Returns null when the cache entry is missing or empty. matchField checks for null before it
     * uses the list.
     */
    @Nullable
    private List<QuerySelectField> getQuerySelectFieldsCache() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        String employeeTaxCNQueryFieldCache = (String) pageCache.get
                ("employee_tax_cn_query_field_cache", String.class);
        List<QuerySelectField> selectFields = null;
        if (SWCStringUtils.isNotEmpty(employeeTaxCNQueryFieldCache)) {
            selectFields = JSONArray.parseArray(employeeTaxCNQueryFieldCache, QuerySelectField.class);
        }
        return selectFields;
    }

    /**
     * 获取导入导出模板的薪酬项目缓存
     */
    private List<TaxImportExportTemplateItemDTO> getSalaryItemCache() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        // Salary items are loaded only for scene types "2" and "4". Other scenes get null, which
        // matchField never passes into the salary matching.
        String sceneType = this.getModel().getDataEntity().getString("scenetype");
        if (SWCStringUtils.equals("2", sceneType)
                || SWCStringUtils.equals("4", sceneType)) {
            String salaryItemCache = (String) pageCache.get
                    ("tax_template_salary_item_cache", String.class);
            if (SWCStringUtils.isNotEmpty(salaryItemCache)) {
                return JSONArray.parseArray(salaryItemCache, TaxImportExportTemplateItemDTO.class);
            }
        }
        return null;
    }

    /**
     * 获取导入导出模板的第三方个税字段缓存
     */
    private List<TaxImportExportTemplateItemDTO> getTrdTaxFieldCache() {
        SWCPageCache pageCache = new SWCPageCache(getView());
        // Third-party tax fields are loaded only for scene type "3". Otherwise the method returns
        // null.
        String sceneType = this.getModel().getDataEntity().getString("scenetype");
        if (SWCStringUtils.equals("3", sceneType)) {
            String taxTrdFileCache = (String) pageCache.get
                    ("tax_template_trd_tax_field_item_cache", String.class);
            if (SWCStringUtils.isNotEmpty(taxTrdFileCache)) {
                return JSONArray.parseArray(taxTrdFileCache, TaxImportExportTemplateItemDTO.class);
            }
        }
        return null;
    }

    private void matchField(String header, int rowIndex, List<QuerySelectField> selectFields, List<TaxImportExportTemplateItemDTO> salaryItemAndTrdTaxFieldCache, List<TaxImportExportTemplateItemDTO> trdTaxFieldCache) {
        String sceneType = this.getModel().getDataEntity().getString("scenetype");
        // Scene "1" matches only employee fields. Scenes "2" and "4" try salary items first and
        // fall back to employee fields. Scene "3" matches only third-party tax fields. Any other
        // value leaves the row unmatched.
        switch (sceneType) {
            // 人员信息页面
            case "1":
                if (null != selectFields) {
                    this.doMatchEmployeeTaxCNPageField(header, selectFields, rowIndex);
                }
                break;
            // 薪资核算记录
            case "2":
            case "4":
                boolean isFileMatch = doMatchSalaryItemsFieldItems(header, salaryItemAndTrdTaxFieldCache, rowIndex);
                // 如果匹配到薪酬项目，就不再和人员描述信息进行匹配
                if (isFileMatch) {
                    return;
                }
                if (null != selectFields) {
                    this.doMatchEmployeeTaxCNPageField(header, selectFields, rowIndex);
                }
                break;
            // 第三方个税
            case "3":
                doMatchTrdTaxFieldItems(header, trdTaxFieldCache, rowIndex);
                // Scene "3" always writes importfield, whatever the template type. An export
                // template then also gets exportfield from entryImportData.
                this.getModel().setValue("importfield", header, rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * The first item whose name equals the header exactly, including case, wins. A true result
     * tells matchField to skip employee-field matching for that row.
     */
    private boolean doMatchSalaryItemsFieldItems(String header, List<TaxImportExportTemplateItemDTO> salaryItemAndTrdTaxFieldCache, int rowIndex) {
        if (null == salaryItemAndTrdTaxFieldCache) {
            return false;
        }
        // 3.1 遍历薪酬项目
        for (TaxImportExportTemplateItemDTO item : salaryItemAndTrdTaxFieldCache) {
            String name = item.getName();
            if (StringUtils.equals(header, name)) {
                this.setSalaryItemToEntry(item, rowIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * The first exact name match fills the row. No match leaves the row without a third-party
     * field and does not fall back to another list.
     */
    private void doMatchTrdTaxFieldItems(String header, List<TaxImportExportTemplateItemDTO> salaryItemAndTrdTaxFieldCache, int rowIndex) {
        if (null == salaryItemAndTrdTaxFieldCache) {
            return;
        }
        // 3.1 遍历第三方个税
        for (TaxImportExportTemplateItemDTO item : salaryItemAndTrdTaxFieldCache) {
            String name = item.getName();
            if (StringUtils.equals(header, name)) {
                this.setTrdTaxFieldItemToEntry(item, rowIndex);
                return;
            }
        }
    }


    /**
     * The salary item is stored by id, and the salaryitemnumber cell of that row is then refreshed
     * so the bound item shows on screen.
     */
    private void setSalaryItemToEntry(TaxImportExportTemplateItemDTO item, int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("fieldname", item.getName(), rowIndex);
        model.setValue("salaryitem", item.getId(), rowIndex);
        this.getView().updateView("salaryitemnumber", rowIndex, 0);
    }

    private void setTrdTaxFieldItemToEntry(TaxImportExportTemplateItemDTO item, int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("fieldname", item.getName(), rowIndex);
        model.setValue("trdtaxfield", item.getId(), rowIndex);
        this.getView().updateView("trdtaxfieldnumber", rowIndex, 0);
    }


    /**
     * 个税申报人字段匹配
     */
    private boolean doMatchEmployeeTaxCNPageField(String header, List<QuerySelectField> selectFields, int rowIndex) {

        // 3.1 遍历描述信息
        for (QuerySelectField qField : selectFields) {
            String displayName = qField.getDisplayName();
            if (StringUtils.equals(header, displayName)) {
                this.setFileToEntry(qField, rowIndex);
                return true;
            }
        }

        return false;
    }

    /**
     * The display name goes into fieldname and the query alias into field. The view page later
     * turns field back into a display name.
     */
    private void setFileToEntry(QuerySelectField qField, int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("fieldname", qField.getDisplayName(), rowIndex);
        model.setValue("field", qField.getAlias(), rowIndex);
    }
}
