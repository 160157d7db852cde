/*
 * Result cover of payroll calculation results: the data, caches and checks behind covering the
 * results of a calculation task per person (cover type "2", sum cover, row key personId) or per
 * proration segment (cover type "1", row key personId#segmentId).
 *
 * Data: the task (hsas_calpayrolltask: number, name, tasktype, payrollscene, period, payrolldate,
 * calcount, currency, calrulev), the rule version (hsas_calrule: calruleitementry rows of
 * salaryitem and allowresultcover "1"), salary items (hsbs_salaryitem: name, number, datatype,
 * calblock, istaxitem), calculation persons (hsas_calperson: caltask, calstatus, filenumber, name,
 * empnumber, taxdeclarestatus), proration segments (the entry rows of hsas_caltable whose
 * slprorationindex is above 0) and the cover data itself (hsas_calresultcoverdata: caltask,
 * calperson, salaryitem, covertype, prorationitem, itemvalue).
 *
 * Pages pass the work between them in the app cache "calResultCover_<taskId>", with keys ending in
 * the task id and the person list's page id.
 */
package kd.swc.hsas.business.cal.helper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.container.Container;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.impl.CalResultCalPersonSplit;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Holds only static helpers and constants, and the private constructor blocks instances. State
 * shared between calls lives in the database entities it queries and in the per-task app cache
 * that appCache opens. Cover type "1" keys rows as personId#segmentId and cover type "2" keys them
 * by person id alone, and most methods branch on that code.
 */
public final class CalResultCoverHelper {

    /**
     * Public so that other classes can name the cover data entity. Here it is used by coverRows
     * and by both delete methods.
     */
    public static final String COVER_DATA = "hsas_calresultcoverdata";

    private static final String CAL_PERSON = "hsas_calperson";

    /**
     * Rows queried with this list are later read for calstatus, taxdeclarestatus, filenumber, name
     * and empnumber by checkValidCalPersonList, simpleData and the search filter. Each of those
     * fields must stay in the list for those reads to return data.
     */
    private static final String PERSON_FIELDS = "id,caltask,calstatus,filenumber,name,empnumber,taxdeclarestatus";

    /** Persons of a task up to this many may be worked on all at once when none is ticked. */
    private static final int SELECT_ALL_THRESHOLD = 5000;

    /** Calculation states that allow a result cover, with and without tax calculation. */
    private static final List<String> TAX_ON_STATES = Arrays.asList(CalStateEnum.UNCAL.getCode(),
        CalStateEnum.PRECAL_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
        CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
        CalStateEnum.CANCELCAL_ERROR.getCode());

    /**
     * Holds the same states as TAX_ON_STATES without PUSHTAX_ERROR, TAXCAL_ERROR and
     * PULLTAX_ERROR. For example, a person in PUSHTAX_ERROR may be covered only when the task has
     * tax calculation on.
     */
    private static final List<String> TAX_OFF_STATES = Arrays.asList(CalStateEnum.UNCAL.getCode(),
        CalStateEnum.PRECAL_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
        CalStateEnum.CANCELCAL_ERROR.getCode());

    /** Columns of a sum cover row before the salary items, and of a proration cover row. */
    private static final String[] SUM_COLUMNS = {"filenumber", "name", "empnumber"};

    /**
     * The column order here sets the grid's column order in createEntryAp and the copy order in
     * loadGridData. loadGridData skips covervalue in its plain copy and sets it from the stored or
     * edited value.
     */
    private static final String[] PRORATION_COLUMNS = {"filenumber", "name", "empnumber", "itemname", "startdate",
        "enddate", "calvalue", "covervalue"};

    /**
     * Private, so the class cannot be instantiated and is used only through its static members.
     */
    private CalResultCoverHelper() {
    }

    // ---------------------------------------------------------------- task

    private static DynamicObject task(Long taskId) {
        // A null id returns null without a query, and every caller below checks the result for
        // null before reading it.
        return taskId == null ? null : new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(taskId);
    }

    /** Precision, currency id and name of the task's currency, and the task name. */
    public static Map<String, Object> getTaskCurrencyPrecision(Long taskId) {
        // A missing task or currency still yields a full map, so callers never see absent keys.
        DynamicObject task = task(taskId);
        Map<String, Object> map = new HashMap<>(4);
        DynamicObject currency = task == null ? null : task.getDynamicObject("currency");
        // Precision defaults to 2 when there is no currency or it has no amtprecision. A task
        // without a currency therefore gives precision 2, currencyId 0 and currencyname "".
        map.put("precision", currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision"));
        map.put("currencyId", currency == null ? 0L : currency.getLong("id"));
        map.put("currencyname", currency == null ? "" : currency.getString("name"));
        map.put("name", task == null ? "" : task.getString("name"));
        return map;
    }

    /** Header values of the task as texts. */
    public static Map<String, String> assembleTaskInfo(Long taskId) {
        DynamicObject task = task(taskId);
        Map<String, String> info = new HashMap<>(8);
        // For an unknown task the map is returned empty, so every get on it answers null.
        if (task == null) {
            return info;
        }
        info.put("taskNumber", task.getString("number"));
        info.put("taskName", task.getString("name"));
        info.put("taskType", task.getString("tasktype"));
        info.put("payrollScene", task.getString("payrollscene.name"));
        Date payrollDate = task.getDate("payrolldate");
        // The date is formatted as fixed yyyy-MM-dd with the root locale. A new formatter is made
        // on each call because SimpleDateFormat keeps mutable state and is not thread-safe.
        info.put("payrollDate", payrollDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(payrollDate));
        info.put("calCount", task.getString("calcount"));
        info.put("currencyName", task.getString("currency.name"));
        return info;
    }

    /** The description and key rows that open an import template of the task. */
    public static Map<String, String> assembleExportDescInfo(Long taskId) {
        // This builds on assembleTaskInfo, so an unknown task gives null for both taskNumber and
        // taskName.
        Map<String, String> taskInfo = assembleTaskInfo(taskId);
        Map<String, String> desc = new LinkedHashMap<>(4);
        desc.put("taskNumber", taskInfo.get("taskNumber"));
        desc.put("taskName", taskInfo.get("taskName"));
        // A task named "May payroll" with number "T001" gives "May payroll(T001)". An unknown task
        // gives "null(null)", because String.format prints null arguments as text.
        desc.put("desc", String.format(Locale.ROOT, "%s(%s)", taskInfo.get("taskName"), taskInfo.get("taskNumber")));
        return desc;
    }

    /** The person columns of the task's cover pages and templates, key to caption. */
    public static Map<String, String> assemblePersonSortColumnMap(Long taskId) {
        // The LinkedHashMap keeps the order filenumber, name, empnumber, which is the same order
        // as SUM_COLUMNS. The captions are fixed texts and do not depend on the task.
        Map<String, String> columns = new LinkedHashMap<>(4);
        columns.put("filenumber", "档案编号");
        columns.put("name", "姓名");
        columns.put("empnumber", "工号");
        return columns;
    }

    /** True while a calculation or a roll-back of the task is running. */
    public static boolean checkHasDoingTask(Long taskId) {
        // Two record types, "1" and "2", are checked against CalTableCalHelper. The method answers
        // true as soon as either of them has a running record.
        return CalTableCalHelper.checkIsHasCalingRecord(taskId, "1") || CalTableCalHelper.checkIsHasCalingRecord(taskId, "2");
    }

    public static int getDefaultSelectAllThreshold() {
        return SELECT_ALL_THRESHOLD;
    }

    public static ResultCoverService getResultCoverService(String coverType) {
        // Each call returns a fresh service bound to the given cover type. No instance is shared
        // between calls.
        return new ResultCoverService(coverType);
    }

    // ---------------------------------------------------------------- salary items

    /** Salary items of a rule version that allow a result cover, id text to name, in rule order. */
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        // The Long ids become text keys. getProrationItemDataList compares String.valueOf of a
        // salary item id against these keys, so both sides must use the same text form.
        Map<String, Object> items = new LinkedHashMap<>(16);
        for (Map.Entry<Long, Map<String, String>> e : new CalResultCoverService().assembleCoverSalaryItemMap(calRuleVid).entrySet()) {
            items.put(String.valueOf(e.getKey()), e.getValue().get("itemname"));
        }
        return items;
    }

