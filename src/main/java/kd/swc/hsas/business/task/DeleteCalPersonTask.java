/*
 * Deletes calculation persons of a payroll calculation task: only persons not yet calculated can
 * go, and the task's person count follows. Answers one message per person that was kept. A
 * deletion followed by a progress page (CalPersonOPProgressInfo in the "hsas" app cache) adds its
 * persons and messages to that progress.
 */
package kd.swc.hsas.business.task;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class DeleteCalPersonTask {

    /**
     * Only ids that belong to calTaskId are read; ids of other tasks or unknown ids are neither
     * deleted nor reported.
     */
    public List<String> execute(List<Long> calPersonIds, Long calTaskId, String appId) {
        List<String> errMsgList = new ArrayList<>(10);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = personHelper.queryOriginalArray("id,calstatus,salaryfile.number",
            new QFilter[] {new QFilter("id", "in", calPersonIds), new QFilter("caltask.id", "=", calTaskId)});
        List<Long> deleteIds = new ArrayList<>(persons.length);
        for (DynamicObject person : persons) {
            // Only persons still in the uncalculated state are removed; every other person gets a
            // message naming its salary file number.
            if (CalStateEnum.UNCAL.getCode().equals(person.getString("calstatus"))) {
                deleteIds.add(person.getLong("id"));
            } else {
                errMsgList.add(MessageFormat.format(ResManager.loadKDString("{0}：核算记录已计算，不能删除。",
                    "DeleteCalPersonTask_0", "swc-hsas-business"), person.getString("salaryfile.number")));
            }
        }
        // Skips the delete call when every person found was kept or none was found.
        if (!deleteIds.isEmpty()) {
            personHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", deleteIds)});
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        if (task != null) {
            // The person count is recounted from what remains stored after the delete, not reduced
            // by the number removed.
            task.set("calpersoncount", personHelper.count(new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}));
            taskHelper.saveOne(task);
        }
        kd.swc.hsbp.common.cache.ISWCAppCache appCache = kd.swc.hsbp.common.cache.SWCAppCache.get("hsas");
        String progressKey = kd.swc.hsbp.business.calperson.CalPersonHelper.getDelPersonProgresKey(calTaskId);
        kd.swc.hsas.business.progress.CalPersonOPProgressInfo progress =
            appCache.get(progressKey, kd.swc.hsas.business.progress.CalPersonOPProgressInfo.class);
        // Progress exists only when a progress page was started for this task; finish grows by all
        // requested ids, kept ones included. E.g. 10 ids with 2 already calculated add 10 to
        // finish and 2 messages to the fail list.
        if (progress != null) {
            progress.setFinish(progress.getFinish() + calPersonIds.size());
            progress.getFailList().addAll(errMsgList);
            appCache.put(progressKey, progress);
        }
        return errMsgList;
    }
}
