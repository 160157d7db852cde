// Filters on salary approval bill templates (hsas_approvebilltpl) and on the scheme messages
// (hsas_approveschememsg) raised for them, limited to the orgs the user may see.
package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ApproveBillTplService {
    private static final String TPL_ENTITY = "hsas_approvebilltpl";
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    private ApproveBillTplService() {
    }

    /**
     * Scheme messages whose template belongs to an org on which the user may query templates in
     * the given app; with permission on all orgs every message passes.
     */
    public static QFilter packageTplFilterForSchemeMsg(String appId) {
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, TPL_ENTITY, QUERY_PERM_ITEM);
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return new QFilter("1", QCP.equals, 1);
        }
        return new QFilter("approvebilltpl.org.id", QCP.in, permOrgs.getHasPermOrgs());
    }

    /**
     * Templates usable by the given calculation org: those of that org, or with shareAll also those
     * kept without an org. A non-empty appId further limits them to the orgs the user may query.
     */
    public static List<QFilter> packageFilterForTpl(Long orgId, boolean shareAll, String appId) {
        List<QFilter> filters = new ArrayList<>(4);
        if (orgId != null && orgId != 0L) {
            QFilter orgFilter = new QFilter("org.id", QCP.equals, orgId);
            if (shareAll) {
                orgFilter.or(new QFilter("org.id", QCP.equals, 0L));
            }
            filters.add(orgFilter);
        }
        if (SWCStringUtils.isNotEmpty(appId)) {
            HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(appId, TPL_ENTITY, QUERY_PERM_ITEM);
            if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                filters.add(new QFilter("org.id", QCP.in, permOrgs.getHasPermOrgs()));
            }
        }
        return filters;
    }

    /**
     * Records that the display scheme changed (modifyType "1") or was deleted ("2") for every
     * approval bill template whose scheme entries cite it.
     */
    public static void sendMsg(Long reportSchemeId, String modifyType) {
        SWCDataServiceHelper tplHelper = new SWCDataServiceHelper("hsas_approvebilltpl");
        DynamicObject[] tpls = tplHelper.query("id",
                new QFilter[]{new QFilter("schemeentryentity.reportscheme.id", "=", reportSchemeId)});
        if (tpls == null || tpls.length == 0) {
            return;
        }
        SWCDataServiceHelper msgHelper = new SWCDataServiceHelper("hsas_approveschememsg");
        Date now = new Date();
        List<DynamicObject> msgs = new ArrayList<>(tpls.length);
        for (DynamicObject tpl : tpls) {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("reportscheme", reportSchemeId);
            msg.set("approvebilltpl", tpl.getLong("id"));
            msg.set("modifytype", modifyType);
            msg.set("issolved", Boolean.FALSE);
            msg.set("modifytime", now);
            msgs.add(msg);
        }
        msgHelper.save(msgs.toArray(new DynamicObject[0]));
    }
}
