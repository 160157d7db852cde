/*
 * Server side of release (donothing_release) and abandon (donothing_abandon) of on-hold bills
 * (hsas_onholdbill). OnHoldBillList checks the selection itself and puts the ids it accepted in the
 * app cache region hsas_onhold_cache_key, under onHoldReleaseIdSet_<pageId> or
 * onHoldAbandonIdSet_<pageId>; only those bills change. Release sets them released with the
 * option's actualReleaseDate, abandon sets them abandoned.
 */
package kd.swc.hsas.opplugin.onhold;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class OnHoldBillReleaseAbandonOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean release = "donothing_release".equals(e.getOperationKey());
        String pageId = getOption().getVariableValue("pageId", "");
        Set<Long> ids = SWCAppCache.get("hsas_onhold_cache_key")
            .get((release ? "onHoldReleaseIdSet_" : "onHoldAbandonIdSet_") + pageId, HashSet.class);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] bills = helper.query(ids.toArray());
        for (DynamicObject bill : bills) {
            if (release) {
                bill.set("status", String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
                try {
                    bill.set("actualreleasedate", SWCDateTimeUtils.parseDate(getOption().getVariableValue("actualReleaseDate", "")));
                } catch (ParseException ex) {
                    throw new KDBizException(ex.getMessage());
                }
            } else {
                bill.set("status", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
            }
        }
        helper.update(bills);
    }
}
