// Stand-in for the payroll library's withholding declaration engine: for each calculation person and
// tax category it writes a declaration (hsas_taxwithholddcl) of the task's tax period with the
// person's salary item values of that category (none for a zero declaration), records the run and
// keeps its progress in the "hsas" app cache, like the person report engine. In the host run the
// "async" work runs on the calling thread.
package kd.swc.hsbp.business.cntax.taxwithhold;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.TaxPersonRecordService;
import kd.swc.hsbp.business.taxdeclare.entity.TaxDeclareGenProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxRecordFailTypeEnums;

public class TaxWithholdDclService extends TaxPersonRecordService {

    public void asyncGenTaxWithholdData(List<Long> calPersonIds, Set<Long> taxCategoryIds, Long taskId, String uuId) {
        DynamicObject task = Store.find("hsas_calpayrolltask", taskId);
        asyncGenTaxWithholdData(calPersonIds, taxCategoryIds, taskId, uuId, false,
            task == null ? null : task.getDate("taxstartdate"), task == null ? null : task.getDate("taxenddate"),
            task == null ? null : task.getDate("payrolldate"), null);
    }

    public void asyncGenTaxWithholdData(List<Long> calPersonIds, Set<Long> taxCategoryIds, Long taskId, String uuId,
        boolean isZeroDcl, Date taxStartDate, Date taxEndDate, Date payrollDate, IFormView view) {
        String key = TaxDeclareHelper.getTaxDeclareProgresKey(taskId, "cache_gentaxpersonrecord_key_%s", uuId);
        TaxDeclareGenProgressInfo info = start(key, calPersonIds.size());
        DynamicObject detail = newDetail(taskId, isZeroDcl ? "3" : "2", calPersonIds.size());
        for (Long calPersonId : calPersonIds) {
            DynamicObject person = Store.find("hsas_calperson", calPersonId);
            long employeeId = person == null ? 0L : person.getLong("employee.id");
            if (employeeId == 0L) {
                fail(detail, calPersonId, TaxRecordFailTypeEnums.NO_TAX_FILE);
            } else {
                for (Long categoryId : taxCategoryIds) {
                    writeDeclaration(person, employeeId, categoryId, taskId, isZeroDcl, taxStartDate, taxEndDate);
                }
                info.setSuccess(info.getSuccess() + 1);
            }
            info.setFinish(info.getFinish() + 1);
            SWCAppCache.get("hsas").put(key, info);
        }
        finish(key, info, detail);
    }

    private static void writeDeclaration(DynamicObject person, long employeeId, Long categoryId, Long taskId,
        boolean isZeroDcl, Date taxStartDate, Date taxEndDate) {
        Store.delete("hsas_taxwithholddcl", new QFilter("employee.id", "=", employeeId),
            new QFilter("taxcategory.id", "=", categoryId), new QFilter("payrolltask.id", "=", taskId));
        DynamicObject dcl = new DynamicObject(Store.type("hsas_taxwithholddcl"));
        dcl.set("employee", employeeId);
        dcl.set("taxunit", person.getLong("taxunit.id"));
        dcl.set("taxcategory", categoryId);
        dcl.set("payrolltask", taskId);
        dcl.set("startdate", taxStartDate);
        dcl.set("enddate", taxEndDate);
        dcl.set("declaretype", isZeroDcl ? "0" : "1");
        DynamicObjectCollection items = dcl.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection results = person.getDynamicObjectCollection("entryentity");
        if (!isZeroDcl && results != null) {
            for (DynamicObject result : results) {
                DynamicObject item = result.getDynamicObject("salaryitem");
                if (item != null && item.getLong("taxcategory.id") == categoryId) {
                    DynamicObject row = items.addNew();
                    row.set("salaryitem", item.getLong("id"));
                    row.set("value", result.get("value"));
                }
            }
        }
        Store.save(dcl);
    }
}
