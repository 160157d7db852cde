// Stand-in for the payroll library's tax person report engine: it turns the calculation persons of a
// task into tax person report records (hsas_taxpersonrecord) of the task's tax period, marked new or
// unchanged against the previous period, records the run (hsas_taxrecorddetail with its failures in
// hsas_taxrecordfail) and keeps the run's progress in the "hsas" app cache, as the progress dialog
// reads it. A direct-report rule's sending finishes at once. In the host run the "async" work runs
// on the calling thread.
package kd.swc.hsbp.business.cntax.taxpersonrecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxPersonRecordChangeEnums;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

public class TaxPersonRecordService {

    public void asyncGenTaxPersonData(List<Long> calPersonIds, long calTaskId, String uuId, Date taxStartDate,
        Date payrollDate, IFormView view, String trdTaxCalMethod) {
        String key = TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId, "cache_gentaxpersonrecord_key_%s", uuId);
        TaxDeclareGenProgressInfo info = start(key, calPersonIds.size());
        String period = new SimpleDateFormat("yyyy-MM").format(taxStartDate);
        Calendar last = Calendar.getInstance();
        last.setTime(taxStartDate);
        last.add(Calendar.MONTH, -1);
        String lastPeriod = new SimpleDateFormat("yyyy-MM").format(last.getTime());
        DynamicObject detail = newDetail(calTaskId, "1", calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            DynamicObject person = Store.find("hsas_calperson", calPersonId);
            long employeeId = person == null ? 0L : person.getLong("employee.id");
            if (employeeId == 0L) {
                fail(detail, calPersonId, TaxRecordFailTypeEnums.NO_TAX_FILE);
            } else {
                Store.delete("hsas_taxpersonrecord", new QFilter("employee.id", "=", employeeId),
                    new QFilter("belongperiod", "=", period));
                boolean known = !Store.load("hsas_taxpersonrecord", new QFilter("employee.id", "=", employeeId),
                    new QFilter("belongperiod", "=", lastPeriod)).isEmpty();
                DynamicObject record = new DynamicObject(Store.type("hsas_taxpersonrecord"));
                record.set("employee", employeeId);
                record.set("taxunit", person.getLong("taxunit.id"));
                record.set("caltask", calTaskId);
                record.set("belongperiod", period);
                record.set("changetype", known ? TaxPersonRecordChangeEnums.UNCHANGE.getCode() : TaxPersonRecordChangeEnums.NEW.getCode());
                record.set("sendstatus", "0");
                Store.save(record);
                info.setSuccess(info.getSuccess() + 1);
            }
            info.setFinish(info.getFinish() + 1);
            SWCAppCache.get("hsas").put(key, info);
        }
        finish(key, info, detail);
        if ("2".equals(trdTaxCalMethod)) {
            TaxDeclareGenProgressInfo send = start(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                "taxPersonRecord_send_progress_%s", uuId), info.getSuccess());
            send.setFinish(info.getSuccess());
            send.setSuccess(info.getSuccess());
            send.setStatus(2);
            SWCAppCache.get("hsas").put(TaxDeclareHelper.getTaxDeclareProgresKey(calTaskId,
                "taxPersonRecord_send_progress_%s", uuId), send);
        }
    }

    /** Progress of a new run: status 1 (running), nothing finished. */
    protected static TaxDeclareGenProgressInfo start(String key, int total) {
        TaxDeclareGenProgressInfo info = new TaxDeclareGenProgressInfo();
        info.setStatus(1);
        info.setTotal(total);
        info.setFinish(0);
        info.setSuccess(0);
        info.setFail(0);
        info.setStartDate(new Date());
        SWCAppCache.get("hsas").put(key, info);
        return info;
    }

    /** The record of a generation run (operatetype "1" person report, "2" withholding, "3" zero list). */
    protected static DynamicObject newDetail(long calTaskId, String operateType, int total) {
        DynamicObject detail = new DynamicObject(Store.type("hsas_taxrecorddetail"));
        detail.set("caltask", calTaskId);
        detail.set("operatetype", operateType);
        detail.set("totalcount", total);
        detail.set("failcount", 0);
        Store.save(detail);
        return detail;
    }

    protected static void fail(DynamicObject detail, Long calPersonId, TaxRecordFailTypeEnums type) {
        DynamicObject failure = new DynamicObject(Store.type("hsas_taxrecordfail"));
        failure.set("taxrcddetailid", detail.getLong("id"));
        failure.set("calpersonid", calPersonId);
        failure.set("failtype", type.getCode());
        Store.save(failure);
        detail.set("failcount", detail.getInt("failcount") + 1);
    }

    /** Ends a run: status 2, the counts on the run record, and its id in the progress. */
    protected static void finish(String key, TaxDeclareGenProgressInfo info, DynamicObject detail) {
        info.setFail(detail.getInt("failcount"));
        detail.set("successcount", info.getSuccess());
        Store.save(detail);
        info.setRecordDetailId(detail.getLong("id"));
        info.setStatus(2);
        SWCAppCache.get("hsas").put(key, info);
    }
}
