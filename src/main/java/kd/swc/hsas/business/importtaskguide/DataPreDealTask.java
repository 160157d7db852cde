/*
 * Preprocesses one batch of an import task's temporary data (hsas_temporarydata) rows that are
 * still as imported (data status "0"). A row that names its payroll group, scene and period is
 * preprocessed (status "1"); one that lacks any of them fails preprocessing (status "2") with a
 * message. Rows without an employee group get the default one. The counts go to the progress cache
 * datapredeal_cache_<verify record>, which the progress board reads; a stop on the board
 * (isCancel_<verify record> in dataCheck_progress_<verify record>) ends the batch early. The batch
 * that completes the run closes the verify record and frees the import task.
 */
package kd.swc.hsas.business.importtaskguide;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class DataPreDealTask implements Runnable {
    private final List<Long> idList;
    private final Long creatorId;
    private final RequestContext requestContext;
    private final Long importTaskId;
    private final Long verifyRecordId;
    private final String writeTaskType;
    private final String empGroupName;
    private final boolean isMulTimeOnePeriod;

    public DataPreDealTask(List<Long> idList, Long creatorId, RequestContext requestContext, Long importTaskId,
        Long verifyRecordId, String writeTaskType, String empGroupName, boolean isMulTimeOnePeriod) {
        this.idList = idList;
        this.creatorId = creatorId;
        this.requestContext = requestContext;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        ISWCAppCache progress = SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));
        ISWCAppCache cancel = SWCAppCache.get(String.format(Locale.ROOT, "dataCheck_progress_%s", verifyRecordId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        for (DynamicObject row : helper.query(
            "id,payrollgroup,payrollscene,periodname,caltaskname,empgroup,datastatus,errormsg,modifier,modifytime",
            new QFilter[] {new QFilter("id", "in", idList)})) {
            if (Boolean.TRUE.equals(cancel.get(String.format(Locale.ROOT, "isCancel_%s", verifyRecordId), Boolean.class))) {
                return;
            }
            String message = check(row);
            row.set("datastatus", message == null ? "1" : "2");
            row.set("errormsg", message);
            if (SWCStringUtils.isEmpty(row.getString("empgroup"))) {
                row.set("empgroup", empGroupName);
            }
            row.set("modifier", creatorId);
            row.set("modifytime", new Date());
            helper.updateOne(row);
            String countKey = message == null ? "successCount" : "failCount";
            Integer count = progress.get(countKey, Integer.class);
            progress.put(countKey, count == null ? 1 : count + 1);
        }
        finishIfDone(progress);
    }

    /** Why a row cannot be preprocessed, or null when it can. */
    private String check(DynamicObject row) {
        boolean toNewTask = "0".equals(writeTaskType);
        if (SWCStringUtils.isEmpty(row.getString("payrollgroup")) || SWCStringUtils.isEmpty(row.getString("payrollscene"))) {
            return ResManager.loadKDString("薪资核算组和薪资核算场景不能为空。", "DataPreDealTask_0", "swc-hsas-business");
        }
        if (SWCStringUtils.isEmpty(row.getString("periodname")) && !toNewTask) {
            return ResManager.loadKDString("期间名称不能为空。", "DataPreDealTask_1", "swc-hsas-business");
        }
        if (isMulTimeOnePeriod && SWCStringUtils.isEmpty(row.getString("caltaskname"))) {
            return ResManager.loadKDString("一期多次时核算任务名称不能为空。", "DataPreDealTask_2", "swc-hsas-business");
        }
        return null;
    }

    /** Closes the verify record and frees the import task once every row of the run is counted. */
    private void finishIfDone(ISWCAppCache progress) {
        SWCDataServiceHelper verifyHelper = new SWCDataServiceHelper("hsas_verifyrecord");
        DynamicObject verify = verifyHelper.queryOne(verifyRecordId);
        if (verify == null) {
            return;
        }
        Integer success = progress.get("successCount", Integer.class);
        Integer fail = progress.get("failCount", Integer.class);
        int done = (success == null ? 0 : success) + (fail == null ? 0 : fail);
        if (done < verify.getInt("totalcount")) {
            return;
        }
        verify.set("status", "2");
        verify.set("successcount", success == null ? 0 : success);
        verify.set("failcount", fail == null ? 0 : fail);
        verify.set("endtime", new Date());
        verifyHelper.updateOne(verify);
        ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
    }
}
