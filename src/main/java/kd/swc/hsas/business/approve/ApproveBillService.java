// Services of salary approval bills: what a template asks of a bill (pay detail views, on-hold
// persons), the bills that already hold calculation persons, the salary item statistics of
// calculation results, and the data the overview figures are computed from.
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.dto.CalPersonDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ApproveBillService {
    /** Overview kinds of a template's overview rows (overviewtype). */
    public static final String OVERVIEW_PERSON_COUNT = "1";
    public static final String OVERVIEW_TOTAL_SALARY = "2";
    public static final String OVERVIEW_NET_SALARY = "3";
    /** The report type of a scheme that shows pay details. */
    public static final String REFER_PAY_DETAIL = "3";
    private static final String SALARY_ITEM_CODE = "salaryitem";
    /** Bill status of an abandoned bill. */
    private static final String ABANDONED = "F";

    /** Whether the template shows pay details in one of its schemes, so bills keep a row per pay detail. */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        if (approveBillTpl == null) {
            return Boolean.FALSE;
        }
        for (DynamicObject scheme : approveBillTpl.getDynamicObjectCollection("schemeentryentity")) {
            if (REFER_PAY_DETAIL.equals(scheme.getString("referreport"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Whether the template lets on-hold calculation persons into its bills. */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl) {
        return approveBillTpl != null && approveBillTpl.getBoolean("isonhold");
    }

    /** For each of the persons, every bill that is not abandoned and holds it. */
    public static List<CalPersonDTO> queryApproveBillByCalPersonId(List<Long> calPersonIds) {
        QFilter filter = new QFilter("calentryentity.calpersonid", "in", calPersonIds);
        filter.and(new QFilter("billstatus", "!=", ABANDONED));
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_approvebill").queryOriginalCollection(
                "id,calentryentity.calpersonid as calpersonid", new QFilter[]{filter});
        Set<Long> wanted = new HashSet<>(calPersonIds);
        List<CalPersonDTO> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long calPersonId = row.getLong("calpersonid");
            if (wanted.contains(calPersonId)) {
                result.add(new CalPersonDTO(row.getLong("id"), calPersonId));
            }
        }
        return result;
    }

    /**
     * Statistics of the salary items over the given calculation results: for each item, how many
     * results hold zero and how many another value (an empty value counts in neither), out of the
     * number of results.
     */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Collection<Long> calTableIds) {
        DynamicObject[] calTables = new SWCDataServiceHelper("hsas_caltable").query("id,hsas_caltableentry",
                new QFilter[]{new QFilter("id", "in", calTableIds)});
        int total = calTables.length;
        Map<String, ApproveBillSalaryItemDTO> items = new LinkedHashMap<>(16);
        for (DynamicObject calTable : calTables) {
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                long itemId = entry.getLong("salaryitem.id");
                if (itemId == 0L) {
                    continue;
                }
                ApproveBillSalaryItemDTO item = items.computeIfAbsent(SALARY_ITEM_CODE + itemId,
                        k -> new ApproveBillSalaryItemDTO(0L, itemId, SALARY_ITEM_CODE, total));
                BigDecimal value = entry.getBigDecimal("calamountvalue");
                if (value == null) {
                    continue;
                }
                if (value.signum() == 0) {
                    item.setZeroItemAccount(item.getZeroItemAccount() + 1);
                } else {
                    item.setOtherItemAccount(item.getOtherItemAccount() + 1);
                }
            }
        }
        return new ApproveBillAccountDTO(total, items);
    }

    /** Replaces the stored item statistics (hsas_itemaccount) of the DTO's bill with the DTO's. */
    public static void updateItemAccountDy(ApproveBillAccountDTO accountDTO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemaccount");
        helper.deleteByFilter(new QFilter[]{new QFilter("approvebill", "=", accountDTO.getApproveBillId())});
        DynamicObject account = helper.generateEmptyDynamicObject();
        account.set("approvebill", accountDTO.getApproveBillId());
        account.set("totalaccount", accountDTO.getTotalItemAccount());
        DynamicObjectCollection entries = account.getDynamicObjectCollection("entryentity");
        for (ApproveBillSalaryItemDTO item : accountDTO.getApproveBillSalaryItemDTOMap().values()) {
            DynamicObject entry = entries.addNew();
            entry.set("itemfieldcode", item.getItemFieldCode());
            entry.set(item.getItemFieldCode(), item.getItemId());
            entry.set("zeroitemnum", item.getZeroItemAccount());
            entry.set("otheritemnum", item.getOtherItemAccount());
        }
        helper.saveOne(account);
    }

    /**
     * Gathers, for each task, what the overview figures need: the task's calculation persons among
     * the given ones, the ids of the items its rule totals and nets salary with (by overview kind),
     * and the values of those items in the persons' calculation results.
     */
    public void packageOverViewBeforeCalData(Map<Long, DataSet> taskDataMap, Map<Long, DynamicObject[]> taskPersonMap,
            List<Long> calPersonIds, DynamicObjectCollection tplOverViews, DynamicObjectCollection tasks,
            Map<Long, Map<String, String>> taskSelectFieldMap) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            QFilter personFilter = new QFilter("caltask.id", "=", taskId);
            personFilter.and(new QFilter("id", "in", calPersonIds));
            DynamicObject[] persons = personHelper.query("id,calresultid,employee", new QFilter[]{personFilter});
            taskPersonMap.put(taskId, persons);
            Map<String, String> itemByKind = new LinkedHashMap<>(4);
            itemByKind.put(OVERVIEW_TOTAL_SALARY, task.getString("calrulev.totalsalary.id"));
            itemByKind.put(OVERVIEW_NET_SALARY, task.getString("calrulev.netsalary.id"));
            taskSelectFieldMap.put(taskId, itemByKind);
            List<Long> calTableIds = new ArrayList<>(persons.length);
            for (DynamicObject person : persons) {
                calTableIds.add(person.getLong("calresultid"));
            }
            taskDataMap.put(taskId, QueryServiceHelper.queryDataSet("approveBillOverView", "hsas_caltable",
                    "id as caltableid,hsas_caltableentry.salaryitem.id as itemid,hsas_caltableentry.calamountvalue as amount",
                    new QFilter[]{new QFilter("id", "in", calTableIds)}, null));
        }
    }
}
