/*
 * Publishes the batch message that creates pay details of calculation persons. The host has no
 * queue, so the message is consumed at once: each calculation person of the batch that has no pay
 * detail yet gets one (hsas_paydetail, pay state unpaid) and its own pay state turns unpaid; the
 * counts go to the task's progress (DefaultProcessHandler) under the batch id.
 */
package kd.swc.hsas.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.service.calperson.DefaultProcessHandler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public final class BatchPayDetailPublisher {

    private BatchPayDetailPublisher() {
    }

    @SuppressWarnings("unchecked")
    public static void publishBatchPayDetailMsg(Map<String, Object> param) {
        List<Long> calPersonIds = (List<Long>) param.get("calPersonList");
        Long taskId = (Long) param.get("calPayRollTaskId");
        String batchId = (String) param.get("batchId");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper((String) param.get("entityName"));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        int success = 0;
        int fail = 0;
        for (DynamicObject person : personHelper.query("", new QFilter[] {new QFilter("id", "in", calPersonIds)})) {
            if (!PayStateEnum.UNCREATE.getCode().equals(person.getString("paystatus"))
                && person.getString("paystatus") != null) {
                fail++;
                continue;
            }
            DynamicObject detail = detailHelper.generateEmptyDynamicObject();
            detail.set("calpersonid", person.getPkValue());
            detail.set("caltask", taskId);
            detail.set("salaryfile", person.get("salaryfile"));
            detail.set("batchid", batchId);
            detail.set("createtype", String.valueOf(param.get("createPayDetailType")));
            detail.set("paystatus", PayStateEnum.UNPAY.getCode());
            detailHelper.saveOne(detail);
            person.set("paystatus", PayStateEnum.UNPAY.getCode());
            personHelper.saveOne(person);
            success++;
        }
        new DefaultProcessHandler().update(success, fail, batchId, taskId);
    }
}
