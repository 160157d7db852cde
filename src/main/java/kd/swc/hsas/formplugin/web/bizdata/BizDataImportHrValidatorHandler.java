/*
 * Checks imported business-data rows against stored records and writes a row error for each
 * mismatch. Stored rows for all bills that carry a primary key are loaded in one query, and all
 * empposorgrel records the sheet references are loaded in one more, so the per-row loop only does
 * map lookups. Updated rows must keep the employee number, name, empposorgrel and bizitem of the
 * stored record. New rows must give an employee number and name that agree with the employee of
 * the chosen empposorgrel. Any unexpected exception aborts the whole validation.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 工号、姓名与任职经历关联回填校验：更新时与已有数据比对，新增时与任职经历比对
 */
public class BizDataImportHrValidatorHandler extends AbstractValidateHandler {

    private static final Log logger = LogFactory.getLog(BizDataImportHrValidatorHandler.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Places this handler in the AFTER validator order of the import framework.
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        long startTime = System.currentTimeMillis();
        logger.info("BizDataImportHrValidatorHandler validate");
        if (billDataList != null) {
            logger.info("BizDataImportHrValidatorHandler billDataList :{}", billDataList.size());
        }
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        // Only bills with a primary key are existing records. The key is parsed through its string
        // form, so it becomes a Long whatever type it arrives as.
        List<Long> pkIds = billDataList.stream().filter(billData -> !Objects.isNull(billData.getPkId())).map(billData -> Long.parseLong(String.valueOf(billData.getPkId()))).collect(Collectors.toList());
        Map<Long, DynamicObject> bizDataMap = Maps.newHashMapWithExpectedSize(16);
        // The entity to query is taken from the first bill, so every bill in the list is treated
        // as a row of the same main entity.
        String entityName = billDataList.get(0).getMainEntityId();
        if (!CollectionUtils.isEmpty(pkIds)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            DynamicObject[] dynamicObjects = helper.query(pkIds.toArray());
            // If the query returns the same id twice, the later object is kept instead of toMap
            // throwing.
            bizDataMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(object -> object.getLong("id"), Function.identity(), (o1, o2) -> o2));
        }

        Set<Long> empposorgrelIdSet = new HashSet<>(16);
        for (ImportBillData billData : billDataList) {
            // Ids come from the base-data JSON resolved by F7 matching. Rows with no resolved
            // empposorgrel add nothing, and the set removes duplicates before the single load.
            JSONObject empposorgrel = (JSONObject) billData.getBaseDataJson("empposorgrel");
            if(empposorgrel == null){
                continue;
            }
            empposorgrelIdSet.add(empposorgrel.getLong("id"));
        }
        Map<Long, DynamicObject> empposorgrelMap = new HashMap<>(16);
        if(!empposorgrelIdSet.isEmpty()){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposf7query");
            DynamicObject[] empposorgrelArray = helper.loadDynamicObjectArray(empposorgrelIdSet.toArray());
            for(DynamicObject empposorgrel : empposorgrelArray){
                empposorgrelMap.put(empposorgrel.getLong("id"), empposorgrel);
            }
        }

