/*
 * Business helper of bank account change bills (hsas_acctmodifybill), which change the personal
 * bank card that pay details (hsas_paydetail) are paid to: which details may be changed, the data
 * the change rows need, and the generation of the bills. A bill changed directly by the payroll
 * user (modify way "3") is approved at once: the original detail is abandoned and a new one paid
 * to the new card takes its place. Other bills are submitted for the employee or the named auditor
 * to handle, and hold their details until then.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

public final class BankAccountModifyHelper {

    private static final String PAYDETAIL = "hsas_paydetail";
    private static final String BILL = "hsas_acctmodifybill";

    /** Fields a regenerated pay detail takes over from the one it replaces. */
    private static final String[] COPIED_DETAIL_FIELDS = {"salaryfilehis", "caltask", "paysubjecthis", "payrolldate",
        "amount", "paystate", "onholdstatus", "ismustbankcard"};

    private BankAccountModifyHelper() {
    }

    /**
     * Employee id to the employee's contact record (hrpi_percontact: phone, peremail).
     */
    public static Map<Long, DynamicObject> getPerContactMapByEmployeeIds(List<Long> employeeIds) {
        Map<Long, DynamicObject> result = new HashMap<>(employeeIds.size());
        if (employeeIds.isEmpty()) {
            return result;
        }
        DynamicObject[] contacts = new SWCDataServiceHelper("hrpi_percontact").query("id,employee,phone,peremail",
                new QFilter[] {new QFilter("employee.id", QCP.in, employeeIds)});
        for (DynamicObject contact : contacts) {
            result.put(contact.getLong("employee.id"), contact);
        }
        return result;
    }

    /**
     * The standard conditions a pay detail must meet before its card may be changed: not paid and
     * not in a payment flow (unpaid or failed, no agency bill, offer not exported), and not on hold
     * (released or blank).
     */
    public static BankAccountModifyFilterEventArgs beforeBankAccountModifyFilterEvent() {
        Map<String, QFilter> fieldFilterMap = new HashMap<>(8);
        fieldFilterMap.put("paystate", new QFilter("paystate", QCP.in,
                new String[] {PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYFAIL.getCode()}));
        fieldFilterMap.put("agencypaystate",
                new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode()));
        fieldFilterMap.put("bankofferstatus", new QFilter("bankofferstatus", QCP.in, BankOfferEnum.getBankOfferArray()));
        fieldFilterMap.put("onholdstatus", new QFilter("onholdstatus", QCP.in,
                new String[] {null, " ", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())}));
        return new BankAccountModifyFilterEventArgs(fieldFilterMap);
    }

    /**
     * All the event's conditions joined with and, or null when it has none.
     */
    public static QFilter getPayStateFilter(BankAccountModifyFilterEventArgs filterEvent) {
        if (filterEvent == null || filterEvent.getFieldFilterMap() == null) {
            return null;
        }
        QFilter result = null;
        for (QFilter filter : filterEvent.getFieldFilterMap().values()) {
            result = result == null ? filter : result.and(filter);
        }
        return result;
    }

    /**
     * The pay details with the salary file, employee and current card data a change row shows.
     */
    public static DynamicObject[] getPayDetailInfoArr(Set<Long> payDetailIds) {
        return new SWCDataServiceHelper(PAYDETAIL).query("id,salaryfilehis,salaryfilehis.employee.id,perbankcard,"
                + "perbankcard.username,perbankcard.bankcardnum,perbankcard.accountrelation.id,"
                + "perbankcard.bankdeposit.id", new QFilter[] {new QFilter("id", QCP.in, payDetailIds)});
    }

    /**
     * The pay details among payDetailIds whose card may still be changed: the event's conditions,
     * paid to a card, not abandoned and not under another change bill.
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> payDetailIds,
            BankAccountModifyFilterEventArgs filterEvent) {
        QFilter filter = new QFilter("id", QCP.in, payDetailIds);
        QFilter stateFilter = getPayStateFilter(filterEvent);
        if (stateFilter != null) {
            filter.and(stateFilter);
        }
        filter.and(new QFilter("ismustbankcard", QCP.equals, true));
        filter.and(new QFilter("abandonedstatus", QCP.equals, false));
        filter.and(new QFilter("acctmodifybill", QCP.equals, 0L));
        return new SWCDataServiceHelper(PAYDETAIL).query("id", new QFilter[] {filter});
    }

    /**
     * Creates one bill for each group of change rows (outer key "3" for direct changes, "2" for the
     * others; inner key auditor and modify way). Direct bills are approved and their details
     * regenerated on the new cards, read from the "last"+payDetailId snapshots of the page cache;
     * the others are submitted. Returns null when all went through, or "work flow generate error"
     * when a bill could not be submitted.
     */
    public static String generateBankAccountModifyBill(Map<String, Map<String, List<DynamicObject>>> entityGroup,
            IPageCache pageCache) {
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper(BILL);
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper(PAYDETAIL);
        List<DynamicObject> toSubmit = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, List<DynamicObject>>> wayGroup : entityGroup.entrySet()) {
            boolean direct = "3".equals(wayGroup.getKey());
            for (List<DynamicObject> rows : wayGroup.getValue().values()) {
                DynamicObject bill = billHelper.generateEmptyDynamicObject();
                bill.set("billno", CodeRuleHelper.getNumber(bill, null));
                bill.set("acctmodifyway", rows.get(0).getString("acctmodifyway"));
                bill.set("auditor", rows.get(0).getDynamicObject("auditor"));
                bill.set("billstatus", direct ? "C" : "A");
                billHelper.saveOne(bill);
                List<DynamicObject> changedDetails = new ArrayList<>(rows.size());
                for (DynamicObject row : rows) {
                    DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    DynamicObject payDetail = BusinessDataServiceHelper.loadSingle(row.getLong("paydetail.id"), PAYDETAIL);
                    entry.set("paydetail", payDetail);
                    entry.set("salaryfilehis", row.getDynamicObject("salaryfilehis"));
                    // The detail still names the card it is paid to before the change.
                    entry.set("perbankcard", payDetail.getDynamicObject("perbankcard"));
                    DynamicObject contact = row.getDynamicObject("percontact");
                    entry.set("percontact", contact == null || contact.getLong("id") == 0L ? null : contact);
                    entry.set("acctmodifyreason", row.getDynamicObject("acctmodifyreason"));
                    payDetail.set("acctmodifybill", bill);
                    if (direct) {
                        JSONObject last = JSON.parseObject(pageCache.get("last" + payDetail.getLong("id")));
                        DynamicObject newDetail = regeneratePayDetail(detailHelper, payDetail, last);
                        entry.set("modifyperbankcard", newDetail.getDynamicObject("perbankcard"));
                        entry.set("modifypaydetail", newDetail);
                    }
                    changedDetails.add(payDetail);
                }
                billHelper.saveOne(bill);
                detailHelper.save(changedDetails.toArray(new DynamicObject[0]));
                if (!direct) {
                    toSubmit.add(bill);
                }
            }
        }
        if (!toSubmit.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("submit", BILL,
                    toSubmit.toArray(new DynamicObject[0]), OperateOption.create());
            if (result == null || !result.isSuccess()) {
                return "work flow generate error";
            }
        }
        return null;
    }

    /**
     * Abandons the pay detail and saves a new one like it, paid to the card and bank of the
     * snapshot and free to be offered again.
     */
    private static DynamicObject regeneratePayDetail(SWCDataServiceHelper detailHelper, DynamicObject payDetail,
            JSONObject last) {
        DynamicObject newDetail = detailHelper.generateEmptyDynamicObject();
        for (String field : COPIED_DETAIL_FIELDS) {
            newDetail.set(field, payDetail.get(field));
        }
        newDetail.set("billno", payDetail.getString("billno") + "-1");
        newDetail.set("perbankcard", BusinessDataServiceHelper.loadSingle(last.getLong("perbankcard"), "hsbs_perbankcard"));
        Long bankId = last.getLong("bebank");
        newDetail.set("agentpaybank", bankId == null ? null : BusinessDataServiceHelper.loadSingle(bankId, "bd_bebank"));
        newDetail.set("bankofferstatus", BankOfferEnum.UNDEXPORT.getCode());
        newDetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
        newDetail.set("abandonedstatus", false);
        detailHelper.saveOne(newDetail);
        payDetail.set("abandonedstatus", true);
        return newDetail;
    }

    /**
     * The card with the fields a change snapshot takes from it.
     */
    public static DynamicObject queryPersonBankAccountInfo(Long bankCardId) {
        return new SWCDataServiceHelper("hsbs_perbankcard").queryOne(
                "id,sourcevid,username,bankcardnum,accountrelation.id,bankdeposit.id", bankCardId);
    }

    /**
     * The preset notice template record, whose message template new records start with.
     */
    public static DynamicObject queryMsgTmpl() {
        return new SWCDataServiceHelper("hsas_bankacctnoticetmpl").queryOne("id,msgtpl",
                new QFilter[] {new QFilter("ispreset", QCP.equals, true)});
    }
}