    /** Adds the number, data type, calculation block and tax flag of each item to its map. */
    public static Map<Long, Map<String, String>> assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {
        // A null or empty map is returned as it came, which avoids querying with an empty "in"
        // list.
        if (salaryItemMap == null || salaryItemMap.isEmpty()) {
            return salaryItemMap;
        }
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,number,datatype,calblock,istaxitem",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(salaryItemMap.keySet()))})) {
            // The query is restricted to the map's own keys, so each returned item finds its
            // entry. The entry maps are updated in place and the same object is returned.
            Map<String, String> map = salaryItemMap.get(item.getLong("id"));
            map.put("itemnumber", item.getString("number"));
            String dataType = item.getString("datatype");
            // An item with no data type is treated as an amount, so createEntryAp and registerProp
            // then build a decimal column and an AmountProp for it.
            map.put("datatype", dataType == null ? SWCShowType.AMOUNT.getCode() : dataType);
            // An item with no block counts as block "1". This is the same default that
            // getSalaryItemCalBlockMap and getCancelCalListForResultCover apply.
            map.put("calblock", item.getString("calblock") == null ? "1" : item.getString("calblock"));
            // The tax flag is stored as the text "true" or "false", because every value in the map
            // is a String.
            map.put("istaxitem", String.valueOf(item.getBoolean("istaxitem")));
        }
        return salaryItemMap;
    }

    /** Counts, for each chosen item, the chosen persons that already hold a cover value of it. */
    @SuppressWarnings("unchecked")
    public static void assembleSelectedSalaryItemData(Long taskId, Map<Long, Map<String, String>> salaryItemMap,
        Map<Long, Map<String, String>> personSimpleDataMap) {
        // The keys are read through a raw map and converted via text, so the conversion works
        // whether the map actually holds Long or String keys.
        Set<Long> personIds = new HashSet<>(16);
        if (personSimpleDataMap != null) {
            for (Object key : ((Map<?, ?>) personSimpleDataMap).keySet()) {
                personIds.add(Long.valueOf(String.valueOf(key)));
            }
        }
        Map<Long, Integer> counts = new HashMap<>(16);
        // Only sum cover rows (type "2") are counted, one count per cover row. For example, rows
        // for item 7 of persons A and B give item 7 a count of 2.
        for (DynamicObject cover : coverRows(taskId, "2", personIds)) {
            counts.merge(cover.getLong("salaryitem.id"), 1, Integer::sum);
        }
        // Every item in the map gets a covercount, written as text. An item with no cover rows
        // gets "0".
        for (Map.Entry<?, ?> e : ((Map<?, ?>) salaryItemMap).entrySet()) {
            ((Map<String, String>) e.getValue()).put("covercount",
                String.valueOf(counts.getOrDefault(Long.valueOf(String.valueOf(e.getKey())), 0)));
        }
    }

    /**
     * Items an extension excludes from the cover of a task: the items of the store entity
     * hsas_coveritemexclude that name the task or no task.
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(Long taskId) {
        // The query has no filter, so every exclusion row is read and the rows are matched to the
        // task in memory.
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_coveritemexclude").queryOriginalCollection(
            "caltask,salaryitem.id", new QFilter[0])) {
            Object task = row.get("caltask");
            // A row applies when its caltask is null, equals the task id as text, or is "0". A row
            // with caltask 0 therefore excludes its item from every task.
            if (task == null || String.valueOf(task).equals(String.valueOf(taskId)) || "0".equals(String.valueOf(task))) {
                ids.add(row.getLong("salaryitem.id"));
            }
        }
        return ids;
    }

    /** The calculation block of each item; items without one belong to the first block. */
    public static Map<Long, String> getSalaryItemCalBlockMap(Set<Long> salaryItemIds) {
        // Each id that the query returns gets exactly one block. Ids not found in hsbs_salaryitem
        // are left out of the map, and getCancelCalListForResultCover then defaults them to "1".
        Map<Long, String> blocks = new HashMap<>(16);
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").query("id,calblock",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(salaryItemIds))})) {
            String block = item.getString("calblock");
            // Both a null block and an empty block are mapped to "1", the first calculation block.
            blocks.put(item.getLong("id"), block == null || block.isEmpty() ? "1" : block);
        }
        return blocks;
    }

    // ---------------------------------------------------------------- persons

    private static List<QFilter> dataRule(String permItem, String appId) {
        // These are the user's data-rule filters on hsas_calperson for the permission item. The
        // callers add their own filters to the returned list.
        List<QFilter> filters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, CAL_PERSON, permItem);
        // When no rule list comes back, a filter on id = -1 is used in its place, so the query is
        // narrowed instead of running without a restriction.
        if (filters == null) {
            filters = new ArrayList<>(1);
            filters.add(new QFilter("id", "=", -1L));
        }
        return filters;
    }

    /** The task's persons among the ids (all when null) that the user's data rules allow. */
    public static DynamicObject[] getCalPersonData(List<Long> calPersonIds, Long taskId, boolean isView,
        String permItem, String appId) {
        // The data rule, task and optional id filters are combined with AND. Passing null ids
        // returns all the task's persons that the rules allow, ordered by file number.
        List<QFilter> filters = dataRule(permItem, appId);
        filters.add(new QFilter("caltask.id", "=", taskId));
        if (calPersonIds != null) {
            filters.add(new QFilter("id", "in", calPersonIds));
        }
        return new SWCDataServiceHelper(CAL_PERSON).query(PERSON_FIELDS, filters.toArray(new QFilter[0]), "filenumber");
    }

    /** The persons of the ids that the user's data rules allow, with their calculation state. */
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIds, String permItem, String appId) {
        // Only the ids and the data rule filter this query; there is no task filter. It returns
        // the same fields as the task-bound overload.
        List<QFilter> filters = dataRule(permItem, appId);
        filters.add(new QFilter("id", "in", calPersonIds));
        return new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(PERSON_FIELDS, filters.toArray(new QFilter[0]));
    }

    private static boolean isCoverState(String calStatus, boolean taxCalEnable) {
        // The state list is chosen by the task's tax flag, and the person's state must be in that
        // list.
        return (taxCalEnable ? TAX_ON_STATES : TAX_OFF_STATES).contains(calStatus);
    }

    /** Persons whose state allows a cover; with tax calculation on, declared ones are left out. */
    public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
        // A null array gives an empty list. The result keeps the input order.
        List<DynamicObject> valid = new ArrayList<>(10);
        if (calPersons == null) {
            return valid;
        }
        // A null tax flag is treated as off.
        boolean taxOn = Boolean.TRUE.equals(taxCalEnable);
        for (DynamicObject person : calPersons) {
            // With tax on, a person whose taxdeclarestatus is "1" is dropped even if their state
            // allows a cover. For example, an ALL_CALED person who is declared is valid with tax
            // off but excluded with tax on.
            if (isCoverState(person.getString("calstatus"), taxOn)
                && !(taxOn && "1".equals(person.getString("taxdeclarestatus")))) {
                valid.add(person);
            }
        }
        return valid;
    }

    /** The tax declare state of each person ("1" declared). */
    public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIds) {
        // Persons not in the task are missing from the map, so callers get null for them.
        Map<Long, String> map = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection("id,taxdeclarestatus",
            new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("id", "in", calPersonIds)})) {
            map.put(person.getLong("id"), person.getString("taxdeclarestatus"));
        }
        return map;
    }

    public static Map<Long, String> getCalPersonCalStatusMap(Set<Long> calPersonIds) {
        // The set is copied to a list for the "in" filter. No task filter is applied here.
        Map<Long, String> map = new HashMap<>(16);
        for (DynamicObject person : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection("id,calstatus",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(calPersonIds))})) {
            map.put(person.getLong("id"), person.getString("calstatus"));
        }
        return map;
    }

    /** Of the ids, the persons the user may cover whose state allows a cover. */
    public static List<Long> getValidPersonIdList(List<Long> calPersonIds, Boolean taxCalEnable, String appId) {
        // This uses a fixed permission item and no task filter. The task id passed to
        // checkValidCalPersonList is null, and that method does not read it.
        List<QFilter> filters = dataRule("2DXPSF5JTISP", appId);
        filters.add(new QFilter("id", "in", calPersonIds));
        DynamicObject[] persons = new SWCDataServiceHelper(CAL_PERSON).query(PERSON_FIELDS, filters.toArray(new QFilter[0]));
        return checkValidCalPersonList(null, taxCalEnable, persons).stream().map(p -> p.getLong("id"))
            .collect(Collectors.toList());
    }

    /** Of the ids, the persons of the task the user may cover whose state allows a cover. */
    public static List<Long> getValidPersonIdList(Long taskId, List<Long> calPersonIds, String appId) {
        // The task's own tax setting chooses the state list, unlike the overload above where the
        // caller supplies the flag.
        DynamicObject[] persons = getCalPersonData(calPersonIds, taskId, false, "2DXPSF5JTISP", appId);
        return checkValidCalPersonList(taskId, TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId), persons)
            .stream().map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** The ids in file number order. */
    public static List<Long> getSortedPersonIdList(List<Long> calPersonIds, Long taskId) {
        // The result follows file number order, not the input order. Ids that are not in the task
        // drop out.
        return Arrays.stream(new SWCDataServiceHelper(CAL_PERSON).query("id,filenumber",
            new QFilter[] {new QFilter("caltask.id", "=", taskId), new QFilter("id", "in", calPersonIds)}, "filenumber"))
            .map(p -> p.getLong("id")).collect(Collectors.toList());
    }

    /** The ids of the task's persons that the user's data rules allow for the permission item. */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItem, String appId) {
        // Null ids make getCalPersonData return every person of the task that the rules allow.
        return Arrays.stream(getCalPersonData(null, taskId, false, permItem, appId)).map(p -> p.getLong("id"))
            .collect(Collectors.toList());
    }

    /** Person id text to the person's file number, name, employee number and state. */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(List<DynamicObject> calPersons,
        Long taskId, boolean selectAll) {
        // The LinkedHashMap keeps the order of the input list. The keys are person ids as text,
        // the same form that loadGridData uses as idstr.
        Map<String, Map<String, String>> map = new LinkedHashMap<>(calPersons.size());
        for (DynamicObject person : calPersons) {
            map.put(String.valueOf(person.getLong("id")), simpleData(person));
        }
        return map;
    }

    private static Map<String, String> simpleData(DynamicObject person) {
        // The id is repeated as text inside the map. loadGridData copies the map and adds idstr to
        // it, and assembleProrationItemCoverDataList extends it with segment fields.
        Map<String, String> data = new HashMap<>(8);
        data.put("id", String.valueOf(person.getLong("id")));
        data.put("filenumber", person.getString("filenumber"));
        data.put("name", person.getString("name"));
        data.put("empnumber", person.getString("empnumber"));
        data.put("calstatus", person.getString("calstatus"));
        return data;
    }

    /**
     * Of the chosen row keys, those whose person the user may cover and whose state allows it
     * (proration keys are checked by the person before '#').
     */
    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItem,
        String appId) {
        // Sum keys are plain person ids and proration keys are personId#segmentId, and personOf
        // reads either form. For example, "101#5001" and "101" both give person 101.
        Set<Long> personIds = idStrList.stream().map(CalResultCoverHelper::personOf).collect(Collectors.toSet());
        DynamicObject[] persons = getCalPersonData(new ArrayList<>(personIds), taskId, false, permItem, appId);
        Set<Long> valid = checkValidCalPersonList(taskId, TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId), persons)
            .stream().map(p -> p.getLong("id")).collect(Collectors.toSet());
        // The keys are kept in their input order. A valid person keeps all of their segment keys,
        // and an invalid person loses all of theirs.
        return idStrList.stream().filter(idStr -> valid.contains(personOf(idStr))).collect(Collectors.toList());
    }

    private static Long personOf(String idStr) {
        // A key without '#' splits to itself. Text before '#' that is not a number throws
        // NumberFormatException.
        return Long.valueOf(idStr.split("#")[0]);
    }

    // ---------------------------------------------------------------- proration segments

    /**
     * The proration segments of the persons (all the task's persons the user may see when selectAll)
     * on items of the rule version that allow a cover: one row per segment with calperson, itemid
     * (the segment), salaryitem, itemname, startdate, enddate and calvalue.
     */
    public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonIds, boolean selectAll,
        Long taskId, String appId) {
        Map<String, Object> coverItems = assembleCoverSalaryItemMap(calRuleVid);
        // When selectAll is set or the ids are null, every task person the user may see is used.
        // Only that path reads appId.
        List<Long> personIds = selectAll || calPersonIds == null ? getValidDataAuthPersonIdList(taskId, "2DXPSF5JTISP", appId)
            : calPersonIds;
        // This joins each calculation table header to its entry rows, one row per entry, sorted by
        // calpersonid. Each entry row carries the salary item, the proration index, the segment
        // dates and the calculated amount.
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection(
            "calpersonid,hsas_caltableentry.id as itemid,hsas_caltableentry.salaryitem.id as salaryitem,"
                + "hsas_caltableentry.salaryitem.name as itemname,hsas_caltableentry.slprorationindex as prorationindex,"
                + "hsas_caltableentry.slstartdate as startdate,hsas_caltableentry.slenddate as enddate,"
                + "hsas_caltableentry.calamountvalue as calvalue",
            new QFilter[] {new QFilter("calpersonid", "in", personIds)}, "calpersonid");
        List<DynamicObject> segments = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A row is kept only if it has an entry, the entry has a proration index above 0, and
            // its item is cover-allowed. For example, an entry with index 2 on cover-allowed item
            // 300 is kept, while one with index 0 is dropped.
            if (row.get("itemid") != null && row.getInt("prorationindex") > 0
                && coverItems.containsKey(String.valueOf(row.getLong("salaryitem")))) {
                segments.add(row);
            }
        }
        return segments;
    }

    /** The row keys personId#segmentId of the current segments whose segment is among the ids. */
    public static List<String> assembleNewVersionProrationList(List<DynamicObject> prorationItems, Set<Long> itemIds) {
        // Rows are filtered by segment id only, and the person is put in front of it. Person 101
        // with segment 5001 becomes "101#5001".
        return prorationItems.stream().filter(item -> itemIds.contains(item.getLong("itemid")))
            .map(item -> item.getLong("calpersonid") + "#" + item.getLong("itemid")).collect(Collectors.toList());
    }

    /** One cover row per segment: its key, person, item, dates, calculated and covered value. */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId,
        List<DynamicObject> prorationItems, boolean isView) {
        // The persons are loaded by id alone, without the data rule, because the segments passed
        // in were already chosen.
        Set<Long> personIds = prorationItems.stream().map(i -> i.getLong("calpersonid")).collect(Collectors.toSet());
        Map<Long, DynamicObject> persons = new HashMap<>(16);
        for (DynamicObject p : new SWCDataServiceHelper(CAL_PERSON).queryOriginalCollection(PERSON_FIELDS,
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(personIds))})) {
            persons.put(p.getLong("id"), p);
        }
        Map<String, String> covers = new HashMap<>(16);
        // Stored cover values are keyed in the same personId#segmentId form as the rows built
        // below, so each segment finds its own value.
        for (DynamicObject cover : coverRows(taskId, "1", personIds)) {
            covers.put(cover.getLong("calperson.id") + "#" + cover.getLong("prorationitem"), cover.getString("itemvalue"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        List<Map<String, String>> list = new ArrayList<>(prorationItems.size());
        for (DynamicObject item : prorationItems) {
            DynamicObject person = persons.get(item.getLong("calpersonid"));
            // A segment whose person could not be loaded gives no row.
            if (person == null) {
                continue;
            }
            Map<String, String> row = simpleData(person);
            String idStr = item.getLong("calpersonid") + "#" + item.getLong("itemid");
            row.put("idstr", idStr);
            row.put("personid", String.valueOf(item.getLong("calpersonid")));
            row.put("itemid", String.valueOf(item.getLong("itemid")));
            row.put("salaryitemid", String.valueOf(item.getLong("salaryitem")));
            row.put("itemname", item.getString("itemname"));
            // A missing date becomes an empty text; any other date is formatted as yyyy-MM-dd.
            row.put("startdate", item.getDate("startdate") == null ? "" : format.format(item.getDate("startdate")));
            row.put("enddate", item.getDate("enddate") == null ? "" : format.format(item.getDate("enddate")));
            // toPlainString writes the amount without an exponent, for example 1E+3 is shown as
            // "1000". A null amount becomes an empty text.
            row.put("calvalue", item.get("calvalue") == null ? "" : item.getBigDecimal("calvalue").toPlainString());
            // A segment with no stored cover shows an empty cover value.
            row.put("covervalue", covers.getOrDefault(idStr, ""));
            list.add(row);
        }
        return list;
    }

    /** The cover rows of the chosen segment keys that still exist. */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId, List<String> idStrList,
        boolean isView) {
        // The rule version comes from the task, so the segments are limited to items that this
        // version lets users cover.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        Set<Long> personIds = idStrList.stream().map(CalResultCoverHelper::personOf).collect(Collectors.toSet());
        Set<Long> itemIds = idStrList.stream().map(s -> Long.valueOf(s.split("#")[1])).collect(Collectors.toSet());
        // The ids are given and selectAll is false, so no data rule is applied here and the null
        // appId is never read.
        List<DynamicObject> items = getProrationItemDataList(task.getLong("calrulev.id"), new ArrayList<>(personIds), false,
            taskId, null);
        // Only segments whose exact key was chosen remain. A chosen key whose segment is no longer
        // in the calculation table yields no row.
        items.removeIf(i -> !idStrList.contains(i.getLong("calpersonid") + "#" + i.getLong("itemid")) || !itemIds.contains(i.getLong("itemid")));
        return assembleProrationItemCoverDataList(taskId, items, isView);
    }

    /**
     * The task's persons the user may cover that have proration segments not yet on the cover page.
     */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String pageId, String appId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // These are the segment keys already on the cover page, taken from the cached rows.
        Set<String> cached = getCacheProrationCoverDataList(taskId, pageId, false).stream().map(r -> r.get("idstr"))
            .collect(Collectors.toSet());
        Set<Long> personIds = new LinkedHashSet<>(16);
        // All segments of all task persons the user may see are scanned. Any person with at least
        // one uncached segment is collected, in calpersonid order.
        for (DynamicObject item : getProrationItemDataList(task.getLong("calrulev.id"), null, true, taskId, appId)) {
            if (!cached.contains(item.getLong("calpersonid") + "#" + item.getLong("itemid"))) {
                personIds.add(item.getLong("calpersonid"));
            }
        }
        return personIds;
    }

    // ---------------------------------------------------------------- cover data

    /** The task's cover rows of a cover type, of the persons when given. */
    public static DynamicObject[] coverRows(Long taskId, String coverType, Collection<Long> personIds) {
        // Null person ids mean all the task's persons. A given collection is copied to a list for
        // the "in" filter.
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("caltask.id", "=", taskId));
        filters.add(new QFilter("covertype", "=", coverType));
        if (personIds != null) {
            filters.add(new QFilter("calperson.id", "in", new ArrayList<>(personIds)));
        }
        return new SWCDataServiceHelper(COVER_DATA).query("id,caltask,calperson,salaryitem,covertype,prorationitem,itemvalue",
            filters.toArray(new QFilter[0]));
    }

    /**
     * Persons with cover data of the type that the user may see, among the ids when given, whose
     * file number or name holds the search text.
     */
    public static List<Long> getCoverDataPersonIdList(Long taskId, String permItem, List<Long> personIdList,
        String searchText, String coverType, String appId) {
        // The LinkedHashSet keeps one entry per person, even when the person has several cover
        // rows.
        Set<Long> withCover = Arrays.stream(coverRows(taskId, coverType, personIdList)).map(c -> c.getLong("calperson.id"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        List<Long> ids = new ArrayList<>(withCover.size());
        // The data rule and task filters apply here, so the result is in file number order and not
        // in cover row order.
        for (DynamicObject person : getCalPersonData(new ArrayList<>(withCover), taskId, false, permItem, appId)) {
            if (matches(person.getString("filenumber"), person.getString("name"), searchText)) {
                ids.add(person.getLong("id"));
            }
        }
        return ids;
    }

    private static boolean matches(String fileNumber, String name, String searchText) {
        // A null or empty search text matches everyone. Otherwise it is a case-sensitive substring
        // test on the file number or the name, so "Li" matches the name "Li Lei".
        return searchText == null || searchText.isEmpty() || (fileNumber != null && fileNumber.contains(searchText))
            || (name != null && name.contains(searchText));
    }

    /** The number of proration cover rows the view shows for the search text. */
    public static int getProrationCoverDataCount(Long taskId, String searchText, String pageType, String pageId,
        String appId) {
        // Only the detail page limits the count to its cached view persons. Any other page type
        // passes null, which means all persons with cover data.
        List<Long> viewPersons = "prorationResultDetailPage".equals(pageType) ? cachedList(taskId,
            "viewpersonidlist_%d_%s", pageId) : null;
        List<Long> persons = getCoverDataPersonIdList(taskId, "4730fc9f000004ae", viewPersons, searchText, "1", appId);
        // Each distinct personId#segmentId key is counted once, so two stored rows with the same
        // key count as 1.
        return (int) Arrays.stream(coverRows(taskId, "1", persons)).map(c -> c.getLong("calperson.id") + "#"
            + c.getLong("prorationitem")).distinct().count();
    }

    @SuppressWarnings("unchecked")
    private static List<Long> cachedList(Long taskId, String keyFormat, String pageId) {
        // Elements are converted via text to Long, whatever type the cache returns them as. An
        // absent entry gives null, which callers read as no limit on persons.
        List<Object> list = appCache(taskId).get(String.format(Locale.ROOT, keyFormat, taskId, pageId), List.class);
        return list == null ? null : list.stream().map(o -> Long.valueOf(String.valueOf(o))).collect(Collectors.toList());
    }

    /** Deletes the sum cover data of the persons. */
    public static void deleteSumCoverDataByIds(List<String> personIds) {
        // A null or empty list does nothing, so no delete runs with an empty "in" filter.
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        // The filter covers only cover type "2" and the given person ids. The text ids are parsed
        // to Long for it.
        new SWCDataServiceHelper(COVER_DATA).deleteByFilter(new QFilter[] {new QFilter("covertype", "=", "2"),
            new QFilter("calperson.id", "in", personIds.stream().map(Long::valueOf).collect(Collectors.toList()))});
    }

    /** Deletes the proration cover data of the segment keys personId#segmentId. */
    public static void deleteProrationCoverDataByKeys(List<String> idStrList) {
        // Only null is checked. An empty list simply runs no delete.
        if (idStrList == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(COVER_DATA);
        // One delete runs per key. Each key must contain '#', or split[1] throws an exception.
        for (String idStr : idStrList) {
            String[] split = idStr.split("#");
            helper.deleteByFilter(new QFilter[] {new QFilter("covertype", "=", "1"),
                new QFilter("calperson.id", "=", Long.valueOf(split[0])),
                new QFilter("prorationitem", "=", Long.valueOf(split[1]))});
        }
    }

    /**
     * The persons of the row keys whose results were calculated and so must be rolled back now
     * their cover data changed, by calculation state.
     */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(Long taskId, List<String> idStrList,
        String coverType, String appId) {
        // Keys are reduced to their persons, so all segments of one person count once.
        Set<Long> personIds = idStrList.stream().map(CalResultCoverHelper::personOf).collect(Collectors.toSet());
        Map<String, List<Long>> map = new HashMap<>(4);
        for (Map.Entry<Long, String> e : getCalPersonCalStatusMap(personIds).entrySet()) {
            // Uncalculated persons need no roll-back and are left out. Persons 1 and 3 in
            // ALL_CALED with person 2 in UNCAL give {ALL_CALED code: [1, 3]}.
            if (!CalStateEnum.UNCAL.getCode().equals(e.getValue())) {
                map.computeIfAbsent(e.getValue(), k -> new ArrayList<>(10)).add(e.getKey());
            }
        }
        return map;
    }

    /**
     * Persons to roll back after a cover: every calculated person, except one only pre-tax
     * calculated whose covered items all lie after the first calculation block.
     */
    public static Set<Long> getCancelCalListForResultCover(Map<Long, Set<Long>> changeItemMap,
        Map<Long, String> personStatusMap, Map<Long, String> salaryItemCalBlockMap) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (Map.Entry<Long, Set<Long>> e : changeItemMap.entrySet()) {
            String status = personStatusMap.get(e.getKey());
            // A person with no known state, or still uncalculated, is never rolled back.
            if (status == null || CalStateEnum.UNCAL.getCode().equals(status)) {
                continue;
            }
            // A person in PRECAL_CALED is skipped when none of the changed items is in block "1",
            // where items missing from the block map count as "1". Items in blocks "2" and "3"
            // skip the roll-back, but one item in block "1" forces it.
            if (CalStateEnum.PRECAL_CALED.getCode().equals(status)
                && e.getValue().stream().noneMatch(item -> "1".equals(salaryItemCalBlockMap.getOrDefault(item, "1")))) {
                continue;
            }
            ids.add(e.getKey());
        }
        return ids;
    }

    /** Persons to calculate again after a cover: those whose state allows a calculation. */
    public static Set<Long> getReCalListForResultCover(Map<Long, Set<Long>> changeItemMap, Map<Long, String> personStatusMap) {
        // The tax-on state list is used whatever the task's tax flag is. A person with no known
        // state is left out, because contains(null) is false.
        return changeItemMap.keySet().stream().filter(id -> TAX_ON_STATES.contains(personStatusMap.get(id)))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Rolls back the calculation of the persons; answers the roll-back's record id and count. */
    public static Map<String, Object> doCalBack(Long taskId, List<Long> calPersonIds) {
        // The zero defaults are the answer whenever there are no persons, so callers always find
        // both keys.
        Map<String, Object> result = new HashMap<>(2);
        result.put("calRecordId", 0L);
        result.put("calCount", 0);
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return result;
        }
        CalRollBackService service = new CalRollBackService(taskId, calPersonIds);
        // The roll-back runs under the scene "calresultcover" with a fresh random id. The count is
        // read from the same service after it has run.
        result.put("calRecordId", service.calRollBack("calresultcover", UUID.randomUUID().toString()));
        result.put("calCount", service.getCanRollBackCount());
        return result;
    }

    /** Calculates the persons again, from the earliest block of their covered items. */
    public static Map<String, Object> doReCal(IFormView view, Long taskId, List<Long> calPersonIds,
        CalPayRollTask calPayRollTask, String appId, CalResultCalPersonSplit split) {
        // Unlike doCalBack, this returns null for no persons, so callers must check for null.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return null;
        }
        // A fresh task value is built, and only the name is copied from the caller's task; the
        // persons come from calPersonIds.
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setName(calPayRollTask == null ? null : calPayRollTask.getName());
        task.setCalPersons(calPersonIds);
        Map<String, String> calModeMap = new HashMap<>(calPersonIds.size());
        // Without a split the mode map stays empty. With a split, each person id as text maps to
        // the block their calculation starts from.
        if (split != null) {
            calPersonIds.forEach(id -> calModeMap.put(String.valueOf(id), split.getStartCalBlock(id)));
        }
        // Fresh random ids are passed for the two id arguments of this calculation run, and the
        // flag arguments are all false.
        return CalHelper.startCal(task, null, calModeMap, false, UUID.randomUUID().toString(),
            UUID.randomUUID().toString(), false, false, false, false, null);
    }

    // ---------------------------------------------------------------- caches

    private static ISWCAppCache appCache(Long taskId) {
        // There is one app cache region per task, so every page key below lives only in its task's
        // region.
        return SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
    }

    /**
     * Every format passed here takes the task id as %d and the page id as %s. A Long task id fits
     * %d.
     */
    private static String key(String format, Long taskId, String pageId) {
        return String.format(Locale.ROOT, format, taskId, pageId);
    }

    public static void cacheSearchText(String searchText, Long taskId, String pageId) {
        // A null search text is stored as "".
        appCache(taskId).put(key("curSearchText_%d_%s", taskId, pageId), searchText == null ? "" : searchText);
    }

    public static void cleanCacheSearchText(Long taskId, String pageId) {
        appCache(taskId).remove(key("curSearchText_%d_%s", taskId, pageId));
    }

    public static String getCacheSearchText(Long taskId, String pageId) {
        return appCache(taskId).get(key("curSearchText_%d_%s", taskId, pageId), String.class);
    }

    public static void removeResultCoverDataCountCache(Long taskId, String pageId, String coverType) {
        // Unlike the other keys, this one also carries the cover type, so its three arguments are
        // formatted directly.
        appCache(taskId).remove(String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, pageId, coverType));
    }

    /** The chosen salary items, item id text to id, name, number and data type. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long taskId, String pageId) {
        // A missing entry gives a new empty map that is not stored. Changes made to it are lost
        // unless the map is put back into the cache, as updateModelToChangeData does.
        Map<String, Map<String, String>> map = appCache(taskId).get(key("salaryItemTransfer_%d_%s", taskId, pageId),
            LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>(0) : map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String pageId, boolean isView) {
        // The result is keyed by person id as text. An empty result makes loadGridData fall back
        // to the persons with stored cover data.
        Map<String, Map<String, String>> map = appCache(taskId).get(key("personSimpleData_%d_%s", taskId, pageId),
            LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>(0) : map;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId, String pageId, boolean isView) {
        // An empty list makes loadGridData rebuild the rows from the stored proration cover data.
        List<Map<String, String>> list = appCache(taskId).get(key("prorationCoverData_%d_%s", taskId, pageId), List.class);
        return list == null ? new ArrayList<>(0) : list;
    }

    /** Edited sum cover values of every page: page index to person id to item key to value. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Map<String, Object>>> getSumChangeDataAllPage(String pageId, Long taskId) {
        // The map is nested as page index, then person id, then item field ("item" + id), then the
        // edited value. A missing entry gives an unstored empty map.
        Map<String, Map<String, Map<String, Object>>> map = appCache(taskId).get(key("changeData_%d_%s", taskId, pageId),
            LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>(0) : map;
    }

    /** Edited sum cover values of all pages merged: person id to item key to value. */
    public static Map<String, Map<String, Object>> getSumChangeData(String pageId, Long taskId) {
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>(16);
        for (Map<String, Map<String, Object>> page : getSumChangeDataAllPage(pageId, taskId).values()) {
            // Pages are merged in the map's order, so a later page overwrites an earlier page's
            // value for the same person and item.
            page.forEach((person, values) -> merged.computeIfAbsent(person, k -> new LinkedHashMap<>(8)).putAll(values));
        }
        return merged;
    }

    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData, Long taskId,
        String pageId) {
        // The whole map replaces the cached one, so callers must pass the complete map for all
        // pages.
        appCache(taskId).put(key("changeData_%d_%s", taskId, pageId), changeData);
    }

    /** Edited proration cover values: segment key to value. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getProrationChangeData(String pageId, Long taskId) {
        // Keys are personId#segmentId. A missing entry gives an unstored empty map.
        Map<String, Object> map = appCache(taskId).get(key("prorationChangeData_%d_%s", taskId, pageId), LinkedHashMap.class);
        return map == null ? new LinkedHashMap<>(0) : map;
    }

    /** Row keys whose cover data the user cleared, to be deleted on save. */
    @SuppressWarnings("unchecked")
    public static List<String> getWaitDeleteData(String pageId, Long taskId) {
        // An empty unstored list is returned when nothing is cached, so contains checks on it
        // answer false.
        List<String> list = appCache(taskId).get(key("waitDeleteData_%d_%s", taskId, pageId), List.class);
        return list == null ? new ArrayList<>(0) : list;
    }

    // ---------------------------------------------------------------- import progress

    public static void initImportProgressMap(String traceId, int total, String cacheKeyFormat) {
        // The format must hold one placeholder for the trace id. The progress map is stored under
        // "progress" in that cache region.
        Map<String, Object> progress = new HashMap<>(4);
        progress.put("total", total);
        progress.put("success", 0);
        progress.put("fail", 0);
        progress.put("finish", false);
        SWCAppCache.get(String.format(Locale.ROOT, cacheKeyFormat, traceId)).put("progress", progress);
    }

    /** Records the import's successes out of its rows; the import is then finished. */
    public static void updateImportProgress(String traceId, long taskId, int success, int total, String cacheKeyFormat) {
        // The fail count is derived as total minus success, so total 10 with success 7 records 3
        // failures.
        Map<String, Object> progress = new HashMap<>(4);
        progress.put("taskId", taskId);
        progress.put("total", total);
        progress.put("success", success);
        progress.put("fail", total - success);
        progress.put("finish", true);
        // This replaces the whole progress map. It also adds taskId, which initImportProgressMap
        // does not set.
        SWCAppCache.get(String.format(Locale.ROOT, cacheKeyFormat, traceId)).put("progress", progress);
    }

    /** Reads an uploaded workbook: rows 0 to 2 are the header, the rest the data. */
    public static void readExcelData(String url, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the stream after the read, and also when the read throws.
        try (InputStream in = service.getInputStream(url)) {
            if (in == null) {
                // A missing file becomes a business exception instead of a failed read.
                throw new KDBizException("no file " + url);
            }
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    // Rows numbered up to 2 go to the header list. Later rows go to the data list
                    // only when they hold cells, so blank rows are skipped.
                    if (row.getRowNum() <= 2) {
                        dataHead.add(row.getData());
                    } else if (!row.getData().isEmpty()) {
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (java.io.IOException e) {
            // IOException is rethrown as KDBizException with the same message.
            throw new KDBizException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- cover grid

    /** The grid of the cover page: person columns, then the items (sum) or the segment columns. */
    public static EntryAp createEntryAp(int precision, EntityMetadata entityMetadata,
        Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // Proration grids get the fixed segment columns. Sum grids get the person columns and then
        // one column per item.
        String[] base = "1".equals(coverType) ? PRORATION_COLUMNS : SUM_COLUMNS;
        for (String column : base) {
            // Base columns use their key as the caption, for example "filenumber", and are always
            // text.
            entryAp.getItems().add(column(column, column, SWCShowType.TEXT.getCode(), precision, entityMetadata));
        }
        // Item columns are added only for sum covers. Each item map needs "itemid", "itemname" and
        // "datatype".
        if (!"1".equals(coverType) && salaryItemMap != null) {
            for (Map<String, String> item : salaryItemMap.values()) {
                entryAp.getItems().add(column("item" + item.get("itemid"), item.get("itemname"), item.get("datatype"),
                    precision, entityMetadata));
            }
        }
        return entryAp;
    }

    private static EntryFieldAp column(String key, String caption, String dataType, int precision,
        EntityMetadata entityMetadata) {
        Field field;
        if (SWCShowType.DATE.getCode().equals(dataType)) {
            field = new DateField();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            field = new TextField();
        } else {
            DecimalField decimal = new DecimalField();
            // Number items get 10 decimals, while amount items and unknown types get the currency
            // precision. With precision 2, an amount column keeps 2 decimals.
            decimal.setScale(SWCShowType.NUM.getCode().equals(dataType) ? 10 : precision);
            decimal.setPrecision(23);
            field = decimal;
        }
        field.setKey(key);
        // Null is allowed so that a cleared cover value can stay empty instead of becoming zero.
        field.setEnableNull(true);
        field.setEntityMetadata(entityMetadata);
        EntryFieldAp ap = new EntryFieldAp();
        ap.setKey(key);
        ap.setName(new LocaleString(caption));
        ap.setField(field);
        return ap;
    }

    /** Adds one property per salary item ("item" + id) to the grid's entry for a sum cover. */
    public static void registerProp(EntryType entryType, Map<String, Map<String, String>> salaryItemMap, String coverType,
        Long taskId, boolean isView) {
        // A proration cover, a null entry type or no items means there are no item properties to
        // add.
        if (entryType == null || "1".equals(coverType) || salaryItemMap == null) {
            return;
        }
        for (Map<String, String> item : salaryItemMap.values()) {
            String name = "item" + item.get("itemid");
            // Properties that already exist are skipped, so repeated calls on the same entry type
            // never add a name twice.
            if (entryType.getProperty(name) != null) {
                continue;
            }
            String dataType = item.get("datatype");
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop;
            // The property types follow the same data type branches as column(), except that
            // numbers get DecimalProp and everything else gets AmountProp.
            if (SWCShowType.DATE.getCode().equals(dataType)) {
                prop = new DateProp();
            } else if (SWCShowType.NUM.getCode().equals(dataType)) {
                prop = new DecimalProp();
            } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
                prop = new TextProp();
            } else {
                prop = new AmountProp();
            }
            prop.setName(name);
            entryType.addProperty(prop);
        }
    }

    public static Control findControl(List<Control> controls, String key) {
        // The search is depth-first through containers and returns the first control whose key
        // matches, or null when none does.
        for (Control control : controls) {
            if (key.equals(control.getKey())) {
                return control;
            }
            if (control instanceof Container) {
                Control found = findControl(((Container) control).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static int findControlIndex(List<Control> controls, String key) {
        // Only the given list is searched, without going into containers. The answer is -1 when
        // the key is not found.
        for (int i = 0; i < controls.size(); i++) {
            if (key.equals(controls.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are stripped so that the same number compares equal as text. For
            // example, 100.00 becomes "100" and 10.50 becomes "10.5".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format((Date) value);
        }
        return String.valueOf(value);
    }

    /** The stored cover values of the page's rows: row key to field key to value text. */
    private static Map<String, Map<String, String>> storedValues(Long taskId, String coverType, Collection<Long> personIds) {
        // The keys follow the grid's row keys: segment keys with field "covervalue" for proration,
        // and person id text with "item" + id fields for sum.
        Map<String, Map<String, String>> stored = new HashMap<>(16);
        for (DynamicObject cover : coverRows(taskId, coverType, personIds)) {
            if ("1".equals(coverType)) {
                stored.computeIfAbsent(cover.getLong("calperson.id") + "#" + cover.getLong("prorationitem"),
                    k -> new HashMap<>(2)).put("covervalue", cover.getString("itemvalue"));
            } else {
                stored.computeIfAbsent(String.valueOf(cover.getLong("calperson.id")), k -> new HashMap<>(8))
                    .put("item" + cover.getLong("salaryitem.id"), cover.getString("itemvalue"));
            }
        }
        return stored;
    }

    /**
     * Keeps the edits of the grid's current page in the app cache: each value that differs from
     * the stored cover value is a change (sum: by page, person and item; proration: by segment
     * key); a value set back to the stored one is no change any more.
     */
    public static void updateModelToChangeData(int pageRow, String pageIndex, String coverType,
        DynamicObjectCollection entryEntity, Long taskId, String pageId) {
        // A null or empty grid leaves the cached changes as they are.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        Set<Long> personIds = entryEntity.stream().map(r -> personOf(r.getString("idstr"))).collect(Collectors.toSet());
        // One query loads the stored values for all persons on the page, and each row is compared
        // against them.
        Map<String, Map<String, String>> stored = storedValues(taskId, coverType, personIds);
        if ("1".equals(coverType)) {
            Map<String, Object> changes = getProrationChangeData(pageId, taskId);
            for (DynamicObject row : entryEntity) {
                String idStr = row.getString("idstr");
                String value = text(row.get("covervalue"));
                // A value equal to the stored one, where missing counts as "", removes the change.
                // Setting a cell back therefore leaves no pending change.
                if (value.equals(stored.getOrDefault(idStr, new HashMap<>(0)).getOrDefault("covervalue", ""))) {
                    changes.remove(idStr);
                } else {
                    changes.put(idStr, value);
                }
            }
            // The map is written back because getProrationChangeData may have returned a new,
            // uncached map.
            appCache(taskId).put(key("prorationChangeData_%d_%s", taskId, pageId), changes);
            return;
        }
        Map<String, Map<String, String>> items = getCacheSalaryItemMap(taskId, pageId);
        Map<String, Map<String, Map<String, Object>>> all = getSumChangeDataAllPage(pageId, taskId);
        Map<String, Map<String, Object>> page = all.computeIfAbsent(pageIndex, k -> new LinkedHashMap<>(16));
        for (DynamicObject row : entryEntity) {
            String personId = row.getString("idstr");
            Map<String, String> personStored = stored.getOrDefault(personId, new HashMap<>(0));
            for (Map<String, String> item : items.values()) {
                String field = "item" + item.get("itemid");
                String value = text(row.get(field));
                // The person's change map is created before the comparison and removed again below
                // if it stays empty.
                Map<String, Object> personChanges = page.computeIfAbsent(personId, k -> new LinkedHashMap<>(8));
                // For example, with item 7 stored as "100", a grid value of 100.00 turns into
                // "100" and is no change, while 120 is stored as the change "120".
                if (value.equals(personStored.getOrDefault(field, ""))) {
                    personChanges.remove(field);
                } else {
                    personChanges.put(field, value);
                }
            }
            if (page.get(personId) == null || page.get(personId).isEmpty()) {
                page.remove(personId);
            }
        }
        // Empty pages are dropped so getSumChangeData merges only pages that still hold changes.
        if (page.isEmpty()) {
            all.remove(pageIndex);
        }
        updateCacheChangeData(all, taskId, pageId);
    }

    /**
     * Fills the grid with one page of rows: the cover page's persons (sum) or segments
     * (proration) that match the search text, each showing its stored cover value or the user's
     * edit; a view page, or a page with no persons chosen, shows the persons with cover data.
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRow, IPageCache pageCache, String entryKey,
        IClientViewProxy clientViewProxy, boolean isView, String appId) {
        // The page cache must hold taskId, or Long.valueOf fails. personPageId selects the cache
        // keys that this page shares with the person list page.
        Long taskId = Long.valueOf(pageCache.get("taskId"));
        String pageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");
        String searchText = getCacheSearchText(taskId, pageId);
        boolean proration = "1".equals(coverType);
        List<Map<String, String>> rows = new ArrayList<>(16);
        if (proration) {
            List<Map<String, String>> cached = getCacheProrationCoverDataList(taskId, pageId, isView);
            // A view page, or a page with no segments chosen, shows only the segments that have
            // stored proration cover data, under the view permission item.
            if (isView || cached.isEmpty()) {
                DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
                List<Long> persons = getCoverDataPersonIdList(taskId, "47150e89000000ac", cachedList(taskId,
                    "viewpersonidlist_%d_%s", pageId), null, "1", appId);
                Set<String> keys = Arrays.stream(coverRows(taskId, "1", persons)).map(c -> c.getLong("calperson.id") + "#"
                    + c.getLong("prorationitem")).collect(Collectors.toSet());
                List<DynamicObject> items = getProrationItemDataList(task.getLong("calrulev.id"), persons, false, taskId, appId);
                // Segments with no stored cover are removed, so the rows match the cover data.
                items.removeIf(i -> !keys.contains(i.getLong("calpersonid") + "#" + i.getLong("itemid")));
                cached = assembleProrationItemCoverDataList(taskId, items, true);
            }
            rows.addAll(cached);
        } else {
            Map<String, Map<String, String>> persons = getCachePersonSimpleDataMap(taskId, pageId, isView);
            // The same fallback applies to sum covers: a view page or no chosen persons means the
            // persons that have sum cover data.
            if (isView || persons.isEmpty()) {
                List<Long> ids = getCoverDataPersonIdList(taskId, "47150e89000000ac", cachedList(taskId,
                    "viewpersonidlist_%d_%s", pageId), null, "2", appId);
                persons = assembleCalPersonSimpleDataMap(Arrays.asList(getCalPersonData(ids, taskId, false,
                    "47150e89000000ac", appId)), taskId, true);
            }
            persons.forEach((id, data) -> {
                Map<String, String> row = new HashMap<>(data);
                row.put("idstr", id);
                rows.add(row);
            });
        }
        // The search filter runs before paging, so page numbers and totals count only matching
        // rows.
        rows.removeIf(r -> !matches(r.get("filenumber"), r.get("name"), searchText));
        // Rows are sorted by file number as text, and a missing number sorts as "null".
        rows.sort(Comparator.comparing((Map<String, String> r) -> String.valueOf(r.get("filenumber"))));
        // A page size of 0 or less puts all rows on one page.
        int size = pageRow <= 0 ? rows.size() : pageRow;
        // With page 3, size 20 and 45 rows, the page holds rows 40 to 44. A page past the end is
        // empty, and page 0 starts at row 0.
        int from = Math.min(rows.size(), Math.max(0, (pageIndex - 1) * size));
        List<Map<String, String>> pageRows = rows.subList(from, Math.min(rows.size(), from + size));
        Set<Long> personIds = pageRows.stream().map(r -> personOf(r.get("idstr"))).collect(Collectors.toSet());
        // Stored values are loaded only for the persons on the shown page.
        Map<String, Map<String, String>> stored = storedValues(taskId, coverType, personIds);
        Map<String, Map<String, Object>> sumChanges = getSumChangeData(pageId, taskId);
        Map<String, Object> prorationChanges = getProrationChangeData(pageId, taskId);
        List<String> waitDelete = getWaitDeleteData(pageId, taskId);
        Map<String, Map<String, String>> items = getCacheSalaryItemMap(taskId, pageId);
        // The grid's entry rows are cleared first, so the new page replaces the old rows instead
        // of being added to them.
        model.deleteEntryData(entryKey);
        for (Map<String, String> data : pageRows) {
            int index = model.createNewEntryRow(entryKey);
            String idStr = data.get("idstr");
            model.setValue("idstr", idStr, index);
            for (String column : proration ? PRORATION_COLUMNS : SUM_COLUMNS) {
                if (!"covervalue".equals(column)) {
                    model.setValue(column, data.get(column), index);
                }
            }
            // A row waiting for deletion starts with no stored values, so it shows as cleared. The
            // user's edits are then laid over the starting values.
            Map<String, String> values = new HashMap<>(waitDelete.contains(idStr) ? new HashMap<>(0)
                : stored.getOrDefault(idStr, new HashMap<>(0)));
            if (proration) {
                if (prorationChanges.containsKey(idStr)) {
                    // A pending proration edit wins over the stored value.
                    values.put("covervalue", text(prorationChanges.get(idStr)));
                }
                model.setValue("covervalue", values.get("covervalue"), index);
            } else {
                // Sum edits are merged from all pages and then laid over the stored values for
                // this person.
                sumChanges.getOrDefault(idStr, new HashMap<>(0)).forEach((k, v) -> values.put(k, text(v)));
                for (Map<String, String> item : items.values()) {
                    String field = "item" + item.get("itemid");
                    String value = values.get(field);
                    // An empty or missing value is set as null. Any other value is converted to
                    // the item's data type.
                    model.setValue(field, value == null || value.isEmpty() ? null : typed(value, item.get("datatype")), index);
                }
            }
        }
        pageCache.put("currentPageIndex", String.valueOf(pageIndex));
        // The total counts all matching rows, not only the rows on the shown page.
        pageCache.put("totalRows", String.valueOf(rows.size()));
        if (clientViewProxy != null) {
            Map<String, Object> page = new HashMap<>(4);
            page.put("pageIndex", pageIndex);
            page.put("pageRows", size);
            page.put("total", rows.size());
            // The client's paging control gets the page index, the page size and the total.
            clientViewProxy.invokeControlMethod(entryKey, "setPageState", page);
        }
    }

    private static Object typed(String value, String dataType) {
        // Text items keep the string as it is.
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            return value;
        }
        if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                // Dates must be yyyy-MM-dd. A text that does not parse gives null instead of an
                // error.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(value);
            } catch (java.text.ParseException e) {
                return null;
            }
        }
        try {
            // Anything that is not text or a date is parsed as a BigDecimal, so "12.5" becomes
            // 12.5 and "abc" becomes null.
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
