/*
 * Business helper of the mobile bank account change bill (hsas_acctmodifybill), on which an
 * employee corrects the personal bank cards (hsbs_perbankcard) named on the bill's rows: looks
 * cards up, creates or changes them with their attachments, and keeps each row's new card.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class BankAccountModifyMobileHelper {

    private static final String BANKCARD = "hsbs_perbankcard";
    private static final String BILL = "hsas_acctmodifybill";

    private BankAccountModifyMobileHelper() {
    }

    /**
     * Salary file version id to the version, with the employee's name and number, for every row.
     */
    public static Map<Long, DynamicObject> querySalaryFileHis(DynamicObjectCollection entries) {
        Set<Long> hisIds = entries.stream().map(entry -> entry.getLong("salaryfilehis_id")).collect(Collectors.toSet());
        DynamicObject[] hisArr = new SWCDataServiceHelper("hsas_salaryfile").query(
                "id,number,employee.id,employee.name,employee.empnumber",
                new QFilter[] {new QFilter("id", QCP.in, hisIds)});
        Map<Long, DynamicObject> result = new HashMap<>(hisArr.length);
        for (DynamicObject his : hisArr) {
            result.put(his.getLong("id"), his);
        }
        return result;
    }

    /**
     * The employee's current, not deleted card with this number, or null.
     */
    public static DynamicObject queryExistBankCard(Long employeeId, String bankCardNum) {
        QFilter filter = new QFilter("employee.id", QCP.equals, employeeId);
        filter.and(new QFilter("bankcardnum", QCP.equals, bankCardNum));
        filter.and(new QFilter("isdelete", QCP.equals, "0"));
        BaseDataHisHelper.addHisCurrFilter(filter);
        return new SWCDataServiceHelper(BANKCARD).queryOne("id,boid", new QFilter[] {filter});
    }

    /**
     * Saves a new card of the employee with the given field values; the card is its own first
     * version, so its boid is its id.
     */
    public static OperationResult createBankCard(Long employeeId, Map<String, Object> fieldValues) {
        DynamicObject card = new SWCDataServiceHelper(BANKCARD).generateEmptyDynamicObject();
        card.set("employee", BusinessDataServiceHelper.loadSingle(employeeId, "hrpi_employee"));
        card.set("isdelete", "0");
        card.set("iscurrentversion", "1");
        fieldValues.forEach(card::set);
        OperationResult result = OperationServiceHelper.executeOperate("save", BANKCARD, new DynamicObject[] {card},
                OperateOption.create());
        if (result.isSuccess()) {
            card.set("boid", card.getLong("id"));
            card.set("sourcevid", card.getLong("id"));
            new SWCDataServiceHelper(BANKCARD).saveOne(card);
        }
        return result;
    }

    /**
     * Saves the given field values on an existing card.
     */
    public static OperationResult changeBankCard(DynamicObject existBankCard, Map<String, Object> fieldValues) {
        DynamicObject card = BusinessDataServiceHelper.loadSingle(existBankCard.getLong("id"), BANKCARD);
        fieldValues.forEach(card::set);
        return OperationServiceHelper.executeOperate("save", BANKCARD, new DynamicObject[] {card},
                OperateOption.create());
    }

    /**
     * Attaches the files to the card's attachment panel.
     */
    public static void updateBankCardAttachment(Long bankCardId, List<Map<String, Object>> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        AttachmentServiceHelper.upload(BANKCARD, bankCardId, "attachmentpanel", attachments);
    }

    /**
     * Stores the card (by its boid) on the bill row with this entry id.
     */
    public static void updateEntryModifyBankCard(Long entryId, Long bankCardId) {
        DynamicObject bill = queryBillByEntryId(entryId);
        if (bill == null) {
            return;
        }
        DynamicObject card = queryBankCardById(bankCardId);
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            if (entryId.equals(entry.getLong("id"))) {
                entry.set("modifyperbankcard", card);
            }
        }
        new SWCDataServiceHelper(BILL).saveOne(bill);
    }

    /**
     * The card id stored on the bill row with this entry id, or null.
     */
    public static Long queryEntryModifyBankCardId(Long entryId) {
        DynamicObject bill = queryBillByEntryId(entryId);
        if (bill == null) {
            return null;
        }
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            if (entryId.equals(entry.getLong("id"))) {
                return entry.getLong("modifyperbankcard.id");
            }
        }
        return null;
    }

    /**
     * The current version of the card whose boid is bankCardId, or null.
     */
    public static DynamicObject queryBankCardById(Long bankCardId) {
        QFilter filter = new QFilter("boid", QCP.equals, bankCardId);
        BaseDataHisHelper.addHisCurrFilter(filter);
        return new SWCDataServiceHelper(BANKCARD).queryOne(
                "id,boid,bankcardnum,bankdeposit,username,accountrelation,cardpurpose,description",
                new QFilter[] {filter});
    }

    /**
     * The stored file path inside an attachment download url ("...?path=/a/b.png&..." gives
     * "/a/b.png"); a url without a path parameter is returned as it is.
     */
    public static String extractFilePath(String url) {
        int start = url == null ? -1 : url.indexOf("path=");
        if (start < 0) {
            return url;
        }
        int end = url.indexOf('&', start);
        String path = end < 0 ? url.substring(start + 5) : url.substring(start + 5, end);
        try {
            return URLDecoder.decode(path, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    /**
     * The attachments (bos_attachment) with these ids, each as name, size, url and uid.
     */
    public static List<Map<String, Object>> queryAttachmentsByIds(List<Long> attIds) {
        List<Map<String, Object>> result = new ArrayList<>(attIds.size());
        if (attIds.isEmpty()) {
            return result;
        }
        DynamicObject[] atts = new SWCDataServiceHelper("bos_attachment").query("id,name,size,url,uid",
                new QFilter[] {new QFilter("id", QCP.in, attIds)});
        for (DynamicObject att : atts) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("name", att.getString("name"));
            map.put("size", att.get("size"));
            map.put("url", att.getString("url"));
            map.put("uid", att.getString("uid"));
            result.add(map);
        }
        return result;
    }

    private static DynamicObject queryBillByEntryId(Long entryId) {
        DynamicObject bill = new SWCDataServiceHelper(BILL).queryOne("id",
                new QFilter[] {new QFilter("entryentity.id", QCP.equals, entryId)});
        return bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.getLong("id"), BILL);
    }
}
