// Product strategy: rebuilds a pay setting by covering all its rows with the rows of the pay rule
// (hsas_payaccountcfg, entry opentryentity), reporting problems to an observer.
package kd.swc.hsas.business.paysalarysetting.paysetting.updateobject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;

/**
 * The strategy covers a pay setting with the rule's rows in one pass and reports each problem to
 * the observer it was given instead of throwing.
 */
public class UpdateCoverStrategy {

    /**
     * This is the resource module under which the localized messages are loaded.
     */
    private static final String PROJECT = "swc-hsas-business";
    private final ErrorResultObserver observer;

    public UpdateCoverStrategy(ErrorResultObserver observer) {
        this.observer = observer;
    }

    /** True when a new pay setting was built into dto.getPaySetting(). */
    public boolean strategyMethod(UpdatePaySettingDTO dto) {
        Long fileId = dto.getSalaryFile().getLong("id");
        DynamicObject rule = dto.getPayRule();
        // The rule is checked first and the person range second; each Error returns false before
        // the setting is touched, so its existing rows stay unchanged.
        if (rule == null) {
            report(fileId, ErrorLevel.Error, ResManager.loadKDString("未找到已审核且可用的发放规则。", "UpdateCoverStrategy_0", PROJECT));
            return false;
        }
        if (dto.getPersonRange() == null) {
            report(fileId, ErrorLevel.Error, ResManager.loadKDString("档案不在发放规则的人员范围内。", "UpdateCoverStrategy_1", PROJECT));
            return false;
        }
        // These are the group's item ids; the set is null when no item list was given, which turns
        // off the skip below.
        Set<Long> groupItemIds = dto.getSalaryItem() == null ? null
            : dto.getSalaryItem().stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        DynamicObject paySetting = dto.getPaySetting();
        paySetting.set("payrule", rule);
        DynamicObjectCollection entries = paySetting.getDynamicObjectCollection("entryentity");
        // In cover mode every existing row is removed before the rule rows are added, so rows that
        // are not in the rule are dropped.
        entries.clear();
        List<DynamicObject> cards = dto.getPerBankCardList();
        // Only the first of the employee's cards is used, and no cards gives null.
        DynamicObject card = cards == null || cards.isEmpty() ? null : cards.get(0);
        for (DynamicObject ruleRow : rule.getDynamicObjectCollection("opentryentity")) {
            DynamicObject item = ruleRow.getDynamicObject("opsalaryitemdata");
            // A rule row marked "1" is skipped with a Warning when the group list exists and the
            // row's item is missing or not in it; for example, group items {10, 20} and rule item
            // 30 give a Warning and no row.
            if ("1".equals(ruleRow.getString("opsalaryitem")) && groupItemIds != null
                && (item == null || !groupItemIds.contains(item.getLong("id")))) {
                report(fileId, ErrorLevel.Warning, ResManager.loadKDString("发放规则中的薪酬项目不在档案的薪资核算组中，已跳过。",
                    "UpdateCoverStrategy_2", PROJECT));
                continue;
            }
            DynamicObject row = entries.addNew();
            row.set("salaryitemmark", ruleRow.getString("opsalaryitem"));
            row.set("salaryitem", item);
            // Every row takes the group's calculation currency, not a currency from the rule row.
            row.set("currency", dto.getCalCurrency());
            row.set("paymentway", ruleRow.getString("oppaymentway"));
            row.set("payrate", ruleRow.getBigDecimal("oppayscale"));
            row.set("payamount", ruleRow.getBigDecimal("oppayamount"));
            row.set("paysubject", ruleRow.getDynamicObject("oppaysubjectdata"));
            DynamicObject payType = ruleRow.getDynamicObject("oppaytype");
            row.set("paytype", payType);
            // A card is needed when the pay type's category id is in NEEDBANKCARDIDS, so rows
            // without a pay type never get a card.
            boolean needCard = payType != null
                && PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payType.getLong("paycategory.id"));
            if (needCard) {
                // A missing card is only a Warning: the row keeps a null card and the setting can
                // still be saved.
                if (card == null) {
                    report(fileId, ErrorLevel.Warning, ResManager.loadKDString("员工未维护银行卡，发放设置中的银行卡为空。",
                        "UpdateCoverStrategy_3", PROJECT));
                }
                row.set("perbankcard", card);
            }
        }
        // The same object is written back, so getPaySetting on the DTO returns the rebuilt
        // setting.
        dto.setPaySetting(paySetting);
        return true;
    }

    /**
     * Each problem is wrapped with the file id and level and added to the observer's list in the
     * order it is reported.
     */
    private void report(Long fileId, ErrorLevel level, String reason) {
        observer.update(new UpdateErrorResult(fileId, level, reason));
    }
}
