/*
 * Imports rows of initial accumulator results, each a map from column position to cell text, into
 * hsas_accresult records in five ordered stages. dataImport first drops rows missing required
 * cells. It then resolves the accumulator, payroll person, salary file and currency by number,
 * checks permissions, dates and values, and builds one unsaved record per row. Next it takes a
 * calculation mutex per global person and drops rows whose person is already busy. Survivors are
 * compared with stored results on employee, salary file, accumulator, sub-dimensions and
 * re-accumulation basis: unmatched rows are queued for insert, single matches without detail rows
 * are overwritten, and both queues are written in one new transaction before the mutex is
 * released. Every rejected row gets a message and one failure tick on the shared ProgressHandler,
 * and every queued row gets one success tick.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * 新版数据导入
 */
public class AccResultImportNewPlugin {
    private static final Log logger = LogFactory.getLog(AccResultImportNewPlugin.class);
    /**
     * 工号
     */
    private static final int EMPNUMBER_INDEX = 0;
    /**
     * 薪资档案编号
     */
    private static final int FILENUMBER_INDEX = 1;
    /**
     * 累加器 编码
     */
    private static final int ACCNUMBER_INDEX = 3;
    /**
     * 累加开始日期
     */
    private static final int STARTDATE_INDEX = 6;
    /**
     * 币种
     */
    private static final int CURRENCY_INDEX = 8;
    /**
     * 累加结果值
     */
    private static final int RESULTVALUE_INDEX = 9;
    /**
     * 重新累加依据
     */
    private static final int REACCDIMENSION_INDEX = 15;
    /**
     * 累加子维度
     */
    private static final int DIMENSION1_INDEX = 10,
            DIMENSION2_INDEX = 11,
            DIMENSION3_INDEX = 12,
            DIMENSION4_INDEX = 13,
            DIMENSION5_INDEX = 14;

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    /**
     * 连接符
     */
    private static final String CONNECTOR = "@;@";
    /**
     * 默认 累加实例为1
     */
    private static final int DEFAULT_NUM = 1;
    /**
     * Written to isadjust on every inserted or overwritten result, alongside the single
     * adjustentry row those methods add.
     */
    private static final String ISADJUST_YES = "1";
    /**
     * Receives per-row error messages keyed by spreadsheet row number, plus progress counts:
     * incrByProgress(1, 0) is called for a queued row and incrByProgress(0, 1) for a rejected one,
     * and each stage takes care to count a row only once.
     */
    private ProgressHandler processHandler;
    /**
     * Existing stored results whose values checkRepeatData has overwritten; dataImport sends them
     * through update.
     */
    private DynamicObjectCollection accResultUpdateList;
    /**
     * New records built from rows with no stored match; dataImport sends them through save.
     */
    private DynamicObjectCollection accResultSaveList;

    public AccResultImportNewPlugin(ProgressHandler processHandler) {
        this.processHandler = processHandler;
        this.accResultUpdateList = new DynamicObjectCollection();
        this.accResultSaveList = new DynamicObjectCollection();
    }

    /**
     * Runs the stages in order, each consuming the previous stage's survivors; an empty result at
     * any of the first three stages ends the import with nothing written. Every row must carry the
     * EntryImportContext.EXCEL_ROW_NUMBER cell, which becomes the key under which errors are
     * reported, and appId scopes the permission checks done in checkData.
     */
    public void dataImport(List<Map<Integer, String>> dataRow, String appId) {
        logger.info("dataImport begin");
        /*
         * 第一步、必填校验
         */
        Set<String> fileNumberSet = new HashSet<>(dataRow.size());
        // fileNumberSet is filled here with salary file numbers from passing rows only, so
        // checkData queries just those files.
        Map<Integer, Map<Integer, String>> successRowMap = checkNullData(dataRow, fileNumberSet);
        if (successRowMap.size() == 0) {
            logger.info("all data checkNullData no pass");
            return;
        }
        /*
         * 第二步、完善数据校验
         */
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(16);
        // personIndexMap is filled by checkData with one employee/salary-file pair per global
        // person id and feeds the mutex step.
        Map<Integer, DynamicObject> successDataMap = checkData(successRowMap, fileNumberSet, personIndexMap, appId);
        if (successDataMap.size() == 0) {
            logger.info("all data checkData no pass");
            return;
        }
        /*
         * 第三步、校验计薪人员是否在计算|调整,需要验证是否存在 ，添加互斥
         */
        Set<Long> personIndexIdSet = new HashSet<>(16);
        // personIndexIdSet receives the person ids whose mutex was taken, so the finally block
        // below can release exactly those.
        successDataMap = checkPersonIsCalingOrAdjust(successDataMap, personIndexMap, personIndexIdSet);
        if (successDataMap.size() == 0) {
            logger.info("all data checkPersonIsCalingOrAdjust no pass");
            return;
        }
        /*
         * 第四步、与系统已存在的累加结果-重复数据校验
         */
        checkRepeatData(successDataMap);
        /*
         * 第五步、批量保存
         */
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
            // Each write is skipped when its queue is empty, for example when every surviving row
            // was rejected as a duplicate.
            if (accResultSaveList.size() > 0) {
                helper.save(accResultSaveList);
            }

            if (accResultUpdateList.size() > 0) {
                DynamicObject[] updateArr = new DynamicObject[accResultUpdateList.size()];
                helper.update(accResultUpdateList.toArray(updateArr));
            }
        } catch (Exception e) {
            logger.error("dataImport save error,", e);
            // Any failure marks the transaction for rollback and surfaces as a KDBizException
            // carrying the original message, after the finally block has closed the transaction
            // and released the mutex.
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            txHandle.close();
            //释放互斥
            if (personIndexIdSet.size() > 0) {
                AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
            }
        }

