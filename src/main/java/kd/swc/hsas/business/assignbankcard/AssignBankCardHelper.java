/*
 * Assigns personal bank cards to pay details (hsas_paydetail) that must be paid to a card: finds
 * the details whose state still allows a card to be set, and saves the chosen cards.
 */
package kd.swc.hsas.business.assignbankcard;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

public final class AssignBankCardHelper {

    /** Permission item "补充银行卡" (assign bank card) of hsas_paydetail. */
    private static final String PERM_ASSIGN_BANKCARD = "2GIBYCJDRF+T";

    private AssignBankCardHelper() {
    }

    /**
     * The pay details among payDetailIds that may still get a card: paid to a card, not paid and
     * not in a payment flow (no agency bill, offer not exported), not abandoned, not under an
     * account change, and within the current user's data rules for assigning cards.
     */
    public static DynamicObject[] findDetailAbleToAssign(List<Long> payDetailIds, String appId) {
        long userId = RequestContext.get().getCurrUserId();
        List<QFilter> ruleFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(userId, appId,
                "hsas_paydetail", PERM_ASSIGN_BANKCARD);
        if (ruleFilters == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", QCP.in, payDetailIds);
        filter.and(new QFilter("ismustbankcard", QCP.equals, true));
        filter.and(new QFilter("paystate", QCP.in,
                new String[] {PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYFAIL.getCode()}));
        filter.and(new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode()));
        filter.and(new QFilter("bankofferstatus", QCP.in, BankOfferEnum.getBankOfferArray()));
        filter.and(new QFilter("abandonedstatus", QCP.equals, false));
        filter.and(new QFilter("acctmodifybill", QCP.equals, 0L));
        ruleFilters.forEach(filter::and);
        return new SWCDataServiceHelper("hsas_paydetail").query("id,perbankcard,agentpaybank",
                new QFilter[] {filter});
    }

    /**
     * Saves each chosen card, and its bank as the paying bank, on its pay detail.
     */
    public static void setBankCardForBatchDetail(List<AssignBankCardDTO> dtoList) {
        DynamicObject[] payDetails = new DynamicObject[dtoList.size()];
        for (int i = 0; i < dtoList.size(); i++) {
            AssignBankCardDTO dto = dtoList.get(i);
            DynamicObject payDetail = dto.getPayDetail();
            payDetail.set("perbankcard", BusinessDataServiceHelper.loadSingle(dto.getChosenPerBankCard(), "hsbs_perbankcard"));
            payDetail.set("agentpaybank", dto.getChosenBankId() == null || dto.getChosenBankId() == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(dto.getChosenBankId(), "bd_bebank"));
            payDetails[i] = payDetail;
        }
        new SWCDataServiceHelper("hsas_paydetail").save(payDetails);
    }
}
