// Product helper for salary-file permissions: the admin-org property that carries data permission and
// the orgs the user holds.
package kd.swc.hsas.business.file;

import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class SalaryFilePermissionHelper {

    private static final String ENTITY = "hsas_salaryfile";
    /** Permission item "view". */
    private static final String PERM_VIEW = "47150e89000000ac";

    private SalaryFilePermissionHelper() {
    }

    /** Salary files are permitted by their admin org. */
    public static String getAdminorgPermPropKey() {
        return "adminorg";
    }

    /** Admin orgs on which the user holds the item; null means all. */
    public static Set<Long> getOrgIdsByPermissionId(String appId, String permItemId) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId, ENTITY, permItemId, getAdminorgPermPropKey());
    }

    /** Business units (payroll orgs) on which the user may view salary files. */
    public static HasPermOrgResult getBusinessUnitPermissionResult(String appId) {
        return SWCPermissionServiceHelper.getPermOrgs(appId, ENTITY, PERM_VIEW);
    }
}
