/*
 * Imports adjustment rows for accumulator results, where each row is a map from spreadsheet column
 * index to cell text, and applies them to the stored results. dataImport runs the checks in a
 * fixed chain: required-field and type checks, then lookup and permission checks, then mutex
 * registration, then matching against existing results and a precision check. Each stage passes on
 * only the rows that survived it and reports every failure against its Excel row through the
 * ProgressHandler. The lookup maps and the mutex id set are instance state filled during the
 * chain, and the registered mutex records are released in dataImport's finally block.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultPermService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.imports.EntryImportContext;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

/**
 * Description: 累加结果-导入调整数据
 */
public class AccResultImportAdjustDataPlugin {

    /** 定义一个Log对象 */
    private static Log log = LogFactory.getLog(AccResultImportAdjustDataPlugin.class);

    /** 员工编号 这一列的下标**/
    private static final int EMPNUMBER_INDEX = 0;
    /** 拼接连接符 */
    private static final String CONNECTOR = "@;@";

    /**
     * Column index of the salary file number. Other columns are read by literal index: 10 to 14
     * and 17 are the dimension values, 15 is the adjustment value and 16 is the reason.
     */
    private static final int SALARYFILENUMBER_INDEX = 1;

    /**
     * Column index of the accumulator code. It is the lookup key for accInfoDataMap and the third
     * part of the composite result key.
     */
    private static final int ACCNUMBER_INDEX = 3;

    /**
     * Column index of the accumulation instance number. It must parse as an Integer and is the
     * fourth part of the composite result key.
     */
    private static final int INSTANCE_INDEX = 5;

    /** 结果处理器 */
    private ProgressHandler processHandler;
    /** 缓存key=累加器编码，value=累加器数据 */
    private Map<String, DynamicObject> accInfoDataMap;
    /** 薪资档案信息 */
    private Map<String, DynamicObject> salaryFileMap;
    /** 员工信息 */
    private Map<String, List<DynamicObject>> employeeInfoMap;
    /** 当前导入人员加入到薪酬互斥表的id列表**/
    private Set<Long> personIndexIdSet;

    /**
     * All caches start empty and are filled only by dealExcelDataAndGetInfo through putAll.
     * Nothing in this class clears them, so their entries stay for the lifetime of the instance.
     */
    public AccResultImportAdjustDataPlugin(ProgressHandler processHandler) {
        this.processHandler = processHandler;
        this.accInfoDataMap = new HashMap<>(16);
        this.salaryFileMap = new HashMap<>(16);
        this.employeeInfoMap = new HashMap<>(16);
        this.personIndexIdSet = new HashSet<>(16);
    }

