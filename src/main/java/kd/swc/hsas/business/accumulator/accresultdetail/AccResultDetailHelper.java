/*
 * Data of accumulator results (hsas_accresult) and their accumulation details (hsas_accdetails,
 * one row per calculation that added to a result): detail rows, data precision scales, the global
 * persons of employees, the parameters of the manual adjustment dialog, and the batch write of
 * adjusted results.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccResultDetailHelper {
    /** Form of the manual adjustment of one accumulator result. */
    public static final String ADJUST_FORM = "hsas_adjustdata";
    /** Data type id of amounts, whose scale is the currency's. */
    private static final long DATATYPE_AMOUNT = 1020L;

    /** The accumulation details of a result, in index order. */
    public DynamicObject[] getAccDetailInfo(long accResultId) {
        return new SWCDataServiceHelper("hsas_accdetails").query(
            "id,calpersonid,caltask,currency,initvalue,currentvalue,index",
            new QFilter[] {new QFilter("accresult.id", "=", accResultId)}, "index");
    }

    /** Decimal places of a data precision; 2 when there is none. */
    public int getScaleByDataPrecisionId(long dataPrecisionId) {
        return ItemDataUtils.getScal(dataPrecisionId);
    }

    /** Global person ids of the employees (hsbs_employee). */
    public Set<Long> getPersonIndexIdSet(Set<Long> employeeIdSet) {
        Set<Long> result = new HashSet<>(employeeIdSet.size());
        for (DynamicObject row : new SWCDataServiceHelper("hsbs_employee").queryOriginalCollection("globalperson.id",
            new QFilter[] {new QFilter("id", "in", employeeIdSet)})) {
            result.add(row.getLong("globalperson.id"));
        }
        return result;
    }

    /**
     * The modal adjustment dialog of a result: its value, the scale its data type allows (the
     * currency's for amounts, else the accumulator's data precision) and the ids of the result,
     * employee, salary file and global person.
     */
    public FormShowParameter getAdjustPageParameter(DynamicObject accResult, long accResultId) {
        int scale;
        if (accResult.getLong("acc.datatype.id") == DATATYPE_AMOUNT) {
            scale = accResult.getInt("currency.amtprecision");
        } else {
            scale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ADJUST_FORM);
        parameter.setCaption(ResManager.loadKDString("调整累加结果", "AccResultDetailHelper_0", "swc-hsas-business"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("resultValue", accResult.getBigDecimal("resultvalue"));
        parameter.setCustomParam("scale", scale);
        parameter.setCustomParam("accResultId", accResultId);
        parameter.setCustomParam("employee", accResult.getLong("employee.id"));
        parameter.setCustomParam("salaryfile", String.valueOf(accResult.getLong("salaryfile.id")));
        parameter.setCustomParam("globalperson", String.valueOf(accResult.getLong("globalperson")));
        return parameter;
    }

    /** Whole accumulator results that pass the filter. */
    public DynamicObject[] getAccResultInfo(QFilter accResultFilter) {
        return new SWCDataServiceHelper("hsas_accresult").query("*", new QFilter[] {accResultFilter});
    }

    /** Saves the accumulator results. */
    public void batchWriteData(List<DynamicObject> dataList) {
        new SWCDataServiceHelper("hsas_accresult").save(dataList.toArray(new DynamicObject[0]));
    }
}
