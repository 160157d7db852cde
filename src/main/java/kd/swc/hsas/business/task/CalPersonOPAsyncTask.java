/*
 * Background task of the type "hsas_calpersonop_async" that AbstractCalPersonList starts for an
 * operation on a task's calculation persons (audit, unaudit...). It reads the person ids that the
 * list cached under "calPersonIdsCacheKey" (8 bytes a long; none means every person of calTaskId),
 * runs the operation opEnum on them in batches with operationParam as option variables, and after
 * each batch writes the progress that CalPersonOPProgressPlugin polls: total, finish, success,
 * fail, the failures as failDetailJson and hasError with errorMsg when a batch breaks off. A
 * cancel from the progress page stops it before the next batch.
 */
package kd.swc.hsas.business.task;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.bgtask.TaskResult;
import kd.swc.hsas.business.progress.CalPersonOPFailDetail;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonOPAsyncTask extends AbstractTask {
    private static final int BATCH_SIZE = 500;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String opKey = (String) params.get("opEnum");
        List<Long> ids = calPersonIds(params);
        OperateOption option = OperateOption.create();
        Map<String, String> operationParam = (Map<String, String>) params.get("operationParam");
        if (operationParam != null) {
            operationParam.forEach(option::setVariableValue);
        }
        HRBackgroundTaskHelper helper = HRBackgroundTaskHelper.getInstance();
        Map<String, Object> data = new HashMap<>(8);
        List<CalPersonOPFailDetail> fails = new ArrayList<>(10);
        data.put("total", ids.size());
        int finish = 0;
        int success = 0;
        for (int from = 0; from < ids.size() && !cancelled(helper); from += BATCH_SIZE) {
            List<Long> batch = ids.subList(from, Math.min(ids.size(), from + BATCH_SIZE));
            try {
                OperationResult result = OperationServiceHelper.executeOperate(opKey, "hsas_calperson", batch.toArray(), option);
                success += result.getSuccessPkIds().size();
                fails.addAll(failDetails(result.getAllErrorOrValidateInfo()));
            } catch (RuntimeException e) {
                data.put("hasError", true);
                data.put("errorMsg", e.getMessage());
                break;
            } finally {
                finish += batch.size();
                data.put("finish", finish);
                data.put("success", success);
                data.put("fail", finish - success);
                data.put("failDetailJson", SerializationUtils.toJsonString(fails));
                helper.feedbackProgress(getTaskId(), ids.isEmpty() ? 100 : finish * 100 / ids.size(), "", new HashMap<>(data));
            }
        }
    }

    private boolean cancelled(HRBackgroundTaskHelper helper) {
        TaskResult result = helper.getTaskResult(getTaskId());
        return result != null && result.getCustomData() != null && Boolean.TRUE.equals(result.getCustomData().get("cancelled"));
    }

    /** The cached ids in their order, or all persons of the task when the list cached none. */
    private static List<Long> calPersonIds(Map<String, Object> params) {
        List<Long> ids = new ArrayList<>(16);
        String cacheKey = (String) params.get("calPersonIdsCacheKey");
        if (cacheKey != null) {
            byte[] bytes = SWCAppCache.get("hsas_calpersonop").get(cacheKey, byte[].class);
            ByteBuffer buffer = ByteBuffer.wrap(bytes == null ? new byte[0] : bytes);
            while (buffer.remaining() >= 8) {
                ids.add(buffer.getLong());
            }
            return ids;
        }
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
            new QFilter[] {new QFilter("caltask.id", "=", Long.valueOf(String.valueOf(params.get("calTaskId"))))})) {
            ids.add(person.getLong("id"));
        }
        return ids;
    }

    /** One failure a refused person, with the person's name and file number, read in one query. */
    private static List<CalPersonOPFailDetail> failDetails(List<IOperateInfo> infos) {
        List<Object> ids = new ArrayList<>(infos.size());
        infos.forEach(info -> ids.add(info.getPkValue()));
        Map<Object, DynamicObject> persons = new HashMap<>(infos.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,name,salaryfile.number",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            persons.put(person.getLong("id"), person);
        }
        List<CalPersonOPFailDetail> details = new ArrayList<>(infos.size());
        for (IOperateInfo info : infos) {
            CalPersonOPFailDetail detail = new CalPersonOPFailDetail();
            DynamicObject person = persons.get(info.getPkValue());
            detail.setPersonId(person == null ? -1L : person.getLong("id"));
            detail.setPersonName(person == null ? null : person.getString("name"));
            detail.setFileNumber(person == null ? null : person.getString("salaryfile.number"));
            detail.setErrorMsg(info.getMessage());
            details.add(detail);
        }
        return details;
    }
}
