/*
 * The work of one kind of result cover, sum cover (cover type "2", one row per person and one
 * column per salary item) or proration cover (cover type "1", one row per proration segment):
 * import templates and their checks, the cover page's cached rows, saving the page's edits as
 * cover data (hsas_calresultcoverdata) with a change log (hsas_retcoveroplog), and rolling back or
 * calculating again the persons whose results were covered.
 */
package kd.swc.hsas.business.cal.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Each instance is bound to the cover type given when it is built, and every query, cover row and
 * log row it touches is filtered by or stamped with that type. So a sum service and a proration
 * service for the same task work on separate cover data. Page state lives in an app cache region
 * per task, with each key naming the task id and the page id.
 */
public class ResultCoverService {

    /**
     * Entity of the change log: each row written by log records one cover value's old and new
     * text, its operation type, the operator and the time.
     */
    public static final String OP_LOG = "hsas_retcoveroplog";

    /**
     * Only "1" selects the proration branch in every method; any other value, such as "2", takes
     * the sum branch.
     */
    private final String coverType;

    public ResultCoverService(String coverType) {
        this.coverType = coverType;
    }

    public String getCoverType() {
        return coverType;
    }

    /**
     * Compared with the literal first, so a null cover type gives false and the service then
     * behaves as a sum cover.
     */
    private boolean proration() {
        return "1".equals(coverType);
    }

    /**
     * One cache region per task, e.g. task 42 uses "calResultCover_42"; all pages of that task
     * share the region and are told apart by the page id inside each key.
     */
    private static ISWCAppCache appCache(Long taskId) {
        return SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
    }

    /**
     * Fills the pattern with the task id and then the page id, e.g. "personSimpleData_%d_%s" with
     * 42 and "p1" gives "personSimpleData_42_p1"; Locale.ROOT keeps the digits unlocalised.
     */
    private static String key(String format, Long taskId, String pageId) {
        return String.format(Locale.ROOT, format, taskId, pageId);
    }

    // ---------------------------------------------------------------- templates

    /** Keys (row 1) and captions (row 2) of the template's columns; items by number and name. */
    public List<String[]> templateColumns(Map<Long, Map<String, String>> items, boolean exportTaxItem) {
        // Column order is the three person columns, then the type's own columns, with remark last.
        // saveWorkbook writes in this order, and checkExcelTemplate expects filenumber at index 0
        // and, for proration, salaryitem at 3, startdate at 4 and covervalue at 6.
        List<String[]> columns = new ArrayList<>(16);
        columns.add(new String[] {"filenumber", "档案编号"});
        columns.add(new String[] {"name", "姓名"});
        columns.add(new String[] {"empnumber", "工号"});
        if (proration()) {
            columns.add(new String[] {"salaryitem", "薪酬项目"});
            columns.add(new String[] {"startdate", "开始日期"});
            columns.add(new String[] {"enddate", "结束日期"});
            columns.add(new String[] {"covervalue", "覆盖值"});
        } else {
            // A sum template gets one column per salary item, in the map's iteration order and
            // keyed by item number; tax items are left out unless exportTaxItem is true.
            for (Map<String, String> item : items.values()) {
                if (exportTaxItem || !"true".equals(item.get("istaxitem"))) {
                    columns.add(new String[] {item.get("itemnumber"), item.get("itemname")});
                }
            }
        }
        columns.add(new String[] {"remark", ResManager.loadKDString("备注", "ResultCoverService_34", "swc-hsas-business")});
        return columns;
    }

