/*
 * Prepares imported pay-setting records before the parent import operation runs by matching each
 * entry's bank card number from the import sheet to the employee's own bank card.
 * getPaySettingTable reads the raw import JSON into a table of card numbers keyed by record id and
 * entry id, and it also maps each record id to its import row. getPerBankCardInfo then loads all
 * candidate cards in one query. handleDataBeforeCallOperation attaches the matching card to each
 * entry through checkBankCardValidAndSetBankCard. A record with a card that does not belong to its
 * employee is logged against its sheet rows and left out of the array handed to the superclass.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;

public final class SalaryFilePaySettingHRImportPlugin extends SalaryFileAttachHRImportPlugin {

    private final static Log LOG = LogFactory.getLog(SalaryFileItemGrpCfgHRImportPlugin.class);

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Object[] dynamicObjects = args.getDynamicObjects();
        List<ImportBillData> importBillDatas = args.getImportBillDatas();

        List<DynamicObject> paySettingDyObjs = handleDataBeforeCallOperation(dynamicObjects, importBillDatas);

        // The array is replaced only when it holds DynamicObjects, and the replacement drops the
        // records rejected below. Otherwise the original array reaches the superclass unchanged.
        if (dynamicObjects != null && dynamicObjects.length > 0 && dynamicObjects[0] instanceof DynamicObject) {
            args.setDynamicObjects(paySettingDyObjs.toArray(new DynamicObject[0]));
        }
        super.beforeCallOperation(args);
    }

    private List<DynamicObject> handleDataBeforeCallOperation(Object[] dynamicObjects, List<ImportBillData> importBillDatas) {
        LOG.info("SWC_HSAS_SALARYFILE, SalaryFilePaySettingHRImportPlugin.beforeCallOperation：begin");
        long startTime = System.currentTimeMillis();
        // Null inputs give an empty list. If dynamicObjects is non-empty here, beforeCallOperation
        // then replaces it with an empty array.
        if (importBillDatas == null || dynamicObjects == null) {
            return Collections.emptyList();
        }

        Map<Long, ImportBillData> pkIdAndRefImportBillDataMap = new HashMap<>(importBillDatas.size());
        Table<Long, Long, String> paySettingTable = getPaySettingTable(importBillDatas, pkIdAndRefImportBillDataMap);
        // Collecting the employees of all pay-setting records lets getPerBankCardInfo load every
        // candidate card in a single query rather than one query per record.
        Set<Long> employeeIds = Arrays.stream(dynamicObjects)
                .filter(obj -> obj instanceof DynamicObject)
                .filter(obj -> "hsas_paysetting".equals(((DynamicObject) obj).getDynamicObjectType().getName()))
                .map(obj -> ((DynamicObject) obj).getLong("salaryfile.employee.id"))
                .collect(Collectors.toSet());
        // Every non-empty card number from the sheet is queried. The later lookup by employee and
        // number then rejects a number that exists but belongs to another employee.
        Table<Long, String, DynamicObject> employeeAndBankCardTable = getPerBankCardInfo(paySettingTable.values(),
                employeeIds);
        List<DynamicObject> paySettingDyObjs = new ArrayList<>(dynamicObjects.length);
        for (Object obj : dynamicObjects) {
            if (!(obj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject paySettingDyObj = (DynamicObject) obj;
            if (!"hsas_paysetting".equals(paySettingDyObj.getDynamicObjectType().getName())) {
                continue;
            }
            // entity：虚拟分录。
            DynamicObjectCollection entityEntry = paySettingDyObj.getDynamicObjectCollection("entryentity");
            long paySettingPkId = paySettingDyObj.getLong("id");
            long employeeId = paySettingDyObj.getLong("salaryfile.employee.id");
            boolean isValid = true;
            // Each entry's number is looked up by record id and entry id, and an entry with no
            // number in the sheet gets null. The first invalid entry stops the loop. Entries
            // handled before it keep their changes, but the whole record is dropped.
            for (DynamicObject entity : entityEntry) {
                String backCardNum = paySettingTable.get(paySettingPkId, entity.getLong("id"));
                isValid = checkBankCardValidAndSetBankCard(entity, backCardNum,
                        employeeAndBankCardTable.get(employeeId, backCardNum),
                        pkIdAndRefImportBillDataMap.get(paySettingPkId));
                if (!isValid) {
                    break;
                }
                // For each entry that passed the card check, the value of salaryitemmark is copied
                // into salaryitemshow.
                entity.set("salaryitemshow", entity.get("salaryitemmark"));
            }
            // A valid record is flagged as manually modified, its pay rule is cleared, and it is
            // then kept.
            if (isValid) {
                paySettingDyObj.set("ismanuallymodify", Boolean.TRUE);
                paySettingDyObj.set("payrule", null);
                paySettingDyObjs.add(paySettingDyObj);
            }
        }
        LOG.info("SWC_HSAS_SALARYFILE, SalaryFilePaySettingHRImportPlugin.beforeCallOperation：end, cost time={}", System.currentTimeMillis() - startTime);
        return paySettingDyObjs;
    }

    /**
     * Returns false only when three things hold: the entry's pay category is one of the two
     * card-requiring codes, a number was supplied, and no loaded card matches it. In that case a
     * row error is written for the record's sheet rows if its import row is known. A
     * card-requiring entry without a number keeps its perbankcard and passes. Every other category
     * has perbankcard cleared.
     */
    private boolean checkBankCardValidAndSetBankCard(DynamicObject entity, String backCardNum,
            DynamicObject perBankCardDyObj, ImportBillData importBillData) {
        boolean isValid = true;
        String payType = entity.getString("paytype.paycategory.id");
        boolean needBankCard = "1010".equals(payType) || "1020".equals(payType);
        if (needBankCard) {
            if (backCardNum != null) {
                if (perBankCardDyObj != null) {
                    entity.set("perbankcard", perBankCardDyObj);
                } else {
                    if (importBillData != null) {
                        currImportLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), HSASErrInfoEnum.PAY_SETTING_BANKCARD_NOT_MATCH_EMPLOYEE.getMsg());
                    }
                    isValid = false;
                }
            }
        } else {
            entity.set("perbankcard", null);
        }
        return isValid;
    }

    /**
     * 解析导入数据，构建 [工资发放设置ID] → [[分录ID, 银行卡号]] 的Table，
     * 并记录主键与导入数据的对应关系。
     *
     * @param importBillDatas 导入数据（和前端导入界面交互的模型）。
     * @param pkIdAndRefImportBillDataMap 主键与导入数据的映射，由本方法填充。
     * @return Table<Long, Long, String>
     */
    private static Table<Long, Long, String> getPaySettingTable(List<ImportBillData> importBillDatas,
            Map<Long, ImportBillData> pkIdAndRefImportBillDataMap) {
        // Capacity hints: one row per import row and about four entries each.
        Table<Long, Long, String> table = HashBasedTable.create(importBillDatas.size(), 4);
        for (ImportBillData billData : importBillDatas) {
            // 获取数据对象名称
            String mainEntityId = billData.getMainEntityId();
            JSONObject mainEntityData = null;
            if (mainEntityId != null && billData.getData() != null && billData.getData().getJSONObject(mainEntityId) != null) {
                mainEntityData = billData.getData().getJSONObject(mainEntityId);
            }
            // Only rows whose main entity is hsas_paysetting and that carry data for it are read.
            // Other rows get neither table cells nor a map entry.
            if (mainEntityData == null || !"hsas_paysetting".equals(mainEntityId)) {
                continue;
            }
            // 此分支处理，实体为 hsas_paysetting 的数据。
            // 获取工资薪酬ID(主键)
            Long pkId = (Long) ObjectConverter.convert(billData.getPkId(), Long.class, false);
            // The row is mapped before the entry-array check, so a record without entries in the
            // sheet is still linked to its sheet rows.
            pkIdAndRefImportBillDataMap.put(pkId, billData);
            // 获取工资薪酬分录集合
            JSONArray entryEntityJsonArr = mainEntityData.getJSONArray("entryentity");
            if (pkId == null || entryEntityJsonArr == null) {
                continue;
            }
            for (int index = 0; index < entryEntityJsonArr.size(); index++) {
                JSONObject entryJson = (JSONObject) entryEntityJsonArr.get(index);
                // 获取虚拟分录ID
                Long entryId = entryJson.getLong("entryentity_id");
                // 银行卡号
                String bankCardNum = entryJson.getString("bankcardnum");
                // Blank numbers are not stored, so the lookup for that entry later returns null
                // and the entry skips the card check. Example: record 100 with entry 1 carrying
                // card A and entry 2 left blank yields only the cell (100, 1) → A.
                if (HRStringUtils.isNotEmpty(bankCardNum)) {
                    // 工资薪酬ID → (分录ID → 银行卡号)
                    table.put(pkId, entryId, bankCardNum);
                }
            }
        }
        return table;
    }

    private static Table<Long, String, DynamicObject> getPerBankCardInfo(
            Collection<String> bankCardNums, Set<Long> employeeIds) {
        // 获取员工银行卡信息，并缓存在Table中：[员工ID] → [[银行卡号, 银行卡信息]]
        HRBaseServiceHelper perBankCardHelper = HRBaseServiceHelper.create("hsbs_perbankcard");
        // Loads only cards whose number appears in the sheet and whose employee belongs to an
        // imported record. The rows must also be not deleted, have iscurrentversion false, have
        // status C, be enabled, and have datastatus 1.
        QFilter filter = new QFilter("bankcardnum", "in", bankCardNums);
        filter.and("employee", "in", employeeIds);
        filter.and("isdelete", "=", "0");
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("datastatus", "=", "1");

        DynamicObject[] perBankCardDyObjs = perBankCardHelper.load(SWCEntityServiceHelper.getSelectProperties("hsbs_perbankcard"), filter.toArray());
        Table<Long, String, DynamicObject> table = HashBasedTable.create();
        for (DynamicObject perBankCardDyObj : perBankCardDyObjs) {
            Long employeeId = perBankCardDyObj.getLong("employee.id");
            String bankCardNum = perBankCardDyObj.getString("bankcardnum");
            // Cards without an employee or number are skipped. If two loaded rows share an
            // employee and number, the later one replaces the earlier one.
            if (employeeId > 0 && HRStringUtils.isNotEmpty(bankCardNum)) {
                table.put(employeeId, bankCardNum, perBankCardDyObj);
            }
        }
        return table;
    }
}
