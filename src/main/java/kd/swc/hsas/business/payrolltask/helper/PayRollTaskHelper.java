/*
 * Small lookups for payroll calculation task pages: the proration setting of a payroll group
 * version and scene, tasks with a given name, the payroll group version in effect on a date, the
 * default tracker (the current user) and the ids an authorized filter allows.
 */
package kd.swc.hsas.business.payrolltask.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PayRollTaskHelper {

    private PayRollTaskHelper() {
    }

    /**
     * "1" when both the payroll group version and the scene prorate, "0" otherwise.
     */
    public static String getProrationCalValue(long payrollGroupVid, long payrollSceneId) {
        DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne("id,isprorationcal",
            new QFilter[] {new QFilter("id", "=", payrollGroupVid)});
        DynamicObject scene = new SWCDataServiceHelper("hsas_payrollscene").queryOriginalOne("id,isprorationcal",
            new QFilter[] {new QFilter("id", "=", payrollSceneId)});
        boolean prorate = groupV != null && scene != null && "1".equals(groupV.getString("isprorationcal"))
            && "1".equals(scene.getString("isprorationcal"));
        return prorate ? "1" : "0";
    }

    public static int queryCount(String taskName) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").count(new QFilter[] {new QFilter("name", "=", taskName)});
    }

    /**
     * Id of the version of the payroll group effective on the date, or 0 when none is.
     */
    public static Long queryCurrentTimePayRollGrpVId(long payRollGrpId, Date effectDate) {
        QFilter filter = new QFilter("boid", "=", payRollGrpId);
        filter.and(new QFilter("bsed", "<=", effectDate));
        filter.and(new QFilter("bsled", ">=", effectDate));
        DynamicObject version = new SWCDataServiceHelper("hsas_payrollgrp").queryOriginalOne("id",
            new QFilter[] {filter});
        return version == null ? 0L : version.getLong("id");
    }

    public static DynamicObject queryDefaultTracker() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = new SWCDataServiceHelper("bos_user").queryOriginalOne("id,number,name",
            new QFilter[] {new QFilter("id", "=", userId)});
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
        }
        return user;
    }

    public static List<Long> queryPkIdsByAuthorizedFilter(String entityNumber, QFilter authorizedFilter) {
        DynamicObject[] rows = new SWCDataServiceHelper(entityNumber).queryOriginalArray("id",
            new QFilter[] {authorizedFilter});
        List<Long> ids = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** For a picked group-scene row (hsas_payrollgrpschis): its payroll scene and period type ids, or null when gone. */
    public static java.util.Map<String, Long> querySceneAndGroupDetailInfoMap(Long payRollGrpSceneId) {
        DynamicObject row = new SWCDataServiceHelper("hsas_payrollgrpschis").queryOriginalOne(
            "id,payrollscene.id,periodtype.id", new QFilter[] {new QFilter("id", "=", payRollGrpSceneId)});
        if (row == null) {
            return null;
        }
        java.util.Map<String, Long> result = new java.util.HashMap<>(2);
        result.put("payrollscene", row.getLong("payrollscene.id"));
        result.put("periodtype", row.getLong("periodtype.id"));
        return result;
    }
}
