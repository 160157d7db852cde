/*
 * The salary calculation mutex of persons (hsas_salarycalmutex): while a person's salary is
 * calculated or their accumulator results are adjusted, a row with the global person, employee,
 * salary file and mutex type stands there, and nobody else may calculate or adjust that person.
 * Mutex type "3" is the adjustment of accumulator results. Also gives the row order of the
 * accumulator result lists.
 */
package kd.swc.hsas.business.accumulator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class AccCalMutexUtils {
    private static final String MUTEX_ENTITY = "hsas_salarycalmutex";
    /** Mutex type of the adjustment of accumulator results. */
    private static final String TYPE_ACC_ADJUST = "3";

    private AccCalMutexUtils() {
    }

    /**
     * Puts a message into errorDataMap for every global person of personIndexMap that already
     * holds a mutex row: one kind of message for an adjustment in progress, another for a
     * calculation.
     */
    public static void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap,
        Map<Long, String> errorDataMap) {
        if (personIndexMap.isEmpty()) {
            return;
        }
        DynamicObject[] rows = new SWCDataServiceHelper(MUTEX_ENTITY).query("globalperson,mutextype",
            new QFilter[] {new QFilter("globalperson", "in", personIndexMap.keySet())});
        for (DynamicObject row : rows) {
            String msg = TYPE_ACC_ADJUST.equals(row.getString("mutextype"))
                ? ResManager.loadKDString("该人员的累加结果正在被调整，请稍后再试。", "AccCalMutexUtils_0", "swc-hsas-business")
                : ResManager.loadKDString("该人员正在进行薪资核算，请稍后再试。", "AccCalMutexUtils_1", "swc-hsas-business");
            errorDataMap.put(row.getLong("globalperson"), msg);
        }
    }

    /**
     * Writes a mutex row of the type for every person of personIndexMap that has no error, and
     * returns their global person ids.
     */
    public static Set<Long> addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap,
        Map<Long, String> errorDataMap, String mutexType) {
        Set<Long> added = new HashSet<>(personIndexMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MUTEX_ENTITY);
        for (Map.Entry<Long, Map<String, Long>> entry : personIndexMap.entrySet()) {
            if (errorDataMap.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("globalperson", entry.getKey());
            row.set("employee", entry.getValue().get("employee"));
            row.set("salaryfile", entry.getValue().get("salaryfile"));
            row.set("mutextype", mutexType);
            row.set("creator", RequestContext.get().getCurrUserId());
            row.set("createtime", new Date());
            helper.saveOne(row);
            added.add(entry.getKey());
        }
        return added;
    }

    /** Removes the mutex rows of the type that these global persons hold. */
    public static void releaseSalaryCalMutexData(Set<Long> personIndexIdSet, String mutexType) {
        QFilter filter = new QFilter("globalperson", "in", personIndexIdSet);
        filter.and(new QFilter("mutextype", "=", mutexType));
        new SWCDataServiceHelper(MUTEX_ENTITY).deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Row order of the accumulator result lists: by global person when results are viewed by
     * person, else by employee number; then accumulator, instance and start date.
     */
    public static String getAccResultListOrderBy(Boolean personResult) {
        String person = personResult != null && personResult ? "globalperson" : "employee.empnumber";
        return person + " asc, acc.number asc, instancenum asc, startdate desc";
    }
}
