/*
 * Person change log service: the org restriction that the change log list and its filter panel
 * share.
 */
package kd.swc.hsas.business.personchange;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class PersonChangeServiceHelper {
    private static final String ENTITY_PERSONCHANGELOG = "hsas_personchangelog";
    private static final String PERM_VIEW = "47150e89000000ac";

    private PersonChangeServiceHelper() {
    }

    /**
     * Limits the org property to the orgs in which the user may view person change logs: no
     * restriction with all-org permission, otherwise the permitted org ids (none matches nothing).
     */
    public static QFilter getFilterHasPermOrg(String orgProperty, String appId) {
        HasPermOrgResult result = SWCPermissionServiceHelper.getPermOrgs(appId, ENTITY_PERSONCHANGELOG, PERM_VIEW);
        if (result.hasAllOrgPerm()) {
            return new QFilter("1", "=", 1);
        }
        List<Long> orgIds = result.getHasPermOrgs();
        return new QFilter(orgProperty, "in", orgIds);
    }
}
