// Stand-in for the payroll library's entry import dialog plug-in. The page that opens the dialog
// passes its page id ("entryview"), the entry key ("entrykey") and the import types offered
// ("showImportType"); its plug-in that is an IDataPort answers the dialog's callbacks. The template
// button writes the template workbook (row 0 caption, row 1 warning, row 2 field keys, row 3
// captions with "*" on required columns, then the rows to fill) and hands it out as a download.
// An uploaded file of that layout is checked against the expected header and imported; the totals
// and the errors of each sheet row are logged.
package kd.swc.hsbp.formplugin.imports;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.business.export.entity.ImportConfig;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;
import kd.swc.hsbp.formplugin.imports.event.BeforeWriteTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.DataImportEvent;
import kd.swc.hsbp.formplugin.imports.event.DownLoadTemplateEvent;
import kd.swc.hsbp.formplugin.imports.event.LoadCustomEntryMetasEvent;
import kd.swc.hsbp.formplugin.imports.event.OnGetImportConfigEvent;

public class EntryImportStartPlugin extends AbstractFormPlugin implements UploadListener {
    /** Sheet row of the field keys; the captions follow, then the data. */
    private static final int KEY_ROW = 2;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btndownload");
        Button upload = getControl("btnupload");
        upload.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String types = (String) getView().getFormShowParameter().getCustomParam("showImportType");
        if (types != null) {
            getModel().setValue("importtype", types.split(",")[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btndownload".equals(((Control) evt.getSource()).getKey())) {
            downloadTemplate();
        }
    }

    private IFormView entryView() {
        return getView().getView((String) getView().getFormShowParameter().getCustomParam("entryview"));
    }

    private IDataPort port() {
        for (AbstractFormPlugin p : ((FormView) entryView()).getPlugins()) {
            if (p instanceof IDataPort) {
                return (IDataPort) p;
            }
        }
        throw new IllegalStateException("the page of the import has no IDataPort plug-in");
    }

    private List<EntryColumnContainer> columns(IDataPort port) {
        LoadCustomEntryMetasEvent metas = new LoadCustomEntryMetasEvent(this);
        port.loadCustomEntryMetas(metas);
        EntryColumnWrapper wrapper = metas.getEntryColumnWrapper();
        return wrapper == null ? new ArrayList<>() : wrapper.getContainers();
    }

    private void downloadTemplate() {
        IDataPort port = port();
        OnGetImportConfigEvent cfgEvt = new OnGetImportConfigEvent(this);
        port.onGetImportConfig(cfgEvt);
        ImportConfig config = cfgEvt.getImportConfig() == null ? new ImportConfig() : cfgEvt.getImportConfig();
        OnGetImportConfigEvent nameEvt = new OnGetImportConfigEvent(this);
        nameEvt.setImportConfig(config);
        port.getTemplateFileName(nameEvt);
        String fileName = nameEvt.getImportConfig().getTemplateFileName();
        List<EntryColumnContainer> columns = columns(port);
        String entryKey = (String) getView().getFormShowParameter().getCustomParam("entrykey");
        BeforeWriteTemplateEvent writeEvt = new BeforeWriteTemplateEvent(this, entryView().getModel().getEntryEntity(entryKey));
        port.beforeWriteTemplate(writeEvt);
        EntityType entryType = entryView().getModel().getDataEntityType().getAllEntities().get(entryKey);
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            SXSSFSheet sheet = wb.createSheet(entryType.getDisplayName().getLocaleValue());
            sheet.createRow(0).createCell(0).setCellValue(config.getTemplateCaption());
            sheet.createRow(1).createCell(0).setCellValue(config.getTemplateWarningInfo());
            SXSSFRow keys = sheet.createRow(KEY_ROW);
            SXSSFRow titles = sheet.createRow(KEY_ROW + 1);
            for (int i = 0; i < columns.size(); i++) {
                keys.createCell(i).setCellValue(columns.get(i).getKey());
                titles.createCell(i).setCellValue((columns.get(i).isMustInput() ? "*" : "") + columns.get(i).getCaption());
            }
            DynamicObjectCollection rows = writeEvt.getDynamicObjectCollection();
            for (int r = 0; rows != null && r < rows.size(); r++) {
                SXSSFRow row = sheet.createRow(KEY_ROW + 2 + r);
                for (int i = 0; i < columns.size(); i++) {
                    Object v = rows.get(r).get(columns.get(i).getKey());
                    row.createCell(i).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            port.beforeDownLoadTemplate(new DownLoadTemplateEvent(this, wb));
            wb.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx",
                new java.io.ByteArrayInputStream(out.toByteArray()), 600);
            getView().download(url);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        for (Object url : evt.getUrls()) {
            importFile(String.valueOf(url));
        }
    }

    private void importFile(String url) {
        List<Map<Integer, String>> head = new ArrayList<>();
        List<Map<Integer, String>> data = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
            Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int r = KEY_ROW; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<Integer, String> cells = new LinkedHashMap<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    Cell cell = row.getCell(c);
                    String text = cell == null ? "" : formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        cells.put(c, r == KEY_ROW + 1 && text.startsWith("*") ? text.substring(1) : text);
                    }
                }
                if (r <= KEY_ROW + 1) {
                    head.add(cells);
                } else if (!cells.isEmpty()) {
                    cells.put(EntryImportContext.EXCEL_ROW_NUMBER, String.valueOf(r + 1));
                    data.add(cells);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        IDataPort port = port();
        ProgressHandler progress = new ProgressHandler();
        String importType = (String) getModel().getValue("importtype");
        DataImportEvent evt = new DataImportEvent(this, head, data,
            new EntryImportContext(getView().getFormShowParameter().getAppId(), importType), progress, url);
        port.onValidateTemplate(evt);
        if (evt.getValidateResults() != null && !evt.getValidateResults().isSuccess()) {
            return;
        }
        port.dataImport(evt);
        port.afterImport(evt);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", progress.getTotal());
        result.put("failed", progress.getFailedRow());
        result.put("errors", progress.getRowErrors());
        ((FormView) getView()).log("importResult", result);
    }
}
