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

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }

    /** The payroll groups the user may use for an item, or null when not limited. */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entity, String permItem) {
        return Host.permData("payrollgroup", entity, permItem);
    }

    /** The payroll scenes the user may use for an item, or null when not limited. */
    public static java.util.Set<Long> getPayrollSceneSetByPermItem(String appId, String entity, String permItem) {
        return Host.permData("payrollscene", entity, permItem);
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

    /**
     * The user's data rules on an entity for a permission item: null without the item, else an id
     * filter when the run limits the entity's data ("permData" under the entity number), else none.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entity, String permItem) {
        if (!Host.allowed(entity, permItem)) {
            return null;
        }
        java.util.Set<Long> ids = Host.permData(entity, entity, permItem);
        List<QFilter> filters = new java.util.ArrayList<>(1);
        if (ids != null) {
            filters.add(new QFilter("id", "in", ids));
        }
        return filters;
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entity, String permItem) {
        return getAuthorizedDataRuleQFilter(appId, entity, permItem);
    }

    /**
     * The data rule on a base data field of an entity: the ids of that field's data the run allows
     * ("permData" under the field name), or null when not limited.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entity, String propKey,
        String permItem) {
        java.util.Set<Long> ids = Host.permData(propKey, entity, permItem);
        return ids == null ? null : new QFilter("id", "in", ids);
    }

    /**
     * True, with an error shown, when the user has lost the view right on the page's entity since
     * it opened, so the caller cancels.
     */
    public static boolean checkCancelDataAndFunctionRight(IFormView view, boolean showTip) {
        if (view == null || Host.allowed(view.getEntityId(), "47150e89000000ac")) {
            return false;
        }
        if (showTip) {
            view.showErrorNotification("您的权限已变更，请重新打开页面。");
        }
        return true;
    }
}
