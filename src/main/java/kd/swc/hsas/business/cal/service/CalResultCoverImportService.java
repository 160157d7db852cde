/*
 * Imports result cover data of a calculation task from the rows of an uploaded template: the
 * header is matched with the task's coverable salary items, each row's person is found by its
 * file number among the task's persons whose state allows a cover, and its values are stored as
 * cover data. Rows that fail are collected with their reason and written back as an error
 * workbook on the import log; the import's progress is kept under the trace id. Also exports the
 * cover data a result cover view lists.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.impt.HSASCalTableImportLogHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCShowType;

/**
 * An instance is built with the parsed sheet, the task and the collections it fills, and is then
 * used in order. checkDataHead matches the header and fills the salary item map. doImport walks
 * the data rows, saves cover values per person and item, and adds failures to the error list.
 * genErrDataExcel turns those failures into the error workbook, closes the import log and sets the
 * progress. Cover type "1" imports segment rows matched to the task's proration segments; other
 * types import one row of item columns per person. exportResultCoverData stands apart and
 * downloads the view's cover data as a workbook.
 */
public class CalResultCoverImportService {

    /**
     * Key the import progress is kept under, together with the task id.
     */
    private String traceId;
    /**
     * "1" selects segment covers; "2" selects the result cover progress key.
     */
    private String coverType;
    /**
     * Data rows by column index: column 0 is the file number, and segment rows also read columns
     * 3, 4 and 6.
     */
    private List<Map<Integer, String>> dataRow;
    private List<Map<Integer, String>> dataHead;
    /**
     * Filled by doImport and read by genErrDataExcel; each entry holds rowIndex, the row's
     * position in dataRow, and errMsg.
     */
    private List<Map<String, String>> errDataList;
    /**
     * Person id to the item ids covered for that person during this import.
     */
    private Map<Long, List<Long>> importData;
    private long taskId;
    /**
     * Column index, as text, to the coverable item named by that header column.
     */
    private Map<String, Map<String, String>> salaryItemMap;
    /**
     * Decimal places for values that are neither text, dates nor plain numbers.
     */
    private int precision;
    /**
     * Passed to the person state check in doImport.
     */
    private Boolean taxCalEnable;

    public CalResultCoverImportService() {
    }

    public CalResultCoverImportService(String traceId, String coverType, List<Map<Integer, String>> dataRow,
        List<Map<Integer, String>> dataHead, List<Map<String, String>> errDataList, Map<Long, List<Long>> importData,
        long taskId, Map<String, Map<String, String>> salaryItemMap, int precision, Boolean taxCalEnable) {
        this.traceId = traceId;
        this.coverType = coverType;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.errDataList = errDataList;
        this.importData = importData;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.precision = precision;
        this.taxCalEnable = taxCalEnable;
    }

    private String progressKey() {
        // The returned text is a pattern with one %s slot, handed to the progress update.
        return "2".equals(coverType) ? "resultcoverimport_%s" : "prorationcoverimport_%s";
    }

