/*
 * Server side of "生成代发单" (hsas_paydetail, donothing_createagency): turns the selected pay
 * details into agency pay bills (hsas_agencypaybill), one bill per payroll group and per currency
 * when the options issplitpayrollgrp / issplitcur ask for it, else one bill for the batch. Details
 * already on an agency bill, or abandoned, are refused. Each bill lists its details in its entry
 * "entry" (e_paydetail). The new bill ids are added to "billIdSet" in the app cache of the list
 * page named by the option "pageid", where SWCPayDetailAgencyList counts and opens them.
 */
package kd.swc.hsas.opplugin.paydetail;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The validator refuses details that are already linked or abandoned. The transaction groups the
 * remaining details, makes one bill per group, links each detail to its bill, and reports the new
 * ids to the list page.
 */
public final class PayDetailCreateAgencyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject detail = entity.getDataEntity();
                    String msg = null;
                    // An agencypaybill id other than 0 means the detail is already linked to an
                    // agency bill.
                    if (detail.getLong("agencypaybill.id") != 0L) {
                        msg = ResManager.loadKDString("发放明细（{0}）已生成代发单，无法重复生成。", "PayDetailCreateAgencyOp_0",
                            "swc-hsas-opplugin");
                    } else if (detail.getBoolean("abandonedstatus")) {
                        msg = ResManager.loadKDString("发放明细（{0}）已废弃，无法生成代发单。", "PayDetailCreateAgencyOp_1",
                            "swc-hsas-opplugin");
                    }
                    if (msg != null) {
                        // The message's {0} placeholder is filled with the detail's bill number.
                        addErrorMessage(entity, MessageFormat.format(msg, detail.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Both options default to "false", and only "true" (ignoring case) turns splitting on.
        boolean splitGroup = Boolean.parseBoolean(getOption().getVariableValue("issplitpayrollgrp", "false"));
        boolean splitCurrency = Boolean.parseBoolean(getOption().getVariableValue("issplitcur", "false"));
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject detail : e.getDataEntities()) {
            // Grouping key. With payroll-group splitting on, currency splitting off and payroll
            // group 7, the key is "7_0". With both off every detail gets "0_0", so the batch makes
            // one bill.
            String key = (splitGroup ? detail.getLong("caltask.payrollgroup.id") : 0L) + "_"
                + (splitCurrency ? detail.getLong("currency.id") : 0L);
            // LinkedHashMap keeps groups in first-seen order, so bills are created in the order
            // their first detail appears.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(detail);
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // The cache belongs to the page id from the "pageid" option, which defaults to an empty
        // string.
        IAppCache cache = AppCache.get(getOption().getVariableValue("pageid", ""));
        // An existing set is reused, so bill ids from earlier runs on the same page keep
        // accumulating.
        Set<String> billIds = cache.get("billIdSet", Set.class);
        billIds = billIds == null ? new LinkedHashSet<>() : billIds;
        for (List<DynamicObject> details : groups.values()) {
            DynamicObject bill = billHelper.generateEmptyDynamicObject();
            // The bill number comes from the code rule, with no organisation passed.
            bill.set("billno", CodeRuleHelper.getNumber(bill, null));
            bill.set("billstatus", "A");
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", new Date());
            Set<Long> payrollGroups = new LinkedHashSet<>();
            for (DynamicObject detail : details) {
                bill.getDynamicObjectCollection("entry").addNew().set("e_paydetail", detail.getPkValue());
                long group = detail.getLong("caltask.payrollgroup.id");
                // Set.add returns false for a group already seen, so each payroll group is listed
                // once per bill; a group id of 0 is skipped.
                if (group != 0L && payrollGroups.add(group)) {
                    bill.getDynamicObjectCollection("payrollgrpmul").addNew().set("fbasedataid", group);
                }
            }
            // saveOne returns the new bill's id, which is recorded for the page and written onto
            // each of the group's details.
            Object billId = billHelper.saveOne(bill);
            billIds.add(String.valueOf(billId));
            for (DynamicObject detail : details) {
                // Each detail is reloaded from storage, linked to the bill, marked GENERATED and
                // saved on its own. The operation's in-memory rows are not changed.
                DynamicObject stored = detailHelper.loadSingle(detail.getPkValue());
                stored.set("agencypaybill", billId);
                stored.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
                detailHelper.saveOne(stored);
            }
        }
        // The set is stored back once, after bills for all groups have been created.
        cache.put("billIdSet", billIds);
    }
}
