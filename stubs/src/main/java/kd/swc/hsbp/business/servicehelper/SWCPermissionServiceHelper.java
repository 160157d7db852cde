// Stand-in for the payroll library's permission helper: answers from the host run's permission
// table (everything allowed unless the run denies it) and its permitted orgs.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {
    private SWCPermissionServiceHelper() {
    }

    public static boolean isSuperUser() {
        return Host.isSuperUser();
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return Host.allowed(entity, permItem);
    }

    /** The app whose rights a page checks: the one its show parameter names, else the default. */
    public static String getCheckRightAppId(IFormView view, String defaultAppId) {
        String appId = view.getFormShowParameter().getCheckRightAppId();
        if (appId == null || appId.isEmpty()) {
            Object param = view.getFormShowParameter().getCustomParam("checkRightAppId");
            appId = param == null ? null : param.toString();
        }
        return appId == null || appId.isEmpty() ? defaultAppId : appId;
    }

    /** The orgs in which the user holds a permission item on an entity. */
    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return new HasPermOrgResult(false, null);
        }
        List<Long> orgs = Host.permOrgs();
        return new HasPermOrgResult(orgs == null, orgs);
    }

    /** Base data of an entity that the given orgs may use: rows created by one of them. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg.id", "in", orgIds);
    }
    /** The admin orgs (read through propKey) where the user holds the item; null means all of them. */
    public static java.util.Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem,
        String propKey) {
        if (!Host.allowed(entity, permItem)) {
            return new java.util.HashSet<>();
        }
        List<Long> orgs = Host.permOrgs();
        return orgs == null ? null : new java.util.HashSet<>(orgs);
    }

    /** Tip shown when the user lacks the right for an operation. */
    public static String getNoPermTips(String opName) {
        return "无“" + opName + "”的操作权限，请联系管理员。";
    }
    /** Same as hasPerm, with the permission item given by its number. */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entity, String permItemNum) {
        return Host.allowed(entity, permItemNum);
    }
    /** Employee groups (hsbs_empgroup) that the app may use: all of them unless the run denies the app. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        List<Long> ids = new java.util.ArrayList<>();
        if (Host.allowed("hsbs_empgroup", appNumber)) {
            for (kd.bos.dataentity.entity.DynamicObject g : kd.bos.host.Store.rows("hsbs_empgroup")) {
                ids.add(g.getLong("id"));
            }
        }
        return ids;
    }

    /** Employee groups of the user's permitted orgs; null when the user holds all orgs. */
    public static java.util.Set<Long> getEmpgrpSetByPermItem(String appId, String entity) {
        return idsOfPermittedOrgs("hsbs_empgroup");
    }

    /** Tax units of the user's permitted orgs; null when the user holds all orgs. */
    public static java.util.Set<Long> getTaxUnitSetByPermItem(String appId, String entity, String permItem) {
        return idsOfPermittedOrgs("itc_taxunit");
    }

    private static java.util.Set<Long> idsOfPermittedOrgs(String entity) {
        List<Long> orgs = Host.permOrgs();
        if (orgs == null) {
            return null;
        }
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.rows(entity)) {
            if (orgs.contains(row.getLong("org.id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }
    /** Countries (bd_country) of the user's permitted orgs' payroll regions; null when the user holds all orgs. */
    public static java.util.Set<Long> getCountrySetByPermItem(String appId, String entity, String permItem) {
        return idsOfPermittedOrgs("bd_country");
    }
}