    /**
     * Checks the header against the task: a template of this cover type whose item columns name
     * coverable items of the task. Matched columns go into the salary item map (column index to
     * item). A header that fails ends the import log with every row failed.
     */
    public boolean checkDataHead(Boolean taxCalEnable, List<Map<Integer, String>> dataHead,
        List<Map<Integer, String>> dataRow, Object logId, Map<String, String> exportDescInfo, String fullPath,
        List<Map<String, String>> errDataList, Map<String, Map<String, String>> salaryItemMap) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        boolean ok = service.checkExcelTemplate(dataHead, taskId);
        // Segment templates ("1") skip item matching, so their map stays as it was passed in.
        if (ok && !"1".equals(coverType)) {
            Map<String, Map<String, String>> items = new CalResultCoverService().getTaskRuleSalaryItemInfo(taskId);
            String remark = ResManager.loadKDString("备注", "ResultCoverService_34", "swc-hsas-business");
            // The third header row holds the item names.
            for (Map.Entry<Integer, String> e : dataHead.get(2).entrySet()) {
                Map<String, String> item = items.get(e.getValue());
                // Columns 0 to 2 and the remark column are not items, and a tax item only counts
                // when tax calculation is enabled.
                if (e.getKey() >= 3 && !remark.equals(e.getValue()) && item != null
                    && (Boolean.TRUE.equals(taxCalEnable) || !"true".equals(item.get("istaxitem")))) {
                    salaryItemMap.put(String.valueOf(e.getKey()), item);
                }
            }
            // A template whose item names all differ from the rule's coverable items fails here.
            ok = !salaryItemMap.isEmpty();
        }
        if (!ok) {
            // Zero rows succeed, every data row counts as failed and no workbook is linked.
            HSASCalTableImportLogHelper.finish(logId, 0, dataRow.size(), null);
        }
        return ok;
    }

    /** Imports every data row; rows that fail are kept with their reason. */
    public void doImport() {
        Map<String, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,filenumber,calstatus,taxdeclarestatus",
            new QFilter[] {new QFilter("caltask.id", "=", taskId)})) {
            // Persons are looked up by file number; if two persons share one, the later replaces
            // the earlier.
            persons.put(person.getString("filenumber"), person);
        }
        // Segments are read once for the whole sheet, and only for segment covers.
        List<DynamicObject> segments = "1".equals(coverType) ? segments() : new ArrayList<>(0);
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        for (int i = 0; i < dataRow.size(); i++) {
            Map<Integer, String> row = dataRow.get(i);
            // Column 0 must match the stored file number exactly, since no trimming is done.
            DynamicObject person = persons.get(row.get(0));
            String error = null;
            if (person == null) {
                error = ResManager.loadKDString("档案编号不在当前核算任务中。", "CalResultCoverImportService_0", "swc-hsas-business");
            } else if (CalResultCoverHelper.checkValidCalPersonList(taskId, taxCalEnable, new DynamicObject[] {person}).isEmpty()) {
                error = ResManager.loadKDString("当前核算状态不允许结果覆盖。", "CalResultCoverImportService_1", "swc-hsas-business");
            } else {
                error = "1".equals(coverType) ? importSegment(service, person, row, segments)
                    : importSum(service, person, row);
            }
            if (error != null) {
                Map<String, String> err = new HashMap<>(2);
                // genErrDataExcel uses this position to copy the row back out.
                err.put("rowIndex", String.valueOf(i));
                err.put("errMsg", error);
                errDataList.add(err);
            }
        }
    }

    private List<DynamicObject> segments() {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        return CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"), null, true, taskId, null);
    }

    private String importSum(ResultCoverService service, DynamicObject person, Map<Integer, String> row) {
        Map<Long, String> values = new LinkedHashMap<>(16);
        for (Map.Entry<String, Map<String, String>> e : salaryItemMap.entrySet()) {
            // Map keys are text, so the column index is parsed back to read the cell.
            String text = row.get(Integer.valueOf(e.getKey()));
            // Blank cells are skipped, so this row saves nothing for that item.
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            String value = value(text.trim(), e.getValue().get("datatype"));
            if (value == null) {
                // The first bad cell ends the row before any of its values is saved.
                return String.format(Locale.ROOT, ResManager.loadKDString("“%s”的值“%s”格式不正确。",
                    "CalResultCoverImportService_2", "swc-hsas-business"), e.getValue().get("itemname"), text);
            }
            values.put(Long.valueOf(e.getValue().get("itemid")), value);
        }
        long personId = person.getLong("id");
        // Sum covers pass 0 where segment covers pass the segment's itemid.
        values.forEach((itemId, value) -> service.saveCoverValue(taskId, personId, itemId, 0L, value));
        // A row with no filled cells saves and records nothing, and still counts as a success.
        if (!values.isEmpty()) {
            importData.computeIfAbsent(personId, k -> new ArrayList<>(8)).addAll(values.keySet());
        }
        return null;
    }

    private String importSegment(ResultCoverService service, DynamicObject person, Map<Integer, String> row,
        List<DynamicObject> segments) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        for (DynamicObject segment : segments) {
            // A segment matches on the person id, the item name in column 3 and its start date,
            // written yyyy-MM-dd, in column 4; the first match wins.
            if (segment.getLong("calpersonid") == person.getLong("id") && String.valueOf(row.get(3)).equals(segment.getString("itemname"))
                && segment.getDate("startdate") != null && format.format(segment.getDate("startdate")).equals(row.get(4))) {
                // A missing value cell is saved as an empty string; a present one is parsed as an
                // amount at the task precision.
                String value = row.get(6) == null ? "" : value(row.get(6).trim(), SWCShowType.AMOUNT.getCode());
                if (value == null) {
                    return String.format(Locale.ROOT, ResManager.loadKDString("覆盖值“%s”格式不正确。",
                        "CalResultCoverImportService_3", "swc-hsas-business"), row.get(6));
                }
                service.saveCoverValue(taskId, person.getLong("id"), segment.getLong("salaryitem"), segment.getLong("itemid"), value);
                importData.computeIfAbsent(person.getLong("id"), k -> new ArrayList<>(8)).add(segment.getLong("salaryitem"));
                return null;
            }
        }
        // No segment matched, for instance because the start date was typed in another format.
        return ResManager.loadKDString("未找到对应的分段区间。", "CalResultCoverImportService_4", "swc-hsas-business");
    }

    /** The value text as stored for the data type (amounts at the task's precision), or null when it does not parse. */
    private String value(String text, String dataType) {
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            return text;
        }
        if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
                // Strict parsing rejects days that do not exist, such as day 31 of a 30-day month,
                // instead of rolling them over.
                format.setLenient(false);
                // Reformatting makes the stored text uniform, so a month or day typed with one
                // digit is stored with two.
                return format.format(format.parse(text));
            } catch (ParseException e) {
                return null;
            }
        }
        try {
            BigDecimal number = new BigDecimal(text);
            // Plain numbers keep the digits as typed; other types round half up to the task
            // precision, so "12.345" at precision 2 becomes "12.35".
            return (SWCShowType.NUM.getCode().equals(dataType) ? number : number.setScale(precision, RoundingMode.HALF_UP))
                .toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes the failed rows, with their reasons, as the error workbook of the import log, ends
     * the log and the import's progress.
     */
    public void genErrDataExcel(Boolean taxCalEnable, Map<String, String> exportDescInfo,
        Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> headRow, List<Map<Integer, String>> dataRow,
        List<Map<String, String>> errDataList, String fullPath, Object logId) {
        String url = null;
        if (!errDataList.isEmpty()) {
            List<String[]> columns = new ArrayList<>(headRow.size());
            // Columns run from 0 to the highest header index, so a gap gets a column with an empty
            // title: with keys 0, 1 and 3, four columns are written.
            for (int i = 0; i <= headRow.keySet().stream().max(Integer::compare).orElse(0); i++) {
                columns.add(new String[] {String.valueOf(i), headRow.getOrDefault(i, "")});
            }
            List<Map<String, String>> rows = new ArrayList<>(errDataList.size());
            List<String> errors = new ArrayList<>(errDataList.size());
            for (Map<String, String> err : errDataList) {
                Map<String, String> row = new HashMap<>(16);
                // Cells are rekeyed by the column index as text, to match the column keys.
                dataRow.get(Integer.parseInt(err.get("rowIndex"))).forEach((k, v) -> row.put(String.valueOf(k), v));
                rows.add(row);
                errors.add(err.get("errMsg"));
            }
            // When nothing failed, no workbook is written and the log gets a null link.
            url = ResultCoverService.saveWorkbook("importerror.xlsx", exportDescInfo.get("desc"), columns, rows, errors);
        }
        // For 10 rows with 3 failures, 7 are reported as succeeded.
        int success = dataRow.size() - errDataList.size();
        HSASCalTableImportLogHelper.finish(logId, success, errDataList.size(), url);
        CalResultCoverHelper.updateImportProgress(traceId, taskId, success, dataRow.size(), progressKey());
    }

    /** Downloads the cover data of the row keys (all the view's rows when all is set). */
    public void exportResultCoverData(Long taskId, String pageId, IFormView view, List<String> idStrList, String coverType,
        boolean all, String appId) {
        // The shorter form passes no page type.
        exportResultCoverData(taskId, pageId, view, idStrList, coverType, all, null, appId);
    }

    public void exportResultCoverData(Long taskId, String pageId, IFormView view, List<String> idStrList, String coverType,
        boolean all, String pageType, String appId) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        Map<Long, Map<String, String>> items = CalResultCoverHelper.assembleSalaryItemData(
            new CalResultCoverService().assembleCoverSalaryItemMap(task.getLong("calrulev.id")));
        // With all set, person ids come from the view's current search; otherwise each key's text
        // before "#" is the person id, so "101#5" gives 101, with duplicates removed.
        List<Long> personIds = all ? CalResultCoverHelper.getCoverDataPersonIdList(taskId, "4730fc9f000004ae", null,
            CalResultCoverHelper.getCacheSearchText(taskId, pageId), coverType, appId)
            : idStrList.stream().map(s -> Long.valueOf(s.split("#")[0])).distinct().collect(Collectors.toList());
        List<Map<String, String>> rows = new ArrayList<>(16);
        Map<Long, DynamicObject> persons = new HashMap<>(16);
        Arrays.stream(CalResultCoverHelper.getCalPersonData(personIds, taskId, false, "4730fc9f000004ae", appId))
            .forEach(p -> persons.put(p.getLong("id"), p));
        if ("1".equals(coverType)) {
            List<DynamicObject> segments = CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"),
                personIds, false, taskId, appId);
            for (Map<String, String> r : CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, segments, true)) {
                // Segment rows without a cover value are left out, and without all only the chosen
                // keys are kept.
                if (!r.get("covervalue").isEmpty() && (all || idStrList.contains(r.get("idstr")))) {
                    // The item name is written under salaryitem as well.
                    r.put("salaryitem", r.get("itemname"));
                    rows.add(r);
                }
            }
        } else {
            Map<Long, Map<String, String>> byPerson = new LinkedHashMap<>(16);
            // Cover rows of type "2" are grouped into one row per person, with each item's value
            // under its item number.
            for (DynamicObject cover : CalResultCoverHelper.coverRows(taskId, "2", personIds)) {
                DynamicObject person = persons.get(cover.getLong("calperson.id"));
                Map<String, String> item = items.get(cover.getLong("salaryitem.id"));
                // Covers of persons that were not loaded, or of items that are not coverable, are
                // skipped.
                if (person == null || item == null) {
                    continue;
                }
                Map<String, String> row = byPerson.computeIfAbsent(person.getLong("id"), k -> new HashMap<>(16));
                row.put("filenumber", person.getString("filenumber"));
                row.put("name", person.getString("name"));
                row.put("empnumber", person.getString("empnumber"));
                row.put(item.get("itemnumber"), cover.getString("itemvalue"));
            }
            rows.addAll(byPerson.values());
        }
        view.download(ResultCoverService.saveWorkbook("coverdata_" + task.getString("number") + ".xlsx",
            CalResultCoverHelper.assembleExportDescInfo(taskId).get("desc"), service.templateColumns(items, true), rows, null));
    }
}
