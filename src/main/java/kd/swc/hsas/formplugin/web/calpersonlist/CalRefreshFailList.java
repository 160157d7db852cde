/*
 * Shows the salary-file records that failed a calculation-list refresh, and exports them to an
 * Excel workbook. The form's show parameters carry two maps: failMsg groups the failed ids under
 * addFailIds, updateFailIds and delFailIds, and failMap maps an id to its error text. setFilter
 * limits the list to those ids, and the package-data listener fills the update-type and
 * failure-reason columns from the same maps. A search click turns the fast filter into one
 * QFilter, keeps its string in the page cache and refreshes the list, so setFilter applies it
 * again. The export button queries the same ids, writes a header row and one row per record, saves
 * the bytes as a temp file and sends a download action to the client.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 核算人员失败列表插件
 *
 */
public final class CalRefreshFailList extends SWCDataBaseList implements SetFilterListener {

    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String EXCEL_SUFFIX = ".xlsx";
    private static final Log logger = LogFactory.getLog(CalRefreshListPlugin.class);
    /**
     * Loaded once per instance. The list column and the export both use these three labels, so the
     * same record shows the same update-type text in both places.
     */
    private final String addPerson = ResManager.loadKDString("添加核算人员", "CalRefreshFailList_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String updatePerson = ResManager.loadKDString("更新核算人员", "CalRefreshFailList_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String delPerson = ResManager.loadKDString("删除核算人员", "CalRefreshFailList_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private static final String FAIL_BILL = "failbill";
    private static final String FAIL_MSG = "failMsg";

    /**
     * The order of this list sets the export column order from index 2 on, because writerContent
     * writes field j into column j + 2.
     */
    private static final List<String> salaryFileColumnFields = new ArrayList<>(10);

    static {
        salaryFileColumnFields.add("hisversion");
        salaryFileColumnFields.add("number");
        salaryFileColumnFields.add("employee.name");
        salaryFileColumnFields.add("employee.empnumber");
        salaryFileColumnFields.add("status");
        salaryFileColumnFields.add("paystatus");
        salaryFileColumnFields.add("salarycalcstyle.name");
        salaryFileColumnFields.add("org.name");
        salaryFileColumnFields.add("payrollregion.name");
        salaryFileColumnFields.add("payrollgroup.name");
        salaryFileColumnFields.add("adminorg.name");
        salaryFileColumnFields.add("empgroup.name");
        salaryFileColumnFields.add("datastatus");
        salaryFileColumnFields.add("bsed");
        salaryFileColumnFields.add("bsled");
        salaryFileColumnFields.add("creator.name");
        salaryFileColumnFields.add("createtime");
        salaryFileColumnFields.add("modifier.name");
        salaryFileColumnFields.add("modifytime");
    }

    /**
     * Registers this plugin as the filter listener of failbill and as the click listener of btnok.
     * It also adds the listener that formats the two computed text columns for each row.
     */
    @Override
    public void initialize() {
        super.initialize();

        BillList billList = (BillList) this.getControl(FAIL_BILL);
        billList.addSetFilterListener(this);
        Button exportButton = (Button) this.getControl("btnok");
        exportButton.addClickListener(this);
        // Fallback reason for any row whose id has no entry in failMap.
        String defaultErrMsg = ResManager.loadKDString("不符合核算名单规则。", "CalRefreshFailList_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // 填充更新类型与失败原因列
        billList.addPackageDataListener(packageDataEvent -> {
            Object source = packageDataEvent.getSource();
            // Both maps are read again for each packaged cell. failMsg must hold all three id
            // lists, because each one is used without a null check.
            Map<String, List<Long>> failMsgMap = (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
            Map<Long, String> failMap = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam("failMap");
            // Only dynamic text columns are formatted here; bound columns keep the values loaded
            // from the entity.
            if (source instanceof DynamicTextColumnDesc) {
                String key = ((DynamicTextColumnDesc) source).getKey();
                long id = packageDataEvent.getRowData().getLong("id");
                if (SWCStringUtils.equals(key, "updatetype")) {
                    List<Long> addListIds = failMsgMap.get("addFailIds");
                    List<Long> updateListIds = failMsgMap.get("updateFailIds");
                    List<Long> delListIds = failMsgMap.get("delFailIds");

                    // The add list is checked first, then update, then delete. An id in two lists
                    // shows the first match. An id in none gets no formatted value.
                    if(addListIds.contains(id)){
                        //添加核算人员
                        packageDataEvent.setFormatValue(addPerson);
                    } else if(updateListIds.contains(id)){
                        //更新核算人员
                        packageDataEvent.setFormatValue(updatePerson);
                    } else if(delListIds.contains(id)){
                        //删除核算人员
                        packageDataEvent.setFormatValue(delPerson);
                    }
                }
                else if(SWCStringUtils.equals(key, "errmsg")){
                    // Example: if failMap is {1001: "x"}, row 1001 shows "x" and row 1002 shows
                    // the default message.
                    String errMsg = failMap.getOrDefault(id, defaultErrMsg);
                    packageDataEvent.setFormatValue(errMsg);
                }
            }
        });
    }

    /**
     * Handles searches on the filter container: it stores the current fast-filter condition and
     * then refreshes the fail list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addSearchClickListener(searchClickEvent -> {
            QFilter addFilters = this.getQueryFilters();
            // 把过滤条件存入缓存
            if (addFilters == null) {
                // Removing the key when no fast filter exists makes setFilter fall back to the id
                // filter alone. Without this, the last search condition would stay applied.
                this.getView().getPageCache().remove("fileFilters");
            } else {
                // The filter is kept as a string because the page cache stores strings. setFilter
                // rebuilds it with QFilter.of.
                this.getView().getPageCache().put("fileFilters", addFilters.toString());
            }
            // The refresh runs setFilter again, and it reads the value just cached.
            this.getView().updateView("failbill");
        });
    }

    /**
     * The export starts only for the btnok key. Other clicks go only to the base class.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (SWCStringUtils.equals(key, "btnok")) {
            this.doExport();
        }
    }

    /**
     * 获取前台过滤条件，用于数据包过滤
     *
     * @return 前台过滤条件
     */
    private QFilter getQueryFilters() {
        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues = filterContainer.getCachedFilterValues().createMapFilterValues();

        // Defaults to an empty list when the filter values have no fastfilter entry.
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<LinkedHashMap<String, List<Object>>>(10);
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List)filterValues.get("fastfilter");
        }
        // 快捷过滤
        QFilter[] fFilter = parser.parseFastFilterUseAnd(fastFilter);
        // A null parser result makes the whole method return null, and the search handler then
        // clears the cached filter.
        if (fFilter != null) {
            // 合并为一个过滤条件
            QFilter[] addFilters = new QFilter[0];
            // Each pass rebuilds the condition from its string and ANDs it onto the running
            // result. For fFilter [a, b, c], addFilters ends as the single filter a AND b AND c.
            // On the first pass addFilters is empty, so margeFilter returns qFilter unchanged.
            for (QFilter qf : fFilter) {
                String qfString = qf.toString();
                QFilter qFilter = QFilter.of(qfString);
                qFilter = margeFilter(qFilter, addFilters);

                addFilters = new QFilter[] { qFilter };
            }
            return addFilters[0];
        }
        return null;
    }

    /**
     * ANDs each element of filters onto filter, in array order. A null filter is replaced by the
     * first element, and a null array returns filter as it is.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                }
                else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }


    /**
     * Only the failbill list is restricted. The cached search condition and the id condition are
     * both added to the query filters, so a search only narrows the failed ids.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = (BillList) e.getSource();
        if (SWCStringUtils.equals(billList.getKey(), FAIL_BILL)) {
            List<Long> ids = getAllFailIds();
            //添加过滤条件过滤
            QFilter idFilter = new QFilter("id", "in", ids);
            String searchFilter = this.getView().getPageCache().get("fileFilters");
            if (searchFilter != null) {
                // Rebuilds the condition from the string cached by the search handler.
                QFilter qFilter = QFilter.of(searchFilter);
                e.getQFilters().add(qFilter);
            }

            e.getQFilters().add(idFilter);
        }
    }

    /**
     * 获取所有失败的ids
     */
    private List<Long> getAllFailIds() {
        // Joins the add, update and delete ids in that order. An id that appears in several lists
        // is kept more than once.
        Map<String, List<Long>> failMsgMap = (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
        List<Long> addListIds = failMsgMap.get("addFailIds");
        List<Long> updateListIds = failMsgMap.get("updateFailIds");
        List<Long> delListIds = failMsgMap.get("delFailIds");

        List<Long> ids = new ArrayList<>(10);
        ids.addAll(addListIds);
        ids.addAll(updateListIds);
        ids.addAll(delListIds);
        return ids;
    }

    /**
     * 导出操作
     */
    private void doExport() {

        // Builds one sheet. The header goes in row 0 and the content starts at row 1, so
        // writerHeader must run before writerContent.
        SXSSFWorkbook wb = new SXSSFWorkbook();
        String exportUrl = null;
        try {
        SXSSFSheet addSheet = wb.createSheet(ResManager.loadKDString("失败详情", "CalRefreshFailList_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
        this.writerHeader(addSheet, wb);
        List<Long> selectedRowIdList = getAllFailIds();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        //导出所有失败行的数据
        QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
        // The selected fields are the same as salaryFileColumnFields, so writerContent can read
        // every key it writes.
        DynamicObject[] dynamicObjects = helper.query(
                "payrollgroup.name,modifytime,modifier.name,bsled,datastatus,createtime,creator.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,hisversion,number,employee.name,employee.empnumber,status,bsed,salarycalcstyle.name,org.name",
                new QFilter[]{idFilter});
        // A single new cell style is shared by all content cells, without the header's borders or
        // fill.
        this.writerContent(addSheet, wb.createCellStyle(), dynamicObjects);

        // An IO failure is logged and then rethrown as a business exception carrying the full
        // stack trace text. The finally block disposes of the temp files and closes the workbook
        // on all paths.
            exportUrl = this.writeFile(wb);
        }
        catch (IOException e) {
            logger.error("calperson refreshfail export error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            wb.dispose();
            try {
                wb.close();
            } catch (IOException e) {
                // A failure while closing is only logged, so it cannot replace the URL or the
                // exception from writeFile.
                logger.error("calperson refreshfail export wb close error", e);
            }
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The client is asked to download only when a URL was obtained.
        if (exportUrl != null) {
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * 写excel头
     *
     * @param sheet
     * @param wb
     */
    private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb) {
        // Header captions come from the visible columns of gridview1, in grid order.
        ListGridView listGridView = this.getControl("gridview1");
        List<Control> items = listGridView.getItems();

        CellStyle cellStyle = this.getHeadColumnStyle(wb);
        SXSSFRow headRow = getRow(sheet, 0);
        // Column indexes start at 2, because columns 0 and 1 hold the update type and the failure
        // reason.
        int i = 2;

        createCell(headRow, 0, cellStyle).setCellValue(
                ResManager.loadKDString("更新类型", "CalRefreshFailList_5", SWC_HSAS_FORMPLUGIN, new Object[0]));
        createCell(headRow, 1, cellStyle).setCellValue(
                ResManager.loadKDString("失败原因", "CalRefreshFailList_6", SWC_HSAS_FORMPLUGIN, new Object[0]));
        // Columns 1 and 2 have not been sized yet when they are read, so columns 0 and 1 become
        // four times the sheet's current width for their neighbours.
        sheet.setColumnWidth(0, sheet.getColumnWidth(1) * 4);
        sheet.setColumnWidth(1, sheet.getColumnWidth(2) * 4);

        for (Control control : items) {
            if (!(control instanceof ListColumn)) {
                continue;
            }
            ListColumn listColumn = (ListColumn)control;
            // The row-sequence column is skipped, so it gets no header cell and does not use an
            // index.
            if (SWCStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
                continue;
            }
            createCell(headRow, i, cellStyle).setCellValue(listColumn.getCaption().getLocaleValue());
            // Each caption column is widened to four times its current width.
            sheet.setColumnWidth(i, sheet.getColumnWidth(i) * 4);
            i++;

        }
    }

    /**
     * 写excel内容
     *
     * @param sheet
     * @param dynamicObjects
     */
    private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects) {
        // Record i goes to row i + 1, under the header row. Cells in columns 2 and up follow
        // salaryFileColumnFields, and columns 0 and 1 are written after them.
        style.setWrapText(false);
        String content;
        String defaultErrMsg = ResManager.loadKDString("不符合核算名单规则。", "CalRefreshFailList_7", SWC_HSAS_FORMPLUGIN, new Object[0]);

        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dy = dynamicObjects[i];
            SXSSFRow contentRow = getRow(sheet, i + 1);
            for (int j = 0; j < salaryFileColumnFields.size(); j++) {
                String fieldKey = salaryFileColumnFields.get(j);
                content = "";
                // The metadata of hsas_salaryfile supplies the combo items used to turn stored
                // codes into display names.
                DynamicObjectType calTask = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
                //数据状态,业务状态,核算状态
                if (SWCStringUtils.equals(fieldKey, "status") || SWCStringUtils.equals(fieldKey, "datastatus") || SWCStringUtils.equalsIgnoreCase(fieldKey, "payStatus")) {
                    ComboProp taskTypeCombo = (ComboProp) calTask.getProperties().get(fieldKey);
                    List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
                    for (ValueMapItem item : comboItems) {
                        if (item.getValue().equals(dy.getString(fieldKey))) {
                            content = item.getName().getLocaleValue();
                        }
                    }
                } else {
                    // All other fields are written as the string from the record. Reference fields
                    // arrive as their name path, for example org.name.
                    content = dy.getString(fieldKey);
                }
                createCell(contentRow, j + 2, style).setCellValue(content);
            }

            // Reads the same show parameters as the list listener, so the export's type and reason
            // columns match what the list shows.
            Map<String, List<Long>> failMsgMap = (Map<String, List<Long>>) this.getView().getFormShowParameter().getCustomParam(FAIL_MSG);
            Map<Long, String> failMap = (Map<Long, String>) this.getView().getFormShowParameter().getCustomParam("failMap");
            List<Long> addListIds = failMsgMap.get("addFailIds");
            List<Long> updateListIds = failMsgMap.get("updateFailIds");
            List<Long> delListIds = failMsgMap.get("delFailIds");
            long salaryFileId = dy.getLong("id");
            String refreshType = "";
            // Uses the same add, update, delete order as the list. An id in none of the lists gets
            // an empty update-type cell.
            if(addListIds.contains(salaryFileId)){
                refreshType = this.addPerson;
            } else if(updateListIds.contains(salaryFileId)){
                refreshType = this.updatePerson;
            } else if(delListIds.contains(salaryFileId)){
                refreshType = this.delPerson;
            }

            //获取错误原因
            String errMsg = failMap.getOrDefault(salaryFileId, defaultErrMsg);

            createCell(contentRow, 0, style).setCellValue(refreshType);
            createCell(contentRow, 1, style).setCellValue(errMsg);
        }
    }

    /**
     * Creates a new cell at the given index and applies the style passed in. Every cell written by
     * this class goes through here.
     */
    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * Returns the row if it already exists and creates it otherwise, so a repeated call with the
     * same index never replaces a row.
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 生成文件
     *
     * @param wb
     * @return 文件url
     * @throws IOException
     */
    private String writeFile(SXSSFWorkbook wb) throws IOException {
        // Writes the whole workbook to memory, then passes a stream over those bytes to the temp
        // file cache, which returns a download URL.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            LocalDate now = LocalDate.now();
            // The month and day are zero-padded and joined, so 7 March gives "0307". Locale.ROOT
            // keeps the digits independent of the user's locale.
            String date = String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
            // The date is placed into the localized file-name pattern, and ".xlsx" is added after
            // it.
            String fileName = MessageFormat.format(
                ResManager.loadKDString("更新核算人员失败列表_{0}", "CalRefreshFailList_3", SWC_HSAS_FORMPLUGIN, new Object[0]), date) + EXCEL_SUFFIX;
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
        }
        finally {
            // Both streams are closed even when writing or saving throws. The null checks cover a
            // failure before either stream was created.
            if (null != outStream) {
                outStream.close();
            }
            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * 设置列头单元格中的样式（居中、边框、背景等）
     *
     * @param wb
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // Header style: thin borders, a solid 25% grey fill, centred text both ways and no
        // wrapping. It is created once and shared by every header cell.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setWrapText(false);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());// 背景色
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER); // 居中对齐
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }
}