    /**
     * A template is one whose key row opens with the person columns and, for a proration cover,
     * names the segment columns; it needs its three header rows.
     */
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // The key row is read at index 1, so a head with fewer than three rows (description, keys,
        // captions) is rejected before any index is read.
        if (dataHead == null || dataHead.size() < 3) {
            return false;
        }
        Map<Integer, String> keys = dataHead.get(1);
        if (!"filenumber".equals(keys.get(0))) {
            return false;
        }
        if (proration()) {
            // Only the keys at indexes 3, 4 and 6 are compared; the enddate column at index 5 is
            // not looked at.
            return "salaryitem".equals(keys.get(3)) && "startdate".equals(keys.get(4)) && "covervalue".equals(keys.get(6));
        }
        return true;
    }

    /** False when a caption after the person columns repeats. */
    public boolean checkItemDuplicate(Map<Integer, String> captionRow) {
        // Indexes 0 to 2 are the person columns and are skipped. From index 3 on, Set.add
        // returning false means the caption was already seen, e.g. two columns both captioned with
        // the same item name fail. Null captions are ignored, so empty header cells never count as
        // repeats.
        Set<String> seen = new HashSet<>(16);
        for (Map.Entry<Integer, String> e : captionRow.entrySet()) {
            if (e.getKey() >= 3 && e.getValue() != null && !seen.add(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Downloads the import template of the task the view was opened for: type "1" with the rows
     * of the persons chosen on the person list, "2" with no rows, "3" with the rows of all the
     * task's persons that may be covered.
     */
    public void exportExcelTemplate(String tplType, IFormView view, Boolean exportTaxItem, boolean exportPersonInfo) {
        // Task and page come from the custom parameters the view was opened with; the page id
        // selects the person list choice cached for that page.
        Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");
        String pageId = (String) view.getFormShowParameter().getCustomParam("pageId");
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        Map<Long, Map<String, String>> items = CalResultCoverHelper.assembleSalaryItemData(
            new CalResultCoverService().assembleCoverSalaryItemMap(task.getLong("calrulev.id")));
        List<String[]> columns = templateColumns(items, Boolean.TRUE.equals(exportTaxItem));
        List<Long> personIds = new ArrayList<>(0);
        // For type "1" the chosen persons are read from the cache key
        // resultCoverImportKey_<task>_<page>, each converted through its string form so Integer or
        // String ids both become Long. A missing entry leaves the list empty, and any type other
        // than "1" or "3" also gives a template with header rows only.
        if ("1".equals(tplType)) {
            List<?> cached = appCache(taskId).get(key("resultCoverImportKey_%d_%s", taskId, pageId), List.class);
            if (cached != null) {
                cached.forEach(o -> personIds.add(Long.valueOf(String.valueOf(o))));
            }
        } else if ("3".equals(tplType)) {
            personIds.addAll(CalResultCoverHelper.getValidPersonIdList(taskId, null, null));
        }
        List<Map<String, String>> rows = rows(taskId, task, personIds, exportPersonInfo);
        String name = String.format(Locale.ROOT, "%s_%s.xlsx", proration() ? "prorationcover" : "resultcover",
            task.getString("number"));
        // The first row holds the description assembled for the task; errors is null, so no error
        // column is written.
        view.download(saveWorkbook(name, CalResultCoverHelper.assembleExportDescInfo(taskId).get("desc"), columns, rows, null));
    }

    /**
     * Builds data rows as maps keyed by column key, so saveWorkbook can find each cell by its
     * column's key; an empty person list returns at once without any query.
     */
    private List<Map<String, String>> rows(Long taskId, DynamicObject task, List<Long> personIds, boolean personInfo) {
        List<Map<String, String>> rows = new ArrayList<>(personIds.size());
        if (personIds.isEmpty()) {
            return rows;
        }
        if (proration()) {
            for (Map<String, String> r : CalResultCoverHelper.assembleProrationItemCoverDataList(taskId,
                CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"), personIds, false, taskId, null), false)) {
                // Works on a copy of each helper row, and puts the item name under the salaryitem
                // key that the template column reads.
                Map<String, String> row = new HashMap<>(r);
                row.put("salaryitem", r.get("itemname"));
                rows.add(row);
            }
        } else {
            Map<Long, Map<String, String>> items = CalResultCoverHelper.assembleSalaryItemData(
                new CalResultCoverService().assembleCoverSalaryItemMap(task.getLong("calrulev.id")));
            // Existing sum cover values by person id and then item number, so the template comes
            // prefilled with what is already covered; a cover row whose item is not among the
            // rule's cover items is dropped.
            Map<Long, Map<String, String>> values = new HashMap<>(16);
            for (DynamicObject cover : CalResultCoverHelper.coverRows(taskId, "2", personIds)) {
                Map<String, String> item = items.get(cover.getLong("salaryitem.id"));
                if (item != null) {
                    values.computeIfAbsent(cover.getLong("calperson.id"), k -> new HashMap<>(8))
                        .put(item.get("itemnumber"), cover.getString("itemvalue"));
                }
            }
            // One row per person, sorted by file number. The person fields are put after the
            // copied item values, so they win over any item number that equals filenumber, name or
            // empnumber.
            for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").query("id,filenumber,name,empnumber",
                new QFilter[] {new QFilter("id", "in", personIds)}, "filenumber")) {
                Map<String, String> row = new HashMap<>(values.getOrDefault(person.getLong("id"), new HashMap<>(0)));
                row.put("filenumber", person.getString("filenumber"));
                row.put("name", person.getString("name"));
                row.put("empnumber", person.getString("empnumber"));
                rows.add(row);
            }
        }
        // Without person info the name and employee number cells stay empty; the file number is
        // kept because it is the first key column of the template.
        if (!personInfo) {
            rows.forEach(r -> {
                r.remove("name");
                r.remove("empnumber");
            });
        }
        return rows;
    }

    /**
     * Writes a workbook of the description row, the key and caption rows and the data rows (with
     * an error column when errors are given) to the temporary files; answers its url.
     */
    public static String saveWorkbook(String fileName, String desc, List<String[]> columns, List<Map<String, String>> rows,
        List<String> errors) {
        // Row 0 holds the description, row 1 the keys and row 2 the captions, so data row r lands
        // on sheet row r+3. The workbook and the stream are both closed by the try-with-resources.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            sheet.createRow(0).createCell(0).setCellValue(desc == null ? "" : desc);
            Row keys = sheet.createRow(1);
            Row captions = sheet.createRow(2);
            for (int i = 0; i < columns.size(); i++) {
                keys.createCell(i).setCellValue(columns.get(i)[0]);
                captions.createCell(i).setCellValue(columns.get(i)[1]);
            }
            // The error column goes right after the last regular column; errors must hold one
            // entry per data row, read by the same index r.
            if (errors != null) {
                keys.createCell(columns.size()).setCellValue("errmsg");
                captions.createCell(columns.size()).setCellValue("错误信息");
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 3);
                for (int i = 0; i < columns.size(); i++) {
                    String v = rows.get(r).get(columns.get(i)[0]);
                    // A missing value leaves the cell uncreated instead of writing an empty
                    // string.
                    if (v != null) {
                        row.createCell(i).setCellValue(v);
                    }
                }
                if (errors != null) {
                    row.createCell(columns.size()).setCellValue(errors.get(r));
                }
            }
            workbook.write(out);
            // The workbook bytes are saved to the temporary file cache under fileName, and the url
            // returned is what exportExcelTemplate hands to view.download.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                new ByteArrayInputStream(out.toByteArray()), 5000);
        } catch (IOException e) {
            // Any I/O failure surfaces as a business exception carrying only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- cover page rows

    /** Adds the persons (sum) or their segments (proration) to the cover page's rows. */
    public void addNewPersonData(List<Long> personIds, Long taskId, String pageId, String appId) {
        // Proration rows are kept unique by idstr: keys.add returns false for a segment already on
        // the page, so adding the same person again keeps the existing row and any edits keyed by
        // it. The whole list is then written back under prorationCoverData_<task>_<page>.
        if (proration()) {
            DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
            List<Map<String, String>> cached = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
            Set<String> keys = cached.stream().map(r -> r.get("idstr")).collect(Collectors.toSet());
            for (Map<String, String> row : CalResultCoverHelper.assembleProrationItemCoverDataList(taskId,
                CalResultCoverHelper.getProrationItemDataList(task.getLong("calrulev.id"), personIds, false, taskId, appId), false)) {
                if (keys.add(row.get("idstr"))) {
                    cached.add(row);
                }
            }
            appCache(taskId).put(key("prorationCoverData_%d_%s", taskId, pageId), cached);
            return;
        }
        // Sum rows form a map keyed by person, and putAll replaces an entry already present with
        // the freshly queried data instead of skipping it.
        Map<String, Map<String, String>> persons = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
        persons.putAll(CalResultCoverHelper.assembleCalPersonSimpleDataMap(Arrays.asList(
            CalResultCoverHelper.getCalPersonData(personIds, taskId, false, "2DXPSF5JTISP", appId)), taskId, false));
        appCache(taskId).put(key("personSimpleData_%d_%s", taskId, pageId), persons);
    }

    /** Takes the rows of the keys off the cover page, with their edits. */
    public void removeCacheDataByIdList(String pageIndex, Long taskId, String pageId, List<String> idList) {
        // Removing a row also drops its pending edits, so a later save cannot write values for a
        // row no longer on the page.
        if (proration()) {
            List<Map<String, String>> cached = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
            cached.removeIf(r -> idList.contains(r.get("idstr")));
            appCache(taskId).put(key("prorationCoverData_%d_%s", taskId, pageId), cached);
            Map<String, Object> changes = CalResultCoverHelper.getProrationChangeData(pageId, taskId);
            idList.forEach(changes::remove);
            appCache(taskId).put(key("prorationChangeData_%d_%s", taskId, pageId), changes);
            return;
        }
        Map<String, Map<String, String>> persons = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
        idList.forEach(persons::remove);
        appCache(taskId).put(key("personSimpleData_%d_%s", taskId, pageId), persons);
        // Sum edits are held per grid page; the keys are removed from every page's map, then the
        // whole map is written back through the helper.
        Map<String, Map<String, Map<String, Object>>> changes = CalResultCoverHelper.getSumChangeDataAllPage(pageId, taskId);
        changes.values().forEach(page -> idList.forEach(page::remove));
        CalResultCoverHelper.updateCacheChangeData(changes, taskId, pageId);
    }

    /** The persons whose cover data the page changed or cleared. */
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        // Keys are a person id, or a person id and a segment id joined by '#'; the part before '#'
        // is the person, e.g. "1001#77" and "1001" both give 1001. The linked sets drop repeats
        // and keep first-seen order, so a person with several changed segments appears once,
        // edited keys before those waiting for deletion.
        Set<Long> ids = new LinkedHashSet<>(16);
        Set<String> keys = new LinkedHashSet<>(proration() ? CalResultCoverHelper.getProrationChangeData(pageId, taskId).keySet()
            : CalResultCoverHelper.getSumChangeData(pageId, taskId).keySet());
        keys.addAll(CalResultCoverHelper.getWaitDeleteData(pageId, taskId));
        keys.forEach(k -> ids.add(Long.valueOf(k.split("#")[0])));
        return new ArrayList<>(ids);
    }

    // ---------------------------------------------------------------- saving

    /** Logs the deletion of the cover data of the row keys. */
    public void saveOpLogData(List<String> idList, Long taskId, String pageId) {
        // Reads the stored rows to log their old values, so it has to run before those rows are
        // deleted; each stored row gets one delete log with an empty new value.
        for (String idStr : idList) {
            for (DynamicObject cover : stored(taskId, idStr)) {
                log(taskId, cover.getLong("calperson.id"), cover.getLong("salaryitem.id"), cover.getLong("prorationitem"),
                    cover.getString("itemvalue"), "", "delete");
            }
        }
    }

    /**
     * With a segment part, e.g. "1001#77", the query narrows to proration item 77; a bare person
     * id matches all of that person's cover rows of this type in the task.
     */
    private List<DynamicObject> stored(Long taskId, String idStr) {
        String[] split = idStr.split("#");
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("caltask.id", "=", taskId));
        filters.add(new QFilter("covertype", "=", coverType));
        filters.add(new QFilter("calperson.id", "=", Long.valueOf(split[0])));
        if (split.length > 1) {
            filters.add(new QFilter("prorationitem", "=", Long.valueOf(split[1])));
        }
        return Arrays.asList(new SWCDataServiceHelper(CalResultCoverHelper.COVER_DATA).query("*",
            filters.toArray(new QFilter[0])));
    }

    /**
     * The operator is the current request's user and the time is taken when the log is built; each
     * call saves its own row at once.
     */
    private void log(Long taskId, long personId, long itemId, long prorationItem, String oldValue, String newValue,
        String opType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(OP_LOG);
        log.set("caltask", taskId);
        log.set("calperson", personId);
        log.set("salaryitem", itemId);
        log.set("covertype", coverType);
        log.set("prorationitem", prorationItem);
        log.set("oldvalue", oldValue);
        log.set("newvalue", newValue);
        log.set("optype", opType);
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        new SWCDataServiceHelper(OP_LOG).saveOne(log);
    }

    /** Stores one cover value of a person's item (segment for proration); an empty value deletes it. */
    public void saveCoverValue(Long taskId, long personId, long itemId, long prorationItem, String value) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(CalResultCoverHelper.COVER_DATA);
        QFilter[] filters = {new QFilter("caltask.id", "=", taskId), new QFilter("covertype", "=", coverType),
            new QFilter("calperson.id", "=", personId), new QFilter("salaryitem.id", "=", itemId),
            new QFilter("prorationitem", "=", prorationItem)};
        // The five filters pick one cover value; sum covers pass 0 as the proration item.
        DynamicObject cover = helper.queryOne("*", filters);
        String old = cover == null ? "" : cover.getString("itemvalue");
        // A null or empty value means cleared: the row is deleted and logged only when one exists,
        // so clearing a value never stored writes nothing.
        if (value == null || value.isEmpty()) {
            if (cover != null) {
                helper.deleteByFilter(filters);
                log(taskId, personId, itemId, prorationItem, old, "", "delete");
            }
            return;
        }
        // An unchanged value writes neither the cover row nor a log.
        if (value.equals(old)) {
            return;
        }
        if (cover == null) {
            cover = BusinessDataServiceHelper.newDynamicObject(CalResultCoverHelper.COVER_DATA);
            cover.set("caltask", taskId);
            cover.set("covertype", coverType);
            cover.set("calperson", personId);
            cover.set("salaryitem", itemId);
            cover.set("prorationitem", prorationItem);
        }
        cover.set("itemvalue", value);
        cover.set("modifytime", new Date());
        helper.saveOne(cover);
        // The operation type follows the old value: none stored gives "add", otherwise "modify",
        // e.g. old "100" and new "120" log a modify carrying both.
        log(taskId, personId, itemId, prorationItem, old, value, old.isEmpty() ? "add" : "modify");
    }

    /**
     * Writes the page's edits and clearings as cover data; answers the changed persons with the
     * salary items that changed for each.
     */
    private Map<Long, Set<Long>> saveChanges(Long taskId, String pageId) {
        // Order matters: first collect the persons and items of the rows waiting for deletion from
        // the stored data, then log and delete them, then write the edits. Collecting after the
        // delete would find nothing.
        Map<Long, Set<Long>> changed = new LinkedHashMap<>(16);
        List<String> waitDelete = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        for (String idStr : waitDelete) {
            for (DynamicObject cover : stored(taskId, idStr)) {
                changed.computeIfAbsent(cover.getLong("calperson.id"), k -> new HashSet<>(8)).add(cover.getLong("salaryitem.id"));
            }
        }
        saveOpLogData(waitDelete, taskId, pageId);
        if (proration()) {
            CalResultCoverHelper.deleteProrationCoverDataByKeys(waitDelete);
            // Page segments by idstr, keeping the first on a repeated key; an edit whose key is no
            // longer on the page is skipped.
            Map<String, Map<String, String>> segments = CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId,
                false).stream().collect(Collectors.toMap(r -> r.get("idstr"), r -> r, (a, b) -> a));
            for (Map.Entry<String, Object> e : CalResultCoverHelper.getProrationChangeData(pageId, taskId).entrySet()) {
                Map<String, String> segment = segments.get(e.getKey());
                if (segment == null) {
                    continue;
                }
                long personId = Long.parseLong(segment.get("personid"));
                long itemId = Long.parseLong(segment.get("salaryitemid"));
                // A null edit becomes "", which saveCoverValue treats as a clear.
                saveCoverValue(taskId, personId, itemId, Long.parseLong(segment.get("itemid")),
                    e.getValue() == null ? "" : String.valueOf(e.getValue()));
                changed.computeIfAbsent(personId, k -> new HashSet<>(8)).add(itemId);
            }
        } else {
            // Each waiting key is deleted in its own call, with a one-element list.
            for (String idStr : waitDelete) {
                CalResultCoverHelper.deleteSumCoverDataByIds(java.util.Collections.singletonList(idStr));
            }
            for (Map.Entry<String, Map<String, Object>> e : CalResultCoverHelper.getSumChangeData(pageId, taskId).entrySet()) {
                long personId = Long.parseLong(e.getKey());
                for (Map.Entry<String, Object> v : e.getValue().entrySet()) {
                    // Edit keys carry a four-character prefix ahead of the item id, so
                    // substring(4) gives the salary item id.
                    long itemId = Long.parseLong(v.getKey().substring(4));
                    saveCoverValue(taskId, personId, itemId, 0L, v.getValue() == null ? "" : String.valueOf(v.getValue()));
                    changed.computeIfAbsent(personId, k -> new HashSet<>(8)).add(itemId);
                }
            }
        }
        return changed;
    }

    /**
     * Saves the page's cover data, then rolls back the calculated persons among those changed;
     * answers the roll-back's record id and count.
     */
    public Map<String, Object> doOnlySave(boolean rollBack, String source, Long taskId, String pageId) {
        Map<Long, Set<Long>> changed = saveChanges(taskId, pageId);
        // Answers null both when no roll-back is asked and when nothing changed; callers have to
        // allow for null.
        if (!rollBack || changed.isEmpty()) {
            return null;
        }
        // Union of every changed item over all persons, used to look up each item's calculation
        // block.
        Set<Long> itemIds = new HashSet<>(16);
        changed.values().forEach(itemIds::addAll);
        // The helper chooses, from the changed persons, those to roll back, using each person's
        // calculation status and the items' block data.
        Set<Long> ids = CalResultCoverHelper.getCancelCalListForResultCover(changed,
            CalResultCoverHelper.getCalPersonCalStatusMap(changed.keySet()), CalResultCoverHelper.getSalaryItemCalBlockMap(itemIds));
        return CalResultCoverHelper.doCalBack(taskId, new ArrayList<>(ids));
    }

    /**
     * Saves the page's cover data, then calculates the changed persons again with the calculation
     * version given; answers the calculation's parameters (calCount 0 when nobody is calculated).
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> doSaveAndReCal(String versionNo, boolean isView, Long taskId, String pageId, String source) {
        Map<Long, Set<Long>> changed = saveChanges(taskId, pageId);
        // Only the changed persons the helper chooses by calculation status are calculated again;
        // with none, the calCount 0 map is answered without reading the task.
        Set<Long> ids = CalResultCoverHelper.getReCalListForResultCover(changed,
            CalResultCoverHelper.getCalPersonCalStatusMap(changed.keySet()));
        Map<String, Object> none = new HashMap<>(2);
        none.put("calCount", 0);
        if (ids.isEmpty()) {
            return none;
        }
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(taskId);
        calPayRollTask.setName(task == null ? null : task.getString("name"));
        calPayRollTask.setCalPersons(new ArrayList<>(ids));
        // The number looks up the map that CalTableCalService.cacheVersionData stored in the
        // swc_cal_version cache under its calVersionNo. An empty or unknown number gives null, so
        // no formula and grade version is passed on.
        Map<String, Object> version = versionNo == null || versionNo.isEmpty() ? null
            : SWCAppCache.get("swc_cal_version").get(versionNo, Map.class);
        Map<String, List<Long>> formulaGradeVersion = null;
        if (version != null) {
            formulaGradeVersion = new HashMap<>(4);
            // Only list-valued entries are kept, such as formulaBaseIdList, each element converted
            // through its string form so Integer or String ids become Long; scalar entries such as
            // calVersionNo are dropped.
            for (Map.Entry<String, Object> e : version.entrySet()) {
                if (e.getValue() instanceof List) {
                    formulaGradeVersion.put(e.getKey(), ((List<Object>) e.getValue()).stream()
                        .map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList()));
                }
            }
        }
        // Two fresh random UUID strings are made on each call, so every recalculation run gets its
        // own values.
        return CalHelper.startCal(calPayRollTask, formulaGradeVersion, new HashMap<>(0), false,
            UUID.randomUUID().toString(), UUID.randomUUID().toString(), false, false, false, false, null);
    }
}
