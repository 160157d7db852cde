/*
 * Stores the marks set on calculation results. A mark (hsas_calpersonmark) belongs to one
 * calculation task and holds a reason, whether approvals show it, its creation time, the number
 * of marked persons (marknum) and one calpersonentry row (calpersonid) per marked person.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryDetailResultMarkListHelper {
    private static final String MARK = "hsas_calpersonmark";
    private static final String ENTRY = "calpersonentry";

    /**
     * Marks of the task, oldest first, grouped by marked person.
     */
    public Map<Long, List<DynamicObject>> getAllCalPersonMarkInfoByCalTaskId(Long calTaskId) {
        Map<Long, List<DynamicObject>> markMap = new LinkedHashMap<>(16);
        DynamicObject[] marks = new SWCDataServiceHelper(MARK).query("id,markreason,createtime,marknum," + ENTRY,
                new QFilter[]{new QFilter("caltask.id", "=", calTaskId)}, "createtime");
        for (DynamicObject mark : marks) {
            for (DynamicObject person : mark.getDynamicObjectCollection(ENTRY)) {
                markMap.computeIfAbsent(person.getLong("calpersonid"), k -> new ArrayList<>(4)).add(mark);
            }
        }
        return markMap;
    }

    /**
     * Marks of the task that hold any of the persons.
     */
    public DynamicObject[] getSelectMarkInfoByCalPersonIds(long[] calPersonIds, Long calTaskId) {
        List<Long> ids = new ArrayList<>(calPersonIds.length);
        Arrays.stream(calPersonIds).forEach(ids::add);
        QFilter filter = new QFilter("caltask.id", "=", calTaskId).and(new QFilter(ENTRY + ".calpersonid", "in", ids));
        return new SWCDataServiceHelper(MARK).query("id,marknum," + ENTRY, new QFilter[]{filter});
    }

    /**
     * Takes one person off the marks; a mark left without persons is deleted.
     */
    public void delCalPersonMarkInfo(long[] markIds, long calPersonId) {
        List<Long> ids = new ArrayList<>(markIds.length);
        Arrays.stream(markIds).forEach(ids::add);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MARK);
        DynamicObject[] marks = helper.query("id,marknum," + ENTRY, new QFilter[]{new QFilter("id", "in", ids)});
        List<DynamicObject> updates = new ArrayList<>(marks.length);
        List<Object> deletes = new ArrayList<>(marks.length);
        for (DynamicObject mark : marks) {
            DynamicObjectCollection persons = mark.getDynamicObjectCollection(ENTRY);
            persons.removeIf(person -> person.getLong("calpersonid") == calPersonId);
            if (persons.isEmpty()) {
                deletes.add(mark.getPkValue());
            } else {
                mark.set("marknum", persons.size());
                updates.add(mark);
            }
        }
        if (!deletes.isEmpty()) {
            helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", deletes)});
        }
        if (!updates.isEmpty()) {
            helper.save(updates.toArray(new DynamicObject[0]));
        }
    }

    public void delCalPersonListMarkInfo(DynamicObject[] marks) {
        List<Object> ids = new ArrayList<>(marks.length);
        for (DynamicObject mark : marks) {
            ids.add(mark.getPkValue());
        }
        new SWCDataServiceHelper(MARK).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
    }

    public void updateCalPersonListMarkInfo(DynamicObject[] marks) {
        new SWCDataServiceHelper(MARK).save(marks);
    }

    /**
     * Stores a new mark of the task from the mark dialog's return data ("markReason",
     * "isApproveShow", "selectList", "selectListCount").
     */
    @SuppressWarnings("unchecked")
    public void addMarkInfo(Long calTaskId, Map<String, Object> markData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(MARK);
        DynamicObject mark = helper.generateEmptyDynamicObject();
        mark.set("caltask", calTaskId);
        mark.set("markreason", markData.get("markReason"));
        mark.set("isapproveshow", markData.get("isApproveShow"));
        mark.set("marknum", markData.get("selectListCount"));
        mark.set("createtime", new Date());
        mark.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection persons = mark.getDynamicObjectCollection(ENTRY);
        for (Long calPersonId : (List<Long>) markData.get("selectList")) {
            DynamicObject person = persons.addNew();
            person.set("calpersonid", calPersonId);
        }
        helper.saveOne(mark);
    }
}
