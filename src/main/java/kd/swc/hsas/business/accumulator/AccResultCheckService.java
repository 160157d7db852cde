/*
 * Checks on accumulator results (hsas_accresult): which results already have accumulation details
 * from a calculation (hsas_accdetails), loading one result, and the manual adjustment of a result
 * to a new value, which only a result without details, of a person nobody else is calculating or
 * adjusting, accepts.
 */
package kd.swc.hsas.business.accumulator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccResultCheckService {
    private static final String ACC_RESULT = "hsas_accresult";
    /** Mutex type of the adjustment of accumulator results. */
    private static final String MUTEX_ADJUST = "3";

    /** The accumulation details of the results, grouped by result id; results without any are absent. */
    public Map<Long, List<DynamicObject>> getAccDetailMapByAccResultId(Set<Long> accResultIdSet) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        if (accResultIdSet == null || accResultIdSet.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_accdetails").queryOriginalCollection(
            "id,accresult.id,calpersonid", new QFilter[] {new QFilter("accresult.id", "in", accResultIdSet)});
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("accresult.id"), k -> new ArrayList<>(4)).add(row);
        }
        return result;
    }

    /** The result with this id, or null when it no longer exists. */
    public DynamicObject getAccResultById(Long accResultId, String fields) {
        return new SWCDataServiceHelper(ACC_RESULT).queryOne(fields, accResultId);
    }

    /**
     * Sets the result to the new value and records the difference as an adjustment row. Throws a
     * business exception with the reason when the result is gone, already has details, or its
     * person is being calculated or adjusted; the person's adjustment mutex is held while saving.
     */
    public void checkDataAndSave(Long accResultId, BigDecimal value, Long globalPerson, Map<String, Long> personMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ACC_RESULT);
        DynamicObject accResult = helper.loadSingle(accResultId);
        if (accResult == null) {
            throw new KDBizException(ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。",
                "AccResultCheckService_0", "swc-hsas-business"));
        }
        if (!getAccDetailMapByAccResultId(Collections.singleton(accResultId)).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。",
                "AccResultCheckService_1", "swc-hsas-business"));
        }
        Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(1);
        personIndexMap.put(globalPerson, personMap);
        Map<Long, String> errorDataMap = new HashMap<>(1);
        AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
        if (!errorDataMap.isEmpty()) {
            throw new KDBizException(errorDataMap.get(globalPerson));
        }
        Set<Long> locked = AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, MUTEX_ADJUST);
        try {
            // Another user may have taken the person's mutex between the check and the insert above.
            if (new SWCDataServiceHelper("hsas_salarycalmutex").count(
                new QFilter[] {new QFilter("globalperson", "=", globalPerson)}) > 1) {
                throw new KDBizException(ResManager.loadKDString("该人员的累加结果正在被调整，请稍后再试。", "AccResultCheckService_3",
                    "swc-hsas-business"));
            }
            accResult = helper.loadSingle(accResultId);
            if (accResult == null) {
                throw new KDBizException(ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。",
                    "AccResultCheckService_0", "swc-hsas-business"));
            }
            BigDecimal oldValue = accResult.getBigDecimal("resultvalue");
            DynamicObject entry = accResult.getDynamicObjectCollection("adjustentry").addNew();
            entry.set("adjustamount", value.subtract(oldValue == null ? BigDecimal.ZERO : oldValue));
            entry.set("adjustdescript", ResManager.loadKDString("人工调整", "AccResultCheckService_2", "swc-hsas-business"));
            entry.set("adjusttime", new Date());
            entry.set("adjustperson", RequestContext.get().getCurrUserId());
            accResult.set("resultvalue", value);
            accResult.set("isadjust", "1");
            accResult.set("modifier", RequestContext.get().getCurrUserId());
            accResult.set("modifytime", new Date());
            helper.saveOne(accResult);
        } finally {
            AccCalMutexUtils.releaseSalaryCalMutexData(locked, MUTEX_ADJUST);
        }
    }
}