    /**
     * 导入累加结果调整数据
     * 
     * @param dataRow
     *            导入的数据
     * @param appId
     *            appId
     */
    public void dataImport(List<Map<Integer, String>> dataRow, String appId) {
        log.info("AccResultImportAdjustDataPlugin.dataImport start");
        // Receives the merged, adjusted result objects produced by checkImportData. If every row
        // fails, it stays empty and nothing is written.
        List<DynamicObject> dataList = new ArrayList<>(10);
        // Any exception from validation or writing is logged and rethrown as a KDBizException that
        // carries the original message. The finally block still runs, so persons registered in the
        // mutex table are released on both success and failure.
        try {
            // 数据校验并返回校验通过的数据
            checkImportData(dataRow, dataList, appId);
            // 批量保存数据
            batchWriteImportData(dataList);
        } catch (Exception ex) {
            log.error("dataImport error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            //释放薪酬互斥表的记录
            if (personIndexIdSet.size() > 0) {
                // Releases only the ids this instance registered in checkPersonIsCalingOrAdjust,
                // passing the same "3" argument that was used when they were added.
                AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
            }
        }
        log.info("AccResultImportAdjustDataPlugin.dataImport end");
    }

    // 数据校验并返回校验通过的数据
    private void checkImportData(List<Map<Integer, String>> dataRow, List<DynamicObject> dataList, String appId) {
        // 必填数据非空校验
        List<Map<Integer, String>> successRowList = nullDataAndDataTypeCheck(dataRow);
        // Each early return leaves dataList empty, so batchWriteImportData returns without opening
        // a transaction.
        if (successRowList.size() == 0) {
            log.info("all data nullDataAndDataTypeCheck no pass");
            return;
        }
        // Keyed by global person id. Each value holds an "employee" id and a "salaryfile" id,
        // where 0 means no salary file was given. checkDataExist fills it, and the mutex checks
        // read it.
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(16);
        // An always-true base condition. checkDataExist narrows it with and() without reassigning
        // the result, and the same object is later passed to getAccResultMap, so the in-list
        // conditions must be added before that query runs.
        QFilter accResultFilter = new QFilter("1", "=", 1);
        successRowList = checkDataExist(successRowList, personIndexMap, accResultFilter, appId);
        if (successRowList.size() == 0) {
            log.info("all data checkDataExistAndReletion no pass");
            return;
        }
        // 检查人员是否正在计算或调整，并将人员登记到薪酬互斥表
        successRowList = checkPersonIsCalingOrAdjust(successRowList, personIndexMap);
        if (successRowList.size() == 0) {
            log.info("all data checkPersonIsCalingOrAdjust no pass");
            return;
        }
        // The final stage: matches surviving rows against stored results, checks precision and
        // applies the adjustments into dataList.
        checkDBExistAndCurrencyPrecission(successRowList, dataList, accResultFilter);
    }

    /**
     * 检查人员是否正在计算或调整
     */
    private List<Map<Integer, String>> checkPersonIsCalingOrAdjust(List<Map<Integer, String>> dataRowList,
            Map<Long, Map<String, Long>> personIndexMap) {
        List<Map<Integer, String>> successRowList = new ArrayList<>(dataRowList.size());
        // 错误数据map：key=人员ID，value 错误信息
        Map<Long, String> errorDataMap = new HashMap<>(personIndexMap.size());
        // Fills errorDataMap with a message for each global person id that is already being
        // calculated or adjusted.
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        //登记到薪酬互斥表
        personIndexIdSet.addAll(AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3"));
        // If no person was rejected, the input list is returned unchanged. Ids that were
        // registered have already been added to personIndexIdSet, so the finally block in
        // dataImport can release them.
        if (errorDataMap.size() == 0) {
            return dataRowList;
        }
        List<DynamicObject> tempList = null;
        for (Map<Integer, String> tempMap : dataRowList) {
            String empNumber = tempMap.get(EMPNUMBER_INDEX);
            // Only the first employee found for the number is used, the same choice checkDataExist
            // makes when building personIndexMap. Its global person id is therefore the key the
            // error map uses.
            tempList = employeeInfoMap.get(empNumber);
            if (SWCListUtils.isEmpty(tempList)) {
                continue;
            }
            Integer excelRow = Integer.valueOf(tempMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            DynamicObject employee = tempList.get(0);
            String msg = errorDataMap.get(employee.getLong("globalperson.id"));
            if (SWCStringUtils.isNotEmpty(msg)) {
                processHandler.putRowError(excelRow, msg);
                // As used in this class, the first argument counts rows that passed and the second
                // counts rows that failed. A rejected row adds one to the failure count.
                processHandler.incrByProgress(0, 1);
                continue;
            }
            successRowList.add(tempMap);
        }
        return successRowList;
    }

    /**
     * 必填字段非空校验及数据类型校验
     */
    private List<Map<Integer, String>> nullDataAndDataTypeCheck(List<Map<Integer, String>> dataRowList) {
        // Every field is checked even after one fails, so a row can receive several error messages
        // but is counted as failed only once.
        List<Map<Integer, String>> successRowList = new ArrayList<>(dataRowList.size());
        // 接受数据的map
        Map<Integer, String> dataMap = null;
        int size = dataRowList.size();
        boolean isCheckPass = true;
        for (int i = 0; i < size; i++) {
            isCheckPass = true;
            dataMap = dataRowList.get(i);
            Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            String employeePersonNumber = dataMap.get(EMPNUMBER_INDEX);
            if (SWCStringUtils.isEmpty(employeePersonNumber)) {
                String msg = ResManager.loadKDString("必填字段“工号”未填写，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_0", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            String accNumber = dataMap.get(ACCNUMBER_INDEX);
            if (SWCStringUtils.isEmpty(accNumber)) {
                String msg = ResManager.loadKDString("必填字段“累加器编码”未填写，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_1", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            String instanceNum = dataMap.get(INSTANCE_INDEX);
            if (SWCStringUtils.isEmpty(instanceNum)) {
                String msg = ResManager.loadKDString("必填字段“累加实例号”未填写，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_2", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                try {
                    // This checks the format only and discards the parsed value. For example, "3"
                    // passes, while "3.0" or "abc" throw and are reported. checkDataExist relies
                    // on this when it parses the value again.
                    Integer.valueOf(instanceNum);
                } catch (Exception e) {
                    String msg = ResManager.loadKDString("请填写整数类型的累加实例号。",
                            "AccResultImportAdjustDataPlugin_3", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            // 调整值不能为空
            String accAmount = dataMap.get(15);
            // Column 15 is the adjustment value. new BigDecimal accepts forms such as "12.50" or
            // "-3" and rejects "12,50", so setAccResultPropValAndReturn can later parse it without
            // failing.
            if (SWCStringUtils.isEmpty(accAmount)) {
                String msg = ResManager.loadKDString("必填字段“调整值”未填写，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_4", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                try {
                    // 校验调整值是否为数值
                    new BigDecimal(accAmount);
                } catch (Exception e) {
                    String msg = ResManager.loadKDString("“调整值”的数据类型与设置的不匹配，请检查后重新导入数据。",
                            "AccResultImportAdjustDataPlugin_5", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            // Column 16 is the reason. Its length is measured with String.length, so the 128 limit
            // counts UTF-16 units.
            String accReason = dataMap.get(16);
            if (SWCStringUtils.isEmpty(accReason)) {
                String msg = ResManager.loadKDString("必填字段“调整原因”未填写，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_6", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else if (accReason.length() > 128) {
                String msg = ResManager.loadKDString("“调整原因”导入数据的最大长度只支持128个字符，请检查后重新导入数据。",
                        "AccResultImportAdjustDataPlugin_7", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            }
            // Only rows with no failed check go on to the next stage. Failed rows are counted
            // here, because later stages never see them.
            if (isCheckPass) {
                successRowList.add(dataMap);
            } else {
                // 处理数据不通过
                processHandler.incrByProgress(0, 1);
            }
        }
        return successRowList;
    }

    /**
     * 查询累加结果表符合的数据
     * 
     * @param accResultFilter
     *            查询条件
     * @return map key=员工@;@薪资档案@;@累加器@;@累加实例号@;@各累加维度, value 单条累加结果数据
     */
    private Map<String, DynamicObject> getAccResultMap(QFilter accResultFilter) {
        // Builds the lookup that checkDBExistAndCurrencyPrecission uses to find the result each
        // row adjusts. The key order and separator must match the key built from the row there, or
        // no row will match.
        log.info("getAccResultMap start");
        Map<String, DynamicObject> accResultMap = new HashMap<>(16);
        AccResultDetailHelper helper = new AccResultDetailHelper();
        DynamicObject[] accResultArray = helper.getAccResultInfo(accResultFilter);
        if (accResultArray == null || accResultArray.length == 0) {
            return accResultMap;
        }
        String mapKey = null;
        for (DynamicObject obj : accResultArray) {
            // Example key for a result with no dimensions:
            // "E001@;@SF01@;@A01@;@1@;@@;@@;@@;@@;@@;@". Empty dimensions become "", so they line
            // up with empty cells.
            mapKey = obj.getString("employee.empnumber") + CONNECTOR + obj.getString("salaryfile.number") + CONNECTOR
                    + obj.getString("acc.number") + CONNECTOR + obj.getInt("instancenum") + CONNECTOR
                    + dealDimensionData(obj.getString("dimension1")) + CONNECTOR
                    + dealDimensionData(obj.getString("dimension2")) + CONNECTOR
                    + dealDimensionData(obj.getString("dimension3")) + CONNECTOR
                    + dealDimensionData(obj.getString("dimension4")) + CONNECTOR
                    + dealDimensionData(obj.getString("dimension5")) + CONNECTOR
                    + dealDimensionData(obj.getString("reaccdimension"));
            // If two stored results produce the same key, the later one in the array replaces the
            // earlier one.
            accResultMap.put(mapKey, obj);
        }
        log.info("getAccResultMap end");
        return accResultMap;
    }

    /**
     * 处理map的key中空值
     */
    private String dealDimensionData(String value) {
        // Null and empty values both become "" whenever SWCStringUtils.isEmpty holds. This makes a
        // null database dimension and a blank cell produce the same key segment.
        if (SWCStringUtils.isEmpty(value)) {
            return "";
        }
        return value;
    }

    /**
     * 校验累加结果是否存在，以及金额精度是否超过累加结果的精度
     * 
     * @param dataRowList
     *            有效数据
     * @param dataList
     *            校验通过的数据
     * @param accResultFilter
     *            累加结果查询条件
     */
    private void checkDBExistAndCurrencyPrecission(List<Map<Integer, String>> dataRowList,
            List<DynamicObject> dataList, QFilter accResultFilter) {
        // Keyed by the same composite key, so several spreadsheet rows that target one stored
        // result accumulate into a single object.
        Map<String, DynamicObject> successDataMap = new HashMap<>(dataRowList.size());
        // 查询累加结果数据
        Map<String, DynamicObject> accResultMap = getAccResultMap(accResultFilter);
        String mapKey = null;
        DynamicObject accResult = null;
        for (Map<Integer, String> rowMap : dataRowList) {
            // Columns 10 to 14 line up with dimension1 to dimension5, and column 17 lines up with
            // reaccdimension. The order must mirror getAccResultMap.
            mapKey = rowMap.get(EMPNUMBER_INDEX) + CONNECTOR + rowMap.get(SALARYFILENUMBER_INDEX) + CONNECTOR
                    + rowMap.get(ACCNUMBER_INDEX) + CONNECTOR + rowMap.get(INSTANCE_INDEX) + CONNECTOR
                    + dealDimensionData(rowMap.get(10)) + CONNECTOR + dealDimensionData(rowMap.get(11)) + CONNECTOR
                    + dealDimensionData(rowMap.get(12)) + CONNECTOR + dealDimensionData(rowMap.get(13)) + CONNECTOR
                    + dealDimensionData(rowMap.get(14)) + CONNECTOR + dealDimensionData(rowMap.get(17));
            // A row with no match is rejected even if its person, file and accumulator all passed
            // earlier. The in-list filter can fetch unrelated combinations, so only this exact key
            // decides.
            accResult = accResultMap.get(mapKey);
            Integer excelRow = Integer.valueOf(rowMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            if (accResult == null) {
                String failMsg = ResManager.loadKDString("与累加结果表关键字不匹配，请重新检查再导入数据。",
                        "AccResultImportAdjustDataPlugin_8", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, failMsg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 判断小数点后数据是否超过允许的最大精度
            String adjustValStr = rowMap.get(15);
            // Example: "12.345" gives 3 decimals. Against a scale of 2 it is rejected, while
            // "12.34" or "12" are accepted.
            int accurencyLen = getAccurencyLength(adjustValStr);
            DynamicObject queryAccObj = accResult.getDynamicObject("acc");
            DynamicObject queryCurrencyObj = accResult.getDynamicObject("currency");
            // 获取累加器精度
            int scale = getDecimalScale(queryCurrencyObj, queryAccObj);
            if (accurencyLen > scale) {
                String failMsg = ResManager.loadKDString("“调整值”导入数据的数据精度超过累加结果的数据精度，请检查后重新导入数据。",
                        "AccResultImportAdjustDataPlugin_10", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, failMsg);
                processHandler.incrByProgress(0, 1);
                continue;
            }
            // 累计处理的验证通过的数据
            DynamicObject tempObj = successDataMap.get(mapKey);
            if (tempObj == null) {
                tempObj = setAccResultPropValAndReturn(accResult, rowMap);
            } else {
                tempObj = setAccResultPropValAndReturn(tempObj, rowMap);
            }
            successDataMap.put(mapKey, tempObj);
            // Success is counted once per row, even when rows merge into one object.
            processHandler.incrByProgress(1, 0);
        }
        // dataList ends with one object per distinct result, not one per row.
        dataList.addAll(successDataMap.values());
    }

    /**
     * 设置累加结果调整的属性值
     * 
     * @param obj
     *            累加结果数据
     * @param rowMap
     *            待设置的数据
     * @return 更新后的累加结果数据
     */
    private DynamicObject setAccResultPropValAndReturn(DynamicObject obj, Map<Integer, String> rowMap) {
        // Column 15 already parsed as a BigDecimal in nullDataAndDataTypeCheck, so parsing the
        // same string here does not throw for rows that reach this point.
        BigDecimal adjustValue = new BigDecimal(rowMap.get(15));
        // 调整记录
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("adjustentry");
        // Each call appends a new adjustment entry, so merged rows keep one history line each. The
        // entry records the amount, the reason from column 16, the current time and the current
        // user id.
        DynamicObject entry = entryList.addNew();
        entry.set("adjustamount", adjustValue);
        entry.set("adjustdescript", rowMap.get(16));
        entry.set("adjusttime", new Date());
        entry.set("adjustperson", RequestContext.get().getCurrUserId());
        // 已调整
        obj.set("isadjust", "1");
        // 计算累计结果
        BigDecimal resultValue = obj.getBigDecimal("resultvalue");
        // A missing stored value is treated as zero, so the first adjustment simply becomes the
        // result.
        if (resultValue == null) {
            resultValue = BigDecimal.ZERO;
        }
        // The total changes only in memory. It is persisted by batchWriteImportData together with
        // the new entries.
        resultValue = resultValue.add(adjustValue);
        obj.set("resultvalue", resultValue);
        return obj;
    }

    /**
     * 计算小数点后的位数
     */
    private int getAccurencyLength(String str) {
        // Uses the scale of the parsed value. For example, "12.345" returns 3, and "12" or "12."
        // return 0. Exponent forms count too, so "1E-5" returns 5, and a negative scale returns 0.
        return Math.max(0, new BigDecimal(str).scale());
    }

    /**
     * 校验数据是否存在--主要是校验人员，薪资档案，累加器是否存在及是否有权限，并组装累加结果查询条件
     */
    private List<Map<Integer, String>> checkDataExist(List<Map<Integer, String>> dataRowList,
            Map<Long, Map<String, Long>> personIndexMap, QFilter accResultFilter, String appId) {
        // 检验数据是否存在的集合
        List<Map<Integer, String>> successRowList = new ArrayList<>(dataRowList.size());
        // 获取有权限的累加器ID
        Set<Long> hasPermsAccIdSet = new HashSet<>(dataRowList.size());
        // 获取有权限的员工ID
        Set<Long> hasPermsEmployeeIdSet = new HashSet<>(dataRowList.size());
        // 获取有权限的薪资档案ID
        Set<Long> hasPermsSalaryFileIdSet = new HashSet<>(dataRowList.size());
        // Fills accInfoDataMap, employeeInfoMap and salaryFileMap and the three permission id sets
        // before the row loop, because every lookup below reads them.
        dealExcelDataAndGetInfo(dataRowList, hasPermsAccIdSet, hasPermsEmployeeIdSet, hasPermsSalaryFileIdSet, appId);
        Set<Long> accIdSet = new HashSet<>(dataRowList.size());
        Set<Long> employeeIdSet = new HashSet<>(dataRowList.size());
        Set<Long> salaryFileIdSet = new HashSet<>(dataRowList.size());
        // 默认加一个为0的薪资档案ID，用于查询未填写薪资档案的累加结果
        salaryFileIdSet.add(0L);
        Set<Integer> instanceNumSet = new HashSet<>(dataRowList.size());
        int size = dataRowList.size();
        List<DynamicObject> tempPersonList = null;
        DynamicObject personObj = null;
        DynamicObject salaryFileObj = null;
        boolean isCheckPass = true;
        for (int index = 0; index < size; index++) {
            isCheckPass = true;
            Map<Integer, String> dataMap = dataRowList.get(index);
            Integer excelRow = Integer.valueOf(dataMap.get(EntryImportContext.EXCEL_ROW_NUMBER));
            personObj = null;
            tempPersonList = employeeInfoMap.get(dataMap.get(EMPNUMBER_INDEX));
            // A missing number is reported, but the salary file and accumulator checks still run,
            // so all problems in the row are reported together.
            if (tempPersonList == null) {
                String msg = ResManager.loadKDString("未找到该计薪人员，请重新检查后再导入数据。",
                        "AccResultImportAdjustDataPlugin_11", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                personObj = tempPersonList.get(0);
                // Permission is checked against the employee id, while personIndexMap is keyed by
                // the global person id.
                if (!hasPermsEmployeeIdSet.contains(personObj.getLong("id"))) {
                    String msg = ResManager.loadKDString("该计薪人员不在用户权限内，请检查权限后再导入数据。",
                            "AccResultImportAdjustDataPlugin_12", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            String salaryfileNumber = dataMap.get(SALARYFILENUMBER_INDEX);
            salaryFileObj = null;
            // The salary file is optional. A blank cell skips both checks and later records salary
            // file id 0, which matches the 0 that is pre-added to salaryFileIdSet.
            if (SWCStringUtils.isNotEmpty(salaryfileNumber)) {
                salaryFileObj = salaryFileMap.get(salaryfileNumber);
                if (salaryFileObj == null) {
                    String msg = ResManager.loadKDString("薪资档案不存在，请重新检查后再导入数据。",
                            "AccResultImportAdjustDataPlugin_13", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                } else if (!hasPermsSalaryFileIdSet.contains(salaryFileObj.getLong("id"))) {
                    String msg = ResManager.loadKDString("该薪资档案不在用户权限内，请检查权限后再导入数据。",
                            "AccResultImportAdjustDataPlugin_14", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            DynamicObject accObj = accInfoDataMap.get(dataMap.get(ACCNUMBER_INDEX));
            if (accObj == null) {
                String msg = ResManager.loadKDString("未找到累加器，请重新检查后再导入数据。",
                        "AccResultImportAdjustDataPlugin_15", "swc-hsas-formplugin", new Object[0]);
                processHandler.putRowError(excelRow, msg);
                isCheckPass = false;
            } else {
                String accdimension = accObj.getString("accdimension");
                // Accumulators whose accdimension is "0" are rejected before the permission check,
                // so such a row gets only this message for its accumulator.
                if ("0".equals(accdimension)) {
                    String msg = ResManager.loadKDString("不允许对“累加维度”为“按全球员工累计”的累加器进行添加调整数据。",
                            "AccResultImportAdjustDataPlugin_17", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                } else if (!hasPermsAccIdSet.contains(accObj.getLong("id"))) {
                    String msg = ResManager.loadKDString("该累加器不在用户权限内，请检查权限后再导入数据。",
                            "AccResultImportAdjustDataPlugin_16", "swc-hsas-formplugin", new Object[0]);
                    processHandler.putRowError(excelRow, msg);
                    isCheckPass = false;
                }
            }
            // accObj and personObj cannot be null here, because a null for either sets isCheckPass
            // to false.
            if (isCheckPass) {
                successRowList.add(dataMap);
                accIdSet.add(accObj.getLong("id"));
                // Index 5 is INSTANCE_INDEX, and its Integer format was already checked.
                instanceNumSet.add(Integer.valueOf(dataMap.get(5)));
                Map<String, Long> tempPersonMap = new HashMap<>(2);
                if (null != salaryFileObj) {
                    salaryFileIdSet.add(salaryFileObj.getLong("id"));
                    tempPersonMap.put("salaryfile", salaryFileObj.getLong("id"));
                } else {
                    tempPersonMap.put("salaryfile", 0L);
                }
                if (null != personObj) {
                    employeeIdSet.add(personObj.getLong("id"));
                    tempPersonMap.put("employee", personObj.getLong("id"));
                    // Two rows for the same global person share a key, so the later row's employee
                    // and salary file ids replace the earlier ones.
                    personIndexMap.put(personObj.getLong("globalperson.id"), tempPersonMap);
                }
            } else {
                processHandler.incrByProgress(0, 1);
            }
        }
        // Each condition is an independent in-list, so the query can return combinations that no
        // single row asked for. Exact matching is left to the composite key.
        accResultFilter.and(new QFilter("globalperson", "in", personIndexMap.keySet()));
        accResultFilter.and(new QFilter("acc.id", "in", accIdSet));
        accResultFilter.and(new QFilter("employee.id", "in", employeeIdSet));
        accResultFilter.and(new QFilter("salaryfile.id", "in", salaryFileIdSet));
        accResultFilter.and(new QFilter("instancenum", "in", instanceNumSet));
        return successRowList;
    }

    /**
     * 处理导入的excel数据信息，获取累加器、员工、薪资档案的有权限的信息
     * 
     * @param dataRowList
     *            导入数据
     * @param hasPermsAccIdSet
     *            有权限的累加器ID
     * @param hasPermsEmployeeIdSet
     *            有权限的员工ID
     * @param hasPermsSalaryFileIdSet
     *            有权限的薪资档案ID
     */
    private void dealExcelDataAndGetInfo(List<Map<Integer, String>> dataRowList, Set<Long> hasPermsAccIdSet,
            Set<Long> hasPermsEmployeeIdSet, Set<Long> hasPermsSalaryFileIdSet, String appId) {
        // 记录导入的累加器编码
        Set<String> accNumberSet = new HashSet<>(dataRowList.size());
        // 记录导入的员工工号
        Set<String> empNumberSet = new HashSet<>(dataRowList.size());
        // 记录导入的薪资档案编码
        Set<String> fileNumberSet = new HashSet<>(dataRowList.size());
        // Sets remove duplicate numbers, so each distinct code, employee number and file number is
        // looked up once.
        for (Map<Integer, String> tempMap : dataRowList) {
            accNumberSet.add(tempMap.get(ACCNUMBER_INDEX));
            empNumberSet.add(tempMap.get(EMPNUMBER_INDEX));
            fileNumberSet.add(tempMap.get(SALARYFILENUMBER_INDEX));
        }
        // The permission service is scoped to the given appId, so permission results depend on the
        // calling application.
        AccResultPermService permService = new AccResultPermService(appId);
        accInfoDataMap.putAll(permService.getAccDataMap(accNumberSet));
        // Permitted accumulator ids are derived from the accumulators just loaded into
        // accInfoDataMap, so unknown codes never reach the permission check.
        hasPermsAccIdSet.addAll(permService.getHasPermsAccDataSet(accInfoDataMap));
        Set<Long> tempEmployeeIdSet = new HashSet<>(16);
        // 查询员工，员工ID写入tempEmployeeIdSet
        employeeInfoMap.putAll(permService.getEmployeeDataMap(empNumberSet, tempEmployeeIdSet));
        // Permission is evaluated on the ids collected by the employee query, not on the imported
        // numbers.
        hasPermsEmployeeIdSet.addAll(permService.getHasPermsEmployeeDataSet(tempEmployeeIdSet));
        salaryFileMap.putAll(permService.getSalaryFileData(fileNumberSet));
        // Like the accumulators, permitted salary files are derived from the loaded map, so a file
        // number that does not exist simply has no id to check.
        hasPermsSalaryFileIdSet.addAll(permService.getHasPermsSalaryFileDataSet(salaryFileMap));
    }

    /**
     * 批量保存导入结果数据
     * 
     * @param dataList
     *            待保存的数据
     */
    private void batchWriteImportData(List<DynamicObject> dataList) {
        // With nothing to save, no transaction is opened.
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        // The write runs in its own transaction from TX.requiresNew. It is marked for rollback on
        // any exception, and it is closed in the finally block whether the write succeeds or
        // fails.
        TXHandle txHandle = TX.requiresNew();
        try {
            AccResultDetailHelper helper = new AccResultDetailHelper();
            // 写入数据
            if (dataList != null && dataList.size() > 0) {
                helper.batchWriteData(dataList);
            }
        } catch (Exception ex) {
            txHandle.markRollback();
            log.error("batchWriteImportData error", ex);
            // The wrapped exception propagates to dataImport, which wraps it again and still
            // releases the mutex records.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * 获取小数精度
     *
     * @param currencyObj
     *            币别
     * @param accObj
     *            累加器
     * @return 精度
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj) {
        // Precision is chosen in order: the currency's amtprecision if a currency is present, then
        // the scale of the accumulator's dataprecision through ItemDataUtils.getScal, and
        // otherwise 2. For example, a result with no currency and no data precision allows "1.23"
        // but rejects "1.234".
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        } else {
            if (!SWCObjectUtils.isEmpty(accObj)) {
                DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
                if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                    long dataPrecisionId = dataPrecisionObj.getLong("id");
                    return ItemDataUtils.getScal(dataPrecisionId);
                }
            }
        }
        return 2;
    }
}