        for (ImportBillData billData : billDataList) {
            DynamicObject dynamicObject = bizDataMap.get((Long) billData.getPkId());
            try {
                JSONObject data = (JSONObject) billData.getData().get(entityName);
                // Sheet row number, passed to writeRowLog so the error points at the right Excel
                // row.
                int excelIndex = data.getInteger("$excelIndex");
                String opType = billData.getOpType();
                if (!SWCObjectUtils.isEmpty(dynamicObject) && "update".equals(opType)) {
                    List<String> fields = new ArrayList<>(10);
                    // 判断工号、姓名
                    String employeeNumber = dynamicObject.getString("employee.empnumber");
                    String empnumber = data.getString("empnumber");
                    String employeeName = dynamicObject.getString("employee.name");
                    String empname = data.getString("empname");
                    // A blank cell is never compared; a filled employee number or name is reported
                    // only when it differs from the stored employee's.
                    if (SWCStringUtils.isNotEmpty(empnumber) && !SWCStringUtils.equals(employeeNumber, empnumber)) {
                        fields.add(ResManager.loadKDString("工号", "BizDataImportHrValidatorHandler_2", "swc-hsbs-formplugin"));
                    }
                    if (SWCStringUtils.isNotEmpty(empname) && !SWCStringUtils.equals(employeeName, empname)) {
                        fields.add(ResManager.loadKDString("姓名", "BizDataImportHrValidatorHandler_3", "swc-hsbs-formplugin"));
                    }
                    Long empposorgrelId = dynamicObject.getLong("empposorgrel.id");
                    JSONObject empposorgrel = data.getJSONObject("empposorgrel");
                    // An empposorgrel object with no keys counts as not given; otherwise its id
                    // must equal the stored one.
                    if (empposorgrel != null && empposorgrel.size() > 0) {
                        Long billEmpposorgrelId = empposorgrel.getLong("id");
                        // 判断任职经历
                        if (!empposorgrelId.equals(billEmpposorgrelId)) {
                            fields.add(ResManager.loadKDString("任职经历", "BizDataImportHrValidatorHandler_4", "swc-hsbs-formplugin"));
                        }
                    }
                    // 判断业务项目
                    Long bizItemId = dynamicObject.getLong("bizitem.id");
                    JSONObject bizItem = data.getJSONObject("bizitem");
                    Long billBizItemId = bizItem.getLong("id");
                    if (!bizItemId.equals(billBizItemId)) {
                        fields.add(ResManager.loadKDString("业务项目", "BizDataImportHrValidatorHandler_5", "swc-hsbs-formplugin"));
                    }

                    // All mismatched field labels go into one message joined by 、. For example, a
                    // wrong employee number and a wrong bizitem give one row error naming both,
                    // not two errors.
                    if (!fields.isEmpty()) {
                        // 业务数据识别号对应数据的%s与填写的不匹配，请检查。
                        String errorMsg = String.format(ResManager.loadKDString("业务数据识别号对应数据的%s与填写的不匹配，请检查。", "BizDataImportHrValidatorHandler_0", "swc-hsbs-formplugin"), String.join("、", fields));
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), excelIndex, errorMsg);
                    }
                }
                if("new".equals(opType)){
                    JSONObject empposorgrelJson = (JSONObject) billData.getBaseDataJson("empposorgrel");
                    if(empposorgrelJson == null){
                        continue;
                    }
                    String numberJson = empposorgrelJson.getString("empnumber");
                    String nameJson = empposorgrelJson.getString("name");
                    DynamicObject empposorgrel = empposorgrelMap.get(empposorgrelJson.getLong("id"));
                    if(empposorgrel == null){
                        continue;
                    }
                    String name = empposorgrel.getString("employee.name");
                    String number = empposorgrel.getString("employee.empnumber");
                    boolean isMatch = true;
                    // Each value is compared only when the sheet's base-data JSON has it. The name
                    // is checked only if the number check passed, so a single error covers either
                    // or both mismatches.
                    if(SWCStringUtils.isNotEmpty(numberJson)){
                        isMatch =  SWCStringUtils.equals(numberJson, number);
                    }
                    if(isMatch && SWCStringUtils.isNotEmpty(nameJson)){
                        isMatch =  SWCStringUtils.equals(nameJson, name);
                    }
                    if(!isMatch){
                        String errorMsg = ResManager.loadKDString("工号、姓名不匹配，请检查。", "BizDataImportHrValidatorHandler_1", "swc-hsbs-formplugin");
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), excelIndex, errorMsg);
                    }
                }
            } catch (Throwable e) {
                logger.error("BizDataImportHrValidatorHandler_validate_error", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        logger.info("BizDataImportHrValidatorHandler.validate use:{}", System.currentTimeMillis() - startTime);

    }
}
