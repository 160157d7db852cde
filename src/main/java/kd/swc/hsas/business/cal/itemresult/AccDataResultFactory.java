/*
 * Accumulator results of a calculation person: the accumulator results (hsas_accresult) that the
 * person's task links to the person (hsas_accdetails), each with its value in the pay group's
 * currency and its period.
 */
package kd.swc.hsas.business.cal.itemresult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.calitem.AccItemResultDTO;
import kd.swc.hsas.common.dto.calitem.BaseItemResultDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccDataResultFactory extends AbstractItemResultFactory {
    /**
     * The person's id restricts the accumulator details to that person; calPerson is read only for
     * its "caltask.id" and must not be null.
     */
    private final Long calPersonId;
    private final DynamicObject calPerson;

    public AccDataResultFactory(Long calTableId, Boolean isProration, DynamicObject calCurrency, Long calPersonId,
        DynamicObject calPerson) {
        super(calTableId, isProration, calCurrency);
        this.calPersonId = calPersonId;
        this.calPerson = calPerson;
    }

    @Override
    public List<BaseItemResultDTO> createItemResultDTOList(Map<Long, String> dataTypeMap) {
        // Only details of the person within the task that calPerson belongs to count, so results
        // that another task links to the same person are left out.
        QFilter filter = new QFilter("caltask.id", "=", calPerson.getLong("caltask.id"));
        filter.and(new QFilter("calpersonid", "=", calPersonId));
        List<Object> resultIds = new ArrayList<>();
        for (DynamicObject detail : new SWCDataServiceHelper("hsas_accdetails").queryOriginalCollection("accresult.id",
            new QFilter[] {filter})) {
            resultIds.add(detail.getLong("accresult.id"));
        }
        List<BaseItemResultDTO> results = new ArrayList<>();
        for (DynamicObject accResult : new SWCDataServiceHelper("hsas_accresult").query("",
            new QFilter[] {new QFilter("id", "in", resultIds)})) {
            // Unlike fillCommon, only the item, value and period are filled; the entry id,
            // proration index and calculation block stay unset.
            AccItemResultDTO dto = new AccItemResultDTO();
            dto.setItemId(accResult.getLong("acc.id"));
            // Passing null makes amountScale use the pay group's currency, or 2 decimals when
            // there is none; with amtprecision 2, an accvalue of 1234.5 becomes "1234.50"
            // (HALF_UP), and a null value stays null.
            dto.setItemResult(format(accResult.getBigDecimal("accvalue"), "amount", amountScale(null)));
            dto.setStartDate(accResult.getDate("startdate"));
            dto.setEndDate(accResult.getDate("enddate"));
            results.add(dto);
        }
        return results;
    }
}