        logger.info("dataImport end");
    }

    /**
     * Takes the mutex for every person in personIndexMap and collects, per global person id, a
     * message for people who are already being calculated or adjusted. When no message comes back
     * the input map is returned unchanged. Otherwise every row of a flagged person is rejected, so
     * several rows for the same person fail together.
     */
    private Map<Integer, DynamicObject> checkPersonIsCalingOrAdjust(Map<Integer, DynamicObject> dataMap, Map<Long, Map<String, Long>> personIndexMap, Set<Long> personIndexIdSet) {
        Map<Integer, DynamicObject> successDataMap = new HashMap<>(dataMap.size());
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());
        // checkPersonHrIsCalingAndAddMutexData fills errorDataMap first; addSalaryCalMutexData is
        // then given the same map, and only the ids it returns are released later in dataImport.
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        personIndexIdSet.addAll(AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3"));
        if (errorDataMap.size() == 0) {
            return dataMap;
        }
        String msg;
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            // Rows are matched to messages through the globalperson id that checkAccData set on
            // each record.
            msg = errorDataMap.get(entry.getValue().getLong("globalperson"));
            if (SWCStringUtils.isNotEmpty(msg)) {
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
            } else {
                successDataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return successDataMap;
    }

    /**
     * 获取导入累加器Map，获取到重复的导入累加器数据
     *
     * @param dataMap 批次导入累加器Map
     * @return Map<String, List < DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getImportDataMap(Map<Integer, DynamicObject> dataMap, QFilter filter) {
        // Groups rows by employee, salary file, accumulator, sub-dimensions and re-accumulation
        // basis, so only rows sharing all of these count as an in-file duplicate. It also narrows
        // the caller's filter in place with IN conditions on the four id sets collected here.
        Map<String, List<DynamicObject>> importAccDataMap = new HashMap<>(dataMap.size());
        DynamicObject importAccData = null;
        List<DynamicObject> tempList = null;
        Set<Long> peronIndexIdSet = new HashSet<>(dataMap.size());
        Set<Long> accIdSet = new HashSet<>(dataMap.size());
        Set<Long> employeeIdSet = new HashSet<>(dataMap.size());
        Set<Long> fileIdSet = new HashSet<>(dataMap.size());
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            // 匹配重复累加器
            importAccData = entry.getValue();
            peronIndexIdSet.add(importAccData.getLong("globalperson"));
            accIdSet.add(importAccData.getLong("acc"));
            employeeIdSet.add(importAccData.getLong("employee"));
            fileIdSet.add(importAccData.getLong("salaryfile"));
            //key = 人员id@;@薪资档案id@;@累加器id@;@累加子维度1-5@;@重新累计依据
            String key = importAccData.getLong("employee") + CONNECTOR + importAccData.getLong("salaryfile") + CONNECTOR + importAccData.getLong("acc");
            key = joinDimensionKey(key, importAccData);
            tempList = importAccDataMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                importAccDataMap.put(key, tempList);
            }
            tempList.add(importAccData);
        }
        // The four IN lists form a cross product, so the query may return results for combinations
        // no row has; checkRepeatData discards those by matching full keys.
        filter.and(new QFilter("employee.id", "in", employeeIdSet));
        filter.and("globalperson", "in", peronIndexIdSet);
        filter.and("acc.id", "in", accIdSet);
        filter.and("salaryfile.id", "in", fileIdSet);
        return importAccDataMap;
    }


    /**
     * 与系统已存在的数据-重复数据校验
     *
     * @param dataMap 批次导入累加器Map
     */
    private void checkRepeatData(Map<Integer, DynamicObject> dataMap) {
        //获取导入累加器Map，获取到重复的导入累加器数据
        QFilter accResultFilter = new QFilter("1", "=", 1);
        // The base condition 1 = 1 only exists to be extended; getImportDataMap adds the id
        // conditions to this same object before getExistAccResultMap queries with it.
        Map<String, List<DynamicObject>> tempAccMap = getImportDataMap(dataMap, accResultFilter);
        //获取已存在的累加器数据 filter存在多人/多薪资档案/多累加器的情况
        Set<Long> existAccResultIdSet = new HashSet<>(16);
        // existAccResultIdSet collects every matched stored id so accumulation details can be
        // looked up in one call.
        Map<String, List<DynamicObject>> accResultDbMap = getExistAccResultMap(accResultFilter, existAccResultIdSet);
        //获取是否存在累计明细数据
        AccResultCheckService checkService = new AccResultCheckService();
        // A stored result id present as a key here has accumulation details, which blocks
        // overwriting it.
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(existAccResultIdSet);
        DynamicObject accResultObj = null;
        DynamicObject dbAccResult = null;
        List<DynamicObject> tempList = null;
        String mapKey;
        String msg;
        for (Map.Entry<Integer, DynamicObject> entry : dataMap.entrySet()) {
            accResultObj = entry.getValue();
            //效验是否重复。重现累计依据+累计子维度都一致才能合并为一组 key = 人员id@;@薪资档案id@;@累加器id@;@累加子维度1@;@累加子维度2@;@累加子维度3@;@累加子维度4@;@累加子维度5@;@重新累计依据  取多个key (不存在为空串)
            mapKey = accResultObj.getLong("employee") + CONNECTOR + accResultObj.getLong("salaryfile") + CONNECTOR + accResultObj.getLong("acc");
            // Extends the three-id key to the same nine-part form built in getExistAccResultMap,
            // so empty and missing parts compare equal; with only sub-dimension A set the key
            // becomes 11@;@22@;@33@;@A@;@@;@@;@@;@@;@.
            mapKey = joinDimensionKey(mapKey, accResultObj);
            //判断导入文档中是否存在重复数据 存在则提示失败
            tempList = tempAccMap.get(mapKey);
            // Every row in a duplicated group is rejected, not just the later ones; rows that
            // differ in sub-dimensions or re-accumulation basis are not duplicates at this step.
            if (tempList != null && tempList.size() > 1) {
                msg = String.format(Locale.ROOT, ResManager.loadKDString("当前人员和累加器在文件中存在%s条重复的数据，请重新检查再导入数据。", "AccResultImportNewPlugin_16", SWC_HSAS_FORMPLUGIN), tempList.size());
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // Stored results for the same three ids but different sub-dimensions or basis sit
            // under other keys and are left alone, so such a row is inserted as a new instance.
            tempList = accResultDbMap.get(mapKey);
            if (tempList == null || tempList.size() == 0) {//1、在累加结果表中没有重复数据 --直接写入
                setAccResultObjValue(accResultObj);
                accResultSaveList.add(accResultObj);
                processHandler.incrByProgress(1, 0);
            } else if (tempList.size() > 1) {//2、累加结果表中关于 累加人员、累加器、累加维度、累加子维度 有重复 --提示 失败
                msg = ResManager.loadKDString("当前人员和累加器在系统中已存在多个相同实例的数据，请重新检查再导入数据。", "AccResultImportNewPlugin_15", SWC_HSAS_FORMPLUGIN);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
            } else {//累加结果表中有重复数据
                // The import row's value is copied into the stored record, and the stored record
                // rather than the new row is queued for update, so it keeps its id, dates and
                // dimensions.
                dbAccResult = tempList.get(0);
                //验证是否有明细，有明细则不能进行覆盖更新 --提示 失败。
                if (accDetailMap.containsKey(dbAccResult.getLong("id"))) {
                    msg = ResManager.loadKDString("当前累加实例中已存在通过薪资核算生成的累加明细结果。无法更新初始化数据，请重新检查后再导入数据。", "AccResultImportNewPlugin_21", SWC_HSAS_FORMPLUGIN);
                    processHandler.putRowError(entry.getKey(), msg);
                    processHandler.incrByProgress(0, 1);
                } else {//没有明细 --覆盖更新
                    reSetAccResultPropValue(accResultObj, dbAccResult);
                    accResultUpdateList.add(dbAccResult);
                    processHandler.incrByProgress(1, 0);
                }
            }
        }
    }

    /**
     * 值重置
     */
    private void reSetAccResultPropValue(DynamicObject accResultObj, DynamicObject dbAccResult) {
        // Only resultvalue, the modifier fields and isadjust change on the stored record; its
        // accumulator, dimensions and dates stay as queried.
        dbAccResult.set("resultvalue", accResultObj.getBigDecimal("resultvalue"));
        dbAccResult.set("modifier", RequestContext.get().getCurrUserId());
        dbAccResult.set("modifytime", new Date());
        dbAccResult.set("isadjust", ISADJUST_YES);

        // Earlier adjustment rows are dropped so that after the update the record holds exactly
        // one adjustment row whose amount equals the new result value.
        DynamicObjectCollection entryList = dbAccResult.getDynamicObjectCollection("adjustentry");
        if (entryList.size() > 0) {
            entryList.clear();
        }
        DynamicObject entryObj = entryList.addNew();
        entryObj.set("seq", 1);
        entryObj.set("adjustamount", accResultObj.getBigDecimal("resultvalue"));
        entryObj.set("adjustdescript", ResManager.loadKDString("初始化", "AccResultImportNewPlugin_17", SWC_HSAS_FORMPLUGIN));
        entryObj.set("adjusttime", new Date());
        entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
    }

    /**
     * Completes a freshly built record for insert: instance number 1, creator and modifier set to
     * the current user with the current time, and one adjustment row with seq 1 whose amount
     * equals the imported result value.
     */
    private void setAccResultObjValue(DynamicObject accResultObj) {
        accResultObj.set("instancenum", 1);
        accResultObj.set("creator", RequestContext.get().getCurrUserId());
        accResultObj.set("createtime", new Date());
        accResultObj.set("modifier", RequestContext.get().getCurrUserId());
        accResultObj.set("modifytime", new Date());
        accResultObj.set("isadjust", ISADJUST_YES);
        DynamicObjectCollection entryList = accResultObj.getDynamicObjectCollection("adjustentry");
        if (entryList == null) {
            entryList = new DynamicObjectCollection();
        }
        DynamicObject entryObj = entryList.addNew();
        entryObj.set("adjustamount", accResultObj.getBigDecimal("resultvalue"));
        entryObj.set("adjustdescript", ResManager.loadKDString("初始化", "AccResultImportNewPlugin_17", SWC_HSAS_FORMPLUGIN));
        entryObj.set("adjusttime", new Date());
        entryObj.set("adjustperson", RequestContext.get().getCurrUserId());
        entryObj.set("seq", 1);
    }

    /**
     * Appends value after the connector and turns null or empty into an empty part, so both give
     * the same key; joinKey("k", null) and joinKey("k", "") both return k@;@.
     */
    private String joinKey(String key, String value) {
        if (SWCStringUtils.isNotEmpty(value)) {
            key = key + CONNECTOR + value;
        } else {
            key = key + CONNECTOR + "";
        }
        return key;
    }

    /** Appends the sub-dimensions 1 to 5 and the re-accumulation basis of the row with joinKey. */
    private String joinDimensionKey(String key, DynamicObject row) {
        key = joinKey(key, row.getString("dimension1"));
        key = joinKey(key, row.getString("dimension2"));
        key = joinKey(key, row.getString("dimension3"));
        key = joinKey(key, row.getString("dimension4"));
        key = joinKey(key, row.getString("dimension5"));
        return joinKey(key, row.getString("reaccdimension"));
    }

    /**
     * 与系统已存在的累加结果 重复数据校验
     *
     * @param accResultFilter     查询条件
     * @param existAccResultIdSet 系统中已存在的累加结果id
     */
    private Map<String, List<DynamicObject>> getExistAccResultMap(QFilter accResultFilter, Set<Long> existAccResultIdSet) {
        // Loads stored results matching the narrowed filter and groups them by the full nine-part
        // key. The adjustment entry fields are included so reSetAccResultPropValue can rewrite
        // them. A list longer than one under a key means the store already holds several matching
        // instances, which checkRepeatData reports as an error.
        logger.info("getExistAccResultMap begin");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        //查询字段包含累加子维度1-5及重新累加依据
        String fields = "id,employee.id,salaryfile.id,acc.id,startdate,enddate,resultvalue,instancenum,modifytime,modifier,isadjust,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime,adjustentry.adjustperson,adjustentry.seq,reaccdimension,dimension1,dimension2,dimension3,dimension4,dimension5";
        DynamicObject[] result = helper.query(fields, new QFilter[]{accResultFilter});
        List<DynamicObject> tempList = null;
        Map<String, List<DynamicObject>> accResultMap = new HashMap<>(result.length);
        for (DynamicObject obj : result) {
            existAccResultIdSet.add(obj.getLong("id"));
            //key = 人员id@;@薪资档案id@;@累加器id@;@累加子维度1@;@累加子维度2@;@累加子维度3@;@累加子维度4@;@累加子维度5@;@重新累计依据  取多个key (不存在为空串)
            String key = obj.getLong("employee.id") + CONNECTOR + obj.getLong("salaryfile.id") + CONNECTOR + obj.getLong("acc.id");
            key = joinDimensionKey(key, obj);
            tempList = accResultMap.get(key);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                accResultMap.put(key, tempList);
            }
            tempList.add(obj);
        }
        logger.info("getExistAccResultMap end");
        return accResultMap;
    }

    /**
     * Looks up accumulators, people, salary files and currencies once for the whole batch by their
     * numbers, then checks each row against them and builds an unsaved hsas_accresult object for
     * it. Failures that end a row early count one failure and continue. Failures from checkAccData
     * and checkResultValue only record messages, and the single failure count is added at the end
     * of the loop body. Only rows that pass everything are returned, keyed by spreadsheet row
     * number, and registered in personIndexMap.
     */
    private Map<Integer, DynamicObject> checkData(Map<Integer, Map<Integer, String>> dataRow, Set<String> fileNumberSet, Map<Long, Map<String, Long>> personIndexMap, String appId) {

        Map<Integer, DynamicObject> successRowMap = new HashMap<>(dataRow.size());

        Set<String> accNumberSet = new HashSet<>(dataRow.size());
        Set<String> empNumberSet = new HashSet<>(dataRow.size());
        Set<String> currencyNumberSet = new HashSet<>(dataRow.size());
        // Numbers are gathered from all rows, empty currency cells included, so each lookup runs
        // once per batch.
        for (Map<Integer, String> tempMap : dataRow.values()) {
            accNumberSet.add(tempMap.get(ACCNUMBER_INDEX));
            empNumberSet.add(tempMap.get(EMPNUMBER_INDEX));
            currencyNumberSet.add(tempMap.get(CURRENCY_INDEX));
        }
        AccResultPermService permService = new AccResultPermService(appId);

        Map<String, DynamicObject> existAccDataMap = permService.getAccDataMap(accNumberSet);
        Set<Long> hasPermsAccIdSet = permService.getHasPermsAccDataSet(existAccDataMap);
        //查询人员信息
        Set<Long> employeeIdSet = new HashSet<>(16);
        Map<String, List<DynamicObject>> personMap = permService.getEmployeeDataMap(empNumberSet, employeeIdSet);
        Set<Long> hasPermsEmployeeIdSet = permService.getHasPermsEmployeeDataSet(employeeIdSet);
        //查询薪资档案信息
        Map<String, DynamicObject> fileMap = permService.getSalaryFileData(fileNumberSet);
        Set<Long> hasPermsSalaryFileIdSet = permService.getHasPermsSalaryFileDataSet(fileMap);
        //查询币种信息
        Map<String, DynamicObject> currencyMap = getCurrencyData(currencyNumberSet);

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_accresult");
        Map<Integer, String> row = null;
        DynamicObject accResult = null;
        DynamicObject currency;
        int excelRow;
        String msg = null;
        long dataTypeId;
        boolean isCheckPass = true;
        DynamicObject accObj = null;

        for (Map.Entry<Integer, Map<Integer, String>> entry : dataRow.entrySet()) {
            row = entry.getValue();
            // A new object per row, discarded if the row fails.
            accResult = (DynamicObject) type.createInstance();
            isCheckPass = true;

            // Accumulators are matched by the number in the accumulator column; each of the next
            // checks ends the row on failure.
            accObj = existAccDataMap.get(row.get(ACCNUMBER_INDEX));
            if (accObj == null) {
                msg = ResManager.loadKDString("未找到累加器，请重新检查后再导入数据。", "AccResultImportNewPlugin_5", SWC_HSAS_FORMPLUGIN);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            String periodType = accObj.getString("periodtype");
            //排除按计薪期间类型的累加器
            if (SWCStringUtils.equals(periodType, "6")) {
                msg = ResManager.loadKDString("不允许对“累加频度”为“按薪资期间”的累加器进行“添加/更新”初始化数据。", "AccResultImportNewPlugin_22", SWC_HSAS_FORMPLUGIN);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }

            // 排除按全球员工累计的累加器
            String accdimension = accObj.getString("accdimension");
            if ("0".equals(accdimension)) {
                msg = ResManager.loadKDString("不允许对“累加维度”为“按全球员工累计”的累加器进行“添加/更新”初始化数据。", "AccResultImportNewPlugin_24", SWC_HSAS_FORMPLUGIN);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }

            if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                msg = ResManager.loadKDString("该累加器不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_19", SWC_HSAS_FORMPLUGIN);
                processHandler.putRowError(entry.getKey(), msg);
                processHandler.incrByProgress(0, 1);
                continue;
            }

            //累加维度-薪资档案
            isCheckPass = checkAccData(accObj, entry, processHandler, fileMap, accResult, hasPermsSalaryFileIdSet, personMap, hasPermsEmployeeIdSet) ? isCheckPass : false;

            // 赋值累加器
            accResult.set("acc", accObj.getLong("id"));
            // By here checkAccData has filled employee, salary file, dimensions and dates. Its
            // failure does not stop the row, so the currency and value are still checked and can
            // add their own messages.
            dataTypeId = accObj.getLong("datatype.id");
            excelRow = entry.getKey();
            currency = null;
            // Only accumulators of this data type carry a currency. An empty currency cell stores
            // id 1 and leaves currency null, which dealResultValueScale later rounds to four
            // places.
            if (1020L == dataTypeId) {
                // 如果累加类型为算薪项目金额
                if (SWCStringUtils.isNotEmpty(row.get(CURRENCY_INDEX))) {
                    currency = currencyMap.get(row.get(CURRENCY_INDEX));
                    // 当前账套是否存在币种
                    if (currency == null) {
                        msg = ResManager.loadKDString("该“币种”不存在，请重新检查后再导入数据。", "AccResultImportNewPlugin_23", SWC_HSAS_FORMPLUGIN);
                        processHandler.putRowError(entry.getKey(), msg);
                        processHandler.incrByProgress(0, 1);
                        // This continue skips the value check, so an unknown currency reports only
                        // its own message for the value step.
                        continue;
                    }
                    accResult.set("currency", currency.getLong("id"));
                } else {
                    accResult.set("currency", 1L);
                }
            }

            // 校验累加结果值
            isCheckPass = checkResultValue(isCheckPass, accResult, row, accObj, entry, currency);

            // Exactly one path counts the row: a failure is counted right here, and a success is
            // counted later in checkRepeatData.
            if (isCheckPass) {
                successRowMap.put(excelRow, accResult);
                putDataToPersonIndexMap(personIndexMap, accResult);
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }

        return successRowMap;
    }

    /**
     * Parses the value cell as a BigDecimal, then limits digits by splitting its plain text (no
     * exponent) on the decimal point:
     * at most 13 characters before it and 10 after. For example 12345.678 splits into 12345 and
     * 678 and passes, while a 14-character integer part fails. On success the value is rounded by
     * dealResultValueScale and stored. Any parse error is reported as a non-numeric value, and the
     * incoming isCheckPass is returned unchanged when the value is fine.
     */
    private boolean checkResultValue(boolean isCheckPass, DynamicObject accResult, Map<Integer, String> row, DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry, DynamicObject currency) {
        BigDecimal resultValue = null;
        try {
            resultValue = new BigDecimal(row.get(RESULTVALUE_INDEX));
            String[] resultValueArr = resultValue.toPlainString().split("\\.");
            if (resultValueArr.length == 2) {
                if (resultValueArr[0].length() > 13 || resultValueArr[1].length() > 10) {
                    String msg = ResManager.loadKDString("输入的数字超过了小数点前13位或小数点后10位，请重新检查数据。", "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    resultValue = dealResultValueScale(accObj, currency, resultValue);
                    accResult.set("resultvalue", resultValue);
                }
            } else {
                // Without exactly one point, the whole text, including any minus sign, must fit in
                // 13 characters.
                if (resultValue.toPlainString().length() > 13) {
                    // 无小数点时长度超过13位
                    String msg = ResManager.loadKDString("输入的数字超过了小数点前13位或小数点后10位，请重新检查数据。", "AccResultImportNewPlugin_12", SWC_HSAS_FORMPLUGIN);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    resultValue = dealResultValueScale(accObj, currency, resultValue);
                    accResult.set("resultvalue", resultValue);
                }
            }

        } catch (Exception e) {
            logger.error("parse resultValue error ", e);
            String msg = ResManager.loadKDString("请录入数值格式的“累加结果值”。", "AccResultImportNewPlugin_11", SWC_HSAS_FORMPLUGIN);

            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
        }
        return isCheckPass;
    }

    /**
     * Keys by global person id, so when several passing rows share a person, the last row's
     * employee and salary file win.
     */
    private void putDataToPersonIndexMap(Map<Long, Map<String, Long>> personIndexMap, DynamicObject accResult) {
        Map<String, Long> personMap = new HashMap<>(2);
        personMap.put("employee", accResult.getLong("employee"));
        personMap.put("salaryfile", accResult.getLong("salaryfile"));

        personIndexMap.put(accResult.getLong("globalperson"), personMap);
    }

    /**
     * 处理累加结果值精度问题
     */
    private BigDecimal dealResultValueScale(DynamicObject accObj, DynamicObject currency, BigDecimal resultValue) {
        // 修改结果值标准
        if (1020L == accObj.getLong("datatype.id")) {
            // 处理币种精度为空,使用默认值4
            if (currency == null) {
                // Amount accumulators round half up to the currency's amtprecision, or to 4 places
                // when no currency was resolved; 12.34567 with amtprecision 2 becomes 12.35. Other
                // accumulators use the accumulator's precision scale and the rounding mode derived
                // from its dataround setting.
                resultValue = resultValue.setScale(4, RoundingMode.HALF_UP);
            } else {
                resultValue = resultValue.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
            }
        } else {
            resultValue = resultValue.setScale(accObj.getInt("dataprecision.scale"), ItemDataUtils.getRoundingMode(accObj.getLong("dataround.id")));
        }
        return resultValue;
    }

    /**
     * Resolves the payroll person and, for salary-file accumulation, the salary file. It then
     * fills sub-dimensions, re-accumulation basis, employee, global person and dates on accResult.
     * It records every message it finds rather than stopping at the first, returns false if any
     * check failed, and leaves progress counting to checkData.
     */
    private boolean checkAccData(DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry, ProgressHandler processHandler, Map<String, DynamicObject> fileMap, DynamicObject accResult, Set<Long> hasPermsSalaryFileIdSet, Map<String, List<DynamicObject>> personMap, Set<Long> hasPermsEmployeeIdSet) {
        DynamicObjectCollection accEntry = accObj.getDynamicObjectCollection("accdimitementry");
        boolean isCheckPass = true;
        Map<Integer, String> row = entry.getValue();
        Map<Long, DynamicObject> employeeMap = null;
        DynamicObject person = null;
        // personMap holds a list per employee number because one number can match several payroll
        // person records.
        List<DynamicObject> tempPersonList = personMap.get(row.get(EMPNUMBER_INDEX));
        if (tempPersonList == null) {
            String msg = ResManager.loadKDString("未找到该计薪人员，请重新检查后再导入数据。", "AccResultImportNewPlugin_4", SWC_HSAS_FORMPLUGIN);
            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
            employeeMap = new HashMap<>(0);
        } else {
            // Keyed by record id so the salary file's employee can be matched against any of the
            // candidates, not just the first.
            employeeMap = tempPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
            person = tempPersonList.get(0); // 取第一条人员数据
        }
        String accDimension = accObj.getString("accdimension");
        // For salary-file accumulation the person is taken from the file instead of the first
        // candidate and must be one of the employee number's matches. For any other dimension,
        // salaryfile stays unset and the first candidate is used.
        if ("2".equals(accDimension)) {
            // 按薪资档案累计
            if (SWCStringUtils.isEmpty(row.get(FILENUMBER_INDEX))) {
                String msg = ResManager.loadKDString("累加器维度为薪资档案时，请填写“薪资档案编号”。", "AccResultImportNewPlugin_8", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                DynamicObject file = fileMap.get(row.get(FILENUMBER_INDEX));
                if (file == null) {
                    String msg = ResManager.loadKDString("薪资档案不存在，请重新检查后再导入数据。", "AccResultImportNewPlugin_6", SWC_HSAS_FORMPLUGIN);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    if (!hasPermsSalaryFileIdSet.contains(file.getLong("id"))) {
                        String msg = ResManager.loadKDString("该薪资档案不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_20", SWC_HSAS_FORMPLUGIN);
                        isCheckPass = false;
                        processHandler.putRowError(entry.getKey(), msg);
                    } else {
                        person = employeeMap.get(file.getLong("employee.id"));
                        if (person == null) {
                            String msg = ResManager.loadKDString("计薪人员与薪资档案不匹配，请调整。", "AccResultImportNewPlugin_14", SWC_HSAS_FORMPLUGIN);
                            isCheckPass = false;
                            processHandler.putRowError(entry.getKey(), msg);
                        }
                        accResult.set("salaryfile", file.getLong("id"));
                    }
                }
            }
        }

        // 校验累加子维度
        if ((accEntry != null) && !accEntry.isEmpty()) {
            boolean checkResult = setDimensionValue(accEntry, accResult, entry, processHandler);
            if (!checkResult) {
                isCheckPass = checkResult;
            }
        }
        // 重新累加依据
        if (accObj.getDynamicObject("reaccdimension") != null) {
            String reAccDimension = row.get(REACCDIMENSION_INDEX);
            if (SWCStringUtils.isNotEmpty(reAccDimension) && reAccDimension.length() > 255) {
                String msg = ResManager.loadKDString("“重新累加依据”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_25", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                accResult.set("reaccdimension", row.get(REACCDIMENSION_INDEX));
            }
        }
        // 设置人员信息
        if (person != null) {
            if (hasPermsEmployeeIdSet.contains(person.getLong("id"))) {
                accResult.set("employee", person.getLong("id"));
                accResult.set("globalperson", person.getLong("globalperson.id"));
            } else {
                String msg = ResManager.loadKDString("该计薪人员不在用户权限内，请检查权限后再导入数据。", "AccResultImportNewPlugin_18", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            }
        }
        // The start date is checked even when earlier checks failed, so its message is reported
        // alongside the others.
        isCheckPass = checkStartDate(accObj, entry, processHandler, accResult, isCheckPass);
        return isCheckPass;
    }

    /**
     * Walks the accumulator's sub-dimension entries in order and maps the n-th entry to the n-th
     * dimension column. An accumulator with two entries reads only dimension1 and dimension2, and
     * entries past the fifth are ignored. Values longer than 255 characters are still set but make
     * the method return false.
     */
    private boolean setDimensionValue(DynamicObjectCollection accEntry, DynamicObject accResult, Map.Entry<Integer, Map<Integer, String>> entry, ProgressHandler processHandler) {
        int index = 1;
        Map<Integer, String> row = entry.getValue();
        boolean checkResult = true;
        for (DynamicObject accEntryObj : accEntry) {
            if (index == 1) {
                String dimension1 = row.get(DIMENSION1_INDEX);
                if (SWCStringUtils.isNotEmpty(dimension1) && dimension1.length() > 255) {
                    String msg = ResManager.loadKDString("“累加子维度1”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_26", SWC_HSAS_FORMPLUGIN);
                    processHandler.putRowError(entry.getKey(), msg);
                    checkResult = false;
                }
                accResult.set("dimension1", dimension1);
            } else if (index == 2) {
                String dimension2 = row.get(DIMENSION2_INDEX);
                if (SWCStringUtils.isNotEmpty(dimension2) && dimension2.length() > 255) {
                    String msg = ResManager.loadKDString("“累加子维度2”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_27", SWC_HSAS_FORMPLUGIN);

                    processHandler.putRowError(entry.getKey(), msg);
                    checkResult = false;
                }
                accResult.set("dimension2", dimension2);
            } else if (index == 3) {
                String dimension3 = row.get(DIMENSION3_INDEX);
                if (SWCStringUtils.isNotEmpty(dimension3) && dimension3.length() > 255) {
                    String msg = ResManager.loadKDString("“累加子维度3”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_28", SWC_HSAS_FORMPLUGIN);
                    processHandler.putRowError(entry.getKey(), msg);
                    checkResult = false;
                }
                accResult.set("dimension3", dimension3);
            } else if (index == 4) {
                String dimension4 = row.get(DIMENSION4_INDEX);
                if (SWCStringUtils.isNotEmpty(dimension4) && dimension4.length() > 255) {
                    String msg = ResManager.loadKDString("“累加子维度4”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_29", SWC_HSAS_FORMPLUGIN);
                    processHandler.putRowError(entry.getKey(), msg);
                    checkResult = false;
                }
                accResult.set("dimension4", dimension4);
            } else if (index == 5) {
                String dimension5 = row.get(DIMENSION5_INDEX);
                if (SWCStringUtils.isNotEmpty(dimension5) && dimension5.length() > 255) {
                    String msg = ResManager.loadKDString("“累加子维度5”导入数据的最大长度只支持255个字符，请检查后重新导入数据。", "AccResultImportNewPlugin_30", SWC_HSAS_FORMPLUGIN);
                    processHandler.putRowError(entry.getKey(), msg);
                    checkResult = false;
                }
                accResult.set("dimension5", dimension5);
            }
            index++;
        }
        return checkResult;
    }

    /**
     * Parses the start date cell as yyyy-MM-dd and checks it against the accumulator's start
     * settings for its frequency. On success it stores startdate and the enddate derived by
     * getEndDateValue. A cell that does not parse returns false at once with a date-format
     * message, and a mismatch records a message and leaves both dates unset.
     */
    private boolean checkStartDate(DynamicObject accObj, Map.Entry<Integer, Map<Integer, String>> entry, ProgressHandler processHandler, DynamicObject accResult, boolean isCheckPass) {
        //校验累计开始日期--计算结束日期
        String startDateStr = entry.getValue().get(STARTDATE_INDEX);
        Date startDate = null;
        try {
            startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
        } catch (ParseException e) {
            logger.error("parse startDate error ", e);
            String msg = ResManager.loadKDString("请录入日期格式的“累加开始日期”。", "AccResultImportNewPlugin_9", SWC_HSAS_FORMPLUGIN);

            isCheckPass = false;
            processHandler.putRowError(entry.getKey(), msg);
            return isCheckPass;
        }

        String periodType = accObj.getString("periodtype");
        int startDay = accObj.getInt("startday");
        Calendar tempCal = Calendar.getInstance();
        // 去除时分秒
        tempCal.setTime(startDate);
        tempCal.set(Calendar.HOUR, 0);
        tempCal.set(Calendar.MINUTE, 0);
        tempCal.set(Calendar.SECOND, 0);
        tempCal.set(Calendar.MILLISECOND, 0);

        if ("4".equals(periodType)) {// 按累加周期
            if (!"2".equals(accObj.getString("startdatetype"))) {//  自定义
                // Unless startdatetype is 2, the row's date must equal the accumulator's fixed
                // startdate; both are formatted as yyyy-MM-dd, so time of day is ignored.
                Date accStartDate = accObj.getDate("startdate");
                if (!SWCStringUtils.equals(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
                    String msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。", "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN);
                    isCheckPass = false;
                    processHandler.putRowError(entry.getKey(), msg);
                } else {
                    accResult.set("startdate", tempCal.getTime());
                    accResult.set("enddate", getEndDateValue(startDate, periodType));
                }
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        } else if ("1".equals(periodType) || "5".equals(periodType) || "2".equals(periodType)) { // 按年/按半年/按季度 开始日期就要设置  开始日月
            tempCal.setTime(startDate);
            // startmonth is stored 1-based while Calendar.MONTH is 0-based, hence the minus one;
            // with startmonth 4 and startday 1, only a row dated the 1st of April passes.
            int startMonth = Integer.parseInt(accObj.getString("startmonth")) - 1;
            if ((tempCal.get(Calendar.MONTH) != startMonth) || (tempCal.get(Calendar.DAY_OF_MONTH) != startDay)) {
                String msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。", "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN);

                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        } else {// 其余频度只校验开始日
            tempCal.setTime(startDate);
            // Only the day of month must equal startday here, so startday 15 accepts the 15th of
            // any month.
            if (tempCal.get(Calendar.DAY_OF_MONTH) != startDay) {
                String msg = ResManager.loadKDString("“累加开始日期”请与累加器的“开始月/开始日/开始日期”保持一致。", "AccResultImportNewPlugin_10", SWC_HSAS_FORMPLUGIN);

                isCheckPass = false;
                processHandler.putRowError(entry.getKey(), msg);
            } else {
                accResult.set("startdate", tempCal.getTime());
                accResult.set("enddate", getEndDateValue(tempCal.getTime(), periodType));
            }
        }
        return isCheckPass;
    }

    /**
     * 获取累加结束日期
     *
     * @param startDate  开始时间
     * @param periodType 累计频度
     * @return 结束日期
     */
    private Date getEndDateValue(Date startDate, String periodType) {
        // For the year, half-year, quarter and month codes, the end is the start plus one period
        // minus one day at 23:59:59.000. A monthly period starting on the 1st ends on the last day
        // of that month, and a half-year starting on the 16th ends on the 15th six months later.
        // Every other code, including cycle code 4, gets the fixed far-future end set below.
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        if ("1".equals(periodType)) {
            startCal.add(Calendar.YEAR, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            startCal.set(Calendar.MILLISECOND, 0);
        } else if ("5".equals(periodType)) {
            startCal.add(Calendar.MONTH, 6);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            startCal.set(Calendar.MILLISECOND, 0);
        } else if ("2".equals(periodType)) {
            startCal.add(Calendar.MONTH, 3);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            startCal.set(Calendar.MILLISECOND, 0);
        } else if ("3".equals(periodType)) {// 按月
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DAY_OF_YEAR, -1);
            startCal.set(Calendar.HOUR_OF_DAY, 23);
            startCal.set(Calendar.MINUTE, 59);
            startCal.set(Calendar.SECOND, 59);
            startCal.set(Calendar.MILLISECOND, 0);
        } else {// 其余频度设置结束日期为2199-12-31 23:59:59
            // Calendar months are 0-based, so 11 is December.
            startCal.set(2199, 11, 31, 23, 59, 59);
            startCal.set(Calendar.MILLISECOND, 0);
        }
        return startCal.getTime();
    }

    /**
     * 查询币种信息
     *
     * @param currencyNumberSet 币种编号集合
     */
    private Map<String, DynamicObject> getCurrencyData(Set<String> currencyNumberSet) {
        // Looks up only enabled currencies with status C among the numbers in the file. When two
        // records share a number, the first returned is kept, and a number with no such record is
        // reported by checkData as a missing currency.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bd_currency");
        String fields = "id,number,amtprecision";
        QFilter filter = new QFilter("number", "in", currencyNumberSet);
        // 只取启用且状态为C的币种
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        return result.stream().collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj, (key1, key2) -> key1));
    }

    /**
     * 第一步、必填校验
     */
    private Map<Integer, Map<Integer, String>> checkNullData(List<Map<Integer, String>> dataRow, Set<String> fileNumberSet) {
        // Checks the four cells every row needs (employee number, accumulator number, start date
        // and result value) and reports each missing one separately, so a row can get up to four
        // messages but only one failure count. Rows are keyed by their spreadsheet row number, and
        // later stages report errors against that key.
        Map<Integer, Map<Integer, String>> successRowMap = new HashMap<Integer, Map<Integer, String>>(16);
        Map<Integer, String> row = null;
        String msg;
        boolean isCheckPass = true;
        int index, size, excelRow;
        for (index = 0, size = dataRow.size(); index < size; index++) {
            row = dataRow.get(index);
            // Every row must carry its spreadsheet row number as text; a missing or non-numeric
            // value makes Integer.parseInt throw NumberFormatException, which ends the whole
            // import.
            excelRow = Integer.parseInt(row.get(EntryImportContext.EXCEL_ROW_NUMBER));

            isCheckPass = true;
            // 工号 null
            if (SWCStringUtils.isEmpty(row.get(EMPNUMBER_INDEX))) {
                msg = ResManager.loadKDString("工号必填，请重新检查后再导入数据。", "AccResultImportNewPlugin_0", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            //累加器编号
            if (SWCStringUtils.isEmpty(row.get(ACCNUMBER_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加器编码”。", "AccResultImportNewPlugin_1", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            //累加开始日期
            if (SWCStringUtils.isEmpty(row.get(STARTDATE_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加开始日期”。", "AccResultImportNewPlugin_2", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }
            //结果值 null
            if (SWCStringUtils.isEmpty(row.get(RESULTVALUE_INDEX))) {
                msg = ResManager.loadKDString("请填写“累加结果值”。", "AccResultImportNewPlugin_3", SWC_HSAS_FORMPLUGIN);
                isCheckPass = false;
                processHandler.putRowError(excelRow, msg);
            }

            if (isCheckPass) {
                successRowMap.put(excelRow, row);
                // The salary file number is optional here because only salary-file accumulators
                // require it, which checkAccData enforces.
                if (SWCStringUtils.isNotEmpty(row.get(FILENUMBER_INDEX))) {
                    fileNumberSet.add(row.get(FILENUMBER_INDEX));
                }
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowMap;
    }

}
