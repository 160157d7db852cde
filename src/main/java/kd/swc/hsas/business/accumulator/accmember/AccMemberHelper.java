/*
 * Reads what the accumulator member page shows: the accumulation detail of one result for one
 * calculated person (hsas_accdetails, with its member list and fixed percentages), the member
 * definitions of an accumulator keyed by item number, and salary and business items by number.
 */
package kd.swc.hsas.business.accumulator.accmember;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AccMemberHelper {

    /** The accumulation detail of the result for the calculated person, or null. */
    public DynamicObject getAccDetailInfo(Long calPersonId, Long accResultId) {
        QFilter filter = new QFilter("calpersonid", "=", calPersonId);
        filter.and(new QFilter("accresult.id", "=", accResultId));
        return new SWCDataServiceHelper("hsas_accdetails").queryOriginalOne("id,memberinfo,memberpercent",
            new QFilter[] {filter});
    }

    /**
     * The member rows of the accumulator, keyed by the number of their salary item (member type 1)
     * or business item (any other type); each row holds the accmemberentry.* fields.
     */
    public Map<String, DynamicObject> getAccMemberInfoMapByAccId(Long accId) {
        String fields = "accmemberentry.membertype,accmemberentry.salaryitem.number,accmemberentry.bizitem.number,"
            + "accmemberentry.accmemstartdate,accmemberentry.accmemenddate,accmemberentry.operator,"
            + "accmemberentry.accpercenttype,accmemberentry.percentfixval";
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_accumulator").queryOriginalCollection(fields,
            new QFilter[] {new QFilter("id", "=", accId)});
        Map<String, DynamicObject> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            String code = "1".equals(row.getString("accmemberentry.membertype"))
                ? row.getString("accmemberentry.salaryitem.number") : row.getString("accmemberentry.bizitem.number");
            if (code != null) {
                result.put(code, row);
            }
        }
        return result;
    }

    /** Salary items with these numbers, keyed by number. */
    public Map<String, DynamicObject> getSalaryItemInfo(Set<String> itemCodeSet) {
        return itemsByNumber("hsbs_salaryitem", itemCodeSet);
    }

    /** Business items with these numbers, keyed by number. */
    public Map<String, DynamicObject> getBusinessItemInfo(Set<String> itemCodeSet) {
        return itemsByNumber("hsbs_bizitem", itemCodeSet);
    }

    private Map<String, DynamicObject> itemsByNumber(String entity, Set<String> numbers) {
        DynamicObjectCollection rows = new SWCDataServiceHelper(entity).queryOriginalCollection("id,number,name",
            new QFilter[] {new QFilter("number", "in", numbers)});
        Map<String, DynamicObject> result = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            result.put(row.getString("number"), row);
        }
        return result;
    }
}
