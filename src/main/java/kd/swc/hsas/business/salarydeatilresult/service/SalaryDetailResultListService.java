/*
 * Fills the salary detail result list and its export from the calculation results: each
 * hsas_caltable row holds one calculation person's results (calpersonid) in the entry
 * hsas_caltableentry (salaryitem, calamountvalue, caltextvalue, caldatevalue). An item's list
 * property is its unique code without underscores in lower case ("SL_001" gives "sl001"); in the
 * export an item is keyed by its unique code.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public class SalaryDetailResultListService {
    private static final String PERM_ITEM = "47150e89000000ac";

    /**
     * Writes every template item's value and, when showCurrency is true, the task's currency
     * into the rows; SL_ and SI_ amount items get the currency in their own "<itemId>_c".
     */
    public void getCalResultItemData(DynamicObjectCollection rows, Map<String, Map<String, Object>> tplMap,
                                     Long calTaskId, String currencyKey, Boolean showCurrency) {
        List<Long> personIds = new ArrayList<>(rows.size());
        rows.forEach(row -> personIds.add(row.getLong("id")));
        Map<Long, Map<String, Object>> values = queryResultValues(personIds);
        DynamicObject currency = Boolean.TRUE.equals(showCurrency) ? getTaskCurrency(calTaskId) : null;
        for (DynamicObject row : rows) {
            Map<String, Object> personValues = values.getOrDefault(row.getLong("id"), new HashMap<>(0));
            for (Map<String, Object> item : tplMap.values()) {
                String uniqueCode = (String) item.get("uniquecode");
                row.set(columnKey(uniqueCode), personValues.get(uniqueCode));
                if ("amount".equals(item.get("dataType"))
                        && (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_"))) {
                    row.set(item.get("id") + "_c", currency);
                }
            }
            row.set(currencyKey, currency);
        }
    }

    /**
     * Writes the currency into the row's currency property when showCurrency is true, and
     * clears it otherwise.
     */
    public void buildCurrencyVal(DynamicObject row, DynamicObject currency, String currencyKey, Boolean showCurrency) {
        row.set(currencyKey, Boolean.TRUE.equals(showCurrency) ? currency : null);
    }

    /**
     * Adds one summary per number or amount item, totalled over the task's persons that pass
     * the filters and the user's data rules; amounts show the currency sign when showCurrency.
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId, Map<String, Map<String, Object>> tplMap,
                                                    List<SummaryResult> summaryResults, Boolean showCurrency,
                                                    String cnyShowPrefix, String appId, List<QFilter> filters) {
        if (tplMap == null || tplMap.isEmpty()) {
            return;
        }
        List<QFilter> personFilters = new ArrayList<>(filters);
        personFilters.add(new QFilter("caltask.id", "=", calTaskId));
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", PERM_ITEM);
        if (ruleFilters == null) {
            return;
        }
        personFilters.addAll(ruleFilters);
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("id", personFilters.toArray(new QFilter[0]));
        List<Long> personIds = new ArrayList<>(persons.size());
        persons.forEach(p -> personIds.add(p.getLong("id")));
        Map<Long, Map<String, Object>> values = queryResultValues(personIds);
        DynamicObject currency = Boolean.TRUE.equals(showCurrency) ? getTaskCurrency(calTaskId) : null;
        for (Map<String, Object> item : tplMap.values()) {
            Object dataType = item.get("dataType");
            if (!"amount".equals(dataType) && !"num".equals(dataType)) {
                continue;
            }
            String uniqueCode = (String) item.get("uniquecode");
            BigDecimal total = BigDecimal.ZERO;
            for (Map<String, Object> personValues : values.values()) {
                Object value = personValues.get(uniqueCode);
                if (value instanceof BigDecimal) {
                    total = total.add((BigDecimal) value);
                }
            }
            SummaryResult summary = new SummaryResult();
            summary.setFieldName(columnKey(uniqueCode));
            summary.setSumValue(total);
            summary.getNumberPrecision().setPrecision(item.get("scale") == null ? 2 : (int) item.get("scale"));
            if ("amount".equals(dataType) && currency != null) {
                summary.getNumberPrecision().setSign(currency.getString("sign"));
                summary.getNumberPrecision().setShowSign(true);
            }
            summaryResults.add(summary);
        }
    }

    /**
     * One page of export rows, ordered by orderStr (else by id): the person fields, then each
     * item's value under its unique code, with "<code>_sign" holding the currency sign of
     * amounts when showCurrency. The page's amount and number totals are added to totalValMap
     * as "<code>_<page>", signs as "<code>_sign".
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters, Map<String, Map<String, Object>> gridItemInfo,
                                                   Long calTaskId, Map<String, String> calPersonInfo,
                                                   Boolean showCurrency, DynamicObject currency, int page,
                                                   int pageSize, Map<String, Object> totalValMap, String orderStr) {
        String fields = "id," + String.join(",", calPersonInfo.keySet());
        String orderBy = orderStr == null || orderStr.trim().isEmpty() ? "id" : orderStr;
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection(fields, filters, orderBy);
        int from = Math.min(page * pageSize, persons.size());
        int to = Math.min(from + pageSize, persons.size());
        List<DynamicObject> pageRows = persons.subList(from, to);
        List<Long> personIds = new ArrayList<>(pageRows.size());
        pageRows.forEach(p -> personIds.add(p.getLong("id")));
        Map<Long, Map<String, Object>> values = queryResultValues(personIds);
        String sign = Boolean.TRUE.equals(showCurrency) && currency != null ? currency.getString("sign") : null;
        List<Map<String, Object>> data = new ArrayList<>(pageRows.size());
        for (DynamicObject person : pageRows) {
            Map<String, Object> rowMap = new LinkedHashMap<>(32);
            for (String key : calPersonInfo.keySet()) {
                rowMap.put(key, person.get(key));
            }
            Map<String, Object> personValues = values.getOrDefault(person.getLong("id"), new HashMap<>(0));
            for (Map<String, Object> item : gridItemInfo.values()) {
                String uniqueCode = (String) item.get("uniquecode");
                Object value = personValues.get(uniqueCode);
                rowMap.put(uniqueCode, value);
                Object dataType = item.get("dataType");
                if (!"amount".equals(dataType) && !"num".equals(dataType)) {
                    continue;
                }
                if (sign != null && "amount".equals(dataType)) {
                    rowMap.put(uniqueCode + "_sign", sign);
                    totalValMap.put(uniqueCode + "_sign", sign);
                }
                if (value instanceof BigDecimal) {
                    totalValMap.merge(uniqueCode + "_" + page, value, (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
                }
            }
            data.add(rowMap);
        }
        return data;
    }

    /**
     * Person id to item unique code to value: the amount for number and amount items, else the
     * text or the date.
     */
    private Map<Long, Map<String, Object>> queryResultValues(Collection<Long> personIds) {
        Map<Long, Map<String, Object>> values = new HashMap<>(personIds.size());
        if (personIds.isEmpty()) {
            return values;
        }
        DynamicObjectCollection results = new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection(
                "calpersonid,hsas_caltableentry.salaryitem.uniquecode as uniquecode,"
                        + "hsas_caltableentry.salaryitem.datatype.showtype as showtype,"
                        + "hsas_caltableentry.calamountvalue as amountvalue,hsas_caltableentry.caltextvalue as textvalue,"
                        + "hsas_caltableentry.caldatevalue as datevalue",
                new QFilter[]{new QFilter("calpersonid", "in", personIds)});
        for (DynamicObject result : results) {
            String uniqueCode = result.getString("uniquecode");
            if (uniqueCode == null) {
                continue;
            }
            String showType = result.getString("showtype");
            Object value;
            if ("amount".equals(showType) || "num".equals(showType)) {
                value = result.getBigDecimal("amountvalue");
            } else if ("date".equals(showType)) {
                value = result.getDate("datevalue");
            } else {
                value = result.getString("textvalue");
            }
            values.computeIfAbsent(result.getLong("calpersonid"), k -> new HashMap<>(16)).put(uniqueCode, value);
        }
        return values;
    }

    private DynamicObject getTaskCurrency(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(calTaskId);
        return task == null ? null : task.getDynamicObject("payrollgroupv.currency");
    }

    private static String columnKey(String uniqueCode) {
        return uniqueCode.replace("_", "").toLowerCase();
    }
}
